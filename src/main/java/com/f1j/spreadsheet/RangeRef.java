package com.f1j.spreadsheet;

/**
 * A reference to a range of cells on one sheet or across a span of sheets: rows row1..row2 and
 * columns col1..col2, both ends included.
 */
public class RangeRef {
  /**
   * Public, so callers may read and change them in place; the getters give the same values.
   */
  public int row1;
  public int col1;
  public int row2;
  public int col2;
  Sheet sheet1;
  Sheet sheet2;

  /** A one-cell reference with no sheet. */
  public RangeRef(int row, int col) {
    this(row, col, row, col, null, null);
  }

  /** A one-cell reference on the given sheet. */
  public RangeRef(int row, int col, Sheet sheet) {
    this(row, col, row, col, sheet, sheet);
  }

  public RangeRef(Bounds bounds, Sheet sheet) {
    // The Bounds ends are taken as they are, both included.
    this(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol, sheet, sheet);
  }

  public RangeRef(int row1, int col1, int row2, int col2, Sheet sheet) {
    this(row1, col1, row2, col2, sheet, sheet);
  }

  /**
   * The values are kept as given; neither the order of the ends nor of the sheets is checked.
   */
  public RangeRef(int row1, int col1, int row2, int col2, Sheet sheet1, Sheet sheet2) {
    this.row1 = row1;
    this.col1 = col1;
    this.row2 = row2;
    this.col2 = col2;
    this.sheet1 = sheet1;
    this.sheet2 = sheet2;
  }

  public int getRow1() {
    return row1;
  }

  public int getCol1() {
    return col1;
  }

  public int getRow2() {
    return row2;
  }

  public int getCol2() {
    return col2;
  }

  public Sheet getSheet1() {
    return sheet1;
  }

  public Sheet getSheet2() {
    return sheet2;
  }
}
