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
   * Reused by every getHandleBounds call, so each call overwrites what the previous one returned.
   */
  private Insets2 bounds4;

  public LineObject2(SheetImpl paramSheetImpl) {
    super(paramSheetImpl);
  }

  GRObject createCopy(SheetImpl paramSheetImpl, CopyInfo paramCopyInfo)
    throws F1Exception {
    LineObject2 localLineObject2 = new LineObject2(paramSheetImpl);

    localLineObject2.copyFieldsFrom(this, paramCopyInfo);

    return localLineObject2;
  }

  void computeBounds(Painter paramSheetPainter, ObjectHandle paramClickContext, int paramInt1, int paramInt2, Insets2 paramInsets2) {
    paramSheetPainter.cellPainter.setBrush(super.brush);
    paramSheetPainter.cellPainter.setPen(this.pen);

    paramSheetPainter.cellPainter.drawEllipse(0, 0, paramInt1, paramInt2);
  }

  /**
   * Half the pen width per axis, rounded at .5, so a thick outline still picks up handles at its
   * outer edge.
   */
  void resetBounds(com.f1j.paint.Canvas paramCanvas, Insets2 paramInsets2) {
    int i = getPen().getWeight();
    int j = (int) (paramCanvas.toDeviceX(i) / 2.0D + 0.5D);
    int k = (int) (paramCanvas.toDeviceY(i) / 2.0D + 0.5D);

    paramInsets2.left = j;
    paramInsets2.top = k;
    paramInsets2.right = j;
    paramInsets2.bottom = k;
  }

  /**
   * Null means the pen rounds to zero width, so no extra margin is needed.
   */
  Insets2 getHandleBounds(com.f1j.paint.Canvas paramCanvas, int paramInt1, int paramInt2) {
    if (this.bounds4 == null) {
      this.bounds4 = new Insets2();
    }
    resetBounds(paramCanvas, this.bounds4);
    if ((this.bounds4.left == 0) && (this.bounds4.top == 0) && (this.bounds4.right == 0) && (this.bounds4.bottom == 0)) {
      return null;
    }
    return this.bounds4;
  }

  protected void writeFormat(ObjectWriter paramCellAttributes) {
    super.writeFormat(paramCellAttributes);
  }

  public short getType() {
    return 3;
  }

  boolean hitTestWithHandle(Controller paramController, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, MouseAction paramMouseAction) {
    boolean bool = false;

    super.hitType = 8;

    if ((paramBoolean) && (findHandleAt(paramController, paramInt1, paramInt2, paramInt3, paramInt4, paramMouseAction))) {
      bool = true;

    }
    else if ((paramInt3 >= -3) && (paramInt3 < paramInt1 + 3) && (paramInt4 >= -3) && (paramInt4 < paramInt2 + 3))
    {
      // A filled oval is hit anywhere inside, a hollow one only near its outline.
      bool = hitTestEllipse(paramInt1, paramInt2, paramInt3, paramInt4, super.brush.isHollow());
    }

    return bool;
  }

  /**
   * A drag up or left of the anchor gives negative extents. The origin moves to that corner so
   * width and height stay positive: (-20, 10) draws at (-20, 0) with size 20×10.
   */
  void paintDragOutline(Controller paramController, com.f1j.paint.Canvas paramCanvas, int paramInt1, int paramInt2) {
    int i = 0;

    int j = 0;
    if (paramInt1 < 0) {
      i = paramInt1;
      paramInt1 = -paramInt1;
    }

    if (paramInt2 < 0) {
      j = paramInt2;
      paramInt2 = -paramInt2;
    }

    paramCanvas.drawRect(i, j, paramInt1, paramInt2);
  }

  int readProperties(SheetRecordReader paramSheetRecordReader)
    throws Exception {
    int i = super.readProperties(paramSheetRecordReader);

    readObjectTail(paramSheetRecordReader);

    return i;
  }

  protected void loadFormat(ObjectWriter paramCellAttributes) {
    if (shouldSaveFormat(paramCellAttributes)) {
      acquireLock();
      try {
        update(true);
        super.loadFormat(paramCellAttributes);
        update(true);
      }
      catch (Throwable localThrowable) {
      }
      finally {
        releaseLock();
      }
    }
  }

  protected boolean writeHeader(BiffWriter paramBiffWriter)
    throws Exception {
    if (!super.writeHeader(paramBiffWriter)) {
      return false;
    }

    // The tail is written only after the base header succeeds, and readProperties reads it back in
    // the same order.
    writeTail(paramBiffWriter);

    return true;
  }
}
