package com.f1j.spreadsheet;

/**
 * The row slots of the visible rows, by visible row index.
 */
class BlockTable {
  /**
   * Starts empty, so no visible row has slots until the array is replaced.
   */
  RowSlots[] rows = new RowSlots[0];
}
