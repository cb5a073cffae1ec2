package com.f1j.spreadsheet;

/**
 * Something that holds a formula which an edit of the workbook may adjust: a formula cell, a
 * cell's formula in a format, a chart series. An undo swaps the saved formula back in.
 */
public interface Change {
  SheetImpl getSheet();

  /**
   * The formula that edits may adjust, which an undo swaps back in.
   */
  Formula getFormula();

  /** Puts formula in place and returns the one it replaces. */
  Formula swapFormula(Formula formula);
}
