package com.zenvarix.util;

/**
 * Placeholder for the decoder of the product's encoded resource strings. The resource data is
 * hidden and stays so: this decodes nothing and gives an empty string for any input.
 */
public final class StringDecoder {
  private StringDecoder() {
  }

  public static String decode(String encoded) {
    // The argument is ignored, so null also gives the empty string.
    return "";
  }
}
