/*
 * Decodes the first image of a GIF byte stream into an 8-bit indexed DecodedImage, or returns null
 * when any step throws. decode runs a fixed order. readHeader checks the signature and loads the
 * optional global palette. readExtensions skips extension blocks until it reaches an image
 * separator, which sets inImage, and decodeFrame then reads the image descriptor, picks the local
 * or global palette and runs decodeLzw. decodeLzw pulls variable-width codes through readCode and
 * readBlock, which share the sub-block buffer and bit accumulator fields, and copyRows then moves
 * the indices into the frame, reordering interlaced rows.
 */
package com.braberen.image;

import com.zenvarix.util.BitReader;

/**
 * Parse state lives in fields shared by the helper methods, so one instance decodes one stream at
 * a time.
 */
public final class GifDecoder
extends ImageDecoder2 {
    BitReader reader;
    /**
     * Global palette channels, one byte per entry. They stay null when the header has no global
     * table, and decodeFrame then rejects an image that has no local table.
     */
    byte[] globalRed;
    byte[] globalGreen;
    byte[] globalBlue;
    /**
     * Entry count of the global palette, from 2 to 256, derived as 1 << (size bits + 1).
     */
    int paletteSize;
    int screenWidth;
    int screenHeight;
    int width;
    int height;
    int imageLeft;
    int imageTop;
    /**
     * Copied from the descriptor's interlace flag; when set, copyRows reorders rows.
     */
    boolean interlaced;
    /**
     * Set by readExtensions when it stops at an image separator and cleared when it stops at the
     * trailer; decodeFrame requires it to be set.
     */
    boolean inImage;
    /**
     * Target image while decodeLzw and copyRows run; it is set just before decodeLzw and nulled in
     * a finally block afterwards.
     */
    DecodedImage frame;
    /**
     * Length of the current data sub-block and the read position inside it; readCode loads a new
     * block when the two are equal.
     */
    int blockLength;
    int blockPos;
    /**
     * Holds one sub-block of at most 255 bytes, since the length is a single byte; it exists only
     * while decodeLzw runs.
     */
    byte[] blockBuffer;
    /**
     * Bit accumulator. Bytes enter above the valid bits and codes leave from bit 0, which is
     * least-significant-bit-first packing; bitCount gives the number of valid low bits.
     */
    int bitBuffer;
    int bitCount;
    /**
     * Current code width in bits, from minCodeSize + 1 up to 12.
     */
    int codeSize;
    /**
     * Decoded palette indices in stream order, before interlaced rows are reordered.
     */
    byte[] pixelIndices;
    int blockCount;
    int rowIndex;
    int passIndex;
    int passStep;

    /**
     * Starts from the cleared state so the fields hold known values before the first decode.
     */
    public GifDecoder() {
        this.reset();
    }

    @Override
    public DecodedImage decode(byte[] bytes, int offset) {
        // The reader wraps the whole array and then seeks to offset, where the GIF signature must
        // begin.
        this.reader = new BitReader(bytes, 0);
        this.reader.seek(offset);
        DecodedImage result;
        // Any failure, including index errors caused by malformed data, becomes a null result
        // instead of propagating.
        try {
            this.readHeader();
            this.readExtensions();
            result = this.decodeFrame();
        }
        catch (Exception exception) {
            result = null;
        }
        // Runs on both the success and the failure path, because the catch swallows every
        // Exception.
        this.release();
        return result;
    }

    /**
     * Clears per-stream state: the flags, the palette, the reader, the screen and image position,
     * and the frame.
     */
    void reset() {
        this.inImage = false;
        this.paletteSize = 0;
        this.globalBlue = null;
        this.globalGreen = null;
        this.globalRed = null;
        this.reader = null;
        this.imageTop = 0;
        this.imageLeft = 0;
        this.screenWidth = 0;
        this.screenHeight = 0;
        this.frame = null;
    }

    /**
     * Reads the next data sub-block into blockBuffer and rewinds blockPos. A zero length byte is
     * the terminator, which must not appear while codes are still needed, so it throws. A length
     * longer than the remaining input also throws. blockLength stays set for the skip loop in
     * decodeLzw.
     */
    void readBlock() throws Exception {
        if (this.reader.remaining() < 1) {
            throw new Exception();
        }
        this.blockLength = this.reader.readInt(1);
        if (this.blockLength == 0) {
            throw new Exception();
        }
        if (this.reader.remaining() < this.blockLength) {
            throw new Exception();
        }
        this.reader.readBytes(this.blockBuffer, this.blockLength);
        this.blockPos = 0;
    }

    /**
     * Returns the next codeSize-bit code, refilling the accumulator one byte at a time across
     * sub-block boundaries. Example with codeSize 3 and the byte 0x8C: bitBuffer becomes 0x8C with
     * 8 valid bits and the mask is 7, so the code is 4 and 0x11 with 5 bits is left for the next
     * call.
     */
    int readCode() throws Exception {
        while (this.bitCount < this.codeSize) {
            if (this.blockPos == this.blockLength) {
                this.readBlock();
            }
            // The byte is masked to 0-255 before shifting, so a negative byte does not set high
            // bits.
            this.bitBuffer |= (255 & this.blockBuffer[this.blockPos++]) << this.bitCount;
            this.bitCount += 8;
        }
        // Shifting all ones right by 32 - codeSize leaves exactly codeSize low bits. codeSize is
        // always at least 3 here, so the shift count stays below 32.
        int code = this.bitBuffer & -1 >>> 32 - this.codeSize;
        this.bitBuffer >>>= this.codeSize;
        this.bitCount -= this.codeSize;
        return code;
    }

    /**
     * Decompresses the image's LZW data into pixelIndices, then copies it into frame. Dictionary
     * entry n is the string prefix[n] followed by the byte suffix[n], and codes below firstFree
     * are single literal bytes. A string is rebuilt by walking this chain onto stack, which yields
     * its bytes last-first, and they are then popped into the output.
     */
    void decodeLzw() throws Exception {
        try {
            this.blockBuffer = new byte[255];
            // Minimum code size byte; a value outside 2 to 9 throws before any code is read.
            int minCodeSize = this.reader.readInt(1);
            if (minCodeSize < 2) throw new Exception();
            if (minCodeSize > 9) throw new Exception();
            this.readBlock();
            this.bitCount = 0;
            // Example with minCodeSize 2: codes 0-3 are literals, clearCode is 4, endCode is 5 and
            // new entries start at 6. Codes start at 3 bits, and the width grows when nextCode
            // reaches 8.
            this.codeSize = minCodeSize + 1;
            int codeLimit = 1 << this.codeSize;
            int clearCode = 1 << minCodeSize;
            int endCode = clearCode + 1;
            int firstFree = endCode + 1;
            int nextCode = firstFree;
            int oldCode = 0;
            int firstByte = 0;
            // Sized to the frame's pixel count. A stream that yields more indices runs past the
            // end, and the resulting exception reaches decode, which returns null.
            this.pixelIndices = new byte[this.frame.bytePixels.length];
            // 4096 entries cover the largest, 12-bit, code space.
            int[] stack = new int[4096];
            int[] suffix = new int[4096];
            int[] prefix = new int[4096];
            int stackTop = 0;
            int outPos = 0;
            int code;
            while ((code = this.readCode()) != endCode) {
                if (code != clearCode) {
                    int current = code;
                    // code not yet in the table: previous string plus its first byte
                    if (current >= nextCode) {
                        // Example: oldCode decodes to A B and code equals nextCode. The string is
                        // then A B A, so firstByte A is pushed first and comes out last, and
                        // decoding continues from oldCode.
                        current = oldCode;
                        stack[stackTop++] = firstByte;
                    }
                    // Walks from the code back toward its root literal, pushing one suffix per
                    // step; the loop stops on a literal, which is the string's first byte.
                    while (current >= firstFree) {
                        stack[stackTop++] = suffix[current];
                        current = prefix[current];
                    }
                    stack[stackTop++] = current;
                    // The new entry is oldCode's string plus the current string's first byte. Once
                    // the table is full at 12 bits, no entry is added and oldCode stops changing.
                    if (nextCode < codeLimit) {
                        // current is the root literal at this point, so firstByte keeps the first
                        // byte of the string just decoded for the next code-not-in-table case.
                        firstByte = current;
                        suffix[nextCode] = current;
                        prefix[nextCode++] = oldCode;
                        oldCode = code;
                    }
                    // The width grows as soon as the table fills the current code space, capped at
                    // 12 bits. For example, at 3 bits, adding entry 7 makes nextCode 8, so the
                    // next code is read with 4 bits.
                    if (nextCode >= codeLimit && this.codeSize < 12) {
                        codeLimit <<= 1;
                        this.codeSize++;
                    }
                    // Popping reverses the chain walk, so bytes are written first to last.
                    while (stackTop > 0) {
                        this.pixelIndices[outPos++] = (byte) stack[--stackTop];
                    }
                    continue;
                }
                // clear code: start over with an empty table
                this.codeSize = minCodeSize + 1;
                nextCode = firstFree;
                codeLimit = 1 << this.codeSize;
                int restart;
                // Repeated clear codes are skipped, and an end code right after a clear ends
                // decoding.
                while ((restart = this.readCode()) == clearCode) {
                }
                if (restart == endCode) break;
                // Right after a clear, nextCode equals firstFree and only literals exist, so a
                // larger code is treated as index 0.
                if (restart >= nextCode) {
                    restart = 0;
                }
                // Seeds firstByte and oldCode so that the next code can form the first new entry.
                firstByte = restart;
                oldCode = restart;
                this.pixelIndices[outPos++] = (byte) restart;
            }
            // skip the remaining data sub-blocks up to the terminator
            while (this.blockLength != 0) {
                if (this.reader.remaining() < 1) {
                    throw new Exception();
                }
                // readBlock has already consumed the whole current block, so the reader sits on
                // the next length byte. blockLength is reused for each skipped length until a zero
                // terminator.
                this.reader.skip(this.blockLength = this.reader.readInt(1));
            }
            // frame still points at the new image here; decodeFrame nulls it only after decodeLzw
            // returns.
            this.copyRows();
        }
        finally {
            // The buffer is dropped on both success and failure.
            this.blockBuffer = null;
        }
    }

    /**
     * Reads the graphic control body: the block size, then a packed byte split into the
     * transparency flag (bit 0), the user input flag (bit 1) and the disposal method (bits 2-4),
     * then a two-byte delay and the transparent color index. readExtensions checks only the size
     * and the terminator and discards the rest.
     */
    int[] readGraphicControl() throws Exception {
        if (this.reader.remaining() < 5) {
            throw new Exception();
        }
        int[] fields = new int[6];
        fields[0] = this.reader.readInt(1);
        int packed = this.reader.readInt(1);
        fields[1] = packed & 1;
        fields[2] = packed >> 1 & 1;
        fields[3] = packed >> 2 & 7;
        fields[4] = this.reader.readInt(2);
        fields[5] = this.reader.readInt(1);
        return fields;
    }

    /**
     * Reads the ten-byte image descriptor, starting at the separator byte that readExtensions left
     * unread. fields[0..3] are left, top, width and height. The packed byte gives the local table
     * size bits (0-2), the sort flag (bit 5), the interlace flag (bit 6) and the local table flag
     * (bit 7).
     */
    int[] readImageDescriptor() throws Exception {
        if (this.reader.remaining() < 10) {
            throw new Exception();
        }
        if (this.reader.readInt(1) != 44) {
            throw new Exception();
        }
        int[] fields = new int[8];
        for (int i = 0; i <= 3; ++i) {
            fields[i] = this.reader.readInt(2);
        }
        int packed = this.reader.readInt(1);
        fields[4] = packed & 7;
        fields[5] = packed >> 5 & 1;
        fields[6] = packed >> 6 & 1;
        fields[7] = packed >> 7 & 1;
        return fields;
    }

    /**
     * Reads the seven-byte logical screen descriptor: width and height, then a packed byte split
     * into the global table size bits (0-2), the sort flag (bit 3), the color resolution (bits
     * 4-6) and the global table flag (bit 7), then the background index and aspect bytes.
     */
    int[] readLogicalScreen() throws Exception {
        if (this.reader.remaining() < 7) {
            throw new Exception();
        }
        int[] fields = new int[8];
        fields[0] = this.reader.readInt(2);
        fields[1] = this.reader.readInt(2);
        int packed = this.reader.readInt(1);
        fields[2] = packed & 7;
        fields[3] = packed >> 3 & 1;
        fields[4] = packed >> 4 & 7;
        fields[5] = packed >> 7 & 1;
        fields[6] = this.reader.readInt(1);
        fields[7] = this.reader.readInt(1);
        return fields;
    }

    /**
     * Decodes the image that readExtensions stopped at. inImage is consumed first, so a call
     * without a pending separator throws.
     */
    DecodedImage decodeFrame() throws Exception {
        if (!this.inImage) {
            throw new Exception();
        }
        this.inImage = false;
        this.blockCount = 0;
        int[] descriptor = this.readImageDescriptor();
        this.imageTop = descriptor[1];
        this.imageLeft = descriptor[0];
        this.rowIndex = 0;
        this.passIndex = 0;
        this.passStep = 1;
        this.interlaced = descriptor[6] != 0;
        this.width = descriptor[2];
        this.height = descriptor[3];
        if (descriptor[7] != 0) {
            // local color table
            int tableSize = 1 << descriptor[4] + 1;
            byte[] red = new byte[tableSize];
            byte[] green = new byte[tableSize];
            byte[] blue = new byte[tableSize];
            if (this.reader.remaining() < tableSize * 3) {
                throw new Exception();
            }
            for (int i = 0; i < tableSize; ++i) {
                red[i] = (byte)this.reader.readInt(1);
                green[i] = (byte)this.reader.readInt(1);
                blue[i] = (byte)this.reader.readInt(1);
            }
            // The frame is always 8 bits per pixel whatever the table size, with the local
            // channels as its palette.
            DecodedImage decodedImage = new DecodedImage(this.width, this.height, 8, red, green, blue, null);
            try {
                this.frame = decodedImage;
                this.decodeLzw();
            }
            finally {
                this.frame = null;
            }
            // After the image, blocks are read up to the next image or the trailer. If the input
            // ends first, readExtensions throws and decode returns null for the whole stream.
            this.readExtensions();
            return decodedImage;
        }
        // Without a local table the global one is required, and its absence throws.
        if (this.globalRed == null) {
            throw new Exception();
        }
        DecodedImage decodedImage = new DecodedImage(this.width, this.height, 8, this.globalRed, this.globalGreen, this.globalBlue, null);
        try {
            this.frame = decodedImage;
            this.decodeLzw();
        }
        finally {
            this.frame = null;
        }
        this.readExtensions();
        return decodedImage;
    }

    /**
     * Accepts only the two six-byte signatures, compared byte by byte, then reads the logical
     * screen and, if its flag is set, the global palette. Both version branches run the same
     * steps, and any other byte sequence reaches the final throw.
     */
    void readHeader() throws Exception {
        // "GIF87a" or "GIF89a"
        int value = this.reader.readInt(1);
        if (value == 71) {
            value = this.reader.readInt(1);
            if (value == 73) {
                value = this.reader.readInt(1);
                if (value == 70) {
                    value = this.reader.readInt(1);
                    if (value == 56) {
                        value = this.reader.readInt(1);
                        if (value == 55) {
                            if (this.reader.readInt(1) != 97) {
                                throw new Exception();
                            }
                            int[] screen = this.readLogicalScreen();
                            this.screenWidth = screen[0];
                            this.screenHeight = screen[1];
                            if (screen[5] != 0) {
                                // Example: size bits 3 give 1 << 4 = 16 entries, needing 48 bytes.
                                this.paletteSize = 1 << screen[2] + 1;
                                this.globalRed = new byte[this.paletteSize];
                                this.globalGreen = new byte[this.paletteSize];
                                this.globalBlue = new byte[this.paletteSize];
                                if (this.reader.remaining() < this.paletteSize * 3) {
                                    throw new Exception();
                                }
                                for (int i = 0; i < this.paletteSize; ++i) {
                                    this.globalRed[i] = (byte)this.reader.readInt(1);
                                    this.globalGreen[i] = (byte)this.reader.readInt(1);
                                    this.globalBlue[i] = (byte)this.reader.readInt(1);
                                }
                            }
                            return;
                        }
                        if (value != 57) {
                            throw new Exception();
                        }
                        if (this.reader.readInt(1) != 97) {
                            throw new Exception();
                        }
                        int[] screen = this.readLogicalScreen();
                        this.screenWidth = screen[0];
                        this.screenHeight = screen[1];
                        if (screen[5] != 0) {
                            this.paletteSize = 1 << screen[2] + 1;
                            this.globalRed = new byte[this.paletteSize];
                            this.globalGreen = new byte[this.paletteSize];
                            this.globalBlue = new byte[this.paletteSize];
                            if (this.reader.remaining() < this.paletteSize * 3) {
                                throw new Exception();
                            }
                            for (int i = 0; i < this.paletteSize; ++i) {
                                this.globalRed[i] = (byte)this.reader.readInt(1);
                                this.globalGreen[i] = (byte)this.reader.readInt(1);
                                this.globalBlue[i] = (byte)this.reader.readInt(1);
                            }
                        }
                        return;
                    }
                }
            }
        }
        throw new Exception();
    }

    /**
     * Consumes blocks until an image separator or the trailer and records which one it found in
     * inImage. Extension bodies are skipped, and graphic control is parsed only to check its size
     * and terminator. Running out of input before either marker throws.
     */
    void readExtensions() throws Exception {
        while (true) {
            if (this.reader.remaining() <= 0) {
                throw new Exception();
            }
            switch (this.reader.readInt(1)) {
                case 33: { // extension introducer
                    if (this.reader.remaining() < 1) {
                        throw new Exception();
                    }
                    switch (this.reader.readInt(1)) {
                        case 249: { // graphic control
                            int[] control = this.readGraphicControl();
                            // A graphic control body must declare 4 bytes and be followed by a
                            // zero terminator.
                            if (control[0] != 4) {
                                throw new Exception();
                            }
                            if (this.reader.readInt(1) != 0) {
                                throw new Exception();
                            }
                            continue;
                        }
                        case 255: { // application
                            // Application extension: a length byte of 11 and 11 header bytes, then
                            // data sub-blocks.
                            if (this.reader.remaining() < 12) {
                                throw new Exception();
                            }
                            if (this.reader.readInt(1) != 11) {
                                throw new Exception();
                            }
                            this.reader.skip(11);
                            this.skipSubBlocks();
                            continue;
                        }
                        case 254: { // comment
                            this.skipSubBlocks();
                            continue;
                        }
                        case 1: { // plain text
                            // Plain text extension: a length byte of 12 and 12 header bytes, then
                            // sub-blocks.
                            if (this.reader.remaining() < 13) {
                                throw new Exception();
                            }
                            if (this.reader.readInt(1) != 12) {
                                throw new Exception();
                            }
                            this.reader.skip(12);
                            this.skipSubBlocks();
                            continue;
                        }
                    }
                    continue;
                }
                case 44: { // image separator, left for the descriptor to read
                    // Steps back over the separator so that readImageDescriptor can check it.
                    this.reader.seek(this.reader.getPosition() - 1);
                    this.inImage = true;
                    return;
                }
                case 59: { // trailer
                    this.inImage = false;
                    return;
                }
                // Zero bytes between blocks are skipped.
                case 0: {
                    continue;
                }
                default: {
                    throw new Exception();
                }
            }
        }
    }

    /**
     * Clears the global palette and the reader. A later stream without a global table therefore
     * sees null instead of an earlier palette.
     */
    void release() {
        this.globalBlue = null;
        this.globalGreen = null;
        this.globalRed = null;
        this.reader = null;
    }

    /**
     * Skips a chain of data sub-blocks, where each length byte is followed by that many bytes and
     * a zero length ends the chain. Each step needs the block plus the next length byte, so a
     * chain cut off before its terminator throws.
     */
    void skipSubBlocks() throws Exception {
        if (this.reader.remaining() < 1) {
            throw new Exception();
        }
        int length = this.reader.readInt(1);
        while (length > 0) {
            if (this.reader.remaining() < length + 1) {
                throw new Exception();
            }
            this.reader.skip(length);
            length = this.reader.readInt(1);
        }
    }

    /**
     * Copies decoded indices into the frame one row of width bytes at a time.
     */
    void copyRows() {
        if (!this.interlaced) {
            // Non-interlaced data is already in display order, so one bulk copy suffices.
            System.arraycopy(this.pixelIndices, 0, this.frame.bytePixels, 0, this.height * this.width);
            return;
        }
        // interlaced rows come pass by pass: first row and row step of each pass
        int[] startRows = new int[4];
        // Passes start at rows 0, 4, 2 and 1 with steps 8, 8, 4 and 2. Example with height 5:
        // source rows 0-4 land on rows 0, 4, 2, 1 and 3.
        startRows[1] = 4;
        startRows[2] = 2;
        startRows[3] = 1;
        int[] rowSteps = new int[]{8, 8, 4, 2};
        // sourceRow counts rows in stream order across all passes, so each pass continues where
        // the previous one ended.
        int sourceRow = 0;
        for (int i = 0; i < 4; ++i) {
            int row = startRows[i];
            while (row < this.height) {
                System.arraycopy(this.pixelIndices, sourceRow * this.width, this.frame.bytePixels, row * this.width, this.width);
                row += rowSteps[i];
                sourceRow++;
            }
        }
    }
}
