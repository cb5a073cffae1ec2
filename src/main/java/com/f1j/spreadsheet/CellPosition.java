package com.f1j.spreadsheet;

/**
 * One cell's row and column.
 */
public class CellPosition {
  public int row;
  public int col;

  public CellPosition() {
  }

  public CellPosition(int row, int col) {
    this.row = row;
    this.col = col;
  }

  public CellPosition(CellPosition other) {
    this(other.row, other.col);
  }

  public CellPosition copy() {
    return new CellPosition(this);
  }

  public int getRow() {
    return row;
  }

  public int getCol() {
    return col;
  }

  public void setRow(int row) {
    this.row = row;
  }

  public void setCol(int col) {
    this.col = col;
  }

  public void set(int row, int col) {
    this.row = row;
    this.col = col;
  }

  public void set(CellPosition other) {
    set(other.row, other.col);
  }

  public boolean isAt(int row, int col) {
    return this.row == row && this.col == col;
  }

  /** Moves one up and returns the new row. */
  public int moveUp() {
    // No bounds check: the row can go to -1 or below.
    return --row;
  }

  /** Moves one down and returns the new row. */
  public int moveDown() {
    return ++row;
  }

  /** Moves one left and returns the new column. */
  public int moveLeft() {
    // No bounds check: the column can go to -1 or below.
    return --col;
  }

  /** Moves one right and returns the new column. */
  public int moveRight() {
    return ++col;
  }

  /** Sets this to the rows and columns from base to to. */
  public void setDifference(CellPosition to, CellPosition base) {
    set(to.row - base.row, to.col - base.col);
  }

  /** Sets this to the cell at row, col moved by offset. */
  public void setOffset(int row, int col, CellPosition offset) {
    set(row + offset.row, col + offset.col);
  }

  /** Orders cells by row, then by column: negative when this cell comes first. */
  public int compareTo(CellPosition other) {
    // Row-major order: (1,9) comes before (2,0). The result is always -1, 0 or 1.
    if (row != other.row)
      return row < other.row ? -1 : 1;
    return col == other.col ? 0 : (col < other.col ? -1 : 1);
  }
}
