package com.f1j.swing;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * The bean icons of JBook. The product's art is not part of the program: both are blank
 * (transparent) placeholder images.
 */
class JBookIcons {
  /**
   * A new TYPE_INT_ARGB image starts with every pixel fully transparent.
   */
  static final Image icon16x16 = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
  static final Image icon32x32 = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);

  private JBookIcons() {
  }
}
