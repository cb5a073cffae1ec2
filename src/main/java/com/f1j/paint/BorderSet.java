package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * The border lines of a cell: a line style and a palette colour for each side and the diagonals.
 */
public class BorderSet extends Obj {
  /** A side with no border. */
  public static final short UNSET = 0;
  /** The style a gridline is drawn in; gridlines are kept as its negative. */
  public static final short HIDDEN = 1;

  /**
   * Styles are workbook border codes. A negative value is drawn as its positive style.
   */
  public short left;
  public short top;
  public short right;
  public short bottom;
  public short diagStyle;
  public int leftColor;
  public int topColor;
  public int rightColor;
  public int bottomColor;
  public int diagColor;
  public boolean diagUp;
  public boolean diagDown;

  public void set(int left, int top, int right, int bottom, int diagonal, int leftColor,
      int topColor, int rightColor, int bottomColor, int diagonalColor, boolean diagUp,
      boolean diagDown) {
    // Ints are narrowed to short, so out-of-range styles wrap.
    this.left = (short) left;
    this.top = (short) top;
    this.right = (short) right;
    this.bottom = (short) bottom;
    this.diagStyle = (short) diagonal;
    this.leftColor = leftColor;
    this.topColor = topColor;
    this.rightColor = rightColor;
    this.bottomColor = bottomColor;
    this.diagColor = diagonalColor;
    this.diagUp = diagUp;
    this.diagDown = diagDown;
  }

  public void copyFrom(BorderSet b) {
    set(b.left, b.top, b.right, b.bottom, b.diagStyle, b.leftColor,
        b.topColor, b.rightColor, b.bottomColor, b.diagColor, b.diagUp, b.diagDown);
  }

  /**
   * Draws the sides of a cell whose edges are given; top and left when first is set, bottom and
   * right when second is set, and the diagonals.
   */
  public void paint(Canvas canvas, int left, int top, int right, int bottom, boolean first,
      boolean second) {
    if (first) {
      drawLine(canvas, this.top, topColor, left, top, right, top);
      drawLine(canvas, this.left, leftColor, left, top, left, bottom);
    }
    if (second) {
      drawLine(canvas, this.bottom, bottomColor, left, bottom, right, bottom);
      drawLine(canvas, this.right, rightColor, right, top, right, bottom);
    }
    // Diagonals are drawn whatever first and second are.
    if (diagDown)
      drawLine(canvas, diagStyle, diagColor, left, top, right, bottom);
    if (diagUp)
      drawLine(canvas, diagStyle, diagColor, left, bottom, right, top);
  }

  /** Draws one border line of a workbook border style; a style of 0 draws nothing. */
  public static void drawLine(Canvas canvas, int style, int color, int x1, int y1, int x2,
      int y2) {
    if (style == UNSET)
      return;
    if (style < 0)
      style = -style;
    // Weight is in twips, and 0 is a hairline.
    canvas.setPen(lineWeight(style), color);
    canvas.setPenStyle(lineStyle(style));
    canvas.drawLine(x1, y1, x2, y2);
    if (style == 6) {
      // a double line: a second line two pixels further in
      if (y1 == y2)
        canvas.drawLine(x1, y1 + 2, x2, y2 + 2);
      else if (x1 == x2)
        canvas.drawLine(x1 + 2, y1, x2 + 2, y2);
    }
    // Resets the width so the canvas is not left at this border's weight.
    canvas.setLineWidth(0);
  }

  /** The canvas line style of a workbook border style. */
  private static int lineStyle(int style) {
    // Some codes share a canvas style and differ only in weight, such as 3 (weight 0) and 8
    // (weight 30).
    switch (style) {
      case 3:
      case 8:
        return 4;
      case 4:
        return 3;
      case 7:
        return 2;
      case 9:
      case 10:
      case 13:
        return 5;
      case 11:
      case 12:
        return 9;
      default:
        return 1;
    }
  }

  /** The weight in twips of a workbook border style: a hairline, or two or three pixels. */
  private static int lineWeight(int style) {
    // At 15 twips a pixel, 30 is two pixels and 45 three. Every other style is 0.
    switch (style) {
      case 2:
      case 8:
      case 10:
      case 12:
      case 13:
        return 30;
      case 5:
        return 45;
      default:
        return 0;
    }
  }

  /**
   * True only when every style, colour and diagonal flag matches.
   */
  public boolean isSameAs(BorderSet b) {
    return left == b.left && top == b.top && right == b.right
        && bottom == b.bottom && diagStyle == b.diagStyle && leftColor == b.leftColor
        && topColor == b.topColor && rightColor == b.rightColor && bottomColor == b.bottomColor
        && diagColor == b.diagColor && diagUp == b.diagUp && diagDown == b.diagDown;
  }
}
