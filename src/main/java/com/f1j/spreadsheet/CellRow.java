package com.f1j.spreadsheet;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

/**
 * The cells of one row, indexed by column. count is one past the last column that has a slot;
 * slots below count may be null (no cell there). Callers read a cell as
 * (col < count ? cells[col] : null).
 */
public class CellRow extends Obj {
  public Cell[] cells;
  public int count;

  public CellRow() {
    cells = new Cell[4];
  }

  /** Makes sure that column col has a slot, so cells[col] may be read and set. */
  public void growTo(int col) {
    if (col >= cells.length) {
      int size = cells.length * 2;
      Cell[] grown = new Cell[col + 1 > size ? col + 1 : size];
      System.arraycopy(cells, 0, grown, 0, count);
      cells = grown;
    }
    if (col >= count)
      count = col + 1;
  }

  /** Sets the number of slots to n; with clear, the slots given up or gained are emptied. */
  public void setSize(int n, boolean clear) {
    if (n > 0)
      growTo(n - 1);
    if (clear) {
      for (int i = Math.min(n, count), end = Math.max(n, count); i < end && i < cells.length; i++)
        cells[i] = null;
    }
    count = n;
  }

  /** Puts cell at column col; a null cell empties the slot. */
  public void set(int col, Cell cell) {
    if (cell != null)
      growTo(col);
    if (col < count)
      cells[col] = cell;
  }

  /** Empties the slot at col and drops the empty slots at the end of the row. */
  public void remove(int col) {
    if (col < count) {
      cells[col] = null;
      trim();
    }
  }

  /** Empties n slots from column first on. */
  public void clear(int first, int n) {
    int end = Math.min(first + n, count);
    for (int i = first; i < end; i++)
      cells[i] = null;
    trim();
  }

  public void clear() {
    setSize(0, true);
  }

  /** Drops the empty slots at the end of the row and the room past them. */
  public void shrink() {
    trim();
    if (cells.length > count + 4) {
      Cell[] shrunk = new Cell[Math.max(count, 4)];
      System.arraycopy(cells, 0, shrunk, 0, count);
      cells = shrunk;
    }
  }

  private void trim() {
    while (count > 0 && cells[count - 1] == null)
      count--;
  }

  /** Moves n slots from column src to column dest; the slots left behind are emptied. */
  public void move(int dest, int src, int n) {
    if (n <= 0 || dest == src)
      return;
    int srcEnd = Math.min(src + n, count);
    if (srcEnd <= src)
      return;
    n = srcEnd - src;
    growTo(dest + n - 1);
    Cell[] moved = new Cell[n];
    System.arraycopy(cells, src, moved, 0, n);
    for (int i = src; i < srcEnd; i++)
      cells[i] = null;
    System.arraycopy(moved, 0, cells, dest, n);
    trim();
  }

  /** Makes this row a copy of other, each cell cloned through info. */
  public void copy(CellRow other, CopyInfo info) throws F1Exception {
    setSize(0, true);
    for (int col = other.count - 1; col >= 0; col--) {
      Cell cell = other.cells[col];
      if (cell != null)
        set(col, (Cell) cell.clone(info));
    }
  }

  /** The first column that holds a cell, or -1. */
  public int getFirstIndex() {
    for (int col = 0; col < count; col++)
      if (cells[col] != null)
        return col;
    return -1;
  }

  /** The first column that holds a cell with a value, or -1. */
  public int firstDataCol() {
    for (int col = 0; col < count; col++)
      if (cells[col] != null && !cells[col].isEmpty())
        return col;
    return -1;
  }

  /** The last column that holds a cell with a value, or -1. */
  public int lastDataCol() {
    for (int col = count - 1; col >= 0; col--)
      if (cells[col] != null && !cells[col].isEmpty())
        return col;
    return -1;
  }

  /** True when a cell stands in one of the columns first..last. */
  public boolean hasCellsIn(int first, int last) {
    for (int col = Math.max(first, 0), end = Math.min(last, count - 1); col <= end; col++)
      if (cells[col] != null)
        return true;
    return false;
  }
}
