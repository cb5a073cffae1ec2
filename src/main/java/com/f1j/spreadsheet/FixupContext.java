package com.f1j.spreadsheet;

/**
 * Receives the formulas that an edit of the workbook adjusts, so the edit can be undone.
 */
public interface FixupContext {
  /** Records change before it takes formula. */
  void recordAction(Change change, Formula formula);
}
