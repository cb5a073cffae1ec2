/*
 * Base for the format decoders. detectType reads the leading bytes at an offset and returns a
 * short code: 6 for the PNG signature, -1 for GIF, 7 for BMP with or without a file header, 5 for
 * the JFIF signature, and 1 otherwise or for null data. forType maps -1, 6 and 7 to a decoder and
 * returns null for every other code, including 5.
 */
package com.braberen.image;

public abstract class ImageDecoder2 {
	static final byte[] jfifSignature = new byte[]{
			(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 0x00, 0x10, 0x4A, 0x46,
			0x49, 0x46, 0x00, 0x01};

	public static ImageDecoder2 forType(short type) {
		switch (type) {
			case -1:
				return new GifDecoder();
			case 6:
				return new PngDecoder();
			case 7:
				return new ImageDecoder();
			default:
				return null;
		}
	}

	public static short detectType(final byte[] data, final int offset) {
		if (data == null) {
			return 1;
		}

		//PNG
		if (data.length >= offset + PngDecoder.SIGNATURE.length) {
			int i = 0;
			while (i < PngDecoder.SIGNATURE.length && data[offset + i] == PngDecoder.SIGNATURE[i]) {
				i++;
			}
			if (i == PngDecoder.SIGNATURE.length) {
				return 6;
			}
		}

		//GIF
		if (data.length > offset + 2 && data[offset] == 71 && data[offset + 1] == 73 && data[offset + 2] == 70) {
			return -1;
		}

		//BMP
		if (data.length > offset + 1 && data[offset] == 66 && data[offset + 1] == 77) {
			return 7;
		}

		//BMP sin cabecera
		if (data.length > offset + 15 && data[offset + 1] == 0 && data[offset + 2] == 0 && data[offset + 3] == 0) {

			byte bits = -1;

			if (data[offset] == 12) {
				if (data[offset + 11] == 0) {
					bits = data[offset + 10];
				}
			} else if (data[offset] == 40 && data[offset + 15] == 0) {
				bits = data[offset + 14];
			}
			if (bits == 1 || bits == 4 || bits == 8 || bits == 16 || bits == 24 || bits == 32) {
				return 7;
			}
		}

		//JPG
		if (data.length >= offset + jfifSignature.length) {
			int i = 0;
			while (i < jfifSignature.length && data[offset + i] == jfifSignature[i]) {
				i++;
			}
			if (i == jfifSignature.length) {
				return 5;
			}

			return 1;
		}

		return 1;
	}

	public abstract DecodedImage decode(byte[] buff, int offset);

	public boolean isAnimated() {
		return false;
	}
}
