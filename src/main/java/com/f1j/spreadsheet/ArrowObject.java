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
  Insets2 bounds3 = new Insets2();
  Insets2 anchorRect = new Insets2();
  short orientation;
  /**
   * Drawn direction as set by setPos: 1 plain, 0 x reversed, 2 y reversed, 3 both.
   */
  short flipState;
  Brush brush = new Brush();
  Pen pen = new Pen();
  /**
   * Horizontal mirror swaps quadrants 0/1 and 2/3; vertical mirror swaps 0/3 and 1/2. The unset
   * entries keep the default 0, which is the needed mapping.
   */
  static final short[] flipHorizontalMap = new short[4];

  static final short[] flipVerticalMap = new short[4];
  private Insets2 cachedBounds;

  static {
    flipHorizontalMap[0] = 1;
    flipHorizontalMap[2] = 3;
    flipHorizontalMap[3] = 2;

    flipVerticalMap[0] = 3;
    flipVerticalMap[1] = 2;
    flipVerticalMap[2] = 1;
  }

  public ArrowObject(SheetImpl paramSheetImpl) {
    super(paramSheetImpl);
    this.flipState = 1;
  }

  GRObject createCopy(SheetImpl paramSheetImpl, CopyInfo paramCopyInfo)
    throws F1Exception {
    ArrowObject localArrowObject = new ArrowObject(paramSheetImpl);

    localArrowObject.copyFieldsFrom(this, paramCopyInfo);

    return localArrowObject;
  }

  void copyFieldsFrom(GRObject paramGRObject, CopyInfo paramCopyInfo)
    throws F1Exception {
    super.copyFieldsFrom(paramGRObject, paramCopyInfo);

    ArrowObject localArrowObject = (ArrowObject) paramGRObject;
    this.brush.copyFrom(localArrowObject.brush);
    this.pen.copyFrom(localArrowObject.pen);
    this.flipState = localArrowObject.flipState;
  }

  void computeBounds(Painter paramSheetPainter, ObjectHandle paramClickContext, int paramInt1, int paramInt2, Insets2 paramInsets2) {
    paramSheetPainter.cellPainter.setPen(this.pen);
    paramSheetPainter.cellPainter.setBrush(this.brush);

    layoutArrow(paramInt1, paramInt2);

    paramSheetPainter.cellPainter.clipTo(this.anchorRect);

    paramSheetPainter.cellPainter.drawEllipse(this.bounds3.left, this.bounds3.top, this.bounds3.getWidth(), this.bounds3.getHeight());

    paramSheetPainter.cellPainter.resetClip();
  }

  public Brush getBrush() {
    return this.brush;
  }

  /**
   * Half the pen width in device units, rounded up at .5: a device width of 3 gives
   * (int)(1.5+0.5)=2.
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
   * Always returns the same cached instance, so callers must not keep it across calls. Returns
   * null when the pen rounds to zero on every side.
   */
  Insets2 getHandleBounds(com.f1j.paint.Canvas paramCanvas, int paramInt1, int paramInt2) {
    if (this.cachedBounds == null) {
      this.cachedBounds = new Insets2();
    }
    resetBounds(paramCanvas, this.cachedBounds);
    if ((this.cachedBounds.left == 0) && (this.cachedBounds.top == 0) && (this.cachedBounds.right == 0) && (this.cachedBounds.bottom == 0)) {
      return null;
    }
    return this.cachedBounds;
  }

  protected void writeFormat(ObjectWriter paramCellAttributes) {
    super.writeFormat(paramCellAttributes);
    paramCellAttributes.writeBrush(this.brush);
    paramCellAttributes.writePen(this.pen);
  }

  public Pen getPen() {
    return this.pen;
  }

  public GRObjectPos getPos() {
    acquireLock();
	try {
      GRObjectPos localGRObjectPos = super.getPos();
      // the stored position is normalized; mirror it back to the drawn direction
      switch (this.flipState) {
        case 0:
          localGRObjectPos.flipHorizontal();
          break;
        case 2:
          localGRObjectPos.flipVertical();
          break;
        case 3:
          localGRObjectPos.flipVertical();
          localGRObjectPos.flipHorizontal();
          break;
      }
      return localGRObjectPos;
	}
	finally {
      releaseLock();
    }
  }

  public short getType() {
    return 4;
  }

  boolean hitTestWithHandle(Controller paramController, int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean, MouseAction paramMouseAction) {
    boolean bool = false;

    super.hitType = 8;
    if ((paramBoolean) && (findHandleAt(paramController, paramInt1, paramInt2, paramInt3, paramInt4, paramMouseAction))) {
      bool = true;
    } else if ((paramInt3 >= -3) && (paramInt3 < paramInt1 + 3) && (paramInt4 >= -3) && (paramInt4 < paramInt2 + 3))
    {
      layoutArrow(paramInt1, paramInt2);
      bool = hitTestEllipse(this.bounds3.getWidth(), this.bounds3.getHeight(), paramInt3 - this.bounds3.left, paramInt4 - this.bounds3.top, this.brush.isFilled());
    }

    return bool;
  }

  /**
   * A negative extent means the drag went left of or above the anchor. The box is normalized and
   * the quadrant mirrored. bounds3 is an ellipse twice the box size placed so that one quarter of
   * it falls inside the box.
   */
  void layoutArrow(int paramInt1, int paramInt2) {
    this.orientation = this.flipState;

    Insets2 localInsets2 = new Insets2(0, 0, paramInt1 - 1, paramInt2 - 1);

    if (paramInt1 < 0) {
      localInsets2.left = (paramInt1 + 1);
      localInsets2.right = 0;
      paramInt1 = -paramInt1;
      this.orientation = flipHorizontalMap[this.orientation];
    }

    if (paramInt2 < 0) {
      localInsets2.top = (paramInt2 + 1);
      localInsets2.bottom = 0;
      paramInt2 = -paramInt2;
      this.orientation = flipVerticalMap[this.orientation];
    }

    this.anchorRect.setBounds(localInsets2.left, localInsets2.top, localInsets2.right + 1, localInsets2.bottom + 1);

    switch (this.orientation) {
      case 0:
        this.bounds3.setBounds(localInsets2.left - paramInt1 + 1, localInsets2.top, localInsets2.right + 1, localInsets2.bottom + paramInt2);

        // The clip opens 1000 units past the two box sides the arc touches so the pen stroke there
        // is not cut off.
        this.anchorRect.right += 1000;
        this.anchorRect.top -= 1000;
        break;
      case 1:
        this.bounds3.setBounds(localInsets2.left, localInsets2.top, localInsets2.right + paramInt1, localInsets2.bottom + paramInt2);

        this.anchorRect.left -= 1000;
        this.anchorRect.top -= 1000;
        break;
      case 2:
        this.bounds3.setBounds(localInsets2.left, localInsets2.top - paramInt2 + 1, localInsets2.right + paramInt1, localInsets2.bottom + 1);

        this.anchorRect.left -= 1000;
        this.anchorRect.bottom += 1000;
        break;
      case 3:
        this.bounds3.setBounds(localInsets2.left - paramInt1 + 1, localInsets2.top - paramInt2 + 1, localInsets2.right + 1, localInsets2.bottom + 1);

        this.anchorRect.right += 1000;
        this.anchorRect.bottom += 1000;
    }
  }

  void paintDragOutline(Controller paramController, com.f1j.paint.Canvas paramCanvas, int paramInt1, int paramInt2) {
    layoutArrow(paramInt1, paramInt2);

    paramCanvas.clipTo(this.anchorRect);

    paramCanvas.drawRect(this.bounds3.left, this.bounds3.top, this.bounds3.getWidth(), this.bounds3.getHeight());
  }

  void processDrag(Controller paramController, int paramInt1, int paramInt2) {
    processPress(paramController, paramInt1, paramInt2);

    if (this.dirty) {
      paintObject(paramController);
      this.dirty = false;
      Insets2 localInsets2 = new Insets2();
      if (resizeBy(paramController, isSnapEnabled(paramController), localInsets2, paramInt1, paramInt2)) {
        drawBounds(paramController, localInsets2);
        // Only a successful resize changes the stored direction; a rejected drag keeps the old
        // one.
        this.flipState = this.orientation;
      }
    }
  }

  int readProperties(SheetRecordReader paramSheetRecordReader)
    throws Exception {
    int i = super.readProperties(paramSheetRecordReader);

    readBrush(paramSheetRecordReader, this.brush);
    readPen(paramSheetRecordReader, this.pen);

    if ((isTextMode(paramSheetRecordReader)) && (paramSheetRecordReader.inProgress))
      this.flipState = paramSheetRecordReader.getActiveSheet();
    else {
      this.flipState = (short) paramSheetRecordReader.readUByte();
      paramSheetRecordReader.skip(1);
      readObjectTail(paramSheetRecordReader);
    }

    return i;
  }

  protected void loadFormat(ObjectWriter paramCellAttributes) {
    if (shouldSaveFormat(paramCellAttributes)) {
      acquireLock();
      try {
        update(true);
        super.loadFormat(paramCellAttributes);

        paramCellAttributes.readBrush(this.brush);
        paramCellAttributes.readPen(this.pen);
        update(true);
      }
      catch (Throwable localThrowable) {
      }
      finally {
        releaseLock();
      }
    }
  }

  /**
   * Direction comes from the corner order: x1>x2 gives 0 (3 if y1>y2 as well), y1>y2 alone gives
   * 2, otherwise 1. getPos mirrors back by it.
   */
  public void setPos(double paramDouble1, double paramDouble2, double paramDouble3, double paramDouble4)
    throws F1Exception {
    acquireLock();
	try {
      super.setPos(paramDouble1, paramDouble2, paramDouble3, paramDouble4);

      this.flipState = 1;
      if (paramDouble1 > paramDouble3) {
        this.flipState = 0;
        if (paramDouble2 > paramDouble4)
          this.flipState = 3;
      }
      else if (paramDouble2 > paramDouble4) {
        this.flipState = 2;
      }
	}
	finally {
      releaseLock();
    }
  }

  protected boolean writeHeader(BiffWriter paramBiffWriter)
    throws Exception {
    if (!super.writeHeader(paramBiffWriter)) {
      return false;
    }

    writeFill(paramBiffWriter, this.brush);
    writePen(paramBiffWriter, this.pen);

    // The value is written twice; readProperties reads the first byte and skips the second.
    paramBiffWriter.writeByte((byte) this.flipState);
    paramBiffWriter.writeByte((byte) this.flipState);

    writeTail(paramBiffWriter);

    return true;
  }
}
