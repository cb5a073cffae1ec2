package com.f1j.spreadsheet;

import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;

/*
 * BookModelImpl implements BookModel using SheetImpl, BookImpl and View.
 * Its accessors take the book lock around each call.
 */
public class BookModelImpl extends Obj implements BookModel {
   /**
    * The view of the book.
    */
   transient View view;

   /**
    * The controller of the book.
    */
   transient Controller controller;

   /**
    * File name of the book.
    */
   transient String fileName;

   transient Bounds rangeBuffer = new Bounds();

   /**
    * Get the entry from the specified sheet at the specified row and column.
    * Throws if the row or column is out of range.
    */
   String getEntryAt(Sheet sheet, int row, int col) throws F1Exception {
      // Rows run from 0 to 1073741823 (2^30 - 1) and columns from 0 to 32767 (2^15 - 1), so a
      // negative or larger index is rejected before the sheet is touched.
      if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      return sheet.getEntry(row, col);
   }

   /**
    * Get the entry for the given reference on the active sheet.
    */
   public String getEntry(String name) throws F1Exception {
      // The lock is held while the name is resolved on the active sheet, so the sheet cannot
      // change between reading it and resolving the name.
      getLock();
      try {
         return view.getSheet().getEntry(name);
      } finally {
         releaseLock();
      }
   }

   /**
    * return the file name of the Book.
    * 
    * @return String the file name
    */
   public String getFileName() {
      // The file name is read without taking the lock, unlike the other getters.
      return fileName;
   }

   /**
    * Get format information of the first number format.
    */
   public NumberFormat getFirstNumberFormat() throws F1Exception {
      // Unlike the other accessors, this does not take the lock itself; holding the group's lock
      // is the caller's job for the whole walk.
      if (!view.getBook().getGroup().hasLock()) {
         // the caller must hold the group's lock
         throw new F1Exception((short) 47);
      }

      // The start position depends on what the NumberFormat constructor sets, because
      // getNextNumberFormat increments the index before reading it.
      NumberFormat nf = new NumberFormat(view);
      return getNextNumberFormat(nf);
   }

   /**
    * Get the first GRObject on the view.
    */
   public GRObject getFirstObject() {
      getLock();
      try {
         return view.getSheet().getFirstGRObject();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the active fixed column.
    * 
    * @return int number of the fixed column
    */
   public int getFixedCol() {
      getLock();
      try {
         return view.getSheetViewInfo().getFixedCol();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the number of fixed columns in the current view.
    * 
    * @return int number of the fixed columns
    */
   public int getFixedCols() {
      getLock();
      try {
         return view.getSheetViewInfo().getFixedCols();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the active fixed row.
    * 
    * @return int number of the fixed row
    */
   public int getFixedRow() {
      getLock();
      try {
         return view.getSheetViewInfo().getFixedRow();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the number of fixed rows in the current view.
    * 
    * @return int number of the fixed rows
    */
   public int getFixedRows() {
      getLock();
      try {
         return view.getSheetViewInfo().getFixedRows();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get a formatted string holding the contents of the active cell.
    * 
    * @see #getFormattedText(int, int)
    */
   public String getFormattedText() throws F1Exception {
      getLock();
      try {
         assertSelection();
         return getFormattedTextAt(view.getSheet(), getActiveRow(),
            getActiveCol());
      } finally {
         releaseLock();
      }
   }

   /**
    * No range check is made before the lock; getFormattedTextAt rejects bad indexes once the lock
    * is held.
    */
   public String getFormattedText(int row, int col) throws F1Exception {
      getLock();
      try {
         return getFormattedTextAt(view.getSheet(), row, col);
      } finally {
         releaseLock();
      }
   }

   /**
    * checkSheet runs before the range check in getFormattedTextAt, so an invalid sheetNum is
    * reported first.
    */
   public String getFormattedText(int sheetNum, int row, int col)
      throws F1Exception {
      getLock();
      try {
         return getFormattedTextAt(checkSheet(sheetNum), row, col);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get a formatted string from the specified sheet at the specified row and
    * column. Throws if the row or column is out of range.
    */
   String getFormattedTextAt(Sheet sheet, int row, int col) throws F1Exception {
      // Uses the same row and column limits as getEntryAt; the callers run this check while
      // already holding the lock.
      if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      return sheet.getFormattedText(row, col);
   }

   /**
    * Get the formula or the entry of the active cell, using the locale info
    * supplied by the locale info factory for the book's group.
    */
   public String getFormula() throws F1Exception {
      // This reads the active cell directly instead of calling getFormulaAt, so no range check is
      // made; assertSelection is the only guard.
      getLock();
      try {
         assertSelection();

         SheetImpl sheet = (SheetImpl) view.getSheet();
         int row = getActiveRow();
         int col = getActiveCol();
         Group group = getBook().getGroup();
         // The formula text uses locale info from the shared factory, not the group's own locale
         // info, which is what getFormulaLocal uses.
         BasicLocaleInfo linfo = Locale.s_localeInfoFactory
            .getBasicLocaleInfo(group, 536870912, 536870912);

         return sheet.getFormulaText(row, col, linfo);
      } finally {
         releaseLock();
      }
   }

   /**
    * This method and the sheet-number overload pass the same factory arguments as getFormula(), so
    * all three produce the same text for a given cell.
    */
   public String getFormula(int row, int col) throws F1Exception {
      getLock();
      try {
         Sheet sheet = view.getSheet();
         Group group = getBook().getGroup();
         BasicLocaleInfo linfo = Locale.s_localeInfoFactory
            .getBasicLocaleInfo(group, 536870912, 536870912);
         return getFormulaAt(sheet, row, col, linfo);
      } finally {
         releaseLock();
      }
   }

   public String getFormula(int sheetNum, int row, int col) throws F1Exception {
      getLock();
      try {
         Sheet sheet = checkSheet(sheetNum);
         Group group = getBook().getGroup();
         BasicLocaleInfo linfo = Locale.s_localeInfoFactory
            .getBasicLocaleInfo(group, 536870912, 536870912);
         return getFormulaAt(sheet, row, col, linfo);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the formula text from the specified sheet at the specified row and
    * column. Throws if the row or column is out of range.
    */
   String getFormulaAt(Sheet sheet, int row, int col, BasicLocaleInfo info)
      throws F1Exception {
      // The cast means a Sheet that is not a SheetImpl fails with ClassCastException, after the
      // range check has passed.
      if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      return ((SheetImpl) sheet).getFormulaText(row, col, info);
   }

   /**
    * The group's own BasicLocaleInfo is used here, so the result can differ from getFormula for
    * the same cell.
    */
   public String getFormulaLocal() throws F1Exception {
      getLock();
      try {
         assertSelection();
         return ((SheetImpl) view.getSheet()).getFormulaText(getActiveRow(),
            getActiveCol(), getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   public String getFormulaLocal(int row, int col) throws F1Exception {
      getLock();
      try {
         return getFormulaAt(view.getSheet(), row, col, getBook().getGroup()
            .getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   public String getFormulaLocal(int sheetNum, int row, int col)
      throws F1Exception {
      getLock();
      try {
         return getFormulaAt(checkSheet(sheetNum), row, col, getBook()
            .getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the name of the group of the book.
    * 
    * @return String the group name
    */
   public String getGroup() {
      getLock();
      try {
         return view.getBook().getGroupName();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the height of the column header.
    */
   public int getHeaderHeight() {
      getLock();
      try {
         return view.getSheet().getHeaderHeight();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the width of the row header.
    */
   public int getHeaderWidth() {
      getLock();
      try {
         return view.getSheet().getHeaderWidth();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the hyperlink base of the book.
    * 
    * @return String with the hyperlink base
    */
   public String getHyperlinkBase() {
      getLock();
      try {
         return getBook().getHyperlinkBase();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return an array of hyperlinks.
    * 
    * @param sheetNum
    *           index of the sheet to get the hyperlinks from.
    * @return array with the hyperlinks of the sheet.
    */

   public Hyperlink[] getHyperlinks(int sheetNum) throws F1Exception {
      getLock();
      try {
         Sheet sheet = checkSheet(sheetNum);
         return sheet.getHyperlinks();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the maximum number of iterations.
    */
   public int getIterationMax() {
      getLock();
      try {
         return view.getBook().getIterationMax();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the maximum change between two iterations.
    */
   public double getIterationMaxChange() {
      getLock();
      try {
         return view.getBook().getIterationMaxChange();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the last column of the active sheet.
    */
   public int getLastCol() {
      getLock();
      try {
         return view.getSheet().getLastCol();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the last column for the given row of the active sheet.
    */
   public int getLastColForRow(int row) throws F1Exception {
      // Only the row is checked here; the column limit does not apply.
      if (row < 0 || row > 1073741823)
         throw new F1Exception((short) 7);
      getLock();
      try {
         return view.getSheet().getLastColForRow(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the last row of the active sheet.
    */
   public int getLastRow() {
      getLock();
      try {
         return view.getSheet().getLastRow();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the leftmost column of the view.
    */
   public int getLeftCol() throws F1Exception {
      getLock();
      try {
         return view.getLeftCol();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get a lock on the view.
    */
   public void getLock() {
      // Every accessor here calls this before its try block, so if acquiring fails, releaseLock is
      // not called for a lock that was never taken.
      view.getLock();
   }

   /**
    * Return the maximum column of the sheet view.
    * 
    * @return The maximum column index
    * @see #getMaxRow()
    */
   public int getMaxCol() {
      getLock();
      try {
         return view.getSheetViewInfo().getMaxCol();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the maximum row of the sheet view.
    * 
    * @return The maximum row index
    * @see #getMaxCol()
    */
   public int getMaxRow() {
      getLock();
      try {
         return view.getSheetViewInfo().getMaxRow();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the minimum column of the sheet view.
    * 
    * @return The minimum column index
    * @see #getMinRow()
    */
   public int getMinCol() {
      getLock();
      try {
         return view.getSheetViewInfo().getMinCol();
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the minimum row of the sheet view.
    * 
    * @return The minimum row index
    * @see #getMinCol()
    */
   public int getMinRow() {
      getLock();
      try {
         return view.getSheetViewInfo().getMinRow();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the current mode of the controller.
    * 
    * @return short current mode
    */
   public short getMode() {
      getLock();
      try {
         return controller.getMode();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the next column page break starting from <code>col</code>.
    */
   public int getNextColPageBreak(int col) throws F1Exception {
      // Only the column is checked, against the same 0 to 32767 limit used for cells.
      if (col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      getLock();
      try {
         return ((SheetImpl) view.getSheet()).getPageBreaks().getColBreaks()
            .getNextBreak(col);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the next number format after the given one, skipping formats for
    * which isBuiltIn() holds. Returns null when the end of the formats is
    * reached. The caller must hold the group's lock.
    */
   public NumberFormat getNextNumberFormat(NumberFormat nf) throws F1Exception {
      // This check runs on every step of the walk, not just at its start, so each call needs the
      // group's lock held.
      if (!view.getBook().getGroup().hasLock()) {
         // the caller must hold the group's lock
         throw new F1Exception((short) 47);
      }

      // The index is advanced before it is read, so the value nf arrives with is never itself
      // returned. The loop ends either at the first format that is not built in or when the index
      // reaches getValueFormatCount().
      for (;;) {
         nf.formatIndex++;
         if (nf.formatIndex >= ((BookImpl) view.getBook())
            .getValueFormatCount()) {
            // nf is left with formatIndex equal to the format count, so passing it in again also
            // returns null.
            return null;// end of formats reached
         }
         FormatOptions f = ((BookImpl) view.getBook()).getValueFormatAt(nf
            .formatIndex);

         // The built-in test decides whether a format is returned; built-in formats are skipped
         // and the loop moves to the next index.
         if (!((BookImpl) view.getBook()).getValueFormatAt(nf.formatIndex)
            .isBuiltIn()) {
            nf.numberFormat = f.getFormatString();
            break;
         }
      }
      // The same nf object is returned, updated in place, so callers can keep passing it back to
      // walk the formats.
      return nf;
   }

   /**
    * Get the next row page break starting from <code>row</code>.
    */
   public int getNextRowPageBreak(int row) throws F1Exception {
      if (row < 0 || row > 1073741823)
         throw new F1Exception((short) 7);
      getLock();
      try {
         return ((SheetImpl) view.getSheet()).getPageBreaks().getRowBreaks()
            .getNextBreak(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the number of sheets in the workbook.
    */
   public int getNumSheets() {
      getLock();
      try {
         return view.getBook().getSheetCount();
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the number from the active cell.
    * 
    * @see #getNumber(int, int)
    */
   public double getNumber() throws F1Exception {
      getLock();
      try {
         assertSelection();
         return ((SheetImpl) view.getSheet()).getNumberValue(getActiveRow(),
            getActiveCol(), true);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get a number from the specified row and column of the active sheet.
    * 
    * @see #getNumber(int, int, int)
    */
   public double getNumber(int row, int col) throws F1Exception {
      // The range check runs before the lock is taken, so a bad row or column throws without
      // locking.
      if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      getLock();
      try {
         return ((SheetImpl) view.getSheet()).getNumberValue(row, col, true);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get a number from the specified row and column of the specified sheet.
    * 
    * @see #getNumber(int, int)
    */
   public double getNumber(int sheetNum, int row, int col) throws F1Exception {
      // Row and column are checked before checkSheet, so an out-of-range cell is reported even
      // when sheetNum is also invalid.
      if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
         throw new F1Exception((short) 7);
      getLock();
      try {
         return ((SheetImpl) checkSheet(sheetNum)).getNumberValue(row, col,
            true);
      } finally {
         releaseLock();
      }
   }

   /**
    * Get the object with the specified index on the active sheet.
    */
   public GRObject getObject(int index) {
      getLock();
      try {
         return view.getSheet().getGRObject(index);
      } finally {
         releaseLock();
      }
   }

   /**
    * Return the object with the specified name on the active sheet.
    * 
    * @param name
    *           of the GRObject to return.
    */
   public GRObject getObject(String name) {
      getLock();
      try {
         return view.getSheet().getGRObject(name);
      } finally {
         releaseLock();
      }
   }

}
