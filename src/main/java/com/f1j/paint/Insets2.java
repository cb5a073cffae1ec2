package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * A rectangle given by its four edges; right and bottom are exclusive, so the width is right less
 * left.
 */
public class Insets2 extends Obj {
  public int left;
  public int top;
  public int right;
  public int bottom;

  public Insets2() {
  }

  public Insets2(int left, int top, int right, int bottom) {
    setBounds(left, top, right, bottom);
  }

  public final void setBounds(int left, int top, int right, int bottom) {
    this.left = left;
    this.top = top;
    this.right = right;
    this.bottom = bottom;
  }

  public final void setCorners(Point2 a, Point2 b) {
    // The corners may be given in any order; the result always has left <= right and top <=
    // bottom.
    setBounds(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y));
  }

  public final void copyFrom(Insets2 r) {
    setBounds(r.left, r.top, r.right, r.bottom);
  }

  public final int getWidth() {
    return right - left;
  }

  public final int getHeight() {
    return bottom - top;
  }

  public final boolean contains(int x, int y) {
    // Right and bottom are outside: with left 0 and right 10, x = 10 is not contained.
    return x >= left && x < right && y >= top && y < bottom;
  }

  public final boolean intersects(int left, int top, int right, int bottom) {
    // Strict tests: rectangles that only share an edge do not intersect.
    return left < this.right && right > this.left && top < this.bottom && bottom > this.top;
  }

  public final boolean intersects(Insets2 r) {
    return intersects(r.left, r.top, r.right, r.bottom);
  }

  /**
   * Cuts this rectangle down to the given one; an empty result keeps left and top with zero size.
   */
  public final void clip(int left, int top, int right, int bottom) {
    if (this.left < left)
      this.left = left;
    if (this.top < top)
      this.top = top;
    if (this.right > right)
      this.right = right;
    if (this.bottom > bottom)
      this.bottom = bottom;
    // An empty result collapses to zero size: 0..10 clipped to 20..30 becomes 20..20, so getWidth
    // never goes negative.
    if (this.right < this.left)
      this.right = this.left;
    if (this.bottom < this.top)
      this.bottom = this.top;
  }

  /**
   * Cuts this rectangle down to the given one and tells whether anything is left.
   */
  public final boolean intersect(Insets2 r) {
    clip(r.left, r.top, r.right, r.bottom);
    return right > left && bottom > top;
  }

  public final void inflate(int dx, int dy) {
    left -= dx;
    top -= dy;
    right += dx;
    bottom += dy;
  }

  public final void offset(int dx, int dy) {
    left += dx;
    top += dy;
    right += dx;
    bottom += dy;
  }

  /** Sets r to the smallest rectangle that holds both corners, as for a line from one to the other. */
  public final void fillBounds(Rect r) {
    // Corners may be in either order: left 10 and right 4 pass 4 and a size of 6.
    r.setBounds(Math.min(left, right), Math.min(top, bottom), Math.abs(right - left), Math.abs(bottom - top));
  }
}
