/*
 * Decodes DIB/BMP bytes into a DecodedImage. decode positions the shared reader at the offset and
 * skips a 14-byte file header when the first two bytes are 66 and 77. It then parses a 40-byte or
 * 12-byte info header, rejects bad values and reads the palette before handing off to a reader for
 * the depth or the RLE mode. Rows are stored bottom-up in the data, so every reader fills the
 * destination from its last row upward. Exceptions are swallowed, so decode returns whatever img
 * holds, which is null unless a reader finished.
 */
package com.braberen.image;

import com.zenvarix.util.BitReader;

/**
 * Decodificador de imagenes DIB/BMP.
 */
public class ImageDecoder extends ImageDecoder2 {

	public static final long serialVersionUID = 1L;
	/**
	 * Cursor shared by decode and the private readers; it is set at the start of decode and
	 * cleared at the end, so the readers only work inside a decode call.
	 */
	private BitReader reader;

	public ImageDecoder() {
	}

	public DecodedImage decode(final byte[] data, final int offset) {
		DecodedImage img = null;
		int width, height, planes, bpp, compression = 0, imageSize = 0, rx = 0, ry = 0, paletteSize = 0, clrImportant = 0;

		// The reader starts at 0 and then seeks, so positions are absolute; the palette and pixel
		// size checks rely on data.length minus getPosition().
		reader = new BitReader(data, 0);
		try {
			reader.seek(offset);

			// saltar la cabecera de archivo BMP si existe
			if (reader.readInt(1) == 66) {
				if (reader.readInt(1) == 77) {
					reader.seek(offset + 14);
				} else {
					// The first readInt(1) already moved the cursor, so rewind to the offset when
					// the two-byte header check fails.
					reader.seek(offset);
				}
			} else {
				reader.seek(offset);
			}

			// The size selects the layout: 40 gives 4-byte fields, 12 gives 2-byte width and
			// height with no compression or palette fields.
			int dibSize = reader.readInt(4);
			if (dibSize != 40 && dibSize != 12) {
				return null; // no es DIB
			}
			if (dibSize == 40) {
				width = reader.readInt(4);
				height = reader.readInt(4);
				planes = reader.readInt(2);
				bpp = reader.readInt(2);
				compression = reader.readInt(4);
				imageSize = reader.readInt(4);
				rx = reader.readInt(4);
				ry = reader.readInt(4);
				paletteSize = reader.readInt(4);
				clrImportant = reader.readInt(4);
			} else {
				// cabecera de 12 bytes
				width = reader.readInt(2);
				height = reader.readInt(2);
				planes = reader.readInt(2);
				bpp = reader.readInt(2);
			}

			// comprobaciones
			if (width <= 0 || height <= 0 || planes != 1 || (bpp != 0 && bpp != 1 && bpp != 4 && bpp != 8 && bpp != 16
					&& bpp != 24 && bpp != 32) || compression < 0 || compression > 3 || imageSize < 0 || rx < 0 ||
					ry < 0 || paletteSize < 0 || clrImportant < 0) {
				return null;
			}
			if (compression < 0 || compression > 2) {
				return null;
			}
			// Rejects sizes whose pixel count or padded byte total exceeds an int. For example,
			// width 10 at 24 bpp gives (240+31)/32*4 = 32 bytes per row.
			if ((long) width * height > Integer.MAX_VALUE
					|| ((long) width * bpp + 31) / 32 * 4 * height > Integer.MAX_VALUE) {
				return null;
			}

			// Indexed depths with no stated palette size get the full 2, 16 or 256 entries; other
			// depths keep 0 and read no palette.
			if (paletteSize == 0) {
				switch (bpp) {
					case 1:
						paletteSize = 2;
						break;
					case 4:
						paletteSize = 16;
						break;
					case 8:
						paletteSize = 256;
						break;
				}
			}
			byte[] pR = null, pG = null, pB = null;
			int paletteEntrySize = (dibSize == 12) ? 3 : 4;
			// Ensures the whole palette fits in the remaining bytes before the arrays are
			// allocated.
			if (paletteSize > (data.length - reader.getPosition()) / paletteEntrySize) {
				return null;
			}
			if (paletteSize > 0) {
				// leer paleta
				pR = new byte[paletteSize];
				pG = new byte[paletteSize];
				pB = new byte[paletteSize];
				for (int i = 0; i < paletteSize; i++) {
					// Entries are stored blue, green, red; the 40-byte layout adds a fourth byte
					// that is skipped.
					pB[i] = (byte) reader.readInt(1);
					pG[i] = (byte) reader.readInt(1);
					pR[i] = (byte) reader.readInt(1);
					if (dibSize != 12) { // en cabeceras de 12 bytes la paleta usa 3 bytes por color
						reader.readInt(1);
					}
				}
			}

			// leer datos (depende de compresion)
			if (compression == 0 && ((long) width * bpp * height + 7) / 8 > data.length - reader.getPosition()) {
				return null;
			}
			if (compression == 0) { // sin compresion
				switch (bpp) {
					case 1:
						img = read1BitPixels(width, height, pR, pG, pB);
						break;
					case 4:
						img = read4BitPixels(width, height, pR, pG, pB);
						break;
					case 8:
						img = read8BitPixels(width, height, pR, pG, pB);
						break;
					case 24:
						// The direct RGB result is passed through optimize, which may turn it into
						// an indexed or grayscale image.
						img = read24BitPixels(width, height).optimize();
						break;
				}
			} else if (compression == 2) { // rle4
				img = readRle4Pixels(width, height, pR, pG, pB);
			} else if (compression == 1) { // rle8
				img = readRle8Pixels(width, height, pR, pG, pB);
			}
		} catch (Exception e) {
		}

		reader = null;
		return img;
	}

	private DecodedImage read1BitPixels(final int width, final int height, final byte[] pR, final byte[] pG,
										final byte[] pB) {
		int iDst, mask;

		int offset = reader.getPosition();
		DecodedImage img = new DecodedImage(width, height, 1, pR, pG, pB, null);
		byte[] imgData = img.bytePixels;
		// 32-bit words per row. For example, width 33 needs 2 words, so each row seeks 8 bytes
		// further.
		int wordSize = (width + 31) / 32;
		for (int y = 0; y < height; y++) {
			// File row y lands in image row height-1-y, because the data runs bottom-up.
			iDst = (height - y - 1) * width;
			reader.seek(offset + wordSize * y * 4);
			// The bit index counts down from 7, so the high bit is the leftmost pixel; the next
			// byte is read after bit 0 is used.
			mask = 7;
			int value = reader.readInt(1);

			for (int x = 0; x < width; x++) {// fila
				imgData[iDst++] = (byte) ((value >> mask) & 0x01);
				if (mask-- == 0) {
					mask = 7;
					value = reader.readInt(1);
				}
			}
		}
		return img;
	}

	private DecodedImage read24BitPixels(final int width, final int height) {
		int iDst;

		int offset = reader.getPosition();
		DecodedImage img = new DecodedImage(width, height, false);
		int[] pixels = img.intPixels;
		// For example, width 5 gives (120+31)/32 = 4 words, which is 16 bytes: 15 pixel bytes plus
		// 1 padding byte.
		int wordSize = (width * 24 + 31) / 32;
		for (int y = 0; y < height; y++) {
			iDst = (height - y - 1) * width;
			reader.seek(offset + wordSize * y * 4);

			for (int x = 0; x < width; x++) {// fila
				// Bytes come blue, green, red and are packed as red<<16 | green<<8 | blue with a
				// zero alpha byte.
				pixels[iDst++] = (reader.readInt(1)) | ((reader.readInt(1)) << 8) | ((reader.readInt(1)) << 16);
			}
		}
		return img;
	}

	private DecodedImage read4BitPixels(final int width, final int height, final byte[] pR, final byte[] pG,
										final byte[] pB) {
		int iDst, mask, value;

		int offset = reader.getPosition();
		DecodedImage img = new DecodedImage(width, height, 4, pR, pG, pB, null);
		byte[] imgData = img.bytePixels;
		int wordSize = (width * 4 + 31) / 32;
		for (int y = 0; y < height; y++) {
			iDst = (height - y - 1) * width;
			reader.seek(offset + wordSize * y * 4);
			// The shift starts at 4, so the high nibble is the left pixel and the low nibble the
			// right one.
			mask = 4;
			value = reader.readInt(1);
			for (int x = 0; x < width; x++) {// fila
				imgData[iDst++] = (byte) ((value >> mask) & 0x0F);
				if (mask == 0) {
					mask = 4;
					value = reader.readInt(1);
				} else {
					mask -= 4;
				}
			}
		}
		return img;
	}

	private DecodedImage readRle4Pixels(final int width, final int height, final byte[] pR, final byte[] pG,
										final byte[] pB) {
		int size;
		int i, iDst;
		boolean odd;

		try {

			DecodedImage img = new DecodedImage(width, height, 4, pR, pG, pB, null);
			byte[] imgData = img.bytePixels;
			int y;

			y = 0;
			// Writing starts at the first pixel of the bottom row of the array.
			iDst = imgData.length - width;

			while (true) {
				// leer par (cuenta, valor)
				size = reader.readInt(1);
				i = reader.readInt(1);

				// Encoded run: size pixels that alternate between the high and low nibble of i,
				// starting with the high one.
				if (size != 0) {// compresion RLE
					// fill repeat in color i
					int rB = (i & 0xF0) >> 4;
					int lB = (i & 0x0F);
					odd = true;
					while (size-- > 0) {
						imgData[iDst++] = odd ? (byte) rB : (byte) lB;
						odd = !odd;
					}
					continue;
				}

				switch (i) {
					case 0: {// new line
						y++;
						iDst = imgData.length - (y + 1) * width;
						continue;
					}
					case 1: {// end of bitmap
						return img;
					}
					case 2: {// delta
						int dx = reader.readInt(1);
						int dy = reader.readInt(1);
						// j keeps the column within the current row; the cursor then moves up dy
						// rows and right dx columns. For example, width 10 at y=0, column 3 with
						// dx=2, dy=1 goes to row 1, column 5.
						int j = iDst - (imgData.length - (y + 1) * width);
						y += dy;
						iDst = imgData.length - (y + 1) * width + j + dx;
						continue;
					}

					default: {// copiar i items
						// An absolute run of i pixels takes ceil(i/2) bytes, and b pads that to an
						// even count. For example, i=5 uses 3 bytes, so b=1; i=4 uses 2 bytes, so
						// b=0.
						int b = (i / 2 + (i % 2)) % 2;
						odd = true;
						byte c1 = 0;
						while (i-- > 0) {
							if (odd) {
								int tmp = reader.readInt(1);
								imgData[iDst++] = (byte) ((tmp & 0xF0) >> 4);
								c1 = (byte) (tmp & 0x0F);
							} else {
								imgData[iDst++] = c1;
							}
							odd = !odd;

						}
						reader.skip(b);


					}
				}
			}
		} catch (Exception e) {
		}

		// Apart from the end-of-bitmap return, only an exception leaves the loop, and null is
		// returned then.
		return null;

	}

	private DecodedImage read8BitPixels(final int width, final int height, final byte[] pR, final byte[] pG,
										final byte[] pB) {
		int iDst;

		DecodedImage img = new DecodedImage(width, height, 8, pR, pG, pB, null);
		byte[] imgData = img.bytePixels;
		// Starts past the end and steps back one row before each read, filling the array
		// bottom-up.
		iDst = width * height;
		// Rows are padded to 4 bytes. For example, width 5 gives 8 bytes, and the skip after each
		// row is 3.
		int wordSize = (width + 3) / 4;

		for (int y = 0; y < height; y++) {
			iDst -= width;
			reader.readBytesAt(imgData, iDst, width);
			reader.skip(wordSize * 4 - width);
		}
		return img;
	}

	private DecodedImage readRle8Pixels(final int width, final int height, final byte[] pR, final byte[] pG,
										final byte[] pB) {
		int size;
		int i, iDst;

		try {

			DecodedImage img = new DecodedImage(width, height, 8, pR, pG, pB, null);
			byte[] imgData = img.bytePixels;
			int y;

			y = 0;
			iDst = imgData.length - width;

			while (true) {
				// leer par (cuenta, valor)
				size = reader.readInt(1);
				i = reader.readInt(1);

				if (size != 0) {// compresion RLE
					// fill repeat
					while (size-- > 0) {
						imgData[iDst++] = (byte) i;
					}
					continue;
				}

				switch (i) {
					case 0: {// new line
						y++;
						iDst = imgData.length - (y + 1) * width;
						continue;
					}
					case 1: {// end of bitmap
						return img;
					}
					case 2: {// delta
						int dx = reader.readInt(1);
						int dy = reader.readInt(1);
						int j = iDst - (imgData.length - (y + 1) * width);
						y += dy;
						iDst = imgData.length - (y + 1) * width + j + dx;
						continue;
					}

					default: {// copiar i items
						// Absolute runs are padded to an even byte count, so an odd i skips one
						// byte.
						int b = i & 1;
						while (i-- > 0) {
							imgData[iDst++] = (byte) reader.readInt(1);
						}
						reader.skip(b);
					}
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

}
