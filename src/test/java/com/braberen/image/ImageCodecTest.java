/*
 * Round-trip tests for the image codecs. Encoded bytes are read back both by the library's own
 * decoders and by ImageIO, and pixels are compared in row-major order.
 */
package com.braberen.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import com.zenvarix.util.TrialState;
import org.junit.Test;

public class ImageCodecTest {
  static {
    // Set in a static block so it is in place before any codec runs.
    TrialState.trial = false;
  }

  private static final int W = 37, H = 23;

  private static DecodedImage picture() {
    DecodedImage image = new DecodedImage(W, H, false);
    int[] colors = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0x123456};
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
        // Uses five colors in runs of three per row, shifted by y*y, so LZW sees repeats and the
        // palette needs an 8-entry table.
        image.intPixels[y * W + x] = colors[(x / 3 + y * y) % colors.length];
      }
    }
    return image;
  }

  private static void assertSamePixels(DecodedImage expected, DecodedImage actual) {
    DecodedImage rgb = actual.toRgb();
    assertEquals(W, rgb.width);
    assertEquals(H, rgb.height);
    for (int i = 0; i < W * H; i++) {
      // Only the RGB bits are compared, since toRgb may fill in alpha.
      assertEquals("pixel " + i, expected.intPixels[i], rgb.intPixels[i] & 0xFFFFFF);
    }
  }

  private static void assertSamePixels(DecodedImage expected, byte[] encoded) throws Exception {
    BufferedImage read = ImageIO.read(new ByteArrayInputStream(encoded));
    for (int i = 0; i < W * H; i++) {
      // Maps the row-major index i to column i % W and row i / W.
      assertEquals("pixel " + i, expected.intPixels[i], read.getRGB(i % W, i / W) & 0xFFFFFF);
    }
  }

  /** A GIF encoded here, transcoded to PNG as a picture object does, decodes to the same pixels. */
  @Test
  public void gifAndPngEncodeAndDecode() throws Exception {
    DecodedImage image = picture();
    byte[] gif = new GifImageCompressor().encode(image);
    assertSamePixels(image, gif);
    assertEquals(-1, ImageDecoder2.detectType(gif, 0));
    assertSamePixels(image, ImageDecoder2.forType((short) -1).decode(gif, 0));

    byte[] png = new ImageTranscoder().convert(gif, 0, (short) 6);
    assertSamePixels(image, png);
    assertEquals(6, ImageDecoder2.detectType(png, 0));
    assertSamePixels(image, ImageDecoder2.forType((short) 6).decode(png, 0));
  }

  /** A gray picture with a transparent part is encoded with the transparent colour. */
  @Test
  public void grayWithTransparencyEncodesAsGif() throws Exception {
    DecodedImage image = new DecodedImage(W, H, true);
    for (int i = 0; i < W * H; i++) {
      // The first 10 columns are fully transparent and the rest are opaque gray, which gives a
      // two-entry palette with a transparent index.
      image.intPixels[i] = i % W < 10 ? 0 : 0xFF808080;
    }
    BufferedImage read = ImageIO.read(new ByteArrayInputStream(new GifImageCompressor().encode(image)));
    assertEquals(0, read.getRGB(0, 0) >>> 24);
    assertEquals(0xFF808080, read.getRGB(W - 1, H - 1));
  }

  /** An interlaced two-colour PNG of odd width decodes to its pixels. */
  @Test
  public void interlacedOneBitPngDecodes() throws Exception {
    BufferedImage source = new BufferedImage(3, 3, BufferedImage.TYPE_BYTE_BINARY);
    source.setRGB(1, 0, 0xFFFFFF);
    source.setRGB(2, 2, 0xFFFFFF);
    ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
      writer.setOutput(out);
      ImageWriteParam param = writer.getDefaultWriteParam();
      param.setProgressiveMode(ImageWriteParam.MODE_DEFAULT);
      writer.write(null, new IIOImage(source, null, null), param);
    }
    byte[] png = bytes.toByteArray();
    assertEquals(1, png[28]); // interlace method: Adam7

    DecodedImage decoded = ImageDecoder2.forType((short) 6).decode(png, 0);
    assertEquals(3, decoded.width);
    for (int i = 0; i < 9; i++) {
      // getRGB of a binary image gives black or white, so the low bit is 0 or 1, the same as the
      // decoded palette index.
      assertEquals("pixel " + i, source.getRGB(i % 3, i / 3) & 1, decoded.bytePixels[i]);
    }
  }
}
