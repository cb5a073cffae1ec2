package com.f1j.spreadsheet;

import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

/**
 * The cells of one row, indexed by column: cells is the list's storage typed as Cell[] (as
 * SheetImpl keeps its rows). count is one past the last column that has a slot; slots below count
 * may be null (no cell there). Callers read a cell as (col < count ? cells[col] : null).
 */
public class CellRow extends ObjArray {
  public Cell[] cells;

  protected Obj[] newArray(int size) {
    return new Cell[size];
  }

  /**
   * cells and the parent's items must be the same array, so that writes through cells are seen by
   * ObjArray.
   */
  protected void setStorage(Obj[] storage) {
    super.items = storage;
    cells = (Cell[]) storage;
  }

  /** Makes sure that column col has a slot, so cells[col] may be read and set. */
  public void growTo(int col) {
    // Afterwards count is at least col + 1.
    if (col >= count)
      setSize(col + 1, true);
  }

  /** Puts cell at column col; a null cell empties the slot. */
  public void set(int col, Cell cell) {
    // A null cell never grows the row, so clearing past the end does nothing.
    if (cell != null)
      growTo(col);
    if (col < count)
      cells[col] = cell;
  }

  /** Empties the slot at col and drops the empty slots at the end of the row. */
  public void remove(int col) {
    // A column past the end is already empty, so nothing changes.
    if (col < count) {
      cells[col] = null;
      trim();
    }
  }

  /** Empties n slots from column first on. */
  public void clear(int first, int n) {
    // The end is clipped to count, so n may run past the row.
    int end = Math.min(first + n, count);
    for (int i = first; i < end; i++)
      cells[i] = null;
    trim();
  }

  /**
   * Afterwards count is 0 or the last slot holds a cell, which keeps lastDataCol and hasCellsIn
   * short.
   */
  private void trim() {
    int n = count;
    while (n > 0 && cells[n - 1] == null)
      n--;
    if (n < count)
      setSize(n, false);
  }

  /** Moves n slots from column src to column dest; the slots left behind are emptied. */
  public void move(int dest, int src, int n) {
    // The source is clipped to count. A move onto itself, or from past the end, does nothing.
    int srcEnd = Math.min(src + n, count);
    if (srcEnd <= src || dest == src)
      return;
    n = srcEnd - src;
    // Going through a temporary array lets source and destination overlap. For example, move(2, 0,
    // 3) puts cells 0..2 at 2..4 and leaves 0 and 1 empty.
    Cell[] moved = new Cell[n];
    System.arraycopy(cells, src, moved, 0, n);
    for (int i = src; i < srcEnd; i++)
      cells[i] = null;
    growTo(dest + n - 1);
    System.arraycopy(moved, 0, cells, dest, n);
    trim();
  }

  /** Makes this row a copy of other, each cell cloned through info. */
  public void copy(CellRow other, CopyInfo info) throws F1Exception {
    setSize(0, true);
    // Walking from the last column down means the first set grows the row once to full length.
    for (int col = other.count - 1; col >= 0; col--) {
      Cell cell = other.cells[col];
      if (cell != null)
        set(col, (Cell) cell.clone(info));
    }
  }

  /** The first column that holds a cell with a value, or -1. */
  public int firstDataCol() {
    // Slots that hold an empty cell are skipped, not only null slots.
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
    // first and last are clamped to the row, so any range may be passed.
    for (int col = Math.max(first, 0), end = Math.min(last, count - 1); col <= end; col++)
      if (cells[col] != null)
        return true;
    return false;
  }
}
