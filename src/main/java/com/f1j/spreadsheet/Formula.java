package com.f1j.spreadsheet;

/**
 * A parsed formula as the workbook stores it: shared by the cells, names, formats and objects that
 * use it, and counted by its users. getRow..getLastCol give the range it covers (one cell, or an
 * array formula's range).
 */
public interface Formula {
  int getRow();

  int getCol();

  int getLastRow();

  int getLastCol();

  /** The formula as it stands in the copy that copier makes (this one when nothing changes). */
  Formula resolve(SheetCopier copier);

  /** Counts one more user. */
  void addRef();

  boolean isArray();

  boolean isConstant();

  boolean isSingleCell();

  /**
   * DefinedName.isReferenceOnly relies on this to tell a plain reference to cells.
   */
  boolean isRange();

  /** The formula's place in its book's formula pool. */
  int getIndex();

  void recalc();

  /**
   * Gives an array formula rows firstRow..lastRow and columns firstCol..lastCol.
   */
  void setArrayRange(CalcEngine engine, int firstRow, int firstCol, int lastRow, int lastCol);
}
