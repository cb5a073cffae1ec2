package com.f1j.awt;

import com.f1j.paint.Region;
import com.zenvarix.util.Group;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;

/**
 * The canvas on a Java 2D Graphics2D: fills take patterns, gradients, textures and pictures from
 * the PatternCache, lines take its dashed strokes and weights, and text can be rotated.
 */
public class Graphics2DPainter extends AwtGraphics {
  private final PatternCache patterns = new PatternCache();
  private Graphics2D g2;

  public void attach(Object component, Object graphics, com.grid.mvc.Adapter adapter,
      boolean drawing, Group group) {
    super.attach(component, graphics, adapter, drawing, group);
    // The graphics must be a Graphics2D; any other object throws ClassCastException here.
    g2 = (Graphics2D) graphics;
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
  }

  public void release() {
    g2 = null;
    super.release();
  }

  public boolean canRotateText() {
    return true;
  }

  /** Draws characters turned by the angle in radians about their starting point. */
  public void drawRotatedChars(com.zenvarix.util.BaseFormat text, int start, int count, int x,
      int y, double angle) {
    // An angle of zero skips saving and restoring the transform.
    if (angle == 0) {
      drawChars(text.chars, start, count, x, y);
      return;
    }
    // The transform is put back in finally, so later drawing is not rotated even when drawChars
    // throws.
    AffineTransform saved = g2.getTransform();
    try {
      g2.rotate(angle, x, y);
      drawChars(text.chars, start, count, x, y);
    } finally {
      g2.setTransform(saved);
    }
  }

  /** Fills a shape with the current fill brush, whatever its kind. */
  private void fill(Shape shape) {
    if (brush.isNone())
      return;
    // The paint is built for the shape's bounding box, so gradients and tiles are laid out
    // relative to the shape.
    java.awt.Rectangle b = shape.getBounds();
    Paint paint = patterns.paintFor(adapter, brush, b.x, b.y, b.width, b.height, getDpiX(),
        getDpiY());
    // When the cache gives no paint for the brush, nothing is filled.
    if (paint == null)
      return;
    // The previous paint comes back even if the fill throws, so later text and lines don't pick up
    // the fill's pattern.
    Paint savedPaint = g2.getPaint();
    try {
      g2.setPaint(paint);
      g2.fill(shape);
    } finally {
      g2.setPaint(savedPaint);
    }
  }

  /** Outlines a shape with the current line pen: its style, weight and colour. */
  private void draw(Shape shape) {
    if (pen.isNone())
      return;
    applyDrawColor();
    Stroke saved = g2.getStroke();
    try {
      // The weight is in twips; any weight above a hairline is at least one pixel.
      int weight = pen.getWeight() <= 0 ? 0 : Math.max(1, toDeviceX(pen.getWeight()));
      // Style 1 at one pixel or less keeps the current stroke; every other style or weight takes a
      // cached stroke, and weight 0 asks for a hairline.
      BasicStroke stroke = pen.getStyle() == 1 && weight <= 1 ? null
          : patterns.getStroke(pen.getStyle(), weight);
      if (stroke != null)
        g2.setStroke(stroke);
      g2.draw(shape);
    } finally {
      g2.setStroke(saved);
    }
  }

  public void fillRect(int x, int y, int width, int height) {
    fill(new java.awt.Rectangle(x, y, width, height));
  }

  public void fillOval(int x, int y, int width, int height) {
    fill(new Ellipse2D.Float(x, y, width, height));
  }

  public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    // The arc box is one pixel smaller than width and height, the same box drawArc uses.
    fill(new Arc2D.Float(x, y, width - 1, height - 1, startAngle, arcAngle, Arc2D.PIE));
  }

  public void fillPolygon(int[] xs, int[] ys, int count) {
    fill(new java.awt.Polygon(xs, ys, count));
  }

  public void fillPolygon(Region shape) {
    fillPolygon(shape.xs, shape.ys, shape.count);
  }

  public void drawLine(int x1, int y1, int x2, int y2) {
    draw(new java.awt.geom.Line2D.Float(x1, y1, x2, y2));
  }

  public void drawRect(int x, int y, int width, int height) {
    // Outlines shrink the box by one so the stroke stays inside it: a rectangle 10 wide covers
    // pixels x to x + 9.
    draw(new java.awt.Rectangle(x, y, width - 1, height - 1));
  }

  public void drawOval(int x, int y, int width, int height) {
    draw(new Ellipse2D.Float(x, y, width - 1, height - 1));
  }

  public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    draw(new Arc2D.Float(x, y, width - 1, height - 1, startAngle, arcAngle, Arc2D.OPEN));
  }

  public void drawPolygon(Region shape) {
    draw(new java.awt.Polygon(shape.xs, shape.ys, shape.count));
  }

  public void drawPolyline(int[] xs, int[] ys, int count) {
    // Fewer than two points draw nothing, which also keeps xs[0] from being read on an empty
    // array.
    if (count < 2)
      return;
    java.awt.geom.GeneralPath path = new java.awt.geom.GeneralPath();
    path.moveTo(xs[0], ys[0]);
    for (int i = 1; i < count; i++)
      path.lineTo(xs[i], ys[i]);
    draw(path);
  }
}
