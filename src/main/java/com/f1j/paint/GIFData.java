package com.f1j.paint;

/**
 * A picture held in a class: the bytes of a GIF file packed two to a character.
 */
public interface GIFData {
  /**
   * A file of 10 bytes comes back as a string of 5 characters.
   */
  public String getGifData();
}
