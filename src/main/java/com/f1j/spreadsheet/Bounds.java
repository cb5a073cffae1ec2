package com.f1j.spreadsheet;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.Obj;

/**
 * A rectangle of cells: the rows firstRow..lastRow and the columns firstCol..lastCol, both ends
 * included. Rows run from 0 to 1073741823 and columns from 0 to 32767; a range that reaches both
 * ends of an axis covers that axis entirely.
 */
public class Bounds extends Obj {
  static final int MAX_ROW = 1073741823;
  static final int MAX_COL = 32767;

  public int firstRow;
  public int firstCol;
  public int lastRow;
  public int lastCol;

  public Bounds() {
  }

  /** The range of the one cell at row, col. */
  public Bounds(int row, int col) {
    setCell(row, col);
  }

  public Bounds(int firstRow, int firstCol, int lastRow, int lastCol) {
    set(firstRow, firstCol, lastRow, lastCol);
  }

  public Bounds(Bounds other) {
    set(other);
  }

  public void set(int firstRow, int firstCol, int lastRow, int lastCol) {
    this.firstRow = firstRow;
    this.firstCol = firstCol;
    this.lastRow = lastRow;
    this.lastCol = lastCol;
  }

  public void set(Bounds other) {
    set(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
  }

  /** Sets the range spanned by two corner cells, in either order. */
  public void set(CellPosition from, CellPosition to) {
    set(from.row, from.col, to.row, to.col);
    // Lets the corners come in either order. For example, (5,7) to (2,3) gives rows 2..5 and
    // columns 3..7.
    normalize();
  }

  /** Widens the range, if need be, to hold the given cell. */
  public void include(CellPosition cell) {
    // Each end only moves outward, so a cell already inside leaves the range unchanged.
    if (cell.row < firstRow)
      firstRow = cell.row;
    if (cell.row > lastRow)
      lastRow = cell.row;
    if (cell.col < firstCol)
      firstCol = cell.col;
    if (cell.col > lastCol)
      lastCol = cell.col;
  }

  /** Sets the range to one cell. */
  public void setCell(int row, int col) {
    set(row, col, row, col);
  }

  public void setRows(int firstRow, int lastRow) {
    this.firstRow = firstRow;
    this.lastRow = lastRow;
  }

  public void setCols(int firstCol, int lastCol) {
    this.firstCol = firstCol;
    this.lastCol = lastCol;
  }

  public void setRow1(int row) {
    firstRow = row;
  }

  public void setCol1(int col) {
    firstCol = col;
  }

  public void setRow2(int row) {
    lastRow = row;
  }

  public void setCol2(int col) {
    lastCol = col;
  }

  /**
   * Zero or negative for an empty range; rows 5..3 give -1. The full row span 0..1073741823 gives
   * 1073741824, which still fits in an int.
   */
  public int getRowCount() {
    return lastRow - firstRow + 1;
  }

  public int getColCount() {
    return lastCol - firstCol + 1;
  }

  /** True when the range holds no cell (an end lies before its start). */
  public boolean isEmpty() {
    // A range made empty this way contains and intersects nothing.
    return lastRow < firstRow || lastCol < firstCol;
  }

  public boolean isSingleCell() {
    return firstRow == lastRow && firstCol == lastCol;
  }

  public boolean isSameRange(Bounds other) {
    return firstRow == other.firstRow && firstCol == other.firstCol && lastRow == other.lastRow
        && lastCol == other.lastCol;
  }

  /** True when the range covers whole rows: every column from 0 to 32767. */
  public boolean isEntireRows() {
    // The same test as spansAllCols. Ends beyond the limits (first below 0, last above the
    // maximum) still count as whole.
    return firstCol <= 0 && lastCol >= MAX_COL;
  }

  /** True when the range covers whole columns: every row from 0 to 1073741823. */
  public boolean isEntireCols() {
    return firstRow <= 0 && lastRow >= MAX_ROW;
  }

  /** True when the rows of the range reach from the first row to the last. */
  public boolean spansAllRows() {
    return firstRow <= 0 && lastRow >= MAX_ROW;
  }

  /** True when the columns of the range reach from the first column to the last. */
  public boolean spansAllCols() {
    return firstCol <= 0 && lastCol >= MAX_COL;
  }

  /** True when the range is open on either axis, so its extent comes from the data. */
  public boolean isUnbounded() {
    return spansAllRows() || spansAllCols();
  }

  public boolean contains(int row, int col) {
    // Both ends are inclusive.
    return row >= firstRow && row <= lastRow && col >= firstCol && col <= lastCol;
  }

  public boolean contains(int firstRow, int firstCol, int lastRow, int lastCol) {
    return firstRow >= this.firstRow && lastRow <= this.lastRow && firstCol >= this.firstCol
        && lastCol <= this.lastCol;
  }

  public boolean contains(CellPosition cell) {
    return contains(cell.row, cell.col);
  }

  public boolean contains(Bounds other) {
    return contains(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
  }

  /** True when this range lies inside the given one. */
  public boolean isWithin(int firstRow, int firstCol, int lastRow, int lastCol) {
    return this.firstRow >= firstRow && this.lastRow <= lastRow && this.firstCol >= firstCol
        && this.lastCol <= lastCol;
  }

  public boolean intersects(int firstRow, int firstCol, int lastRow, int lastCol) {
    // Inclusive, so ranges that share only an edge row or column meet. Rows 1..3 and 3..5
    // intersect.
    return firstRow <= this.lastRow && lastRow >= this.firstRow && firstCol <= this.lastCol
        && lastCol >= this.firstCol;
  }

  public boolean intersects(Bounds other) {
    return intersects(other.firstRow, other.firstCol, other.lastRow, other.lastCol);
  }

  /**
   * Narrows this range to its common part with other. Returns false, leaving this range as it
   * was, when the two don't meet.
   */
  public boolean intersect(Bounds other) {
    // Checking first keeps this range unchanged when there is no overlap.
    if (!intersects(other))
      return false;
    set(Math.max(firstRow, other.firstRow), Math.max(firstCol, other.firstCol),
        Math.min(lastRow, other.lastRow), Math.min(lastCol, other.lastCol));
    return true;
  }

  /** Sets this range to the smallest one holding both a and b. */
  public void union(Bounds a, Bounds b) {
    set(Math.min(a.firstRow, b.firstRow), Math.min(a.firstCol, b.firstCol),
        Math.max(a.lastRow, b.lastRow), Math.max(a.lastCol, b.lastCol));
  }

  /**
   * No clamping, so ends may go below 0 or past the maximum row or column.
   */
  public void offset(int rows, int cols) {
    firstRow += rows;
    lastRow += rows;
    firstCol += cols;
    lastCol += cols;
  }

  /** Puts each axis in ascending order. */
  public void normalize() {
    // Each axis is swapped on its own, so only the inverted axis changes.
    if (firstRow > lastRow)
      reverseRows();
    if (firstCol > lastCol)
      reverseCols();
  }

  /** Swaps the first and last row, so a walk from firstRow to lastRow runs the other way. */
  public void reverseRows() {
    int t = firstRow;
    firstRow = lastRow;
    lastRow = t;
  }

  public void reverseCols() {
    int t = firstCol;
    firstCol = lastCol;
    lastCol = t;
  }

  /**
   * The parts of this range that lie outside other, as up to four ranges (above, below, left and
   * right of other); an empty array when other covers it.
   */
  public Bounds[] subtract(Bounds other) {
    // A range that does not meet other comes back whole, as a copy.
    if (!intersects(other))
      return new Bounds[] {new Bounds(this)};
    Bounds[] parts = new Bounds[4];
    int n = 0;
    // The bands above and below take the full width. The left and right pieces take only the
    // shared rows (top..bottom), so no two parts overlap. For example, 0..9 by 0..9 minus 3..5 by
    // 3..5 gives rows 0..2, rows 6..9, and rows 3..5 with columns 0..2 and 6..9.
    if (firstRow < other.firstRow)
      parts[n++] = new Bounds(firstRow, firstCol, other.firstRow - 1, lastCol);
    if (lastRow > other.lastRow)
      parts[n++] = new Bounds(other.lastRow + 1, firstCol, lastRow, lastCol);
    int top = Math.max(firstRow, other.firstRow);
    int bottom = Math.min(lastRow, other.lastRow);
    if (firstCol < other.firstCol)
      parts[n++] = new Bounds(top, firstCol, bottom, other.firstCol - 1);
    if (lastCol > other.lastCol)
      parts[n++] = new Bounds(top, other.lastCol + 1, bottom, lastCol);
    // When other covers this range, n is 0 and the result is empty.
    Bounds[] result = new Bounds[n];
    System.arraycopy(parts, 0, result, 0, n);
    return result;
  }

  /**
   * Compares only the four ends, so a subclass equals a Bounds with the same ends.
   */
  public boolean equals(Object o) {
    return o instanceof Bounds && isSameRange((Bounds) o);
  }

  public int hashCode() {
    // Uses the same four fields as equals. Overflow wraps, which is harmless for hashing.
    return ((firstRow * 31 + firstCol) * 31 + lastRow) * 31 + lastCol;
  }

  /**
   * info is not used; the copy is a plain Bounds with the same ends.
   */
  public Obj clone(CopyInfo info) {
    return new Bounds(this);
  }
}
