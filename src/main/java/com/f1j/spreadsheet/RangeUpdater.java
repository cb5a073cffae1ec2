package com.f1j.spreadsheet;

/**
 * Fills the rows (or columns) of a range opened by an insert with the settings of the row just
 * above it (or the column just left of it): size, format, visibility and outline level.
 */
class RangeUpdater {
  private final SheetImpl sheet;
  private final Bounds target;
  private final boolean rows;

  RangeUpdater(SheetImpl sheet, Bounds target, boolean rows) {
    this.sheet = sheet;
    this.target = target;
    this.rows = rows;
  }

  /** Copies the settings; with notify, the views are told. */
  void run(boolean notify) throws com.zenvarix.util.F1Exception {
    ColumnTable table = rows ? sheet.m_rowInfo : sheet.m_colInfo;
    int first = rows ? target.firstRow : target.firstCol;
    int count = rows ? target.getRowCount() : target.getColCount();
    // Row or column 0 has nothing before it to copy from, and an empty range has nothing to fill.
    if (first > 0 && count > 0)
      table.copyFrom(first, count, first - 1, 1, table, BookImpl.sharedContext);
    if (notify)
      sheet.notifySheetChanged(false, true);
  }
}
