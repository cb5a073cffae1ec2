/*
 * Decodes a PNG byte stream into a DecodedImage, returning null on any failure or when no image
 * data chunk was seen. decode checks the signature and reads chunks through readChunk, which
 * verifies each CRC and leaves the payload in data, then dispatches them in handleChunk. IHDR must
 * come first and fixes size, depth and color type. readImageData inflates one run of consecutive
 * IDAT chunks into a buffer sized from the header, then walks it row by row: each row is
 * unfiltered against the one above it in the two-buffer rows array and turned into pixels by
 * writePixels, once for a plain image or per Adam7 pass. The recognized ancillary chunks reach
 * handlers with empty bodies.
 */
package com.braberen.image;

import com.zenvarix.util.BitReader;

import java.util.zip.Inflater;

public class PngDecoder extends ImageDecoder2 {

    BitReader reader;
    /**
     * Payload of the current chunk, refilled by readChunk. readImageData later replaces it with a
     * reader over the inflated image data.
     */
    BitReader data = new BitReader(256, 256);
    static final byte[] SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    boolean busy;
    /**
     * Length and four-byte type of the chunk last read; the type is compared as a big-endian int.
     */
    int chunkLength;
    int chunkType;
    /**
     * Values copied from IHDR; readHeader validates them before any other use.
     */
    int height;
    int width;
    int bitDepth;
    int colorType;
    int compression;
    int filterMethod;
    int interlace;
    DecodedImage image;
    /**
     * Two row buffers used alternately: rows[rowIndex] is the row being decoded and rows[rowIndex
     * ^ 1] is the row above it, which the filters need.
     */
    byte[][] rows = new byte[2][];
    int rowIndex;
    /**
     * Bytes in a full-width row, excluding the filter byte.
     */
    int rowBytes;
    int pass;
    /**
     * Order flags: at most one IHDR, one PLTE and one run of IDAT chunks are accepted, and ended
     * is set by IEND.
     */
    boolean imageDataSeen;
    boolean paletteSeen;
    boolean headerRead;
    boolean ended;
    // Adam7 passes, four values each: row step, column step, first row, first column
    static final int[] PASS_PARAMS;

    static {
        // Entries left unset are 0. Pass 1 (indexes 0-3) is 8, 8, 0, 0, and pass 7 (indexes 24-27)
        // is 2, 1, 1, 0, which covers every odd row at every column.
        int[] params = new int[28];
        params[0] = 8;
        params[1] = 8;
        params[4] = 8;
        params[5] = 8;
        params[7] = 4;
        params[8] = 8;
        params[9] = 4;
        params[10] = 4;
        params[12] = 4;
        params[13] = 4;
        params[15] = 2;
        params[16] = 4;
        params[17] = 2;
        params[18] = 2;
        params[20] = 2;
        params[21] = 2;
        params[23] = 1;
        params[24] = 2;
        params[25] = 1;
        params[26] = 1;
        PASS_PARAMS = params;
    }

    int paletteSize;
    /**
     * Fixed 256-entry channels. readHeader passes them to the image for color type 3, and
     * readPalette writes entries through the image's channel fields.
     */
    byte[] paletteRed = new byte[256];
    byte[] paletteGreen = new byte[256];
    byte[] paletteBlue = new byte[256];

    /**
     * Paeth predictor: it estimates left + above - upperLeft and returns the neighbor closest to
     * that estimate, preferring left and then above on ties, with bytes first widened as unsigned.
     * Example: left 100, above 50 and upperLeft 60 give an estimate of 90 and distances 10, 40 and
     * 30, so 100 is returned.
     */
    final int paeth(byte first, byte second, byte third) {
        int left = first & 255;
        int above = second & 255;
        int upperLeft = third & 255;
        int estimate = (left + above) - upperLeft;
        int distLeft = estimate > left ? estimate - left : left - estimate;
        int distAbove = estimate > above ? estimate - above : above - estimate;
        int distUpperLeft = estimate > upperLeft ? estimate - upperLeft : upperLeft - estimate;
        if (distLeft <= distAbove && distLeft <= distUpperLeft) {
            return left;
        }
        if (distAbove <= distUpperLeft) {
            return above;
        }
        return upperLeft;
    }

    /**
     * Turns the unfiltered current row into pixels of image row row, starting at column xStart and
     * advancing xStep columns per pixel. count is a byte count, not a pixel count. Indexed and
     * gray samples go to bytePixels, while color and gray-alpha samples go to intPixels.
     */
    void writePixels(int row, int count, int xStart, int xStep) throws Exception {
        int pos = row * this.width + xStart;
        // end bounds packed samples, so padding bits in a row's last byte are never written.
        int end = (row + 1) * this.width;
        byte[] line = this.rows[this.rowIndex];
        switch (this.colorType) {
            case 0:
            case 3: {
                switch (this.bitDepth) {
                    case 1:
                    case 2:
                    case 4: {
                        // Samples narrower than a byte are packed high bits first. Example with
                        // bitDepth 2: shifts 6, 4, 2 and 0 with mask 3 turn the byte 0xB4 into
                        // indices 2, 3, 1 and 0.
                        int mask = (1 << this.bitDepth) - 1;
                        for (int src = 0; src < count; src++) {
                            int shift = 8;
                            // shift restarts for each source byte, and the loop stops when it goes
                            // negative or at the row end, whichever comes first.
                            for (; (shift -= this.bitDepth) >= 0 && pos < end; pos += xStep) {
                                this.image.bytePixels[pos] = (byte) ((line[src] >>> shift) & mask);
                            }
                        }
                        return;
                    }
                    case 8: {
                        if (xStep == 1) {
                            // With a step of 1 the samples are contiguous, so one copy suffices.
                            System.arraycopy(line, 0, this.image.bytePixels, pos, count);
                            return;
                        }
                        int src = 0;
                        while (src < count) {
                            this.image.bytePixels[pos] = line[src];
                            src++;
                            pos += xStep;
                        }
                        return;
                    }
                    case 16: {
                        // only the high byte of each sample is kept
                        int src = 0;
                        while (src < count) {
                            this.image.bytePixels[pos] = line[src++];
                            ++src;
                            pos += xStep;
                        }
                        return;
                    }
                    default:
                        throw new Exception();
                }
            }
            case 2: {
                if (this.bitDepth == 8) {
                    int src = 0;
                    while (src < count) {
                        // Three 8-bit samples pack into 0xRRGGBB with no alpha byte.
                        this.image.intPixels[pos] = (line[src++] & 255) << 16 | (line[src++] & 255) << 8 | line[src++] & 255;
                        pos += xStep;
                    }
                    return;
                }
                // 16-bit RGB: the high byte of each sample lands at bits 16, 8 and 0, and the low
                // bytes are skipped.
                int src = 0;
                while (src < count) {
                    int color = 0;
                    int shift = 24;
                    while ((shift -= 8) >= 0) {
                        color |= (line[src++] & 255) << shift;
                        ++src;
                    }
                    this.image.intPixels[pos] = color;
                    pos += xStep;
                }
                return;
            }
            case 4: {
                if (this.bitDepth == 8) {
                    int src = 0;
                    while (src < count) {
                        // Gray goes to bits 0-7 and alpha to bits 16-23 of the int pixel.
                        this.image.intPixels[pos] = line[src++] & 255 | (line[src++] & 255) << 16;
                        pos += xStep;
                    }
                    return;
                }
                // 16-bit gray-alpha uses four bytes per pixel, keeping the high bytes of gray and
                // alpha.
                int src = 0;
                while (src < count) {
                    this.image.intPixels[pos] = line[src++] & 255;
                    ++src;
                    this.image.intPixels[pos] |= (line[src] & 255) << 16;
                    src += 2;
                    pos += xStep;
                }
                return;
            }
            case 6: {
                if (this.bitDepth == 8) {
                    int src = 0;
                    while (src < count) {
                        // Samples come in R, G, B, A order and are packed as 0xAARRGGBB.
                        this.image.intPixels[pos] = (line[src++] & 255) << 16 | (line[src++] & 255) << 8 | line[src++] & 255 | (line[src++] & 255) << 24;
                        pos += xStep;
                    }
                    return;
                }
                int src = 0;
                while (src < count) {
                    int color = 0;
                    int shift = 24;
                    while ((shift -= 8) >= 0) {
                        color |= (line[src++] & 255) << shift;
                        ++src;
                    }
                    // After the three color high bytes, the alpha high byte goes to bits 24-31 and
                    // its low byte is skipped, eight bytes per pixel in all.
                    int argb = color | (line[src++] & 255) << 24;
                    ++src;
                    this.image.intPixels[pos] = argb;
                    pos += xStep;
                }
                return;
            }
            default:
                throw new Exception();
        }
    }

    /**
     * Every kind of parse error is caught here. A stream with no IDAT also yields null even when
     * parsing succeeded.
     */
    public DecodedImage decode(byte[] bytes, int offset) {
        this.reader = new BitReader(bytes, 0);
        // PNG stores multi-byte integers big-endian.
        this.reader.useBigEndian();
        this.reader.seek(offset);
        DecodedImage result;
        try {
            // Per-call flags are reset so that the same instance can decode another stream
            // afterwards.
            this.busy = false;
            this.imageDataSeen = false;
            this.headerRead = false;
            this.ended = false;
            this.paletteSeen = false;
            this.paletteSize = 0;
            this.checkSignature();
            this.readChunk();
            // the first chunk must be IHDR
            if (this.chunkType != 1229472850) throw new Exception();
            // The image is built from IHDR before any pixel data, and the image field lets later
            // chunk handlers reach it.
            this.image = result = this.readHeader();
            // The loop stops when readChunk returns false for a zero or negative length, which an
            // IEND chunk of length zero produces, or once a handled IEND has set ended.
            while (this.readChunk()) {
                if (this.ended) break;
                this.handleChunk();
            }
        }
        catch (Exception exception) {
            result = null;
        }
        finally {
            // Cleanup runs on every path, dropping the image field and the row buffers while
            // result keeps its reference.
            this.image = null;
            this.release();
            this.reader = null;
        }
        if (!this.imageDataSeen) result = null;
        return result;
    }

    /**
     * Reverses the row filter in place on rows[rowIndex], with rows[rowIndex ^ 1] as the row
     * above. Byte arithmetic wraps modulo 256 through the compound assignments and byte casts. The
     * left neighbor is bytesPerPixel bytes back, and positions before it read as 0.
     */
    void unfilter(int filter) throws Exception {
        byte[] current = this.rows[this.rowIndex];
        byte[] previous = this.rows[this.rowIndex ^ 1];
        int bytesPerPixel;
        switch (this.colorType) {
            default:
                throw new Exception();

            case 0:
            case 3:
                // For depths below 8 the left neighbor is the previous byte. Other examples: RGB
                // at 8 bits gives 3, and RGBA at 16 bits gives 8.
                bytesPerPixel = this.bitDepth == 16 ? 2 : 1;
                break;

            case 2:
                bytesPerPixel = 3 * this.bitDepth / 8;
                break;

            case 4:
                bytesPerPixel = 2 * this.bitDepth / 8;
                break;

            case 6:
                bytesPerPixel = 4 * this.bitDepth / 8;
        }
        switch (filter) {
            default:
                throw new Exception();

            case 4:
                for (int i = 0; i < this.rowBytes; ++i) {
                    byte above = previous[i];
                    byte left = 0;
                    byte upperLeft = 0;
                    if (i >= bytesPerPixel) {
                        left = current[i - bytesPerPixel];
                        upperLeft = previous[i - bytesPerPixel];
                    }
                    int value = current[i] & 255;
                    current[i] = (byte) (this.paeth(left, above, upperLeft) + value);
                }
                break;

            case 3:
                for (int i = 0; i < this.rowBytes; ++i) {
                    int above = previous[i] & 255;
                    int left = i < bytesPerPixel ? 0 : current[i - bytesPerPixel] & 255;
                    // Average filter: the floor of (left + above) / 2 on unsigned values, so 200
                    // and 101 give 150.
                    current[i] += (left + above) / 2;
                }
                break;

            case 2:
                for (int i = 0; i < this.rowBytes; ++i) {
                    // Up filter. On the first row the previous buffer is all zeros from clearRows,
                    // so the row is unchanged.
                    current[i] += previous[i];
                }
                break;

            case 1:
                // Sub filter; it starts at bytesPerPixel because earlier bytes have no left
                // neighbor.
                for (int i = bytesPerPixel; i < this.rowBytes; ++i) {
                    current[i] += current[i - bytesPerPixel];
                }
                break;

            // Filter 0 leaves the row as it is.
            case 0:
        }
    }

    /**
     * Drops both row buffers; readImageData allocates fresh ones before decoding.
     */
    void release() {
        byte[][] rows = this.rows;
        this.rows[1] = null;
        rows[0] = null;
    }

    /**
     * Reads one chunk into chunkLength, chunkType and data, then checks its CRC. The type, the
     * payload and the CRC must all be present, so length + 8 bytes must remain after the length
     * field.
     */
    boolean readChunk() throws Exception {
        if (this.reader.remaining() < 4) throw new Exception();
        this.chunkLength = this.reader.readInt(4);
        // A zero or negative length returns false before the type, payload or CRC is read, and
        // decode treats this as the end of the stream.
        if (this.chunkLength <= 0) return false;
        if (this.reader.remaining() < this.chunkLength + 8) throw new Exception();
        this.chunkType = this.reader.readInt(4);
        this.reader.copyTo(this.data, this.chunkLength);
        // checksum over chunk type and data, compared with the stored one
        int crc = (int) this.reader.checksumAt(-this.chunkLength - 4);
        int storedCrc = this.reader.readInt(4);
        if (crc != storedCrc) throw new Exception();
        return true;
    }

    /**
     * Zeroes both row buffers and resets rowIndex, so the first row of an image or pass sees an
     * all-zero row above it, as filter decoding requires.
     */
    void clearRows() {
        this.rowIndex = 0;
        for (int i = 0; i < this.rowBytes; ++i) {
            byte[] first = this.rows[0];
            this.rows[1][i] = 0;
            first[i] = 0;
        }
    }

    void handleBackground() throws Exception {
    }

    void handleChromaticity() throws Exception {
    }

    /**
     * Dispatches a chunk by its type code. A second IHDR throws, IEND sets ended, and an
     * unrecognized type is ignored only when its ancillary bit is set.
     */
    void handleChunk() throws Exception {
        switch (this.chunkType) {
            case 1951551059: { // tRNS
                this.handleTransparency();
                return;
            }
            case 1933723988: { // sPLT
                this.handleSuggestedPalette();
                return;
            }
            case 1883789683: { // pHYs
                this.handlePhysicalDimensions();
                return;
            }
            case 1749635924: { // hIST
                this.handleHistogram();
                return;
            }
            case 1732332865: { // gAMA
                this.handleGamma();
                return;
            }
            case 1665684045: { // cHRM
                this.handleChromaticity();
                return;
            }
            case 1649100612: { // bKGD
                this.handleBackground();
                return;
            }
            case 1347179589: { // PLTE
                this.readPalette();
                return;
            }
            case 1229472850: { // IHDR
                throw new Exception();
            }
            case 1229278788: { // IEND
                this.ended = true;
                return;
            }
            case 1229209940: { // IDAT
                this.readImageData();
                return;
            }
            case 1950960965: { // tEXt
                this.handleTextChunk();
                return;
            }
            case 2051364980: { // zTXt
                this.handleCompressedText();
                return;
            }
            case 1950701684: { // tIME
                this.handleTime();
                return;
            }
            default:
                // unknown chunks may only be skipped when marked ancillary
                if ((32 & (this.chunkType >> 24)) == 0) {
                    throw new Exception();
                }
        }
    }

    void handleCompressedText() throws Exception {
    }

    void handleGamma() throws Exception {
    }

    /**
     * Parses the 13-byte IHDR payload, rejects invalid or unsupported values, and builds the empty
     * DecodedImage that matches the color type. headerRead limits it to one call per stream.
     */
    DecodedImage readHeader() throws Exception {
        if (this.headerRead) throw new Exception();
        this.headerRead = true;
        if (this.data.remaining() != 13) throw new Exception();
        this.width = this.data.readInt(4);
        this.height = this.data.readInt(4);
        this.bitDepth = this.data.readInt(1);
        this.colorType = this.data.readInt(1);
        this.compression = this.data.readInt(1);
        this.filterMethod = this.data.readInt(1);
        this.interlace = this.data.readInt(1);
        if (this.width <= 0 || this.height <= 0) throw new Exception();
        // Guards the pixel count against int overflow; for example, 65536 by 65536 throws.
        if ((long) this.width * this.height > Integer.MAX_VALUE) throw new Exception();
        if (this.compression != 0) throw new Exception();
        if (this.filterMethod != 0) throw new Exception();
        if (this.interlace != 0) {
            if (this.interlace != 1) throw new Exception();
        }
        if (this.bitDepth != 1) {
            if (this.bitDepth != 2) {
                if (this.bitDepth != 4) {
                    if (this.bitDepth != 8) {
                        if (this.bitDepth != 16) throw new Exception();
                    }
                }
            }
        }
        // Allowed depths: type 0 takes 1, 2, 4, 8 or 16; type 3 takes 1, 2, 4 or 8; types 2, 4 and
        // 6 take 8 or 16.
        switch (this.colorType) {
            default: {
                throw new Exception();
            }
            case 3: {
                if (this.bitDepth == 16) throw new Exception();
                break;
            }
            case 2:
            case 4:
            case 6: {
                if (this.bitDepth == 8) break;
                if (this.bitDepth != 16) throw new Exception();
                break;
            }
            case 0: {
                break;
            }
        }
        switch (this.colorType) {
            default: { break;}
            case 3: {
                // Indexed images get the decoder's palette arrays, which readPalette fills later.
                return new DecodedImage(this.width, this.height, this.bitDepth, this.paletteRed, this.paletteGreen, this.paletteBlue, null);
            }
            case 6:
            case 2:
                // Color images pass an alpha flag that is true only for type 6.
                return new DecodedImage(this.width, this.height, this.colorType == 6);
            case 4:
            case 0: {
                // Gray depth is capped at 8, matching writePixels, which keeps only the high byte
                // of 16-bit samples.
                return new DecodedImage(this.width, this.height, this.bitDepth <= 8 ? this.bitDepth : 8, this.colorType == 4);
            }
        }
        // Not reached, because the first switch already throws for any other color type.
        return null;
    }

    void handleHistogram() throws Exception {
    }

    void handleTextChunk() throws Exception {
    }

    /**
     * Checks a PLTE chunk and, for indexed images, copies its entries into the image palette. PLTE
     * may appear only once, is rejected for gray types 0 and 4, and must hold a whole number of
     * entries up to 256, which is 768 bytes.
     */
    void readPalette() throws Exception {
        if (this.paletteSeen) throw new Exception();
        this.paletteSeen = true;
        if (this.colorType == 0) throw new Exception();
        if (this.colorType == 4) throw new Exception();
        if (this.chunkLength % 3 != 0) throw new Exception();
        if (this.chunkLength > 768) throw new Exception();
        // Example: a 48-byte chunk gives 16 entries.
        this.paletteSize = this.chunkLength / 3;
        // For types 2 and 6 the palette is only checked, and its bytes are left unread.
        if (this.colorType != 2) {
            if (this.colorType != 6) {
                int i = 0;
                while (i < this.paletteSize) {
                    this.image.reds[i] = (byte) this.data.readInt(1);
                    this.image.greens[i] = (byte) this.data.readInt(1);
                    this.image.blues[i] = (byte) this.data.readInt(1);
                    ++i;
                }
                this.image.resizePalettes(this.paletteSize);
                return;
            }
            return;
        }
    }

    void handlePhysicalDimensions() throws Exception {
    }

    void handleSuggestedPalette() throws Exception {
    }

    void handleTime() throws Exception {
    }

    void handleTransparency() throws Exception {
    }

    /**
     * Handles the first IDAT chunk and any IDAT chunks directly after it. It inflates them into a
     * buffer sized from the header, then decodes every row. A second call throws, so image data
     * split by other chunks is rejected.
     */
    void readImageData() throws Exception {
        if (this.imageDataSeen) throw new Exception();
        this.imageDataSeen = true;
        // An indexed image needs its palette before any pixel data.
        if (this.colorType == 3 && !this.paletteSeen) throw new Exception();
        long lineBytes = this.bytesPerLine(this.width);
        // A row length at or above Integer.MAX_VALUE throws.
        if (lineBytes >= Integer.MAX_VALUE) throw new Exception();
        this.rowBytes = (int) lineBytes;
        this.rows[0] = new byte[this.rowBytes];
        this.rows[1] = new byte[this.rowBytes];
        Inflater inflater = new Inflater();
        inflater.setInput(this.data.getData(), this.data.getPosition(), this.data.remaining());
        long expectedSize = this.inflatedSize();
        if (expectedSize > Integer.MAX_VALUE) throw new Exception();
        // The buffer holds exactly the filtered rows the header implies, and inflate stops writing
        // into it once it is full.
        byte[] inflated = new byte[(int) expectedSize];
        byte[] surplus = null;
        int inflatedLength = 0;
        while (true) {
            if (inflatedLength < inflated.length) {
                inflatedLength += inflater.inflate(inflated, inflatedLength, inflated.length - inflatedLength);
            } else {
                // output past the last row is not used
                if (surplus == null) surplus = new byte[this.rowBytes + 1];
                // The extra output goes into a throwaway buffer of one row so that the inflater
                // can reach the end of the stream.
                inflater.inflate(surplus);
            }
            // The loop ends once the deflate stream is complete; if compressed data remains and
            // input is used up, the next chunk supplies more.
            if (inflater.finished()) break;
            if (!inflater.needsInput()) continue;
            // compressed data continues in the next IDAT chunk
            if (!this.readChunk()) throw new Exception();
            // Only a directly following IDAT may continue the stream, and any other chunk throws.
            if (this.chunkType != 1229209940) throw new Exception();
            if (this.ended) throw new Exception();
            inflater.setInput(this.data.getData(), this.data.getPosition(), this.data.remaining());
        }
        // From here on, data reads the inflated rows instead of chunk payloads.
        this.data = new BitReader(inflated, 16);
        try {
            if (this.interlace != 0) {
                this.pass = 0;
                // All seven Adam7 passes run in order, and a pass with no pixels returns at once.
                while (this.pass < 7) {
                    this.decodeInterlacedPass();
                    ++this.pass;
                }
                return;
            }
            this.decodeNonInterlaced();
            return;
        }
        finally {
            this.busy = false;
        }
    }

    /**
     * Gives the bytes needed for columns pixels at the header's depth and color type, rounded up
     * to whole bytes for packed types. Examples: 10 RGB pixels at 8 bits give 30, and 10 gray
     * pixels at 1 bit give (10 + 7) / 8 = 2.
     */
    private long bytesPerLine(long columns) throws Exception {
        switch (this.colorType) {
            case 6:
                return columns * 4 * this.bitDepth / 8;
            case 4:
                return 2 * columns * this.bitDepth / 8;
            case 3:
            case 0:
                return (columns * this.bitDepth + 8 - 1) / 8;
            case 2:
                return columns * 3 * this.bitDepth / 8;
            default:
                throw new Exception();
        }
    }

    /**
     * Total inflated size, where each row adds one filter byte. Non-interlaced RGB at 8 bits with
     * width 10 and height 2 gives (30 + 1) × 2 = 62. For interlaced images, each pass that has
     * pixels adds its own rows and columns; a 1 by 1 gray image at 8 bits has only pass 1, giving
     * 2 bytes.
     */
    private long inflatedSize() throws Exception {
        if (this.interlace == 0) return (this.rowBytes + 1L) * this.height;
        long size = 0;
        for (int index = 0; index < PASS_PARAMS.length; index += 4) {
            int rowStep = PASS_PARAMS[index];
            int columnStep = PASS_PARAMS[index + 1];
            int firstRow = PASS_PARAMS[index + 2];
            int firstColumn = PASS_PARAMS[index + 3];
            if (firstRow >= this.height || firstColumn >= this.width) continue;
            // Ceiling division: height 10 with first row 4 and step 8 gives (10 - 4 + 7) / 8 = 1
            // row.
            long passRows = ((long) this.height - firstRow + rowStep - 1) / rowStep;
            long columns = ((long) this.width - firstColumn + columnStep - 1) / columnStep;
            size += (this.bytesPerLine(columns) + 1) * passRows;
        }
        return size;
    }

    /**
     * Decodes one Adam7 pass: each of the pass's rows is read, unfiltered and spread out by
     * writePixels at the pass's column offset and step. It skips exactly the passes that
     * inflatedSize skipped, so both agree on the data layout.
     */
    void decodeInterlacedPass() throws Exception {
        int index = this.pass * 4;
        int rowStep = PASS_PARAMS[index++];
        int columnStep = PASS_PARAMS[index++];
        int firstRow = PASS_PARAMS[index++];
        int firstColumn = PASS_PARAMS[index];
        if (firstRow >= this.height) return;
        if (firstColumn >= this.width) return;
        // Each pass is its own reduced image, so its first row is unfiltered against zeros.
        this.clearRows();
        // Example: width 10 in pass 2, with first column 4 and step 8, gives (10 - 4 + 7) / 8 = 1
        // column.
        int columns = (this.width - firstColumn + columnStep - 1) / columnStep;
        int passRowBytes;
        switch (this.colorType) {
            default: {
                throw new Exception();
            }
            case 6: {
                passRowBytes = columns * 4 * this.bitDepth / 8;
                break;
            }
            case 4: {
                passRowBytes = columns * 2 * this.bitDepth / 8;
                break;
            }
            case 3:
            case 0: {
                passRowBytes = (columns * this.bitDepth + 8 - 1) / 8;
                break;
            }
            case 2: {
                passRowBytes = columns * 3 * this.bitDepth / 8;
            }
        }
        for (int row = firstRow; row < this.height; row += rowStep) {
            int filter = this.data.readInt(1);
            this.data.readBytes(this.rows[this.rowIndex], passRowBytes);
            this.unfilter(filter);
            this.writePixels(row, passRowBytes, firstColumn, columnStep);
            // Swaps buffers so this row becomes the row above the next one.
            this.rowIndex ^= 1;
        }
    }

    /**
     * Decodes each row in order: a filter byte and rowBytes of data, then unfilter, then
     * writePixels at full width. The remaining-length check throws when the inflated data holds
     * fewer rows than the height.
     */
    void decodeNonInterlaced() throws Exception {
        this.clearRows();
        for (int i = 0; i < this.height; ++i) {
            if (this.data.remaining() < this.rowBytes + 1) throw new Exception();
            int filter = this.data.readInt(1);
            this.data.readBytes(this.rows[this.rowIndex], this.rowBytes);
            this.unfilter(filter);
            this.writePixels(i, this.rowBytes, 0, 1);
            this.rowIndex ^= 1;
        }
    }

    /**
     * Compares the eight leading bytes with the fixed PNG signature and throws on the first
     * mismatch.
     */
    void checkSignature() throws Exception {
        for (int i = 0; i < SIGNATURE.length; ++i) if (SIGNATURE[i] != (byte) this.reader.readInt(1)) throw new Exception();
    }
}
