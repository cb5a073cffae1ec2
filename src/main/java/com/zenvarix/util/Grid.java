package com.zenvarix.util;

/**
 * A two-dimensional array of cell values, as formulas, functions and charts pass arrays and
 * tables around. cells[row][col] is always a value object within the capacity; the row and
 * column counts tell how much of it is in use.
 */
public class Grid extends Obj {
  public CellValue[][] cells = new CellValue[0][];
  private int rowCount;
  private int columnCount;

  public int getRowCount() {
    return rowCount;
  }

  public int getColumnCount() {
    return columnCount;
  }

  public CellValue[] getRow(int row) {
    // Row and cell reads check only the capacity; slots past the counts can hold old values.
    return cells[row];
  }

  public CellValue getCell(int row, int col) {
    return cells[row][col];
  }

  /**
   * The number of value slots that row holds, used or not.
   */
  public int getRowLength(int row) {
    // Rows past the capacity, or not made yet, give 0.
    return row < cells.length && cells[row] != null ? cells[row].length : 0;
  }

  /**
   * Makes room for rows rows of cols values each; values already there stay.
   */
  public void ensureCapacity(int rows, int cols) {
    if (rows > cells.length) {
      // Only the row array is copied here; rows that are already there keep their arrays.
      CellValue[][] grown = new CellValue[rows][];
      System.arraycopy(cells, 0, grown, 0, cells.length);
      cells = grown;
    }
    // Rows past rows, and rows already longer than cols, are left as they are.
    for (int r = 0; r < rows; r++) {
      CellValue[] row = cells[r];
      int have = row == null ? 0 : row.length;
      if (have < cols) {
        CellValue[] grownRow = new CellValue[cols];
        if (have > 0) {
          System.arraycopy(row, 0, grownRow, 0, have);
        }
        for (int c = have; c < cols; c++) {
          // Fresh objects in every new slot keep cells[r][c] from being null within the capacity.
          grownRow[c] = new CellValue();
        }
        cells[r] = grownRow;
      }
    }
  }

  /**
   * Sets the size in use, growing the capacity as needed; values within both sizes stay.
   */
  public void setSize(int rows, int cols) {
    ensureCapacity(rows, cols);
    // Shrinking keeps the capacity, and with it the values past the new counts.
    rowCount = rows;
    columnCount = cols;
  }

  /**
   * Drops all values.
   */
  public void clear() {
    // Unlike setSize, this also drops the capacity.
    cells = new CellValue[0][];
    rowCount = 0;
    columnCount = 0;
  }

  /**
   * Takes the size and the values of other.
   */
  public void copyFrom(Grid other) {
    setSize(other.rowCount, other.columnCount);
    for (int r = 0; r < rowCount; r++) {
      for (int c = 0; c < columnCount; c++) {
        // Values are assigned into this grid's own objects, so the two grids share no CellValue.
        cells[r][c].assign(other.cells[r][c]);
      }
    }
  }

  /**
   * True when other has the same size and equal values.
   */
  public boolean sameAs(Grid other) {
    if (other.rowCount != rowCount || other.columnCount != columnCount) {
      return false;
    }
    // Only the part in use is compared.
    for (int r = 0; r < rowCount; r++) {
      for (int c = 0; c < columnCount; c++) {
        if (!cells[r][c].equalsValue(other.cells[r][c])) {
          return false;
        }
      }
    }
    return true;
  }
}
