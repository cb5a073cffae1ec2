package com.f1j.spreadsheet;

import com.f1j.paint.PaintContext;
import com.f1j.paint.Palette;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;

/**
 * Told of events in a workbook: edits, recalcs, validation failures and changes to its drawing
 * objects. NullBookListener does nothing on each.
 */
public interface BookListener extends ErrorReporter, ModifyListener {
  /**
   * Called as a recalc begins; endRecalc reports whether it ran to completion.
   */
  void startRecalc();

  void endRecalc(boolean completed);

  /** Returns the answer to give for a failed validation; result is the proposed one. */
  short validationFailed(Sheet sheet, int row, int col, short result, BaseFormat text, BaseFormat message);

  Palette createPalette();

  Object getBookModel();

  void onSheetClosed();

  void onBookClosed();

  PaintContext createTextLayout();

  void onBeginUpdate();

  void onEndUpdate();

  /**
   * The changed area is given as corner rows and columns plus a first and last sheet, not as a
   * Bounds.
   */
  void modified(int kind, int detail, int row1, int col1, int row2, int col2, int sheet1, int sheet2);

  void objectValueChanged(GRObject object);

  void invalidateObject(GRObject object, boolean erase, boolean repaint);

  void invalidateObjects(Sheet sheet, boolean erase, boolean repaint);

  /**
   * Throws F1Exception rather than returning false when the widths cannot be set.
   */
  boolean setColumnWidthAuto(Sheet sheet, int row1, int col1, int row2, int col2, boolean visibleOnly) throws F1Exception;
}
