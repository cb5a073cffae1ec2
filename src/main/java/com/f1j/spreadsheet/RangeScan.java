package com.f1j.spreadsheet;

/**
 * Walks the cells that exist in a range of a sheet, row by row, without creating any (RangeCursor
 * creates the missing ones). row and col give the place of cell; block is its row, and end the
 * last column of the range that the row holds.
 */
public class RangeScan {
  SheetImpl sheet;
  /**
   * A scan made with only a sheet walks every cell of it, until start sets a range.
   */
  final Bounds bounds = new Bounds(0, 0, Bounds.MAX_ROW, Bounds.MAX_COL);
  int row;
  int col;
  int end;
  CellRow block;
  public Cell cell;

  public RangeScan() {
  }

  public RangeScan(SheetImpl sheet) {
    this.sheet = sheet;
  }

  public RangeScan(SheetImpl sheet, Bounds range) {
    this(sheet, range.firstRow, range.firstCol, range.lastRow, range.lastCol);
  }

  public RangeScan(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
    start(sheet, firstRow, firstCol, lastRow, lastCol);
  }

  /** Sets the sheet and range for the next walk. */
  public void start(SheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
    this.sheet = sheet;
    bounds.set(firstRow, firstCol, lastRow, lastCol);
  }

  /** Moves to the first cell; false when the range holds none. */
  public boolean first() {
    // One row above the first, since nextRow moves before it looks.
    row = bounds.firstRow - 1;
    return nextRow();
  }

  /** Moves to the next cell; false after the last one. */
  public boolean next() {
    // col stops at end, so no read goes past the cells the row holds or the range's last column.
    while (col < end) {
      if ((cell = block.cells[++col]) != null)
        return true;
    }
    return nextRow();
  }

  /** Moves to the first cell of the next row that holds one in the range. */
  boolean nextRow() {
    // No row at or past sheet.count is read.
    int lastRow = Math.min(bounds.lastRow, sheet.count - 1);
    while (++row <= lastRow) {
      block = sheet.rows[row];
      if (block == null)
        continue;
      col = bounds.firstCol - 1;
      // When the row is shorter than the range's start, end is below col and the row is passed
      // over: firstCol 5 and block.count 3 give end 2 and col 4.
      end = Math.min(bounds.lastCol, block.count - 1);
      while (col < end) {
        if ((cell = block.cells[++col]) != null)
          return true;
      }
    }
    // cell is null once the walk is over.
    cell = null;
    return false;
  }

  /** True when a cell in the range holds a value. */
  public boolean hasContents() {
    // This moves the scan; a walk under way must start again after it.
    if (first()) {
      do {
        if (!cell.isEmpty())
          return true;
      } while (next());
    }
    return false;
  }
}
