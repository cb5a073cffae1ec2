package com.zenvarix.util;

/**
 * A block of bytes read from a drawing record, such as the eight rows of a fill pattern.
 */
public class DataBlock {
  public final byte[] bytes;

  public DataBlock(byte[] bytes) {
    // The array is kept as given, so later writes to it show here.
    this.bytes = bytes;
  }
}
