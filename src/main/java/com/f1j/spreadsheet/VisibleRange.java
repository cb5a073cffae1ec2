package com.f1j.spreadsheet;

/**
 * A run of visible rows or columns: the first and last span index and the pixels they cover.
 */
class VisibleRange {
  int firstIndex;
  int lastIndex;
  /**
   * startPixel to endPixel is the screen extent of the spans firstIndex through lastIndex.
   */
  int startPixel;
  int endPixel;
}
