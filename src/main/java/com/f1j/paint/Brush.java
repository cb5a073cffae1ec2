package com.f1j.paint;

/**
 * How an area is filled: a pattern with foreground and background colours, a gradient, a texture
 * or a picture; it also carries the line style, weight and colour of a shape's outline.
 */
public class Brush extends ShapeStyle {
  public Brush() {
  }

  /** A fill of the given pattern and colours; see set. */
  public Brush(int pattern, int foreColor, int backColor, boolean auto) {
    set(pattern, foreColor, backColor, auto);
  }

  /** A fill with nothing drawn. */
  public boolean isNone() {
    return pattern == 0;
  }

  /** No fill behind the shape. */
  public boolean isTransparent() {
    return pattern == 0;
  }

  /**
   * Same test as isNone and isTransparent: pattern 0 is the one fill that paints nothing, so the
   * three always agree.
   */
  public boolean isHollow() {
    return pattern == 0;
  }

  /** Sets pattern, foreground, background and the automatic flag. */
  public void set(int pattern, int foreColor, int backColor, boolean auto) {
    setPattern(pattern);
    this.foreColor = foreColor;
    this.backColor = backColor;
    this.auto = auto;
  }
}
