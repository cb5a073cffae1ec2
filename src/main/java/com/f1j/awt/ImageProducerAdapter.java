package com.f1j.awt;

import com.braberen.image.DecodedImage;

import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * Serves one fixed image to at most one consumer at a time; addConsumer replaces the previous
 * consumer rather than adding to a list.
 */
public class ImageProducerAdapter implements ImageProducer {

  private ImageConsumer consumer;
  private int width;
  private int height;
  private ColorModel colorModel;
  private byte[] pixelBytes;
  private int[] pixelInts;

  /**
   * The color model must match the byte layout; with a null color model, consumers only get the
   * completion signal and never any pixels.
   */
  public ImageProducerAdapter(int width, int height, java.awt.image.ColorModel colorModel, byte[] pixelBytes) {
    this.width = width;
    this.height = height;
    this.colorModel = colorModel;
    this.pixelBytes = pixelBytes;
    pixelInts = null;
  }

  public ImageProducerAdapter(DecodedImage decodedImage) {
    width = decodedImage.width;
    height = decodedImage.height;

    // Paletted images with transparency are first converted to direct RGB, so they take the case 0
    // path below.
    if (decodedImage.type == 2 && decodedImage.hasAlpha) {
      decodedImage = decodedImage.toRgb();
    }

    // A type other than 0, 1 or 2 leaves colorModel null, so addConsumer then sends no pixels.
    switch (decodedImage.type) {
      case 0:
        if (decodedImage.hasAlpha) {
          colorModel = new DirectColorModel(32, 0xFF0000, 0xFF00, 0xFF, 0xFF000000);
        } else {
          colorModel = new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF);
        }
        pixelInts = decodedImage.intPixels;
        pixelBytes = null;
        break;
      case 1:
      case 2:
        if (decodedImage.hasAlpha) {
          colorModel = new IndexColorModel(decodedImage.bitsPerPixel,
            decodedImage.reds.length,
            decodedImage.reds,
            decodedImage.greens,
            decodedImage.blues,
            decodedImage.alphas);
        } else {
          colorModel = new IndexColorModel(decodedImage.bitsPerPixel,
            decodedImage.reds.length,
            decodedImage.reds,
            decodedImage.greens,
            decodedImage.blues);
        }
        pixelBytes = decodedImage.bytePixels;
        pixelInts = null;
    }
  }

  /**
   * Adds the specified image consumer as a consumer of the image produced by this image producer.
   * 
   * @param ic The <code>ImageConsumer</code> to be added to the list of consumers.
   */
  public synchronized void addConsumer(ImageConsumer ic) {
    // The whole image is pushed synchronously in one call with scanline length equal to width, so
    // pixel (x, y) sits at index y * width + x.
    consumer = ic;
    if (consumer != null) {
      if (colorModel != null) {
        consumer.setDimensions(width, height);
        consumer.setProperties(new Hashtable());
        // Each constructor path sets exactly one pixel array; a null int array selects the byte
        // array.
        if (pixelInts == null) {
          consumer.setPixels(0, 0, width, height, colorModel, pixelBytes, 0, width);
        } else {
          consumer.setPixels(0, 0, width, height, colorModel, pixelInts, 0, width);
        }
      }
      // Sent even when no pixels were sent, so the consumer never waits for more data.
      consumer.imageComplete(ImageConsumer.STATICIMAGEDONE);
    }
  }

  /**
   * Determines if an image consumer is the consumer currently interested in data for the
   * image produced by this image producer. <p>
   *
   * @param ic The <code>ImageConsumer</code> to be checked.
   * @return <code>true</code> if the specified image consumer is the current consumer; otherwise
   *         <code>false</code>
   */
  public synchronized boolean isConsumer(ImageConsumer ic) {
    // Only the most recently added consumer counts.
    if (ic != consumer) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * Removes an <code>ImageConsumer</code> from the list of consumers interested in data for this
   * image.
   * 
   * @param ic The <code>ImageConsumer</code> to be removed.
   */
  public synchronized void removeConsumer(ImageConsumer ic) {
    if (consumer == ic) {
      consumer = null;
    }
  }


  /**
   * Requests that an <code>ImageProducer</code> deliver the pixels of an image to a particular
   * <code>ImageConsumer</code> in a specific order: top-down, left-to-right.
   * 
   * @param ic The requesting <code>ImageConsumer</code>.
   */

  public void requestTopDownLeftRightResend(ImageConsumer ic) {

    // Do Nothing

  }


  /**
   * Registers an <code>ImageConsumer</code> as a consumer of the image produced by this image
   * producer.
   * 
   * @param ic The consumer to be added as a consumer of the image produced.
   */
  public void startProduction(ImageConsumer ic) {
    addConsumer(ic);
  }
}
