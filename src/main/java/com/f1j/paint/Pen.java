package com.f1j.paint;

/**
 * How a line is drawn: style, weight and colour; it also carries the fill of the shape it
 * outlines.
 */
public class Pen extends ShapeStyle {
  public Pen() {
  }

  /** A line of the given style, colour and weight; see set. */
  public Pen(int style, int color, int weight, boolean auto) {
    set(style, color, weight, auto);
  }

  /** A line that is not drawn: style 0, or 255, the style the file readers give "no line". */
  public boolean isNone() {
    // A pen hidden with setVisible(false) counts as none whatever its style.
    return style == 0 || style == 255 || !visible;
  }

  /** Sets style, colour, weight and the automatic flag. */
  public void set(int style, int color, int weight, boolean auto) {
    // The fill and visibility are left as they were.
    this.style = style;
    this.color = color;
    this.weight = weight;
    this.auto = auto;
  }
}
