package com.braberen.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import javax.imageio.ImageIO;

import com.zenvarix.util.TrialState;
import org.junit.Test;

public class ImageCodecTest {
  static {
    TrialState.trial = false;
  }

  private static final int W = 37, H = 23;

  private static DecodedImage picture() {
    DecodedImage image = new DecodedImage(W, H, false);
    int[] colors = {0xFF0000, 0x00FF00, 0x0000FF, 0xFFFFFF, 0x123456};
    for (int y = 0; y < H; y++) {
      for (int x = 0; x < W; x++) {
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
      assertEquals("pixel " + i, expected.intPixels[i], rgb.intPixels[i] & 0xFFFFFF);
    }
  }

  private static void assertSamePixels(DecodedImage expected, byte[] encoded) throws Exception {
    BufferedImage read = ImageIO.read(new ByteArrayInputStream(encoded));
    for (int i = 0; i < W * H; i++) {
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
}
