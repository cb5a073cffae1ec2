package com.f1j.awt;

import com.zenvarix.util.Obj;

import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;

/**
 * Turns an image that may still be loading into a complete in-memory copy.
 */
class ImageCopier extends Obj {

  /**
   * Waits until all pixels of the source are there and returns them as a new image; null when the
   * source can't be read.
   */
  java.awt.Image copy(java.awt.Image source) {
    if (source == null)
      return null;
    // -1, -1 grabs the whole image, and true delivers the pixels as default RGB ints, which is why
    // getPixels is cast to int[] below.
    PixelGrabber grabber = new PixelGrabber(source, 0, 0, -1, -1, true);
    try {
      if (!grabber.grabPixels())
        return null;
    } catch (InterruptedException e) {
      // An interrupted wait gives null, the same as an unreadable source.
      return null;
    }
    int width = grabber.getWidth();
    int height = grabber.getHeight();
    // BufferedImage throws on a zero or negative size, so such an image gives null.
    if (width <= 0 || height <= 0)
      return null;
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    image.setRGB(0, 0, width, height, (int[]) grabber.getPixels(), 0, width);
    return image;
  }
}
