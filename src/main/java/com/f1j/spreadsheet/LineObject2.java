/*
 * Draws an oval sheet shape with the brush and pen inherited from GRShapeObject. Painting fills
 * the whole width-by-height box with an ellipse, hit testing checks that ellipse, and a drag shows
 * a normalized rectangle. It reports type 3 and saves nothing of its own beyond the base data and
 * the object tail.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;

//
// ===========================================================================
//
//                          LineObject2
//
// ===========================================================================
//

public class LineObject2
  extends GRShapeObject {
  /**
   * Reused by getHandleBounds, so each call overwrites the object it returned before.
   */
  private Insets2 bounds4;

  public LineObject2(SheetImpl sheet) {
    super(sheet);
  }

  GRObject createCopy(SheetImpl sheet, CopyInfo info)
    throws F1Exception {
    LineObject2 copy = new LineObject2(sheet);

    copy.copyFieldsFrom(this, info);

    return copy;
  }

  void computeBounds(Painter painter, ObjectHandle link, int width, int height, Insets2 result) {
    painter.cellPainter.setBrush(super.brush);
    painter.cellPainter.setPen(this.pen);

    // The ellipse fills the whole box from the origin, whereas ArrowObject draws a doubled ellipse
    // clipped to one quadrant.
    painter.cellPainter.drawEllipse(0, 0, width, height);
  }

  void resetBounds(com.f1j.paint.Canvas canvas, Insets2 rect) {
    int weight = getPen().getWeight();
    // Half the pen weight in device units, rounded to nearest; a pen under one device unit gives 0
    // on that axis.
    int halfX = (int) (canvas.toDeviceX(weight) / 2.0D + 0.5D);
    int halfY = (int) (canvas.toDeviceY(weight) / 2.0D + 0.5D);

    rect.left = halfX;
    rect.top = halfY;
    rect.right = halfX;
    rect.bottom = halfY;
  }

  Insets2 getHandleBounds(com.f1j.paint.Canvas canvas, int x, int y) {
    if (this.bounds4 == null) {
      this.bounds4 = new Insets2();
    }
    resetBounds(canvas, this.bounds4);
    // All zeros means no handle padding is needed, and null is returned.
    if ((this.bounds4.left == 0) && (this.bounds4.top == 0) && (this.bounds4.right == 0) && (this.bounds4.bottom == 0)) {
      return null;
    }
    return this.bounds4;
  }

  protected void writeFormat(ObjectWriter format) {
    super.writeFormat(format);
  }

  public short getType() {
    return 3;
  }

  boolean hitTestWithHandle(Controller controller, int width, int height, int x, int y, boolean checkHandles, MouseAction action) {
    boolean hit = false;

    super.hitType = 8;

    // Handles are tried first; otherwise only points within 3 units of the box reach the ellipse
    // test.
    if ((checkHandles) && (findHandleAt(controller, width, height, x, y, action))) {
      hit = true;

    }
    else if ((x >= -3) && (x < width + 3) && (y >= -3) && (y < height + 3))
    {
      // A filled oval is hit anywhere inside, a hollow one only near its outline.
      hit = hitTestEllipse(width, height, x, y, super.brush.isHollow());
    }

    return hit;
  }

  void paintDragOutline(Controller controller, com.f1j.paint.Canvas canvas, int width, int height) {
    int left = 0;

    int top = 0;
    // A negative size extends left or up from the anchor: width -20 draws from x -20 with width
    // 20.
    if (width < 0) {
      left = width;
      width = -width;
    }

    if (height < 0) {
      top = height;
      height = -height;
    }

    canvas.drawRect(left, top, width, height);
  }

  int readProperties(SheetRecordReader in)
    throws Exception {
    int dataLength = super.readProperties(in);

    readObjectTail(in);

    return dataLength;
  }

  protected void loadFormat(ObjectWriter format) {
    if (shouldSaveFormat(format)) {
      acquireLock();
      try {
        // update(true) runs before and after the read under the lock; a Throwable ends the read
        // silently and finally releases the lock.
        update(true);
        super.loadFormat(format);
        update(true);
      }
      catch (Throwable localThrowable) {
      }
      finally {
        releaseLock();
      }
    }
  }

  protected boolean writeHeader(BiffWriter out)
    throws Exception {
    if (!super.writeHeader(out)) {
      return false;
    }

    // Only the tail follows the base header, matching readProperties, which reads the same tail
    // after the base properties.
    writeTail(out);

    return true;
  }
}
