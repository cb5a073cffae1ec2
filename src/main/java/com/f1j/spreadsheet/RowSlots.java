package com.f1j.spreadsheet;

/**
 * The cells of one visible row, one slot per visible column, and the nearest cells left and right
 * of the visible columns whose text may spill into them.
 */
class RowSlots {
  /**
   * Indexed by visible column, not by sheet column.
   */
  CellSlot[] slots;
  CellSlot leftSlot;
  CellSlot rightSlot;
  /** The columns of leftSlot and rightSlot, or -1. */
  int leftIndex = -1;
  /**
   * As leftIndex, for rightSlot.
   */
  int rightIndex = -1;
}
