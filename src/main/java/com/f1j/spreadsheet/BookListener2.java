package com.f1j.spreadsheet;

/**
 * Told when its book recalculates, so that it can recalculate what it keeps of the book (an undo
 * action recalculates the sheets it saved).
 */
public interface BookListener2 {
  /**
   * Throws InterruptedException, so callers must expect a recalc that stops partway.
   */
  void recalc(boolean all) throws InterruptedException;
}
