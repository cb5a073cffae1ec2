package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * A closed polygon given by its corner points.
 */
public class Region extends Obj {
  /**
   * The arrays may be longer than count; only the first count points belong to the polygon.
   */
  public int[] xs = new int[8];
  public int[] ys = new int[8];
  public int count;

  public Region() {
  }

  /** A region of count points, all at the origin until they are set. */
  public Region(int count) {
    // At least one slot, so addPoint's doubling of a full array never grows zero to zero.
    xs = new int[Math.max(count, 1)];
    ys = new int[Math.max(count, 1)];
    this.count = count;
  }

  public void reset() {
    count = 0;
  }

  public int getCount() {
    return count;
  }

  public void addPoint(int x, int y) {
    // A full array is grown to twice the count before the point is stored.
    if (count == xs.length) {
      xs = Obj.realloc(xs, count * 2);
      ys = Obj.realloc(ys, count * 2);
    }
    xs[count] = x;
    ys[count] = y;
    count++;
  }

  public void addPoints(Region other) {
    for (int i = 0; i < other.count; i++)
      addPoint(other.xs[i], other.ys[i]);
  }

  /** Adds the four corners of a rectangle. */
  public void add(Rect r) {
    addPoint(r.left, r.top);
    addPoint(r.left + r.width, r.top);
    addPoint(r.left + r.width, r.top + r.height);
    addPoint(r.left, r.top + r.height);
  }

  /** Adds the four corners of a rectangle given by its edges. */
  public void add(Insets2 r) {
    addPoint(r.left, r.top);
    addPoint(r.right, r.top);
    addPoint(r.right, r.bottom);
    addPoint(r.left, r.bottom);
  }

  /** Makes this the outline of a rectangle given by its edges. */
  public void set(Insets2 r) {
    count = 0;
    add(r);
  }

  public void copyFrom(Region other) {
    count = 0;
    addPoints(other);
  }

  public boolean sameAs(Region other) {
    if (other == null || other.count != count)
      return false;
    for (int i = 0; i < count; i++)
      if (xs[i] != other.xs[i] || ys[i] != other.ys[i])
        return false;
    return true;
  }

  public void translate(int dx, int dy) {
    for (int i = 0; i < count; i++) {
      xs[i] += dx;
      ys[i] += dy;
    }
  }

  /** The smallest rectangle holding every point. */
  public Rect getBounds() {
    if (count == 0)
      return new Rect();
    int minX = xs[0], maxX = xs[0], minY = ys[0], maxY = ys[0];
    for (int i = 1; i < count; i++) {
      minX = Math.min(minX, xs[i]);
      maxX = Math.max(maxX, xs[i]);
      minY = Math.min(minY, ys[i]);
      maxY = Math.max(maxY, ys[i]);
    }
    // Width is max less min: x from 2 to 9 gives a width of 7, the far points lying on the right
    // and bottom edges.
    return new Rect(minX, minY, maxX - minX, maxY - minY);
  }

  /** Even-odd test of whether a point lies inside the polygon. */
  public boolean contains(int x, int y) {
    boolean inside = false;
    // j trails i, starting at the last point, so every edge, the closing one too, is tested once.
    for (int i = 0, j = count - 1; i < count; j = i++) {
      // The first test skips horizontal edges, so the division never divides by zero; the double
      // keeps the product from overflowing.
      if ((ys[i] > y) != (ys[j] > y)
          && x < (double) (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i])
        inside = !inside;
    }
    return inside;
  }
}
