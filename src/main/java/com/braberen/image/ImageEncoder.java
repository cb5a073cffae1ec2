package com.braberen.image;

/**
 * Encodes a decoded image into the bytes of an image file format.
 */
public abstract class ImageEncoder {

    public abstract byte[] encode(DecodedImage image);

    /**
     * True when the last encode could not keep all of the image, such as its transparency.
     */
    public boolean isLossy() {
        return false;
    }

    /**
     * Writes the low 16 bits of value, low byte first; higher bits are dropped.
     */
    static void writeShortLE(byte[] out, int pos, int value) {
        out[pos] = (byte) value;
        out[pos + 1] = (byte) (value >> 8);
    }
}
