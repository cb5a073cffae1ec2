package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * The head at one end of a line: its style (0 none, 1 open, 2 filled, 3 stealth, 4 diamond,
 * 5 oval), width and length (each 0 small, 1 medium, 2 large). A head made for the start of a
 * line points back at the line's first point, the others at its last point.
 */
public class ArrowHead extends Obj {
  /**
   * Set at construction only; copyFrom leaves it, so a head keeps its end.
   */
  private final boolean atStart;
  private short style;
  private short width = 1;
  private short length = 1;

  public ArrowHead(boolean atStart) {
    this.atStart = atStart;
  }

  public short getStyle() {
    return style;
  }

  public void setStyle(short style) {
    this.style = style;
  }

  public short getWidth() {
    return width;
  }

  public void setWidth(short width) {
    this.width = width;
  }

  public short getLength() {
    return length;
  }

  public void setLength(short length) {
    this.length = length;
  }

  public boolean isAtStart() {
    return atStart;
  }

  public void copyFrom(ArrowHead other) {
    style = other.style;
    width = other.width;
    length = other.length;
  }

  /**
   * Puts into result how far the head reaches past the box of the line from (x1, y1) to
   * (x2, y2) on each side.
   */
  public void measure(Canvas canvas, int x1, int y1, int x2, int y2, Insets2 result) {
    // Insets start at 0 and only grow by max, so they are never negative.
    result.setBounds(0, 0, 0, 0);
    if (style == 0)
      return;
    int[] xs = new int[4];
    int[] ys = new int[4];
    int n = outline(canvas, x1, y1, x2, y2, xs, ys);
    for (int i = 0; i < n; i++) {
      result.left = Math.max(result.left, Math.min(x1, x2) - xs[i]);
      result.top = Math.max(result.top, Math.min(y1, y2) - ys[i]);
      result.right = Math.max(result.right, xs[i] - Math.max(x1, x2));
      result.bottom = Math.max(result.bottom, ys[i] - Math.max(y1, y2));
    }
  }

  /** The corners of the head: tip, one side, the back (stealth and diamond), the other side. */
  private int outline(Canvas canvas, int x1, int y1, int x2, int y2, int[] xs, int[] ys) {
    int tipX = atStart ? x1 : x2;
    int tipY = atStart ? y1 : y2;
    // The angle points from the far point toward the tip, so the head opens back along the line.
    double angle = atStart ? Math.atan2(y1 - y2, x1 - x2) : Math.atan2(y2 - y1, x2 - x1);
    // Pen weight in device pixels, at least 1.
    int weight = Math.max(1, canvas.toDeviceX(canvas.getPen().getWeight()));
    // Example: medium length and width at weight 1 give 5 + 3 + 2 = 10 from tip to base and a half
    // width of 2 + 1.5 + 1 = 4.5.
    double len = (5 + 3 * length) + 2 * weight;
    double half = (2 + 1.5 * width) + weight;
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    int baseX = (int) Math.round(tipX - len * cos);
    int baseY = (int) Math.round(tipY - len * sin);
    xs[0] = tipX;
    ys[0] = tipY;
    // The sides sit half a width to each side of the base, perpendicular to the line.
    xs[1] = (int) Math.round(baseX - half * sin);
    ys[1] = (int) Math.round(baseY + half * cos);
    xs[3] = (int) Math.round(baseX + half * sin);
    ys[3] = (int) Math.round(baseY - half * cos);
    // The back point lies on the line: 0.6 len notches a stealth head, 2 len puts a diamond's far
    // corner past the base, and 1 is the base itself.
    double back = style == 3 ? 0.6 : style == 4 ? 2 : 1;
    xs[2] = (int) Math.round(tipX - back * len * cos);
    ys[2] = (int) Math.round(tipY - back * len * sin);
    // An oval uses only two points, the corners of a box around the tip with radius half.
    if (style == 5) {
      int r = (int) Math.round(half);
      xs[0] = tipX - r;
      ys[0] = tipY - r;
      xs[1] = tipX + r;
      ys[1] = tipY + r;
      return 2;
    }
    return 4;
  }

  /**
   * Draws the head on the line from (x1, y1) to (x2, y2) in the canvas's line colour; the size
   * grows with the line weight.
   */
  public void draw(Canvas canvas, int x1, int y1, int x2, int y2) {
    if (style == 0)
      return;
    int[] xs = new int[4];
    int[] ys = new int[4];
    int n = outline(canvas, x1, y1, x2, y2, xs, ys);
    if (style == 1) {
      canvas.drawLine(xs[1], ys[1], xs[0], ys[0]);
      canvas.drawLine(xs[3], ys[3], xs[0], ys[0]);
      return;
    }
    // Fills use the brush, so it takes the pen colour and is restored in finally, even if drawing
    // throws.
    Brush saved = new Brush();
    saved.copyFrom(canvas.getBrush());
    canvas.setBrushColor(canvas.getPen().getColor());
    try {
      if (n == 2)
        canvas.fillOval(xs[0], ys[0], xs[1] - xs[0], ys[1] - ys[0]);
      else if (style == 2)
        canvas.fillPolygon(new int[] {xs[0], xs[1], xs[3]}, new int[] {ys[0], ys[1], ys[3]}, 3);
      else
        canvas.fillPolygon(xs, ys, 4);
    } finally {
      canvas.setBrush(saved);
    }
  }
}
