package com.f1j.spreadsheet;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Insets2;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

/**
 * An object laid over cells of a sheet, such as a hyperlink: the list of its areas, each an Insets2
 * whose left and right are columns and top and bottom rows, right and bottom exclusive, so the
 * formula engine adjusts them as it adjusts any list of cell bounds. It belongs to the
 * HyperlinkList of its sheet.
 */
public class RangeObject extends CellBoundsList {
  /**
   * The list that holds this object; while it is null, getSheet gives null.
   */
  HyperlinkList list;

  RangeObject() {
  }

  /** An object over rows r1..r2 and columns c1..c2, both ends included. */
  RangeObject(int r1, int c1, int r2, int c2) {
    // Turns the included ends into exclusive ones and puts columns first: rows 2..4, columns 1..3
    // give left 1, top 2, right 4, bottom 5.
    setRange(c1, r1, c2 + 1, r2 + 1);
  }

  /** Makes the object one area; right and bottom are exclusive. */
  void setRange(int left, int top, int right, int bottom) {
    set(left, top, right, bottom);
  }

  /** The sheet of the list that holds this object, or null. */
  public SheetImpl getSheet() {
    return list != null ? list.getSheet() : null;
  }

  /** The number of areas, as the Hyperlink interface gives it. */
  public int getAreaCount() {
    return size();
  }

  /**
   * index runs from 0 to getAreaCount() - 1.
   */
  public Insets2 getArea(int index) {
    return get(index);
  }

  /** True when an area meets the cells startCol..endCol, startRow..endRow, right and bottom exclusive. */
  public boolean overlaps(int startCol, int startRow, int endCol, int endRow) {
    return intersects(startCol, startRow, endCol, endRow);
  }

  /**
   * Takes the rectangle (right and bottom exclusive) out of the areas; an area it cuts is split
   * into the parts around it.
   */
  protected void clearOverlap(int left, int top, int right, int bottom, boolean update) {
    subtract(left, top, right, bottom);
  }

  /** Brings the cells under the areas up to date; the base has nothing to show. */
  protected void refreshCells() {
  }

  /** Takes the areas of o. */
  void copyFrom(Obj o, SheetCopier copier) throws F1Exception {
    set((RangeObject) o);
  }
}
