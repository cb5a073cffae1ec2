/*
 * A mutable integer point with public coordinates, changed in place by set and copyFrom and
 * compared by value with matches.
 */
package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * A point in integer coordinates.
 */
public class Point2 extends Obj {
  public int x;
  public int y;

  public Point2() {
  }

  public Point2(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void set(int x, int y) {
    this.x = x;
    this.y = y;
  }

  /**
   * Copies both coordinates, so p must not be null.
   */
  public final void copyFrom(Point2 p) {
    this.x = p.x;
    this.y = p.y;
  }

  public final boolean matches(int x, int y) {
    return this.x == x && this.y == y;
  }
}
