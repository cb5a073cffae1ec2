/*
 * Turns a decoded image into a complete PNG byte stream. encode picks a colour type and a sample
 * count per pixel from the image's type and alpha flag. It then builds each row as a filter byte
 * followed by samples, and deflates all rows into one zlib buffer. Afterwards it writes the
 * signature, IHDR, PLTE and tRNS for colour type 3, a single IDAT and IEND, each framed by
 * writeChunk.
 */
package com.braberen.image;

import java.io.ByteArrayOutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Encodes an image as PNG: indexed images with a palette (and tRNS for transparent entries),
 * gray images as gray or gray with alpha, other images as RGB or RGBA; 8 bits per sample, rows
 * unfiltered, the data zlib-compressed.
 */
public class PngImageCompressor extends ImageEncoder {

    public byte[] encode(DecodedImage image) {
        try {
            int width = image.width;
            int height = image.height;
            int colorType;
            int channels;
            // Type 1 images are written as palette indices, one byte per pixel; type 2 images as
            // gray, with alpha taking a second sample.
            if (image.type == 1) {
                colorType = 3;
                channels = 1;
            } else if (image.type == 2) {
                colorType = image.hasAlpha ? 4 : 0;
                channels = image.hasAlpha ? 2 : 1;
            } else {
                colorType = image.hasAlpha ? 6 : 2;
                channels = image.hasAlpha ? 4 : 3;
            }

            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream zip = new DeflaterOutputStream(raw);
            // line[0] is never written, so every row starts with a zero byte, PNG's "None" filter;
            // for example, a 10-pixel RGBA row takes 1 + 10 * 4 = 41 bytes.
            byte[] line = new byte[1 + width * channels];
            for (int row = 0; row < height; row++) {
                int src = row * width;
                int pos = 1;
                for (int x = 0; x < width; x++) {
                    switch (colorType) {
                        case 3:
                            line[pos++] = image.bytePixels[src + x];
                            break;
                        case 0:
                            // Gray without alpha reads bytePixels as indices and writes the red
                            // entry of that index as the gray level.
                            line[pos++] = image.reds[image.bytePixels[src + x] & 0xFF];
                            break;
                        case 4: {
                            // gray in bits 0-7, alpha in bits 16-23
                            int value = image.intPixels[src + x];
                            line[pos++] = (byte) value;
                            line[pos++] = (byte) (value >> 16);
                            break;
                        }
                        default: {
                            int argb = image.intPixels[src + x];
                            // Samples come out of ARGB as red (bits 16-23), green (8-15) and blue
                            // (0-7); the unsigned shift below takes alpha from the top byte.
                            line[pos++] = (byte) (argb >> 16);
                            line[pos++] = (byte) (argb >> 8);
                            line[pos++] = (byte) argb;
                            if (colorType == 6) {
                                line[pos++] = (byte) (argb >>> 24);
                            }
                        }
                    }
                }
                zip.write(line, 0, line.length);
            }
            // finish writes the remaining compressed data and the zlib trailer into raw without
            // closing it, so raw must only be read after this call.
            zip.finish();

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(PngDecoder.SIGNATURE, 0, PngDecoder.SIGNATURE.length);
            byte[] header = new byte[13];
            writeIntBE(header, 0, width);
            writeIntBE(header, 4, height);
            // Bit depth 8; bytes 10 to 12 (compression, filter, interlace) stay zero.
            header[8] = 8;
            header[9] = (byte) colorType;
            writeChunk(out, "IHDR", header);
            if (colorType == 3) {
                // The palette holds at most 256 entries; tRNS copies the same count, so alphas
                // must hold at least that many entries or arraycopy throws.
                int count = Math.min(image.reds.length, 256);
                byte[] palette = new byte[count * 3];
                for (int i = 0; i < count; i++) {
                    palette[i * 3] = image.reds[i];
                    palette[i * 3 + 1] = image.greens[i];
                    palette[i * 3 + 2] = image.blues[i];
                }
                writeChunk(out, "PLTE", palette);
                if (image.alphas != null) {
                    byte[] alphas = new byte[count];
                    System.arraycopy(image.alphas, 0, alphas, 0, count);
                    writeChunk(out, "tRNS", alphas);
                }
            }
            writeChunk(out, "IDAT", raw.toByteArray());
            writeChunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (java.io.IOException e) {
            // byte array streams do not fail
            return null;
        }
    }

    private static void writeIntBE(byte[] out, int pos, int value) {
        out[pos] = (byte) (value >>> 24);
        out[pos + 1] = (byte) (value >> 16);
        out[pos + 2] = (byte) (value >> 8);
        out[pos + 3] = (byte) value;
    }

    /**
     * Chunk layout is a big-endian data length, four type bytes taken from the low byte of each
     * char, the data, then a CRC-32 over type and data but not the length.
     */
    private static void writeChunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] head = new byte[8];
        writeIntBE(head, 0, data.length);
        for (int i = 0; i < 4; i++) {
            head[4 + i] = (byte) type.charAt(i);
        }
        out.write(head, 0, 8);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(head, 4, 4);
        crc.update(data, 0, data.length);
        byte[] tail = new byte[4];
        writeIntBE(tail, 0, (int) crc.getValue());
        out.write(tail, 0, 4);
    }
}
