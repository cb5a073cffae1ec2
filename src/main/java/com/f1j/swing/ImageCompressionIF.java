package com.f1j.swing;

import java.awt.Image;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A compressed image format that ImageEncoder can write an image in; a format may also be named
 * by the class name of an implementation.
 */
public interface ImageCompressionIF {
  /**
   * Writes the image to the stream; false when it cannot be compressed.
   */
  boolean compress(OutputStream out, Image image) throws IOException;
}
