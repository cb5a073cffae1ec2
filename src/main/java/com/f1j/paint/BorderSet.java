package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * The border lines of a cell: a line style and a palette colour for each side and the diagonals.
 */
public class BorderSet extends Obj {
  /** A side whose style is not set. */
  public static final short UNSET = -1;
  /** A side that is not drawn. */
  public static final short HIDDEN = 0;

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

  public boolean isSameAs(BorderSet b) {
    return left == b.left && top == b.top && right == b.right
        && bottom == b.bottom && diagStyle == b.diagStyle && leftColor == b.leftColor
        && topColor == b.topColor && rightColor == b.rightColor && bottomColor == b.bottomColor
        && diagColor == b.diagColor && diagUp == b.diagUp && diagDown == b.diagDown;
  }
}
