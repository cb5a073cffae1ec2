package com.f1j.spreadsheet;

/**
 * A book listener that is also told when its book is recalculated.
 */
public interface BookListener2 extends BookListener {
  void recalc(boolean force);
}
