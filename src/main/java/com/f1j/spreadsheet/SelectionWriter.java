/*
 * Applies one edit at a time to every sheet selected in the view's tab bar. Each public operation
 * starts with beginIteration, which reloads the book view state, book and selection from the view
 * and resets the sheet index. It then loops on advanceSheet, which steps to the next selected tab,
 * points the sheet field at it and lets the operation call one SheetImpl method on that sheet.
 * deleteRange and insertRange turn a block and its shape into an area to move and a signed offset
 * for shiftRange, and fillSeries and fillSeriesColumns copy the first row or column of each
 * selected range over the rest. Because the iteration state lives in fields, an operation that
 * calls another restarts the sheet loop, so none may be called from inside a running advanceSheet
 * loop.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ParseConstants;

public class SelectionWriter extends Obj implements Constants, ParseConstants {

  // This is the current range that we are working on.    
  Bounds currentRange = new Bounds();

  /**
   * Scratch bounds that fillSeries and fillSeriesColumns overwrite for each selected range;
   * copyCellRange receives both objects by reference.
   */
  Bounds tempRange = new Bounds();

  /**
   * Iteration state: beginIteration fills bookViewInfo, book and selection from the view and sets
   * sheetIndex to -1, and advanceSheet moves sheetIndex and sheet. All of them are null or zero
   * until the first beginIteration.
   */
  BookViewInfo bookViewInfo;
  Book book;
  int sheetIndex;
  SheetImpl sheet;
  MergeList selection;

  Controller controller;
  View view;

  /**
   * The view is fetched once here; beginIteration reads its book state and selection afresh on
   * every call.
   */
  public SelectionWriter(Controller controller) {
    this.controller = controller;
    view = controller.getSSView();
  }

  public void beginIteration() {
    bookViewInfo = view.getBookViewInfo();
    book = bookViewInfo.book;
    selection = view.getSelection();
    sheetIndex = -1;
  }

  /**
   * Fills the cells after row0, col0 on every selected sheet with the fill list their series
   * follows (AutoFiller.autoFill).
   */
  public void fillRange(int c1, int r1, int c2, int r2, int type, int inc,
    int bound) throws F1Exception {
    // autoFill runs once on each selected sheet, in tab order, with the same arguments.
    beginIteration();
    while (advanceSheet()) {
      sheet.autoFill(c1, r1, c2, r2, type, inc, bound);
    }
  }

  public void applyToRange(int c1, int r1, int c2, int r2, short flags) throws
    F1Exception {
    // Flags of 0 ask for no check, so no sheet is visited at all.
    if (flags != 0) {
      beginIteration();
      while (advanceSheet()) {
        sheet.checkRangeProtection(c1, r1, c2, r2, flags);
      }
    }
  }

  public void applyToCellRange(Bounds r, short flags) throws F1Exception {
    // Passes the four bounds straight through, in the order shown, to applyToRange.
    applyToRange(r.firstRow, r.firstCol, r.lastRow, r.lastCol, flags);
  }

  public void applyToSelection(short flags) throws F1Exception {
    // Runs the range checks on every selected sheet before it looks at any objects.
    if (flags != 0) {
      beginIteration();
      while (advanceSheet()) {
        for (int i = 0; i < selection.size(); i++) {
          Bounds r = selection.get(i);
          sheet.checkRangeProtection(r.firstRow, r.firstCol, r.lastRow, r.lastCol, flags);
        }
      }
      // With bit 1 set and protection enabled on the selection's own sheet, a selected object
      // whose printable flag is set fails with error 29. Only that one sheet's protection setting
      // is read, not the setting of every selected sheet.
      if ((flags & 1) != 0 &&
          selection.sheetView.sheet.isEnableProtection()) {
        for (ObjectNode iterator = selection.objects; iterator != null;
             iterator = iterator.next) {
          GRObject object = iterator.object;
          if (object.printable) {
            throw new F1Exception((short) 29);
          }
        }
      }
    }
  }

  public void applyRangeFormat(int c1, int r1, int c2, int r2, boolean grow,
                               short flags, short format, boolean undo) throws
      F1Exception {
    // The protection check covers every selected sheet before the first clearRange runs.
    // clearRange itself is then passed 0 in place of these flags.
    if (flags != 0) {
      applyToRange(c1, r1, c2, r2, flags);
    }

    beginIteration();
    while (advanceSheet()) {
      sheet.clearRange(c1, r1, c2, r2, grow, (short) 0, format, undo);
    }
  }

  public void applyCellRangeFormat(Bounds r, boolean grow, short flags,
                                   short format, boolean undo) throws
      F1Exception {
    applyRangeFormat(r.firstRow, r.firstCol, r.lastRow, r.lastCol, grow, flags, format, undo);
  }

  /**
   * For each selected range wider than one column, the first column is copied over the remaining
   * columns. Example: columns 2-5 give source column 2 and destination columns 3-5. Single-column
   * ranges are skipped. beginIteration runs first only to load the selection, and each copy
   * restarts the sheet loop.
   */
  public void fillSeriesColumns() throws F1Exception {
    beginIteration();
    for (int i = 0; i < selection.size(); i++) {
      tempRange.set(selection.get(i));
      if (tempRange.getColCount() > 1) {
        currentRange.set(tempRange);
        tempRange.setCol2(tempRange.firstCol);
        currentRange.setCol1(currentRange.firstCol + 1);
        copyCellRange(currentRange, tempRange, (short) 7, false,
                      (short) 7);
      }
    }
  }

  /** Copies the cells of source over dest (the first argument) on every selected sheet. */
  public void copyCellRange(Bounds dest, Bounds source, short flags,
                            boolean allObjects, short format) throws
      F1Exception {
    // Manual when the low two bits of format equal 2. Example: format 7 gives 7 & 3 = 3, which is
    // not manual, while format 6 gives 2, which is. In the manual case, a book that recalculates
    // automatically gets checkRecalc before each sheet's copy.
    boolean manual = (format & 3) == 2;
    beginIteration();
    while (advanceSheet()) {
      if (manual) {
        Book b = sheet.getBook();
        if (b.isAutoRecalc()) {
          b.checkRecalc();
        }
      }
      // Source and destination are both on the same sheet.
      sheet.copyRangeTo(dest, sheet,
              source, null, flags, allObjects, format);
    }
  }

  public void shiftRange(int c1, int r1, int c2, int r2, int c, int r,
                         boolean shift, boolean shiftRows, int flags,
                         ViewUndoAction undo) throws F1Exception {
    // The same offsets and flags apply on every selected sheet, and each shift is recorded into
    // the one undo action.
    beginIteration();
    while (advanceSheet()) {
      sheet.shiftRange(c1, r1, c2, r2, c, r,
                       shift, shiftRows, true, flags, undo);
    }
  }

  /**
   * Shapes: 1 rows, 2 columns, 4 full-width rows, 3 full-height columns. The area from just past
   * the deleted block to the sheet end moves back by the block size. Example: rows 5-7 give r=3 and
   * shift rows 8 through the last row.
   */
  public void deleteRange(int c1, int r1, int c2, int r2, short shape,
                          ViewUndoAction undo) throws F1Exception {
    // Shift amounts on each axis; only the axis of the chosen shape gets a value. Any other shape
    // leaves both at zero, so shiftRange runs with no movement.
    int c = 0;
    int r = 0;

    switch (shape) {
      case 4:
        c1 = 0;
        c2 = 0x3FFFFFFF;
        // falls through to the row case
      case 1:
        // The deleted block is cleared first, with flags 7 for the protection check and format 3,
        // and the rows below are then moved up over it.
        applyRangeFormat(c1, r1, c2, r2, false, (short) 7,
                         (short) 3, false);
        // Example: rows 5-7 give r = 3, r1 = 8 and r2 = 10, which is raised to 0x7FFF, the last
        // row, so every row from 8 down moves up by 3. An r2 already past 0x7FFF is left as it is.
        r = r2 - r1 + 1;
        r1 = r2 + 1;
        r2 = r2 + r;
        if (r2 < 0x7FFF) {
          r2 = 0x7FFF;
        }
        break;

      case 3:
        r1 = 0;
        r2 = 0x7FFF;
        // falls through to the column case
      case 2:
        // grow is true only when the block spans every row, 0 to 0x7FFF, as the full-height column
        // shape always does.
        applyRangeFormat(c1, r1, c2, r2, r1 == 0 && r2 == 0x7FFF,
                         (short) 7,
                         (short) 3, false);
        c = c2 - c1 + 1;
        c1 = c2 + 1;
        c2 = c2 + c;
        // Same as the row case on the column axis, with 0x3FFFFFFF as the last column.
        if (c2 < 0x3FFFFFFF) {
          c2 = 0x3FFFFFFF;
        }
        break;
    }

    // The offsets are negated so that the area after the block moves back toward it.
    shiftRange(c1, r1, c2, r2, -c, -r, false, true, 0, undo);
  }

  /**
   * Bits 0x30 of shape are passed to shiftRange; the rest choose the shape as in deleteRange.
   * Fails with error 13 if the cells that would be pushed off the sheet edge hold contents.
   */
  public void insertRange(int c1, int r1, int c2, int r2, short shape,
                          ViewUndoAction undo) throws F1Exception {
    int c = 0;
    int r = 0;

    // The 0x30 bits are masked off so they do not pick the shape; they are handed to shiftRange
    // below.
    switch (shape & ~0x30) {
      case 4:
        c1 = 0;
        c2 = 0x3FFFFFFF;
        // falls through to the row case
      case 1:
        // r rows are inserted, so the last r rows, 0x8000 - r through 0x7FFF, would be pushed off
        // the sheet. Those rows must be empty on every selected sheet. Example: inserting 3 rows
        // checks rows 0x7FFD-0x7FFF.
        r = (r2 - r1 + 1);
        if (!canInsertRange(c1, 0x00008000 - r, c2, 0x00007FFF)) {
          throw new F1Exception((short) 13);
        }
        applyToRange(c1, r1, c2, 0x00008000 - r, (short) 6);
        // r2 becomes the last row that still fits after the shift. Example: rows 5-7 give r = 3
        // and r2 = 0x7FFC, so rows 5 through 0x7FFC move down to 8 through 0x7FFF.
        r2 = 0x00007FFF - r;
        break;

      case 3:
        r1 = 0;
        r2 = 0x7FFF;
        // falls through to the column case
      case 2:
        // Column counterpart, with 0x40000000 - c as the first column that would fall off past
        // 0x3FFFFFFF.
        c = (c2 - c1 + 1);
        if (!canInsertRange(0x40000000 - c, r1, 0x3FFFFFFF, r2)) {
          throw new F1Exception((short) 13);
        }
        applyToRange(c1, r1, 0x40000000 - c, r2,
                     (short) 6);
        c2 = 0x3FFFFFFF - c;
        break;
    }
    // A block that reaches past what can remain gives an empty area, so nothing is shifted, though
    // the protection check has already run. Example: r1 = 0x7FFE with r = 2 gives r2 = 0x7FFD,
    // which is below r1.
    if (c2 < c1 || r2 < r1) {
      return;
    }
    shiftRange(c1, r1, c2, r2, c, r, true, false, shape & 0x30, undo);
  }

  /**
   * Returns false at the first selected sheet that holds contents in the area, and true when none
   * does. It restarts the sheet iteration.
   */
  public boolean canInsertRange(int c1, int r1, int c2, int r2) {
    beginIteration();
    while (advanceSheet()) {
      RangeScan s = new RangeScan(sheet, c1, r1, c2, r2);
      if (s.hasContents()) {
        return false;
      }
    }
    return true;
  }

  public void setEntry(ErrorReporter notify,
                           BasicLocaleInfo nli, int row, int col,
                           BaseFormat term) throws F1Exception {
    // The single cell is checked with flags 3 on every selected sheet before the entry is parsed
    // into any of them.
    applyToRange(row, col, row, col, (short) 3);
    beginIteration();
    while (advanceSheet()) {
      sheet.setEntryParsed(notify, nli, row, col, term);
    }
  }

  public void setValueAt(BookListener l, int c1, int r1, int c2, int r2,
                         BaseFormat term) throws F1Exception {
    // The whole range is checked on all sheets before the first setEntryRange.
    applyToRange(c1, r1, c2, r2, (short) 3);
    beginIteration();
    while (advanceSheet()) {
      sheet.setEntryRange(l, c1, r1, c2, r2, term);
    }
  }

  /**
   * Must follow beginIteration. The pre-increment from -1 makes the first call test tab 0, and
   * unselected tabs are skipped. Once the index passes the last tab the method returns false and
   * leaves sheet on the last selected sheet.
   */
  public boolean advanceSheet() {
    while (true) {
      if (++sheetIndex >= bookViewInfo.selectedTabs.length) {
        return false;
      }
      if (bookViewInfo.isSelected(sheetIndex)) {
        break;
      }
    }
    // The sheet is read from bookViewInfo.book, which is the same book that beginIteration stored
    // in book.
    sheet = (SheetImpl) bookViewInfo.book.getSheet(sheetIndex);
    return true;
  }

  /**
   * Get the current sheet selected in our iteration.
   */
  public Sheet getCurrentSheet() {
    // Null before the first advanceSheet; after a loop ends it is still the last selected sheet.
    return (sheet);
  }

  /**
   * From here through setTopLeftText, each method forwards its arguments unchanged to the
   * SheetImpl method it calls, once per selected sheet, so the effect is that method's and not the
   * one its own name suggests.
   */
  public void deleteRangeRows(int startRow, int endRow, boolean insert) throws
      F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.updateColumnRange(startRow, endRow, insert);
    }
  }

  public void setColumnText(int row, String value) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setColText(row, value);
    }
  }

  public void setRowHeight(int startRow, int endRow, int value,
                           boolean undo) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setColWidthRange(startRow, endRow, value, undo);
    }
  }

  public void removeRow(int row) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setColumnHidden(row);
    }
  }

  public void setColumnVisible(int row, boolean value) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setRowHeightAuto(row, value);
    }
  }

  public void setProtectionEnabled(boolean enable) {
    beginIteration();
    while (advanceSheet()) {
      sheet.setEnableProtection(enable);
    }
  }

  public void setFormatByName(int row, int col, boolean grow, String formatName,
                              BasicLocaleInfo nli) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setFormulaFromString(row, col, grow, formatName, nli);
    }
  }

  /**
   * Calls resetRowHeight with true on each selected sheet and throws nothing checked.
   */
  public void hideRows(int row) {
    beginIteration();
    while (advanceSheet()) {
      sheet.resetRowHeight(row, true);
    }
  }

  /**
   * Calls resetColWidth with true on each selected sheet.
   */
  public void showRows(int row) {
    beginIteration();
    while (advanceSheet()) {
      sheet.resetColWidth(row, true);
    }
  }

  public void setLogicalValue(int row, int col, boolean value) throws
      F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setLogical(row, col, value);
    }
  }

  public void setNumberValue(int row, int col, double value) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setNumber(row, col, value);
    }
  }

  public void setRangeStyle(int row, int col, int index, boolean clear,
                            boolean flush) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setRowHeightRange(row, col, index, clear, flush);
    }
  }

  public void setColumnsHidden(int startRow, int endRow,
                               boolean value) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setRowFlag(startRow, endRow, value);
    }
  }

  public void setDefaultRowHeight(int height, boolean auto) {
    beginIteration();
    while (advanceSheet()) {
      sheet.setDefaultRowHeight(height, auto);
    }
  }

  public void setDefaultColWidth(int width) {
    beginIteration();
    while (advanceSheet()) {
      sheet.setDefaultColWidth(width);
    }
  }

  public void setRowText(int row, String value) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setRowText(row, value);
    }
  }

  public void setCellText(int row, int col, String value) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setText(row, col, value);
    }
  }

  public void setTopLeftText(String value) throws F1Exception {
    beginIteration();
    while (advanceSheet()) {
      sheet.setTopLeftText(value);
    }
  }

  /**
   * After resetSequence, each object the walk reaches is marked with sequence 1, and the walk
   * stops at the first one already marked. next is read before insertGRObject, so the walk follows
   * the links the object had when it was reached.
   */
  public void visitObjectsForward() {
    beginIteration();
    while (advanceSheet()) {
      sheet.grObjects.resetSequence();
      GRObject next;
      for (GRObject grObject = sheet.grObjects.head; grObject != null && grObject.sequence == 0;
           grObject = next) {
        grObject.sequence = 1;
        next = grObject.nextObject;
        if (selection.containsObject(grObject)) {
          sheet.insertGRObject(grObject);
        }
      }
    }
  }

  /**
   * Mirror of visitObjectsForward: it walks from the tail through prevObject and calls
   * detachGRObject on the selected objects.
   */
  public void visitObjectsBackward() {
    beginIteration();
    while (advanceSheet()) {
      sheet.grObjects.resetSequence();
      GRObject previous;
      for (GRObject grObject = sheet.grObjects.tail; grObject != null && grObject.sequence == 0;
           grObject = previous) {
        grObject.sequence = 1;
        previous = grObject.prevObject;
        if (selection.containsObject(grObject)) {
          sheet.detachGRObject(grObject);
        }
      }
    }
  }

  /**
   * For each selected range taller than one row, the first row is copied over the rest. Example:
   * rows 3-6 give source row 3 and destination rows 4-6. Ranges of one row are skipped.
   */
  public void fillSeries() throws F1Exception {
    beginIteration();
    for (int i = 0; i < selection.size(); i++) {
      tempRange.set(selection.get(i));
      if (tempRange.getRowCount() > 1) {
        currentRange.set(tempRange);
        tempRange.setRow2(tempRange.firstRow);
        currentRange.setRow1(currentRange.firstRow + 1);
        copyCellRange(currentRange, tempRange, (short) 7, false,
                      (short) 7);
      }
    }
  }

}
