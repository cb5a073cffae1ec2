package com.f1j.spreadsheet;

import com.f1j.paint.FontRuns;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;

/**
 * What the painter draws in one cell position of a row: the value, its style, the merge that
 * covers it and the font runs of rich text.
 */
class CellSlot extends CellValue {
  CellStyle style;
  /** The merged range the cell belongs to, or null. */
  Bounds mergeRange;
  /** True when the cell shows its formula rather than its value. */
  boolean showFormula;
  /** True when the cell is not drawn. */
  boolean hidden;
  FontRuns fontRuns;
  /** The formula of the cell, without its '=', when showFormula is set. */
  BaseFormat formulaText;

  /** Takes the value and the style of a cell. */
  void setCell(Cell cell) {
    // Takes the value only; formula text, merge range and font runs are left as they were.
    assign(cell);
    // Refers to the cell's own format object, so later changes to that format show here.
    style = cell.format;
  }
}
