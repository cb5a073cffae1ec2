package com.braberen.image;

/**
 * Decodes an image in any of the formats ImageDecoder2 knows and encodes it again: as a bitmap
 * for type 7, as PNG otherwise.
 */
public class ImageTranscoder {

    /**
     * Returns the encoded bytes, or null when the data cannot be decoded.
     */
    public byte[] convert(byte[] data, int offset, short type) {
        // The format is detected from the bytes themselves, so a null decoder means the format is
        // unknown.
        ImageDecoder2 decoder = ImageDecoder2.forType(ImageDecoder2.detectType(data, offset));
        if (decoder == null) {
            return null;
        }
        DecodedImage image = decoder.decode(data, offset);
        if (image == null) {
            return null;
        }
        // The type argument only picks the encoder.
        ImageEncoder encoder = (type == 7) ? (ImageEncoder) new RasterEncoder() : new PngImageCompressor();
        return encoder.encode(image);
    }
}
