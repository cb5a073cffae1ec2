package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import java.io.IOException;

// This file is one section of a larger class. It holds the setter methods that write
// entries, formulas, settings and print options through the view and controller.
// Members used here and declared elsewhere in the class:
//   public boolean attachOpenFile(String s) throws F1Exception
//   void assertSelection() throws F1Exception
//   void assertHasSelection() throws F1Exception
//   Sheet getCheckedSheet(int sheetIndex, int row, int col) throws F1Exception
//   public Sheet checkSheet(int sheetIndex) throws F1Exception
//   public int getActiveCol()
//   public int getActiveRow()
//   public Book getBook()
//   public int getFixedCol()
//   public int getFixedCols()
//   public int getFixedRow()
//   public int getFixedRows()
//   public void getLock()
//   public int getMinCol()
//   public int getMinRow()
//   boolean isKnownCode(short code)
//   public short read(String s) throws IOException, F1Exception
//   public void releaseLock()
//   public void setActiveCell(int row, int col) throws F1Exception
//   void applySelection(int i1, int i2, int i3, int i4, int i5, int i6, boolean flag) throws F1Exception
public class BookModelImpl extends Obj implements BookModel {
    /**
     * Transient, so these references are not serialized with the model and must be set again after
     * it is read back.
     */
    transient View view;
    transient Controller controller;

    /**
     * Holds the last name given to setFileName, even if loading that file failed.
     */
    transient String fileName;

    /** Internal, reusable FormatBuffer for our work */
    transient FormatBuffer formatBuffer = new FormatBuffer();

    /**
     * No explicit range check here. getCheckedSheet validates the sheet index, row and column, and
     * throws before anything is written. The shared formatBuffer is cleared before s is appended,
     * so text from a previous call cannot leak in.
     */
    public void setEntry(int pgno, int row, int col, String s)
            throws F1Exception {
        getLock();
        try {
            SheetImpl sheetI = (SheetImpl) getCheckedSheet(pgno, row, col);
            formatBuffer.clear();
            sheetI.setEntry(view, getBook().
                     getGroup().getBasicLocaleInfo(),
                     row, col,
                     formatBuffer.append(s));
        }
        finally {
            releaseLock();
        }
    }

    public void setEntry(int row, int col, String s)
            throws F1Exception {
        // Rows run from 0 to 1073741823 and columns from 0 to 32767. Out-of-range input throws
        // before the lock is taken. The same limits are repeated in the other row and column
        // setters.
        if (row < 0 || row > 1073741823 || col < 0 || col > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            formatBuffer.clear();
            controller.getAction().setEntry(view, getBook().getGroup().getBasicLocaleInfo(),
                                     row, col,
                                     formatBuffer.append(s));
        }
        finally {
            releaseLock();
        }
    }

    public void setEntry(String s)
            throws F1Exception {
        getLock();
        try {
            // With no selection this throws, and nothing is written to the active cell.
            assertHasSelection();
            formatBuffer.clear();
            controller.getAction().setEntry(view, getBook().getGroup().getBasicLocaleInfo(),
                                     getActiveRow(),
                                     getActiveCol(),
                                     formatBuffer.append(s));
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The reference text is handed to the current sheet unparsed, so the shared buffer and the
     * locale info are not used here.
     */
    public void setEntry(String sRef, String s)
            throws F1Exception {
        getLock();
        try {
            view.getSheet().setEntry(sRef, s);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The name is stored even if loading fails. An F1Exception from attaching or reading is
     * swallowed, so only an IOException reaches the caller. A null or empty name is recorded but
     * nothing is loaded.
     */
    public void setFileName(String name) throws IOException {
        getLock();
        try {
            fileName = name;
            // Attach the open file, if any
            if (name != null && name.length() > 0) {
                // An already open file is reused. The file is read from disk only when attaching
                // reports false.
                if (!attachOpenFile(name)) {
                    read(name); // Read the file if it's not open
                }
            }
        }
        catch (F1Exception ex) {
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Keeps the current fixed-column count and changes only the start.
     */
    public void setFixedCol(int iCol) throws F1Exception {
        setFixedCols(iCol, getFixedCols());
    }

    /**
     * Keeps the current start and changes only the count.
     */
    public void setFixedCols(int iCols) throws F1Exception {
        setFixedCols(getFixedCol(), iCols);
    }

    public void setFixedCols(int iCol, int iCols) throws F1Exception {
        getLock();
        try {
            // The start plus the count may reach 32768, so the last frozen column is at most
            // 32767. For example, iCol = 32760 with iCols = 8 is accepted, but iCols = 9 is not.
            if ((iCol < 0)||(iCols < 0)||(iCols + iCol > 32768)) {
                throw new F1Exception((short) 7);
            }
            view.getSheetViewInfo().setFixedCol(iCol);
            view.getSheetViewInfo().setFixedCols(iCols);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Keeps the current fixed-row count and changes only the start.
     */
    public void setFixedRow(int iRow) throws F1Exception {
        setFixedRows(iRow, getFixedRows());
    }

    /**
     * Keeps the current start and changes only the count.
     */
    public void setFixedRows(int iRows) throws F1Exception {
        setFixedRows(getFixedRow(), iRows);
    }

    public void setFixedRows(int iRow, int iRows) throws F1Exception {
        getLock();
        try {
            // Same rule as for columns, with a row limit of 1073741824. The last frozen row index
            // is at most 1073741823.
            if ((iRow < 0)||(iRows < 0)||(iRows + iRow > 1073741824)) {
                throw new F1Exception((short) 7);
            }
            view.getSheetViewInfo().setFixedRow(iRow);
            view.getSheetViewInfo().setFixedRows(iRows);
        }
        finally {
            releaseLock();
        }
    }


    /**
     * true starts format painting and false cancels it. Both go through the controller while the
     * lock is held.
     */
    public void setFormatPaintMode(boolean b) throws F1Exception {
        getLock();
        try {
            if (b) {
                controller.startFormatPaint();
            } else {
                controller.cancelFormatPaint();
            }
        }
        finally {
            releaseLock();
        }
    }

    public void setFormula(int pgno, int iRow, int iCol, String f)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            // The plain setFormula variants pass locale info built by the factory with fixed
            // arguments. The Local variants use the group's basic locale info instead, and that
            // choice is the only difference between the two families.
            SheetImpl sheetI = (SheetImpl) checkSheet(pgno);
            sheetI.setFormula(iRow, iCol, f, Locale.s_localeInfoFactory.getBasicLocaleInfo(getBook().getGroup(),
                       536870912,
                       536870912));
        }
        finally {
            releaseLock();
        }
    }

    public void setFormula(int iRow, int iCol, String f)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            controller.getAction().setFormatByName(iRow, iCol, false, f,
                Locale.s_localeInfoFactory.getBasicLocaleInfo(getBook().getGroup(),
                           536870912,
                           536870912) );
        }
        finally {
            releaseLock();
        }
    }

    public void setFormula(String f)
            throws F1Exception {
        getLock();
        try {
            // This must precede reading the active cell, so that a missing selection throws before
            // anything is written.
            assertSelection();
            controller.getAction().setFormatByName(getActiveRow(),
                                                       getActiveCol(),
                                                       false,
                                                       f,
                                                       Locale.s_localeInfoFactory.getBasicLocaleInfo(getBook().getGroup(),
                                                                  536870912,
                                                                  536870912));
        }
        finally {
            releaseLock();
        }
    }

    public void setFormulaLocal(int pgno, int iRow, int iCol, String f)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            // Uses the group's basic locale info, unlike setFormula, which uses the factory-built
            // locale info.
            SheetImpl sheetI = (SheetImpl) checkSheet(pgno);
            sheetI.setFormula(
                iRow, iCol, f,
                getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public void setFormulaLocal(int iRow, int iCol, String f)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            controller.getAction().setFormatByName(iRow, iCol,
                                                       false, f, getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public void setFormulaLocal(String f)
            throws F1Exception {
        getLock();
        try {
            assertSelection();
            controller.getAction().setFormatByName(
                getActiveRow(), getActiveCol(),
                false, f, getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public void setGroup(String group)
            throws F1Exception {
        getLock();
        try {
            view.getBook().setGroupName(group);
        }
        finally {
            releaseLock();
        }
    }

    public void setHeaderHeight(int row) throws F1Exception {
        getLock();
        try {
            controller.getAction().hideRows(row);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Sets the header selection flags of the current selection.
     */
    public void setHeaderSelection(boolean cornerSelected, boolean rowBoundary,
                                   boolean colBoundary) {
        getLock();
        try {
            // The different header selection modes are implemented in the
            // Selection object.
            view.getSelection().setHeaderSelection(cornerSelected, rowBoundary, colBoundary);
        }
        finally {
            releaseLock();
        }
    }

    public void setHeaderWidth(int col) throws F1Exception {
        getLock();
        try {
            controller.getAction().showRows(col);
        }
        finally {
            releaseLock();
        }

    }

    public void setHyperlinkBase(String sBase) {
        getLock();
        try {
            getBook().setHyperlinkBase(sBase);
        }
        finally {
            releaseLock();
        }
    }

    public void setIterationEnabled(boolean on) {
        getLock();
        try {
            view.getBook().setIterationEnabled(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setIterationMax(int max) {
        getLock();
        try {
            view.getBook().setIterationMax(max);
        }
        finally {
            releaseLock();
        }
    }

    public void setIterationMaxChange(double maxChange) {
        getLock();
        try {
            view.getBook().setIterationMaxChange(maxChange);
        }
        finally {
            releaseLock();
        }
    }

    public void setLeftCol(int col) throws F1Exception {
        // The column must lie in 0..32767. It is checked before locking, so a bad value never
        // touches the view.
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            view.setLeftCol(col);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Bounds are checked by getCheckedSheet against the given sheet rather than here.
     */
    public void setLogical(int pgno, int iRow, int iCol, boolean b)
            throws F1Exception {
        getLock();
        try {
            getCheckedSheet(pgno, iRow, iCol).setLogical(
                iRow, iCol, b);
        }
        finally {
            releaseLock();
        }
    }

    public void setLogical(int iRow, int iCol, boolean b)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            controller.getAction().setLogicalValue(iRow, iCol, b);
        }
        finally {
            releaseLock();
        }
    }

    public void setLogical(boolean b)
            throws F1Exception {
        getLock();
        try {
            assertSelection();
            controller.getAction().setLogicalValue(getActiveRow(), getActiveCol(), b);
        }
        finally {
            releaseLock();
        }
    }

    public void setLotusEvaluation(boolean on) {
        getLock();
        try {
            view.getSheet().setLotusEvaluation(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setMaxCol(int col) throws F1Exception {
        // The new maximum may not be less than the current minimum column or above 32767. Either
        // case raises code 2 rather than the range code 7 used elsewhere.
        if ((col < getMinCol()) || (col > 32767)) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            view.getSheetViewInfo().setMaxCol(col);
        }
        finally {
            releaseLock();
        }

    }

    public void setMaxRow(int row) throws F1Exception {
        // The new maximum may not be less than the current minimum row or above 1073741823.
        if ((row < getMinRow()) || (row > 1073741823)) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            view.getSheetViewInfo().setMaxRow(row);
        }
        finally {
            releaseLock();
        }

    }

    public void setMinCol(int col) throws F1Exception {
        // Only the 0..32767 bounds are checked; the current maximum is not compared here.
        if ((col < 0) || (col > 32767)) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            view.getSheetViewInfo().setMinCol(col);
        }
        finally {
            releaseLock();
        }

    }

    public void setMinRow(int row) throws F1Exception {
        // Only the 0..1073741823 bounds are checked; the current maximum is not compared here.
        if ((row < 0) || (row > 1073741823)) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            view.getSheetViewInfo().setMinRow(row);
        }
        finally {
            releaseLock();
        }

    }

    public void setMode(short nMode) throws F1Exception {
        getLock();
        try {
            // The code is validated while the lock is held, so an unknown mode throws before the
            // controller changes state.
            if (!isKnownCode(nMode)) {
                throw new F1Exception((short) 2);
            }
            controller.setMode(nMode);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The count is passed to the book unchecked, so any limits are enforced there.
     */
    public void setNumSheets(int n) throws F1Exception {
        getLock();
        try {
            view.getBook().setNumSheets(n);
        }
        finally {
            releaseLock();
        }
    }

    public void setNumber(double d) throws F1Exception {
        getLock();
        try {
            // With no selection this throws, and no value is written.
            assertSelection();
            controller.getAction().setNumberValue(getActiveRow(),
                                                      getActiveCol(),
                                                      d);
        }
        finally {
            releaseLock();
        }
    }

    public void setNumber(int iRow, int iCol, double d)
            throws F1Exception {
        // Check for valid range
        if (iRow < 0 || iRow > 1073741823 || iCol < 0 || iCol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            controller.getAction().setNumberValue(iRow, iCol, d);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Bounds are checked by getCheckedSheet against the given sheet rather than here.
     */
    public void setNumber(int pgno, int iRow, int iCol, double d)
            throws F1Exception {
        getLock();
        try {
            getCheckedSheet(pgno, iRow, iCol).setNumber(
                iRow, iCol, d);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The packed colour is read as 0xRRGGBB, and any bits above the low 24 are ignored. For
     * example, c = 0x336699 gives r = 0x33, g = 0x66 and b = 0x99. The caller's index is shifted
     * by 8, so i = 0 writes palette entry 8.
     */
    public void setPaletteRGB(int i, int c)
            throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPaletteEntry(8 + i,
                         (c >> 16) & 0xFF,
                         (c >> 8) & 0xFF,
                         c & 0xFF);
        }
        finally {
            releaseLock();
        }
    }

    public void setPaletteRGB(int i, int r, int g, int b)
            throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPaletteEntry(8 + i, r, g, b);
        }
        finally {
            releaseLock();
        }
    }

    public void setPolyEditMode(short n)
            throws F1Exception {
        // Only 0 and 1 are accepted.
        if (n != 0 && n != 1) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            controller.setPolyEditMode(n);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrecisionAsDisplayed(boolean on) {
        getLock();
        try {
            view.getBook().setPrecisionAsDisplayed(on);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Builds a comma-separated list of absolute references, one per selection range, such as
     * "$<col>$1:$<col>$5,...". Rows are stored zero-based, so 1 is added for the text form: top =
     * 0 and bottom = 4 become $1 and $5. If every range is enlarged, or there are none, an empty
     * string is passed on.
     */
    public void setPrintArea() throws F1Exception {
        getLock();
        try {
            // formatBuffer is one shared instance. It must be cleared before each use, and it must
            // only be touched while the lock is held.
            formatBuffer.clear();
            BaseFormat fmt = formatBuffer;

            // Build range string for each selection range
            for (int iRange = 0; iRange < view.getSelection().getRangeCount();
                     iRange++) {
                Bounds range = view.getSelection().getRange(iRange);

                // Skip enlarged selection ranges
                if (!range.isEnlarged()) {
                    // Add comma delimiter
                    if (fmt.length > 0) {
                        fmt.ensureCapacity(1);
                        fmt.chars[fmt.length++] = ',';
                    }
                    int lUpRow = range.top;
                    int lUpCol = range.left;
                    fmt.ensureCapacity(1);
                    fmt.chars[fmt.length++] = '$';
                    ColumnLabels.append(lUpCol, fmt);
                    fmt.ensureCapacity(1);
                    fmt.chars[fmt.length++] = '$';
                    fmt.appendInt(lUpRow + 1);
                    fmt.ensureCapacity(1);
                    fmt.chars[fmt.length++] = ':';
                    int lDnRow = range.bottom;
                    int lDnCol = range.right;
                    fmt.ensureCapacity(1);
                    fmt.chars[fmt.length++] = '$';
                    ColumnLabels.append(lDnCol, fmt);
                    fmt.ensureCapacity(1);
                    fmt.chars[fmt.length++] = '$';
                    fmt.appendInt(lDnRow + 1);
                }
            }
            // The buffer is turned into a String before the nested call takes the lock again. This
            // nesting only works if getLock lets the holding thread re-enter.
            setPrintArea(fmt.toString());
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The print area text is parsed with the factory-built locale info, unlike setPrintAreaLocal,
     * which uses the group's basic locale info.
     */
    public void setPrintArea(String sPrintArea) throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPrintArea(((SheetImpl) view.getSheet()),
                                                     sPrintArea,
                                                     Locale.s_localeInfoFactory.getBasicLocaleInfo(
             (getBook().getGroup()), 536870912,
             536870912));
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintAreaLocal(String sPrintArea)
            throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPrintArea( ((SheetImpl) view.getSheet()),
                                                     sPrintArea, getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintAutoPageNumbering(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setAutoPageNumbering(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintBottomMargin(double bottomMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setBottomMargin(bottomMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintColHeading(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setColHeading(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintFooter(String footer) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setFooter(footer);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintFooterMargin(double footerMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setFooterMargin(footerMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintGridLines(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setGridLines(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintHCenter(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setHCenter(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintHeader(String header) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setHeader(header);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintHeaderMargin(double headerMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setHeaderMargin(headerMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintLandscape(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setLandscape(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintLeftMargin(double leftMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setLeftMargin(leftMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintLeftToRight(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setLeftToRight(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintNoColor(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setNoColor(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintNumberOfCopies(int nCopies) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setNumberOfCopies(nCopies);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintPaperSize(int iHeight, int iWidth)
            throws F1Exception {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setPaperSize(iHeight, iWidth);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintPaperSize(short iPaperSize)
            throws F1Exception {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setPaperSize(iPaperSize);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintRightMargin(double rightMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setRightMargin(rightMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintRowHeading(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setRowHeading(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintScale(int n) throws F1Exception {
        // The scale is accepted only in the inclusive range 10..400. For example, 10 and 400 pass,
        // while 9 and 401 throw.
        if (n < 10 || n > 400) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setScale(n);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintScale(int n,
                                 boolean fitToPage, int nFitToHiPages, int nFitToWiPages)
            throws F1Exception {
        // Page counts are checked only when fitting to page. With fitToPage false they are still
        // stored, whatever their value. The scale must lie in 10..400 inclusive in both cases.
        if ((n < 10 || n > 400) || (fitToPage && (nFitToHiPages < 1 || nFitToWiPages < 1))) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setScale(n);
            ((SheetImpl) view.getSheet()).getPageBreaks().setFitToPage(fitToPage);
            ((SheetImpl) view.getSheet()).getPageBreaks().setFitVPages(nFitToHiPages);
            ((SheetImpl) view.getSheet()).getPageBreaks().setFitHPages(nFitToWiPages);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintScaleFitHPages(int n) throws F1Exception {
        // At least one page across is required. Zero or a negative count throws before the lock is
        // taken.
        if (n < 1) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setFitHPages(n);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintScaleFitToPage(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setFitToPage(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintScaleFitVPages(int n) throws F1Exception {
        // At least one page down is required. Zero or a negative count throws before the lock is
        // taken.
        if (n < 1) {
            throw new F1Exception((short) 2);
        }
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setFitVPages(n);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintStartPageNumber(int n) throws F1Exception {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setStartPageNumber(n);
        }
        finally {
            releaseLock();
        }
    }

    /**
     * Only ranges that are a top-row band or a left-column band, but not both, become titles. The
     * test is an exclusive or: a range that is both, or neither, is skipped. The reference text is
     * built the same way as in setPrintArea(), with rows shifted to one-based.
     */
    public void setPrintTitles() throws F1Exception {
        getLock();
        try {
            formatBuffer.clear();
            BaseFormat sb = formatBuffer;

            // Build range string for title row and column ranges
            for (int iRange = 0; iRange < view.getSelection().getRangeCount();
                     iRange++) {
                Bounds range = view.getSelection().getRange(iRange);

                boolean bIsTopRow = range.isTopRow();
                boolean bIsLeftCol = range.isLeftCol();
                if ((bIsTopRow || bIsLeftCol) && bIsTopRow != bIsLeftCol) {
                    if (sb.length > 0) {
                        // ',' delimited.
                        sb.ensureCapacity(1);
                        sb.chars[sb.length++] = ',';
                    }
                    int lUpRow = range.top;
                    int lUpCol = range.left;
                    sb.ensureCapacity(1);
                    sb.chars[sb.length++] = '$';
                    ColumnLabels.append(lUpCol, sb);
                    sb.ensureCapacity(1);
                    sb.chars[sb.length++] = '$';
                    sb.appendInt(lUpRow + 1);
                    sb.ensureCapacity(1);
                    sb.chars[sb.length++] = ':';
                    int lDnRow = range.bottom;
                    int lDnCol = range.right;
                    sb.ensureCapacity(1);
                    sb.chars[sb.length++] = '$';
                    ColumnLabels.append(lDnCol, sb);
                    sb.ensureCapacity(1);
                    sb.chars[sb.length++] = '$';
                    sb.appendInt(lDnRow + 1);
                }
            }

            // As in setPrintArea(), this converts the buffer while still locked and then re-enters
            // the lock through the String overload.
            setPrintTitles(sb.toString());
        }
        finally {
            releaseLock();
        }
    }

    /**
     * The titles text is parsed with the factory-built locale info, unlike setPrintTitlesLocal,
     * which uses the group's basic locale info.
     */
    public void setPrintTitles(String sPrintTitles) throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPrintTitles(((SheetImpl) view.getSheet()),
                                                       sPrintTitles, Locale.s_localeInfoFactory.getBasicLocaleInfo(
             (getBook().getGroup()), 536870912,
             536870912));
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintTitlesLocal(String sPrintTitles)
            throws F1Exception {
        getLock();
        try {
            ((BookImpl) view.getBook()).setPrintTitles( ((SheetImpl) view.getSheet()),
                                                       sPrintTitles, getBook().getGroup().getBasicLocaleInfo());
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintTopMargin(double topMargin) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setTopMargin(topMargin);
        }
        finally {
            releaseLock();
        }
    }

    public void setPrintVCenter(boolean on) {
        getLock();
        try {
            ((SheetImpl) view.getSheet()).getPageBreaks().setVCenter(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setRepaint(boolean on) {
        getLock();
        try {
            view.setRepaint(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setRightToLeft(boolean on) {
        getLock();
        try {
            view.getSheetViewInfo().setRightToLeft(on);
        }
        finally {
            releaseLock();
        }
    }

    public void setRow(int iRow) throws F1Exception {
        getLock();
        try {
            // This runs first, so a call without a selection fails before range 0 is read.
            assertSelection();
            // -1 is a special value. Instead of moving the active cell, it rebuilds the selection
            // from the first range's left and right columns, using rows 0 to 1073741823. Any other
            // negative row is rejected below.
            if (iRow == -1) {
                Bounds range = view.getSelection().getRange(0);
                applySelection(0, range.left,
                               1073741823,
                               range.right,
                               0, range.left, true);
            } else {
                // Only a plain row move is range-checked here. The column stays at the current
                // active column.
                if ((iRow < 0) || (iRow > 1073741823)) {
                    throw new F1Exception((short) 7);
                }
                // Just change the active cell
                setActiveCell(iRow, getActiveCol());
            }
        }
        finally {
            releaseLock();
        }
    }

    public void setRowHeaderSelected(boolean b) {
        getLock();
        try {
            // Selected and deselected row headers are implemented in the Selection object.
            view.getSelection().setRowHeaderSelected(b);
        }
        finally {
            releaseLock();
        }
    }

    public void setRowHeight(int iRow, int iHeight)
            throws F1Exception {
        // A single row, set to the given height, marked neither standard nor hidden.
        setRowHeight(iRow, iRow, iHeight, false, false);
    }

    public void setRowHeight(int iRowFrom, int iRowTo,
                             int iHeight, boolean bStandard, boolean bHidden)
            throws F1Exception {
        // The start must not be negative, the end must not exceed 1073741823, and the start may
        // not pass the end. Together these also make the end non-negative. The height value itself
        // is not checked here.
        if (iRowFrom < 0 || iRowTo > 1073741823 || iRowFrom > iRowTo) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            controller.getAction().setRangeStyle(iRowFrom, iRowTo, iHeight, bStandard, bHidden);
        }
        finally {
            releaseLock();
        }
    }

}
