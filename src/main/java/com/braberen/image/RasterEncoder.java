package com.braberen.image;

/**
 * Encodes an image as a device independent bitmap without the file header: a 12-byte
 * BITMAPCOREHEADER and 24-bit rows, bottom row first, each padded to a multiple of four bytes.
 * This is the bitmap form a workbook's picture record holds.
 */
public class RasterEncoder extends ImageEncoder {

    private boolean lossy;

    public byte[] encode(DecodedImage image) {
        DecodedImage rgb = image.toRgb();
        int width = rgb.width;
        int height = rgb.height;
        // Rows are padded to a multiple of 4 bytes: a width of 5 gives 15 bytes, padded to 16.
        // Padding bytes stay zero.
        int rowSize = (width * 3 + 3) & ~3;
        byte[] out = new byte[12 + rowSize * height];
        // Core header fields: size 12, width, height, 1 plane and 24 bits per pixel, each 16 bits
        // wide.
        writeShortLE(out, 0, 12);
        writeShortLE(out, 4, width);
        writeShortLE(out, 6, height);
        writeShortLE(out, 8, 1);
        writeShortLE(out, 10, 24);
        lossy = false;
        int pos = 12;
        for (int row = height - 1; row >= 0; row--) {
            int src = row * width;
            for (int x = 0; x < width; x++) {
                int argb = rgb.intPixels[src + x];
                // Any pixel that is not opaque marks the result lossy, because the bitmap drops
                // alpha.
                if (rgb.hasAlpha && (argb >>> 24) != 255) {
                    lossy = true;
                }
                // Bitmap pixels are stored blue, green, red.
                out[pos + x * 3] = (byte) argb;
                out[pos + x * 3 + 1] = (byte) (argb >> 8);
                out[pos + x * 3 + 2] = (byte) (argb >> 16);
            }
            pos += rowSize;
        }
        return out;
    }

    /**
     * True when the last image had transparency, which the bitmap cannot hold.
     */
    public boolean isLossy() {
        return lossy;
    }
}
