/*
 * Turns a decoded image into the bytes of a GIF file: an image that is not already indexed is
 * optimized, and a gray image with alpha is mapped to a palette by hand. The palette sets the
 * color table size, and the first alpha-0 entry becomes the transparent index. The header, color
 * table, optional control extension and image descriptor are then written in order, followed by
 * the pixels. compress turns the pixels into variable-width LZW codes, which writeCode packs into
 * bytes and addByte groups into length-prefixed sub-blocks. isLossy reports whether the last
 * encode call dropped partial alpha.
 */
package com.braberen.image;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * Encodes an indexed image as a GIF89a file with LZW-compressed pixels. An image that is not
 * indexed is reduced to a palette first; one of more than 256 colors cannot be encoded and gives
 * null. The first fully transparent palette entry becomes the transparent color.
 */
public class GifImageCompressor extends ImageEncoder {

    /**
     * Set anew by each encode call, so it only describes the most recent image.
     */
    private boolean lossy;

    public byte[] encode(DecodedImage image) {
        DecodedImage indexed = image;
        if (indexed.type != 1 && !(indexed.type == 2 && !indexed.hasAlpha)) {
            indexed = indexed.toRgb().optimize();
            if (indexed.type == 2 && indexed.hasAlpha) {
                // gray with alpha has no palette: each distinct gray and alpha pair becomes an entry
                DecodedImage rgb = indexed.toRgb();
                HashMap entries = new HashMap();
                // One slot more than a GIF palette allows, because the loop below can still record
                // a 257th distinct color before it stops.
                int[] colors = new int[257];
                byte[] pixels = new byte[rgb.intPixels.length];
                // Stops as soon as a 257th color appears; with n above 256 the image stays as
                // optimized and is left to the check below.
                for (int i = 0; i < pixels.length && entries.size() <= 256; i++) {
                    Integer color = Integer.valueOf(rgb.intPixels[i]);
                    Integer entry = (Integer) entries.get(color);
                    if (entry == null) {
                        entry = Integer.valueOf(entries.size());
                        colors[entries.size()] = rgb.intPixels[i];
                        entries.put(color, entry);
                    }
                    // Indices run from 0 to 255 and fit in a byte; compress reads them back with &
                    // 0xFF.
                    pixels[i] = entry.byteValue();
                }
                int n = entries.size();
                if (n <= 256) {
                    byte[] reds = new byte[n];
                    byte[] greens = new byte[n];
                    byte[] blues = new byte[n];
                    byte[] alphas = new byte[n];
                    for (int i = 0; i < n; i++) {
                        reds[i] = (byte) (colors[i] >> 16);
                        greens[i] = (byte) (colors[i] >> 8);
                        blues[i] = (byte) colors[i];
                        alphas[i] = (byte) (colors[i] >>> 24);
                    }
                    indexed = new DecodedImage(rgb.width, rgb.height, 8, reds, greens, blues, alphas);
                    indexed.bytePixels = pixels;
                }
            }
            if (indexed.type == 0 || indexed.bytePixels == null) {
                return null;
            }
        }

        // the color table holds a power of two entries, 2 at least
        int count = Math.min(indexed.reds.length, 256);
        int tableBits = 1;
        // Smallest power of two that holds count, with a minimum of 1 bit; for example, 5 colors
        // give tableBits 3 and an 8-entry table.
        while ((1 << tableBits) < count) {
            tableBits++;
        }
        int transparent = -1;
        // GIF keeps only one fully transparent index, so any palette alpha between 1 and 254
        // cannot be kept. Later alpha-0 entries stay opaque and do not set this flag.
        lossy = false;
        if (indexed.hasAlpha && indexed.alphas != null) {
            for (int i = 0; i < count; i++) {
                int alpha = indexed.alphas[i] & 0xFF;
                if (alpha == 0 && transparent < 0) {
                    transparent = i;
                } else if (alpha != 0 && alpha != 255) {
                    lossy = true;
                }
            }
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] header = {'G', 'I', 'F', '8', '9', 'a', 0, 0, 0, 0, 0, 0, 0};
        writeShortLE(header, 6, indexed.width);
        writeShortLE(header, 8, indexed.height);
        // Packs the global table flag (0x80), the color resolution and the table size, each stored
        // as tableBits - 1; with tableBits 3 this gives 0x80 | 0x20 | 0x02 = 0xA2.
        header[10] = (byte) (0x80 | ((tableBits - 1) << 4) | (tableBits - 1));
        out.write(header, 0, header.length);
        // Holds 3 bytes for each of the 2^tableBits entries, and entries past count stay zero.
        byte[] table = new byte[3 << tableBits];
        for (int i = 0; i < count; i++) {
            table[i * 3] = indexed.reds[i];
            table[i * 3 + 1] = indexed.greens[i];
            table[i * 3 + 2] = indexed.blues[i];
        }
        out.write(table, 0, table.length);
        if (transparent >= 0) {
            // Graphic control extension: the flag byte 1 marks the transparent index, the delay is
            // zero and a 0 byte ends the block.
            byte[] control = {0x21, (byte) 0xF9, 4, 1, 0, 0, (byte) transparent, 0};
            out.write(control, 0, control.length);
        }
        // Image descriptor at position 0,0; the packed byte stays 0, so there is no local table
        // and no interlacing.
        byte[] descriptor = {0x2C, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        writeShortLE(descriptor, 5, indexed.width);
        writeShortLE(descriptor, 7, indexed.height);
        out.write(descriptor, 0, descriptor.length);

        // GIF needs an LZW minimum code size of at least 2, so a 2-color table still uses 2.
        int minCodeSize = Math.max(2, tableBits);
        out.write(minCodeSize);
        compress(indexed.bytePixels, indexed.width * indexed.height, minCodeSize, out);
        out.write(0x3B);
        return out.toByteArray();
    }

    public boolean isLossy() {
        return lossy;
    }

    /**
     * Writes the pixels as GIF LZW codes, packed least significant bit first into data sub-blocks
     * of at most 255 bytes, followed by the block terminator.
     */
    private static void compress(byte[] pixels, int length, int minCodeSize, ByteArrayOutputStream out) {
        // Codes below clearCode stand for single pixel indices, and new strings start at endCode +
        // 1.
        int clearCode = 1 << minCodeSize;
        int endCode = clearCode + 1;
        HashMap codes = new HashMap();
        int nextCode = endCode + 1;
        int codeSize = minCodeSize + 1;

        byte[] block = new byte[255];
        int[] state = new int[3]; // bit buffer, bits held, bytes in block
        writeCode(clearCode, codeSize, state, block, out);
        if (length > 0) {
            // The key joins the current code with the next pixel; because codes stay below 4096
            // the key fits in 20 bits and is unique.
            int prefix = pixels[0] & 0xFF;
            for (int i = 1; i < length; i++) {
                int pixel = pixels[i] & 0xFF;
                Integer key = Integer.valueOf((prefix << 8) | pixel);
                Integer code = (Integer) codes.get(key);
                if (code != null) {
                    prefix = code.intValue();
                    continue;
                }
                writeCode(prefix, codeSize, state, block, out);
                if (nextCode < 4096) {
                    codes.put(key, Integer.valueOf(nextCode));
                    // Codes widen one bit once the code equal to 2^codeSize is entered; with
                    // minCodeSize 2, entering code 8 moves them from 3 bits to 4.
                    if (nextCode == (1 << codeSize) && codeSize < 12) {
                        codeSize++;
                    }
                    nextCode++;
                } else {
                    // the table is full: start over
                    writeCode(clearCode, codeSize, state, block, out);
                    codes.clear();
                    nextCode = endCode + 1;
                    codeSize = minCodeSize + 1;
                }
                // The pixel that broke the match starts the next string.
                prefix = pixel;
            }
            writeCode(prefix, codeSize, state, block, out);
        }
        writeCode(endCode, codeSize, state, block, out);
        // Flushes the leftover bits of the last code as a final byte padded with zeros.
        if (state[1] > 0) {
            addByte(state[0] & 0xFF, state, block, out);
        }
        if (state[2] > 0) {
            // A partial block is written with its own length byte; the 0 that follows ends the
            // data.
            out.write(state[2]);
            out.write(block, 0, state[2]);
        }
        out.write(0);
    }

    private static void writeCode(int code, int codeSize, int[] state, byte[] block, ByteArrayOutputStream out) {
        // Fewer than 8 bits are held on entry and a code has at most 12, so the buffer never needs
        // more than 20 bits.
        state[0] |= code << state[1];
        state[1] += codeSize;
        while (state[1] >= 8) {
            addByte(state[0] & 0xFF, state, block, out);
            state[0] >>>= 8;
            state[1] -= 8;
        }
    }

    private static void addByte(int value, int[] state, byte[] block, ByteArrayOutputStream out) {
        block[state[2]++] = (byte) value;
        // A full block is written out with its 255 length byte, and the count is reset.
        if (state[2] == 255) {
            out.write(255);
            out.write(block, 0, 255);
            state[2] = 0;
        }
    }
}
