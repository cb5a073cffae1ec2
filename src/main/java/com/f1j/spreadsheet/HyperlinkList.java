package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

/**
 * The hyperlinks of a sheet. While the list has no sheet, its links change no cells.
 */
public class HyperlinkList extends ObjArray {
  private SheetImpl sheet;

  /**
   * sheet may be null, as for the lists that find returns.
   */
  public HyperlinkList(SheetImpl sheet) {
    this.sheet = sheet;
  }

  public SheetImpl getSheet() {
    return sheet;
  }

  public void setSheet(SheetImpl sheet) {
    this.sheet = sheet;
  }

  public RangeObject get(int index) {
    return (RangeObject) items[index];
  }

  /**
   * Adds link. With update, the links it covers give up their cells under it first, and the new
   * link's cells are filled in.
   */
  public void add(AutoFilterWriter link, boolean update) {
    if (update) {
      // Existing links give up the new link's areas before it joins, so the new link is never
      // cleared from itself.
      for (int i = 0; i < link.getAreaCount(); i++) {
        Insets2 a = link.getArea(i);
        clearIn(a.left, a.top, a.right, a.bottom);
      }
    }
    // The link belongs to this list before its cells are filled in.
    link.list = this;
    super.add(link);
    if (update)
      link.refreshCells();
  }

  /** The links that meet rows row1..row2 and columns col1..col2, in a list of no sheet. */
  public HyperlinkList find(int row1, int col1, int row2, int col2) {
    HyperlinkList found = new HyperlinkList(null);
    for (int i = 0; i < count; i++)
      if (get(i).overlaps(col1, row1, col2 + 1, row2 + 1))
        found.addObj(get(i));
    return found;
  }

  /**
   * link.list is left as it is, so found links still belong to their own list.
   */
  private void addObj(RangeObject link) {
    super.add(link);
  }

  /** Fills in again the cells of the links in changed, which were found at row, col. */
  public void update(int row, int col, HyperlinkList changed) {
    for (int i = 0; i < changed.count; i++)
      changed.get(i).refreshCells();
  }

  /** Fills in the cells of every link again. */
  public void refresh() {
    for (int i = 0; i < count; i++)
      get(i).refreshCells();
  }

  /** Takes rows top..bottom and columns left..right, ends included, out of every link. */
  public void removeIn(int top, int left, int bottom, int right) {
    // Inclusive ends become exclusive: removeIn(2, 1, 2, 1) clears rows 2..3 and columns 1..2,
    // right and bottom exclusive.
    clearIn(left, top, right + 1, bottom + 1);
  }

  private void clearIn(int left, int top, int right, int bottom) {
    // Walked backwards, because remove shifts the later links down.
    for (int i = count - 1; i >= 0; i--) {
      RangeObject link = get(i);
      if (link.intersects(left, top, right, bottom)) {
        link.clearOverlap(left, top, right, bottom, false);
        // A link left with no areas is dropped from the list.
        if (link.getAreaCount() == 0)
          remove(i, 1);
      }
    }
  }

  /** Makes this list hold copies of the links of src. */
  public void copyFrom(HyperlinkList src, SheetCopier copier) throws F1Exception {
    // The links held before are dropped first.
    setSize(0, true);
    for (int i = 0; i < src.count; i++) {
      RangeObject copy = (RangeObject) src.get(i).clone(copier);
      // Each copy belongs to this list, not to src.
      copy.list = this;
      super.add(copy);
    }
  }
}
