package com.f1j.paint;

import com.f1j.ui.ImageControl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;

/**
 * A drawing surface. A subclass puts the primitives (lines, fills, text, clips) onto a device; this
 * class keeps the drawing state (the fill brush, the line pen, the font and text colour, the
 * resolution and zoom) and builds the composite operations from the primitives. Lengths given in
 * twips (1440 to the inch) are turned into device pixels by the toDevice methods.
 */
public abstract class Canvas extends Obj {
  /** Links the free canvases of GuiPlatform's pool. */
  public Canvas next;
  /** True when release must dispose the native graphics. */
  public boolean ownsGraphics;

  /** How areas are filled. */
  protected Brush brush = new Brush();
  /** How lines are drawn. */
  protected Pen pen = new Pen();
  protected FontSpec font;
  protected int textColor;

  /** The adapter of the view this canvas draws for, or null. */
  protected com.grid.mvc.Adapter context;
  protected Group group;

  /** The size of the device in pixels: the page when printing, else the component. */
  protected int width;
  protected int height;

  /**
   * Both axes start from the screen's vertical resolution; setResolution gives each axis its own
   * value.
   */
  private int dpiX = Obj.SCREEN_YPI;
  private int dpiY = Obj.SCREEN_YPI;
  private int zoom = 100;
  private boolean printing;
  private boolean scaled;
  private int originX;
  private int originY;
  private int penX;
  private int penY;
  private CellTextLayout textLayout;
  /** The image map being recorded, and the area new areas go under. */
  private ImageMapArea imageMap;
  private ImageMapArea mapArea;
  private FontRuns defaultFonts;
  /** The fill pattern that clearFill took away. */
  private int clearedPattern = 1;
  private int fillRule;
  /** True while the text drawn next is sized to its frame automatically (chart labels). */
  private boolean autoSized;

  // ------------------------------------------------------------------ life cycle

  /**
   * Binds the canvas to a native component and graphics for the given adapter; drawing tells
   * whether it paints on screen.
   */
  public void attach(Object component, Object graphics, com.grid.mvc.Adapter adapter,
      boolean drawing, Group group) {
    this.context = adapter;
    this.group = group;
    textLayout = null;
    ownsGraphics = false; // a pooled canvas owned its last Graphics perhaps; the caller says again
    reset();
  }

  /** Lets go of the device; the canvas needs a new attach before it draws again. */
  public void release() {
    context = null;
    group = null;
  }

  /** Puts the drawing state back to its defaults: solid black lines, no fill, no font. */
  public void reset() {
    // New objects rather than changes to the old ones, so a Brush or Pen got earlier from getBrush
    // or getPen keeps its settings. Resolution, scaling, clip, pen position and image map are left
    // as they are.
    brush = new Brush();
    pen = new Pen();
    font = null;
    textColor = 0;
    zoom = 100;
    // The offset record goes to zero without a translate call; the next setOrigin moves from the
    // device's translation as it then stands.
    originX = 0;
    originY = 0;
    printing = false;
  }

  /** Black solid lines and no fill, keeping font, resolution and zoom. */
  public void resetAttributes() {
    brush.setPattern(0);
    pen.setStyle(1);
    pen.setColor(0);
    pen.setWeight(0);
    textColor = 0;
  }

  /** The adapter this canvas draws for. */
  public com.grid.mvc.Adapter getContext() {
    return context;
  }

  public Group getGroup() {
    return group;
  }

  // ------------------------------------------------------------------ resolution and units

  public void setResolution(int dpiX, int dpiY) {
    this.dpiX = dpiX;
    this.dpiY = dpiY;
  }

  public int getResolution() {
    // The vertical resolution stands for both axes here; setFont sizes fonts by it.
    return dpiY;
  }

  public int getDpiX() {
    return dpiX;
  }

  public int getDpiY() {
    return dpiY;
  }

  /** True when the resolution already includes the zoom. */
  public boolean isDeviceScaled() {
    return scaled;
  }

  public void setScaled(boolean scaled) {
    this.scaled = scaled;
  }

  public int getZoom() {
    return zoom;
  }

  public void setZoom(int zoom) {
    // Zero or less would make toTwipsX and toTwipsY divide by zero, so it falls back to 100
    // percent.
    this.zoom = zoom <= 0 ? 100 : zoom;
  }

  public boolean isPrinting() {
    return printing;
  }

  public void setPrinting(boolean printing) {
    this.printing = printing;
  }

  /** Twips across to device pixels. */
  public int toDeviceX(int twips) {
    // 144000 is 1440 twips an inch times 100 percent. At 96 dpi and zoom 150, 1440 twips gives
    // 1440 * 96 * 150 / 144000 = 144 pixels. A device-scaled resolution already holds the zoom, so
    // 100 is used instead. Adding 0.5 before floor rounds halves up, negative values included.
    return (int) Math.floor((double) twips * dpiX * (scaled ? 100 : zoom) / 144000.0 + 0.5);
  }

  /** Twips down to device pixels. */
  public int toDeviceY(int twips) {
    return (int) Math.floor((double) twips * dpiY * (scaled ? 100 : zoom) / 144000.0 + 0.5);
  }

  public int toTwipsX(int pixels) {
    // The inverse of toDeviceX: at 96 dpi and zoom 100, 96 pixels give 1440 twips.
    return (int) Math.floor(pixels * 144000.0 / (dpiX * (scaled ? 100 : zoom)) + 0.5);
  }

  public int toTwipsY(int pixels) {
    return (int) Math.floor(pixels * 144000.0 / (dpiY * (scaled ? 100 : zoom)) + 0.5);
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /** Moves the drawing origin, keeping track of the total offset. */
  public void setOrigin(int x, int y) {
    // translate is relative, so only the difference from the last origin is applied; setting the
    // same origin twice moves nothing.
    translate(x - originX, y - originY);
    originX = x;
    originY = y;
  }

  // ------------------------------------------------------------------ state

  public Brush getBrush() {
    return brush;
  }

  public Pen getPen() {
    return pen;
  }

  /** The fill of the following shapes. */
  public void setBrush(Brush fill) {
    // The canvas keeps its own Brush object and takes the argument's settings into it.
    brush.copyFrom(fill);
  }

  /** The line of the following shapes. */
  public void setPen(Pen line) {
    pen.copyFrom(line);
  }

  /** A solid line of the given weight in twips and colour (20, 3: a one-point dark grey frame). */
  public void setPen(int weight, int color) {
    pen.setStyle(1);
    pen.setWeight(weight);
    pen.setColor(color);
  }

  public void setPenStyle(int style) {
    pen.setStyle(style);
  }

  public void setLineColor(int color) {
    pen.setColor(color);
  }

  public void setLineWidth(int weight) {
    pen.setWeight(weight);
  }

  /** No lines. */
  public void clearPen() {
    pen.setStyle(0);
  }

  /** A solid fill of the given colour. */
  public void setBrushColor(int color) {
    brush.set(1, color, color, false);
  }

  /** A fill of a pattern in foreground and background colours. */
  public void setFillPattern(int pattern, int foreColor, int backColor) {
    brush.set(pattern, foreColor, backColor, false);
  }

  /** No fill; enableFill brings the cleared fill back. */
  public void clearFill() {
    // Only a real pattern is remembered, so clearing twice keeps the pattern from before the first
    // clear.
    if (!brush.isNone())
      clearedPattern = brush.getPattern();
    brush.setPattern(0);
  }

  /** Fills again with the pattern that clearFill took away. */
  public void enableFill() {
    // A fill set since clearFill is kept; only an empty fill is replaced.
    if (brush.isNone())
      brush.setPattern(clearedPattern);
  }

  /**
   * How drawPolyline fills a shape whose outline crosses itself: 0 alternate (even-odd), 1 winding.
   * The device primitives fill by the alternate rule.
   */
  public void setFillMode(int rule) {
    fillRule = rule;
  }

  /** Lines, fills and text in one colour. */
  public void setColor(int color) {
    pen.setColor(color);
    // Replaces any pattern with a solid fill in the colour.
    brush.set(1, color, color, false);
    textColor = color;
  }

  public void setTextColor(int color) {
    textColor = color;
  }

  public int getTextColor() {
    return textColor;
  }

  // ------------------------------------------------------------------ fonts and text

  /** Selects the font at the current zoom and resolution; null keeps the current font. */
  public void setFont(FontSpec font) {
    if (font == null)
      return;
    this.font = font;
    // Under device scaling the resolution holds the zoom already, as in toDeviceX.
    setFont(font, scaled ? 100 : zoom, getResolution());
  }

  /** Selects the current font again, after the zoom or the resolution changed. */
  public void updateFont() {
    setFont(font);
  }

  public FontSpec getFont() {
    return font;
  }

  /** The font to draw with, sized for the zoom and the resolution. */
  public abstract void setFont(FontSpec font, int zoom, int resolution);

  public abstract int getAscent();

  public abstract int getDescent();

  public abstract int getLineHeight();

  public abstract int charWidth(char c);

  public abstract int stringWidth(String s);

  public abstract int charsWidth(char[] chars, int start, int length);

  /** The width of part of a text in the current font. */
  public int measureChars(BaseFormat text, int start, int count) {
    return charsWidth(text.chars, start, count);
  }

  /** Puts the width and the line height of part of a text into size. */
  public void measureChars(BaseFormat text, int start, int count, PaperSize size) {
    size.width = charsWidth(text.chars, start, count);
    size.height = getLineHeight();
  }

  /** The current font as a font list for the text layout. */
  public FontRuns getDefaultFonts() {
    if (defaultFonts == null)
      defaultFonts = new FontRuns();
    // The same FontRuns object comes back on each call, reset to the current font, so a caller
    // must not keep it across calls.
    defaultFonts.setFont(font == null ? FontRuns.DEFAULT_FONT : font);
    return defaultFonts;
  }

  /** Whether text can be drawn at an angle. */
  public boolean canRotateText() {
    return false;
  }

  public abstract void drawChars(char[] chars, int offset, int length, int x, int y);

  public void drawChars(BaseFormat text, int start, int count, int x, int y) {
    drawChars(text.chars, start, count, x, y);
  }

  /**
   * Draws count characters of a text from start, at x and the baseline y, each run in its font
   * when fonts are given; when clip is set the drawing stays inside the clip rectangle.
   */
  public void drawChars(int x, int y, boolean clip, Insets2 clipRect, BaseFormat text, int start,
      int count, FontRuns fonts) {
    // Pushed and popped under the same test; the finally pops also on the early return and on an
    // exception.
    if (clip && clipRect != null)
      pushClipBounds(clipRect);
    try {
      if (fonts == null || fonts.getCount() == 0) {
        drawChars(text.chars, start, count, x, y);
        return;
      }
      int end = start + count;
      for (int i = start; i < end;) {
        int run = fonts.runAt(i);
        // A run ends at the next run's start or at end, whichever comes first.
        int next = run + 1 < fonts.getCount() ? Math.min(end, fonts.getStart(run + 1)) : end;
        // Makes sure the loop moves on; what is left is drawn in this run's font.
        if (next <= i)
          next = end;
        // This changes the canvas font, which stays at the last run's font afterwards. A run
        // without a font keeps the font before it.
        setFont(fonts.getFont(run));
        drawChars(text.chars, i, next - i, x, y);
        // Advances by the width in the font just used, so the next run starts where this one ends.
        x += charsWidth(text.chars, i, next - i);
        i = next;
      }
    } finally {
      if (clip && clipRect != null)
        popClip();
    }
  }

  /** Draws characters turned by the angle in radians; without rotation they are drawn level. */
  public void drawRotatedChars(BaseFormat text, int start, int count, int x, int y,
      double angle) {
    // The angle is ignored here, matching canRotateText returning false.
    drawChars(text.chars, start, count, x, y);
  }

  /**
   * Draws a text in a rectangle. The flags are those of CellTextLayout.layoutText: 1 left, 2
   * centre, 4 right, 0x100 wrap; the text is clipped to the rectangle.
   */
  public long drawText(BaseFormat text, Insets2 rect, int flags) {
    // Made on first use; attach drops it so the next one is built for the new adapter's view.
    if (textLayout == null)
      textLayout = new CellTextLayout(null, context == null ? null : context.getView());
    return textLayout.layoutText(this, text, rect, flags, null);
  }

  /** Draws a text in a rectangle, each run in its font; the flags are those of drawText. */
  public long drawFormattedText(BaseFormat text, Insets2 rect, int flags, FontRuns fonts) {
    if (textLayout == null)
      textLayout = new CellTextLayout(null, context == null ? null : context.getView());
    return textLayout.layoutText(this, text, rect, flags, fonts);
  }

  /** Draws a text on one line from the top left of its box, inside the clip rectangle. */
  public void drawClippedText(BaseFormat text, Insets2 textRect, Insets2 clip) {
    // y is a baseline, so the box's top is moved down by the ascent; the whole text is drawn and
    // always clipped.
    drawChars(textRect.left, textRect.top + getAscent(), true, clip, text, 0, text.length, null);
  }

  /** Draws a text on one line in its runs' fonts from the top left of its box, inside the clip. */
  public void drawClippedTextRuns(BaseFormat text, Insets2 textRect, Insets2 clip,
      FontRuns fonts) {
    drawChars(textRect.left, textRect.top + getAscent(), true, clip, text, 0, text.length, fonts);
  }

  /** The width of a whole text in the current font. */
  public int textWidth(BaseFormat text) {
    return charsWidth(text.chars, 0, text.length);
  }

  /**
   * Lays out a rich text in a rectangle; with the sizing flags of CellTextLayout the rectangle is
   * changed to fit the text and nothing is drawn.
   */
  public long measureText(RichText text, Insets2 rect, int flags) {
    if (textLayout == null)
      textLayout = new CellTextLayout(null, context == null ? null : context.getView());
    return textLayout.layoutFormatted(this, text, rect, flags);
  }

  /** As drawText with an Insets2; the sizing flags of CellTextLayout resize the rectangle. */
  public long drawText(BaseFormat text, Rect rect, int flags) {
    // Rect carries a size and Insets2 edges. After layout the size is copied back because the
    // sizing flags may change the box; left and top are not copied back.
    Insets2 box = new Insets2(rect.left, rect.top, rect.left + rect.width, rect.top + rect.height);
    long result = drawText(text, box, flags);
    rect.width = box.right - box.left;
    rect.height = box.bottom - box.top;
    return result;
  }

  /** Draws a text in a rectangle laid out by a text alignment, plus further layout flags. */
  public long drawText(BaseFormat text, Rect rect, AlignUtil align, int flags) {
    return drawText(text, rect, align.toLayoutFlags() | flags);
  }

  public long drawText(BaseFormat text, Rect rect, AlignUtil align) {
    return drawText(text, rect, align.toLayoutFlags());
  }

  /**
   * Lays out a text by an alignment in a rectangle; with the sizing flags of CellTextLayout the
   * rectangle's size is changed to fit the text and nothing is drawn.
   */
  public long measureText(BaseFormat text, Rect rect, AlignUtil align, int flags) {
    if (textLayout == null)
      textLayout = new CellTextLayout(null, context == null ? null : context.getView());
    Insets2 box = new Insets2(rect.left, rect.top, rect.left + rect.width, rect.top + rect.height);
    long result = textLayout.layoutStyledText(this, text, box, align, flags);
    rect.width = box.right - box.left;
    rect.height = box.bottom - box.top;
    return result;
  }

  /** Marks whether the text drawn next is sized to its frame automatically. */
  public void setFlag(boolean autoSized) {
    this.autoSized = autoSized;
  }

  // ------------------------------------------------------------------ shapes

  public abstract void drawLine(int x1, int y1, int x2, int y2);

  public abstract void drawRect(int x, int y, int width, int height);

  public abstract void fillRect(int x, int y, int width, int height);

  public abstract void drawOval(int x, int y, int width, int height);

  public abstract void fillOval(int x, int y, int width, int height);

  public abstract void drawArc(int x, int y, int width, int height, int startAngle,
      int arcAngle);

  public abstract void fillArc(int x, int y, int width, int height, int startAngle,
      int arcAngle);

  public abstract void drawPolygon(Region shape);

  public abstract void fillPolygon(Region shape);

  public abstract void fillPolygon(int[] xs, int[] ys, int count);

  public abstract void drawPolyline(int[] xs, int[] ys, int count);

  /**
   * Draws the first count points, given in units of spanX by spanY, scaled to a width by height
   * box with rounding; a closed shape is filled first when there is a fill, then outlined back to
   * its first point.
   */
  public void drawPolyline(Point2[] points, int count, boolean closed, int width, int height,
      int spanX, int spanY) {
    int n = closed ? count + 1 : count;
    int[] xs = new int[n];
    int[] ys = new int[n];
    for (int i = 0; i < count; i++) {
      // Scales with rounding to nearest: x 1, width 10, spanX 3 gives (10 + 1) / 3 = 3. A span of
      // 0 throws ArithmeticException.
      xs[i] = (points[i].x * width + spanX / 2) / spanX;
      ys[i] = (points[i].y * height + spanY / 2) / spanY;
    }
    if (closed && count > 0) {
      // The outline returns to the first point; the fill takes only count points, as a polygon
      // closes itself.
      xs[count] = xs[0];
      ys[count] = ys[0];
      if (!brush.isNone())
        fillPolygon(xs, ys, count);
    }
    drawPolyline(xs, ys, n);
  }

  public abstract void copyArea(int x, int y, int width, int height, int dx, int dy);

  public abstract void drawImage(ImageControl image, int x, int y, int width, int height,
      Object owner);

  public void drawRect(Rect r) {
    drawRect(r.left, r.top, r.width, r.height);
  }

  public void fillRect(Rect r) {
    fillRect(r.left, r.top, r.width, r.height);
  }

  /** Fills a rectangle in one colour, keeping the current fill. */
  public void fillRect(int x, int y, int width, int height, int color) {
    // The fill is swapped for a new object rather than changed, so the saved Brush and any
    // reference to it stay untouched; the finally puts it back even if drawing throws.
    Brush saved = brush;
    brush = new Brush();
    brush.set(1, color, color, false);
    try {
      fillRect(x, y, width, height);
    } finally {
      brush = saved;
    }
  }

  /** Fills the rectangle between the edges with the current fill. */
  public void fillPatternRect(int left, int top, int right, int bottom) {
    fillRect(left, top, right - left, bottom - top);
  }

  /** Inverts the pixels of a rectangle; doing it twice restores them. */
  public void invertRect(int x, int y, int width, int height) {
    Brush saved = brush;
    brush = new Brush();
    brush.set(1, 0, 0, false);
    // Filling in XOR mode inverts the pixels; the finally returns to paint mode and the saved
    // fill.
    setXORMode();
    try {
      fillRect(x, y, width, height);
    } finally {
      setPaintMode();
      brush = saved;
    }
  }

  /** Inverts each rectangle of the list: drawing the same handles twice takes them away. */
  public void drawHandles(CellBoundsList handles) {
    // Rectangles that overlap in the list invert their shared part twice, which leaves it
    // unchanged.
    for (int i = 0; i < handles.size(); i++) {
      Insets2 r = handles.get(i);
      invertRect(r.left, r.top, r.getWidth(), r.getHeight());
    }
  }

  /** Inverts the handles inside the given rectangle only. */
  public void drawHandlesInRect(CellBoundsList handles, int x, int y, int width, int height) {
    pushClipRect(x, y, width, height);
    try {
      drawHandles(handles);
    } finally {
      popClip();
    }
  }

  /** Fills a rectangle with the current fill, then outlines it with the current line. */
  public void drawRectangle(int x, int y, int width, int height) {
    // Fill first so the outline is drawn over it.
    if (!brush.isNone())
      fillRect(x, y, width, height);
    drawRect(x, y, width, height);
  }

  /** Fills an ellipse with the current fill, then outlines it with the current line. */
  public void drawEllipse(int x, int y, int width, int height) {
    if (!brush.isNone())
      fillOval(x, y, width, height);
    drawOval(x, y, width, height);
  }

  /** A polygon through the first n points, filled when fill is true, then outlined. */
  public void drawPolygon(Point2[] points, int n, boolean fill) {
    int[] xs = new int[n];
    int[] ys = new int[n];
    for (int i = 0; i < n; i++) {
      xs[i] = points[i].x;
      ys[i] = points[i].y;
    }
    if (fill && !brush.isNone())
      fillPolygon(xs, ys, n);
    // One more slot so the outline ends on the first point.
    int[] closedX = new int[n + 1];
    int[] closedY = new int[n + 1];
    System.arraycopy(xs, 0, closedX, 0, n);
    System.arraycopy(ys, 0, closedY, 0, n);
    if (n > 0) {
      closedX[n] = xs[0];
      closedY[n] = ys[0];
    }
    drawPolyline(closedX, closedY, n + 1);
  }

  public void moveTo(int x, int y) {
    penX = x;
    penY = y;
  }

  public void lineTo(int x, int y) {
    drawLine(penX, penY, x, y);
    penX = x;
    penY = y;
  }

  public void moveTo(Point2 p) {
    moveTo(p.x, p.y);
  }

  public void lineTo(Point2 p) {
    lineTo(p.x, p.y);
  }

  /**
   * A three-dimensional box: light upper and left edges and dark lower and right edges when
   * raised, the other way round when sunken.
   */
  /**
   * A line as wide as the pen: one-pixel strokes, each moved by (dx, dy) from the one before.
   */
  public void drawStyledLine(int x1, int y1, int x2, int y2, int dx, int dy) {
    // Pen weight in twips becomes that many one-pixel strokes, at least one: 40 twips at 96 dpi
    // and zoom 100 gives 40 * 96 * 100 / 144000 = 2.67, rounded to 3. toDeviceX is used whatever
    // the direction of the offset.
    int strokes = Math.max(1, toDeviceX(pen.getWeight()));
    for (int i = 0; i < strokes; i++)
      drawLine(x1 + i * dx, y1 + i * dy, x2 + i * dx, y2 + i * dy);
  }

  /**
   * The face is filled first, then the one-pixel edges. The bottom and right edges come last, so
   * the bottom-left and top-right corners take the dark colour.
   */
  public void drawBox(int x, int y, int width, int height, boolean raised) {
    int light = raised ? 67 : 72;
    int dark = raised ? 72 : 67;
    fillRect(x, y, width, height, 2);
    fillRect(x, y, width, 1, light);
    fillRect(x, y, 1, height, light);
    fillRect(x, y + height - 1, width, 1, dark);
    fillRect(x + width - 1, y, 1, height, dark);
  }

  // ------------------------------------------------------------------ clip and state

  /** Saves the clip; restore brings it back. Calls pair up. */
  public abstract void save();

  public abstract void restore();

  /**
   * Starts a new outline for the clip that follows. The devices here clip by rectangles and
   * shapes given whole, so no outline is left open to clear.
   */
  public void newPath() {
  }

  /** Narrows the clip to the rectangle. */
  public abstract void clipRect(int x, int y, int width, int height);

  public abstract Rect getClipBounds();

  public abstract void translate(int x, int y);

  /** Narrows the clip to the rectangle; returns 2 when nothing is left to draw in, else 1. */
  public int clipTo(Insets2 r) {
    clipRect(r.left, r.top, r.getWidth(), r.getHeight());
    Rect clip = getClipBounds();
    return clip.width <= 0 || clip.height <= 0 ? 2 : 1;
  }

  /** Narrows the clip to the rectangle; returns 2 when nothing is left to draw in, else 1. */
  public int clipTo(Rect r) {
    clipRect(r.left, r.top, r.width, r.height);
    Rect clip = getClipBounds();
    return clip.width <= 0 || clip.height <= 0 ? 2 : 1;
  }

  /** Narrows the clip to the rectangle between the edges. */
  public void setClip(int left, int top, int right, int bottom) {
    clipRect(left, top, right - left, bottom - top);
  }

  /** Takes the clip away. */
  public abstract void resetClip();

  /** True while the clip leaves something to draw in. */
  public boolean hasClip() {
    Rect clip = getClipBounds();
    return clip.width > 0 && clip.height > 0;
  }

  public void pushClipRect(int x, int y, int width, int height) {
    // save comes first so popClip's restore takes this clip away again; every push needs exactly
    // one popClip.
    save();
    clipRect(x, y, width, height);
  }

  public void pushClipBounds(Insets2 r) {
    save();
    clipTo(r);
  }

  public void popClip() {
    restore();
  }

  public abstract void setXORMode();

  public abstract void setPaintMode();

  // ------------------------------------------------------------------ image map

  /** Records the areas of what is drawn into the map; null stops recording. */
  public void setImageMap(ImageMapArea map) {
    imageMap = map;
    mapArea = map;
  }

  /** The area new areas are added under; without a map, one that records nothing. */
  public ImageMapArea getRecorder() {
    // Without a map each call gives a fresh area, so whatever is added to it is dropped.
    return mapArea != null ? mapArea : new ImageMapArea();
  }

  /** Makes an area the one the following areas go under, until endRecord. */
  public void addCommand(ImageMapArea area) {
    // Ignored while nothing is being recorded.
    if (imageMap != null)
      mapArea = area;
  }

  public void endRecord() {
    // Climbs one level per call and never above the map itself.
    if (mapArea != null && mapArea != imageMap)
      mapArea = mapArea.getParent();
  }

  /** The device's own graphics object, or null. */
  public Object getNativeGraphics() {
    return null;
  }
}
