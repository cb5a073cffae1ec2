/*
 * Paints one quarter of an ellipse as a sheet drawing object. layoutArrow builds an ellipse twice
 * the size of the object's box, placed so the box covers one quadrant, plus a clip region around
 * the box; painting, drag outlines and hit testing all use that layout. The quadrant shown comes
 * from flipState, which setPos sets from the corner order, a successful drag resize sets, or a
 * record supplies. It is then adjusted through the two flip tables when the width or height is
 * negative. Brush, pen and flipState are copied, written and read after the base-class data, and
 * getPos mirrors the base position by flipState.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;
import com.f1j.paint.Pen;
import com.f1j.paint.Brush;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

//
// ===========================================================================
//
//                          ArrowObject
//
// ===========================================================================
//

public class ArrowObject
  extends GRObject {
  /**
   * Full ellipse rectangle from the last layoutArrow call; the object's box is one quadrant of it.
   */
  Insets2 bounds3 = new Insets2();
  /**
   * Clip region from the last layoutArrow call: the box, stretched 1000 units outward on the two
   * sides away from the ellipse center.
   */
  Insets2 anchorRect = new Insets2();
  /**
   * Quadrant the last layout actually used, which is flipState adjusted for negative sizes;
   * processDrag adopts it as the new flipState.
   */
  short orientation;
  /**
   * Quadrant code as setPos assigns it: 1 unmirrored, 0 mirrored left-right, 2 mirrored
   * top-bottom, 3 both.
   */
  short flipState;
  Brush brush = new Brush();
  Pen pen = new Pen();
  /**
   * Swaps 0 with 1 and 2 with 3, giving the quadrant after a left-right mirror; index 1 keeps its
   * default 0.
   */
  static final short[] flipHorizontalMap = new short[4];

  /**
   * Swaps 0 with 3 and 1 with 2, giving the quadrant after a top-bottom mirror; index 3 keeps its
   * default 0.
   */
  static final short[] flipVerticalMap = new short[4];
  /**
   * Reused by getHandleBounds, so each call overwrites the object it returned before.
   */
  private Insets2 cachedBounds;

  static {
    flipHorizontalMap[0] = 1;
    flipHorizontalMap[2] = 3;
    flipHorizontalMap[3] = 2;

    flipVerticalMap[0] = 3;
    flipVerticalMap[1] = 2;
    flipVerticalMap[2] = 1;
  }

  public ArrowObject(SheetImpl sheet) {
    super(sheet);
    // Unmirrored, the code setPos gives when the first corner is above and left of the second.
    this.flipState = 1;
  }

  GRObject createCopy(SheetImpl sheet, CopyInfo info)
    throws F1Exception {
    ArrowObject copy = new ArrowObject(sheet);

    copy.copyFieldsFrom(this, info);

    return copy;
  }

  void copyFieldsFrom(GRObject object, CopyInfo info)
    throws F1Exception {
    super.copyFieldsFrom(object, info);

    ArrowObject arrow = (ArrowObject) object;
    this.brush.copyFrom(arrow.brush);
    this.pen.copyFrom(arrow.pen);
    this.flipState = arrow.flipState;
  }

  void computeBounds(Painter painter, ObjectHandle link, int width, int height, Insets2 result) {
    painter.cellPainter.setPen(this.pen);
    painter.cellPainter.setBrush(this.brush);

    // Fills bounds3 and anchorRect for this size before they are used below.
    layoutArrow(width, height);

    // Clipping to anchorRect cuts the doubled ellipse at the box's two inner sides, so only one
    // quarter of its outline and fill shows.
    painter.cellPainter.clipTo(this.anchorRect);

    painter.cellPainter.drawEllipse(this.bounds3.left, this.bounds3.top, this.bounds3.getWidth(), this.bounds3.getHeight());

    painter.cellPainter.resetClip();
  }

  public Brush getBrush() {
    return this.brush;
  }

  void resetBounds(com.f1j.paint.Canvas canvas, Insets2 rect) {
    int weight = getPen().getWeight();
    // Half the pen weight in device units, rounded: a weight of 3 device units gives 2, and
    // anything under 1 unit gives 0.
    int halfX = (int) (canvas.toDeviceX(weight) / 2.0D + 0.5D);
    int halfY = (int) (canvas.toDeviceY(weight) / 2.0D + 0.5D);

    rect.left = halfX;
    rect.top = halfY;
    rect.right = halfX;
    rect.bottom = halfY;
  }

  Insets2 getHandleBounds(com.f1j.paint.Canvas canvas, int x, int y) {
    if (this.cachedBounds == null) {
      this.cachedBounds = new Insets2();
    }
    resetBounds(canvas, this.cachedBounds);
    // All zeros means the pen needs no handle padding, which is reported as null.
    if ((this.cachedBounds.left == 0) && (this.cachedBounds.top == 0) && (this.cachedBounds.right == 0) && (this.cachedBounds.bottom == 0)) {
      return null;
    }
    return this.cachedBounds;
  }

  protected void writeFormat(ObjectWriter format) {
    super.writeFormat(format);
    format.writeBrush(this.brush);
    format.writePen(this.pen);
  }

  public Pen getPen() {
    return this.pen;
  }

  public GRObjectPos getPos() {
    acquireLock();
	try {
      GRObjectPos pos = super.getPos();
      // the stored position is normalized; mirror it back to the drawn direction
      switch (this.flipState) {
        case 0:
          pos.flipHorizontal();
          break;
        case 2:
          pos.flipVertical();
          break;
        case 3:
          pos.flipVertical();
          pos.flipHorizontal();
          break;
      }
      return pos;
	}
	finally {
      releaseLock();
    }
  }

  public short getType() {
    return 4;
  }

  boolean hitTestWithHandle(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseAction action) {
    boolean hit = false;

    super.hitType = 8;
    if ((checkHandles) && (findHandleAt(controller, width, height, x, y, action))) {
      hit = true;
    } else if ((x >= -3) && (x < width + 3) && (y >= -3) && (y < height + 3))
    {
      // Reached only inside the box grown by 3 units per side; the point is shifted so the
      // ellipse's top-left corner is the origin for hitTestEllipse.
      layoutArrow(width, height);
      hit = hitTestEllipse(this.bounds3.getWidth(), this.bounds3.getHeight(), x - this.bounds3.left, y - this.bounds3.top, this.brush.isFilled());
    }

    return hit;
  }

  void layoutArrow(int width, int height) {
    // Starts from the stored flip, and each negative dimension mirrors it once: flipState 1 with a
    // negative width gives flipHorizontalMap[1] = 0, and with a negative height as well,
    // flipVerticalMap[0] = 3.
    this.orientation = this.flipState;

    Insets2 box = new Insets2(0, 0, width - 1, height - 1);

    // A negative width means the box runs left of the anchor point: width -5 gives box.left -4,
    // box.right 0 and width 5.
    if (width < 0) {
      box.left = (width + 1);
      box.right = 0;
      width = -width;
      this.orientation = flipHorizontalMap[this.orientation];
    }

    if (height < 0) {
      box.top = (height + 1);
      box.bottom = 0;
      height = -height;
      this.orientation = flipVerticalMap[this.orientation];
    }

    // One past box right and bottom, so anchorRect covers the box exactly before one pair of its
    // sides is pushed out.
    this.anchorRect.setBounds(box.left, box.top, box.right + 1, box.bottom + 1);

    // Each case places the ellipse so the box is the quadrant nearest the extended clip sides.
    // Case 1 with width 10 and height 6: the box is 0..9 by 0..5 and bounds3 reaches right 19 and
    // bottom 11, so the box is the top-left quadrant and the clip grows left and up.
    switch (this.orientation) {
      case 0:
        this.bounds3.setBounds(box.left - width + 1, box.top, box.right + 1, box.bottom + height);

        this.anchorRect.right += 1000;
        this.anchorRect.top -= 1000;
        break;
      case 1:
        this.bounds3.setBounds(box.left, box.top, box.right + width, box.bottom + height);

        this.anchorRect.left -= 1000;
        this.anchorRect.top -= 1000;
        break;
      case 2:
        this.bounds3.setBounds(box.left, box.top - height + 1, box.right + width, box.bottom + 1);

        this.anchorRect.left -= 1000;
        this.anchorRect.bottom += 1000;
        break;
      case 3:
        this.bounds3.setBounds(box.left - width + 1, box.top - height + 1, box.right + 1, box.bottom + 1);

        this.anchorRect.right += 1000;
        this.anchorRect.bottom += 1000;
    }
  }

  void paintDragOutline(Controller controller, com.f1j.paint.Canvas canvas, int width, int height) {
    layoutArrow(width, height);

    // The rectangle is clipped like the painted shape, so only its parts inside the quadrant's
    // clip region show.
    canvas.clipTo(this.anchorRect);

    canvas.drawRect(this.bounds3.left, this.bounds3.top, this.bounds3.getWidth(), this.bounds3.getHeight());
  }

  void processDrag(Controller controller, int dx, int dy) {
    processPress(controller, dx, dy);

    if (this.dirty) {
      paintObject(controller);
      this.dirty = false;
      Insets2 rect = new Insets2();
      if (resizeBy(controller, isSnapEnabled(controller), rect, dx, dy)) {
        drawBounds(controller, rect);
        // After a successful resize, the quadrant chosen by the last layout becomes the stored
        // flip, including any mirroring from dragging past a corner.
        this.flipState = this.orientation;
      }
    }
  }

  int readProperties(SheetRecordReader in)
    throws Exception {
    int dataLength = super.readProperties(in);

    readBrush(in, this.brush);
    readPen(in, this.pen);

    if ((isTextMode(in)) && (in.inProgress))
      this.flipState = in.getActiveSheet();
    else {
      // One byte holds the flip; the next byte, its duplicate written by writeHeader, is skipped.
      this.flipState = (short) in.readUByte();
      in.skip(1);
      readObjectTail(in);
    }

    return dataLength;
  }

  protected void loadFormat(ObjectWriter format) {
    if (shouldSaveFormat(format)) {
      acquireLock();
      try {
        // update(true) runs before and after the read under the lock; a Throwable stops the read
        // silently and finally still releases the lock.
        update(true);
        super.loadFormat(format);

        format.readBrush(this.brush);
        format.readPen(this.pen);
        update(true);
      }
      catch (Throwable localThrowable) {
      }
      finally {
        releaseLock();
      }
    }
  }

  public void setPos(double x1, double y1, double x2, double y2)
    throws F1Exception {
    acquireLock();
	try {
      super.setPos(x1, y1, x2, y2);

      this.flipState = 1;
      // Encodes the corner order: x1 > x2 alone gives 0, y1 > y2 alone gives 2, both give 3, and
      // neither keeps 1.
      if (x1 > x2) {
        this.flipState = 0;
        if (y1 > y2)
          this.flipState = 3;
      }
      else if (y1 > y2) {
        this.flipState = 2;
      }
	}
	finally {
      releaseLock();
    }
  }

  protected boolean writeHeader(BiffWriter out)
    throws Exception {
    if (!super.writeHeader(out)) {
      return false;
    }

    writeFill(out, this.brush);
    writePen(out, this.pen);

    out.writeByte((byte) this.flipState);
    // Written twice; readProperties reads the first byte and skips the second.
    out.writeByte((byte) this.flipState);

    writeTail(out);

    return true;
  }
}
