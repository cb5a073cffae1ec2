package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * A list of rectangles, each given by its edges with exclusive right and bottom.
 */
public class CellBoundsList extends Obj {
  /**
   * Slots past count keep their Insets2 objects for reuse. get returns the stored object, so a
   * later add or set may overwrite a rectangle a caller still holds.
   */
  private Insets2[] items = new Insets2[4];
  private int count;

  public CellBoundsList() {
  }

  public int size() {
    return count;
  }

  public boolean isEmpty() {
    return count == 0;
  }

  public Insets2 get(int index) {
    return items[index];
  }

  public void clear() {
    count = 0;
  }

  public void addBounds(int left, int top, int right, int bottom) {
    if (count == items.length) {
      // The array starts at 4, so doubling never gives 0.
      Insets2[] grown = new Insets2[count * 2];
      System.arraycopy(items, 0, grown, 0, count);
      items = grown;
    }
    if (items[count] == null)
      items[count] = new Insets2();
    items[count++].setBounds(left, top, right, bottom);
  }

  public void add(Insets2 r) {
    addBounds(r.left, r.top, r.right, r.bottom);
  }

  public void addAll(CellBoundsList other) {
    for (int i = 0; i < other.count; i++)
      add(other.items[i]);
  }

  /** Makes this list hold the one rectangle. */
  public void set(int left, int top, int right, int bottom) {
    count = 0;
    addBounds(left, top, right, bottom);
  }

  /** Makes this list hold the one rectangle. */
  public void set(Insets2 r) {
    set(r.left, r.top, r.right, r.bottom);
  }

  public void set(CellBoundsList other) {
    // Clearing first would empty the list being copied.
    if (other == this)
      return;
    count = 0;
    addAll(other);
  }

  /** Removes the first rectangle with the same edges. */
  public void remove(Insets2 r) {
    for (int i = 0; i < count; i++) {
      Insets2 item = items[i];
      if (item.left == r.left && item.top == r.top && item.right == r.right
          && item.bottom == r.bottom) {
        // The removed object moves to the first free slot and is reused by the next add.
        System.arraycopy(items, i + 1, items, i, count - i - 1);
        items[--count] = item;
        return;
      }
    }
  }

  public boolean intersects(int left, int top, int right, int bottom) {
    for (int i = 0; i < count; i++)
      if (items[i].intersects(left, top, right, bottom))
        return true;
    return false;
  }

  public void offset(int dx, int dy) {
    for (int i = 0; i < count; i++)
      items[i].offset(dx, dy);
  }

  /** Cuts every rectangle down to the given one and drops those that come out empty. */
  public void clip(int left, int top, int right, int bottom) {
    int out = 0;
    for (int i = 0; i < count; i++) {
      Insets2 item = items[i];
      // Each rectangle is clipped in place. Kept ones are swapped down in their order; dropped
      // ones stay behind count for reuse.
      item.clip(left, top, right, bottom);
      if (item.right > item.left && item.bottom > item.top) {
        items[i] = items[out];
        items[out++] = item;
      }
    }
    count = out;
  }

  public void clip(Insets2 r) {
    clip(r.left, r.top, r.right, r.bottom);
  }

  /** Puts the smallest rectangle holding all rectangles into r; an empty list gives 0,0,0,0. */
  public void computeBounds(Insets2 r) {
    if (count == 0) {
      r.setBounds(0, 0, 0, 0);
      return;
    }
    r.copyFrom(items[0]);
    for (int i = 1; i < count; i++) {
      Insets2 item = items[i];
      r.setBounds(Math.min(r.left, item.left), Math.min(r.top, item.top),
          Math.max(r.right, item.right), Math.max(r.bottom, item.bottom));
    }
  }

  /** Takes a rectangle out: each rectangle it meets is replaced by the parts left around it. */
  public void subtract(int left, int top, int right, int bottom) {
    CellBoundsList result = new CellBoundsList();
    for (int i = 0; i < count; i++) {
      Insets2 a = items[i];
      if (!a.intersects(left, top, right, bottom)) {
        result.add(a);
        continue;
      }
      // Top and bottom strips take the full width, while the left and right strips take only the
      // band between them, so the pieces never overlap. 0,0,10,10 minus 3,3,6,6 gives 0,0,10,3;
      // 0,6,10,10; 0,3,3,6; 6,3,10,6.
      int t = Math.max(a.top, top);
      int b = Math.min(a.bottom, bottom);
      if (a.top < top)
        result.addBounds(a.left, a.top, a.right, top);
      if (a.bottom > bottom)
        result.addBounds(a.left, bottom, a.right, a.bottom);
      if (a.left < left)
        result.addBounds(a.left, t, left, b);
      if (a.right > right)
        result.addBounds(right, t, a.right, b);
    }
    set(result);
  }

  /** Keeps only the parts of these rectangles that lie inside some rectangle of the other list. */
  public void intersect(CellBoundsList other) {
    // Every overlapping pair adds a piece, so overlapping rectangles in the other list give
    // overlapping pieces.
    CellBoundsList result = new CellBoundsList();
    for (int i = 0; i < count; i++) {
      Insets2 a = items[i];
      for (int j = 0; j < other.count; j++) {
        Insets2 b = other.items[j];
        int l = Math.max(a.left, b.left);
        int t = Math.max(a.top, b.top);
        int r = Math.min(a.right, b.right);
        int btm = Math.min(a.bottom, b.bottom);
        if (r > l && btm > t)
          result.addBounds(l, t, r, btm);
      }
    }
    set(result);
  }
}
