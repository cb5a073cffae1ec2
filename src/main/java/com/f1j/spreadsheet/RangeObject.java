package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

/**
 * An object laid over cells of a sheet, such as a hyperlink: one or more areas, each an Insets2
 * whose left and right are columns and top and bottom rows, right and bottom exclusive. It belongs
 * to the HyperlinkList of its sheet.
 */
public class RangeObject extends Obj {
  HyperlinkList list;
  private Insets2[] areas = new Insets2[0];

  RangeObject() {
  }

  /** An object over rows r1..r2 and columns c1..c2, both ends included. */
  RangeObject(int r1, int c1, int r2, int c2) {
    setRange(c1, r1, c2 + 1, r2 + 1);
  }

  /** Makes the object one area; right and bottom are exclusive. */
  void setRange(int left, int top, int right, int bottom) {
    areas = new Insets2[] {new Insets2(left, top, right, bottom)};
  }

  /** The sheet of the list that holds this object, or null. */
  public SheetImpl getSheet() {
    return list != null ? list.getSheet() : null;
  }

  public int getAreaCount() {
    return areas.length;
  }

  public Insets2 getArea(int index) {
    return areas[index];
  }

  /** True when an area meets the rectangle; right and bottom are exclusive. */
  public boolean intersects(int left, int top, int right, int bottom) {
    for (int i = 0; i < areas.length; i++)
      if (areas[i].intersects(left, top, right, bottom))
        return true;
    return false;
  }

  /** True when an area meets the cells startCol..endCol, startRow..endRow, ends included. */
  public boolean overlaps(int startCol, int startRow, int endCol, int endRow) {
    return intersects(startCol, startRow, endCol + 1, endRow + 1);
  }

  /**
   * Takes the rectangle (right and bottom exclusive) out of the areas; an area it cuts is split
   * into the parts around it.
   */
  protected void clearOverlap(int left, int top, int right, int bottom, boolean update) {
    Insets2[] kept = new Insets2[areas.length * 4];
    int n = 0;
    for (int i = 0; i < areas.length; i++) {
      Insets2 a = areas[i];
      if (!a.intersects(left, top, right, bottom)) {
        kept[n++] = a;
        continue;
      }
      if (a.top < top)
        kept[n++] = new Insets2(a.left, a.top, a.right, top);
      if (a.bottom > bottom)
        kept[n++] = new Insets2(a.left, bottom, a.right, a.bottom);
      int t = Math.max(a.top, top);
      int b = Math.min(a.bottom, bottom);
      if (a.left < left)
        kept[n++] = new Insets2(a.left, t, left, b);
      if (a.right > right)
        kept[n++] = new Insets2(right, t, a.right, b);
    }
    areas = new Insets2[n];
    System.arraycopy(kept, 0, areas, 0, n);
  }

  /** Brings the cells under the areas up to date; the base has nothing to show. */
  protected void refreshCells() {
  }

  /** Takes the areas of o. */
  void copyFrom(Obj o, SheetCopier copier) throws F1Exception {
    RangeObject source = (RangeObject) o;
    areas = new Insets2[source.areas.length];
    for (int i = 0; i < areas.length; i++) {
      Insets2 a = source.areas[i];
      areas[i] = new Insets2(a.left, a.top, a.right, a.bottom);
    }
  }
}
