package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

/**
 * The data model for a book.
 */
public class BookModelImpl extends Obj implements BookModel {
    transient View view;

    transient Controller controller;

    transient String fileName;

    /** Format buffer reused by the formatting methods; access is guarded by the lock. */
    transient FormatBuffer formatBuffer = new FormatBuffer();
    /** Range buffer */
    transient Bounds rangeBuffer = new Bounds();

    /** Creates a string with a row and column number.
     * Examples for result of this method are A1 or $B$3.
     * @param row row index
     * @param col column index
     * @param absolute set to <b>true</b> if an absolute format (dollar sign) should be used.
     * @return the row and column number.
     * @exception F1Exception Wrong row or column index.
     */
    public String formatRCNr(int row, int col, boolean absolute) throws F1Exception {
        // Row must lie in 0..1073741823 and column in 0..32767. Anything outside fails with error
        // 7 before the lock is taken, so the shared buffer is never touched.
        if (row < 0 || row > 1073741823 || col < 0 || col > 32767) {
            throw new F1Exception((short) 7);
        }
        String stra;

        // The lock guards formatBuffer, which every caller shares. Clearing, appending and
        // building the string must all happen under one hold.
        getLock();
        try {
            formatBuffer.clear();
            if (absolute) {
                // The character is written straight into the backing array, so room for one more
                // char has to be reserved first.
                formatBuffer.ensureCapacity(1);
                formatBuffer.chars[formatBuffer.length++] = '$';
            }
            ColumnLetters.append(col, formatBuffer);
            if (absolute) {
                formatBuffer.ensureCapacity(1);
                formatBuffer.chars[formatBuffer.length++] = '$';
            }
            // The row index is zero-based but the text shows one-based rows. For example, row 2
            // and column 1 with absolute set give $B$3.
            formatBuffer.appendInt(row + 1);
            // The string is built before the lock is released, so a later call cannot overwrite
            // the buffer while it is being read.
            stra = formatBuffer.toString();
        } finally {
            releaseLock();
        }
        // The result is held in a local so that it is returned only after the finally block has
        // released the lock.
        return stra;
    }

    /**
     * Converts a formula or range into a <code>RangeRef</code> instance
     * @param strFormula string with the formula or range.
     * @return <code>RangeRef</code> instance describing the range in the formula.
     * @exception F1Exception Any error when parsing the formula.
     * @see #formulaToRangeRefLocal
     */
    public RangeRef formulaToRangeRef(String strFormula) throws F1Exception {
        RangeRef refa = null;
        getLock();
        try {
            BookImpl booka = (BookImpl) view.getBook();
            CalcEngine calcenginea = booka.cache.getCalcEngine();
            SheetImpl sheeta = (SheetImpl) view.getSheet();
            // getActiveRow and getActiveCol take the lock again while it is already held here. The
            // lock must therefore allow the same thread to acquire it more than once.
            int row = getActiveRow();
            int col = getActiveCol();
            Group group = booka.getGroup();
            // This evaluates relative to the active sheet and active cell. The locale comes from
            // the locale info factory for the book's group, not from group.getBasicLocaleInfo() as
            // in formulaToRangeRefLocal.
            refa = calcenginea.evaluate(strFormula, sheeta, row, col, false,
                    Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912)).getRangeRef();
            // A formula that evaluates but does not yield a range is rejected with error 7, the
            // same code used for out-of-range indexes.
            if (refa == null) {
                throw new F1Exception((short) 7);
            }
        } finally {
            releaseLock();
        }
        return refa;
    }

    /**
     * Converts a formula or range into a <code>RangeRef</code> instance
     * using the system locale (as opposed to the locale
     * which was used when saving the file).
     *
     * @param strFormula string with the formula or range.

     * @return <code>RangeRef</code> instance describing the range in the formula.
     * @exception F1Exception Any error when parsing the formula.
     * @see #formulaToRangeRef
     */
    public RangeRef formulaToRangeRefLocal(String strFormula) throws F1Exception {
        RangeRef refa = null;
        getLock();
        try {
            BookImpl booka = (BookImpl) view.getBook();
            CalcEngine calcenginea = booka.cache.getCalcEngine();
            SheetImpl sheeta = (SheetImpl) view.getSheet();
            int row = getActiveRow();
            int col = getActiveCol();
            Group group = booka.getGroup();
            // This differs from formulaToRangeRef only in using the group's basic locale info.
            // Keep the two methods otherwise identical.
            refa = calcenginea.evaluate(strFormula, sheeta, row, col, false,
                    group.getBasicLocaleInfo()).getRangeRef();
            // Any input that is not a range fails with error 7.
            if (refa == null) {
                throw new F1Exception((short) 7);
            }
        } finally {
            releaseLock();
        }
        return refa;
    }

    /**
    * Reads the active cell.
    * This is the cell where the thick cursor is located.
    */
    public CellRef getActiveCell() throws F1Exception {
        CellRef cellRef;
        getLock();
        try {
            // This fails when there is no selection, before a CellRef is built.
            assertSelection();
            cellRef = new CellRef(getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return cellRef;
    }

    /**
     * Returns the active column.
     */
    public int getActiveCol() {
        int targetCol;
        getLock();
        try {
            targetCol = view.getActiveCol();
        } finally {
            releaseLock();
        }
        return targetCol;
    }

    /**
     * Returns the active row.
     */
    public int getActiveRow() {
        int targetRow;
        getLock();
        try {
            targetRow = view.getActiveRow();
        } finally {
            releaseLock();
        }
        return targetRow;
    }

    /**
     * Returns the name of this application.
     */
    public String getApplicationName() {
        String appName;
        getLock();
        try {
            appName = view.getGroup().getApplicationName();
        } finally {
            releaseLock();
        }
        return appName;
    }

    /**
     * Returns a list of autofill items for a given index.
     * @param ndx the index of the Autofill item.
     * @return list of autofill items, separated by TAB characters.
     * This method throws an exception if the index is out of the range [0, getAutoFillItemsCount() - 1].
     * @see #getAutoFillItemsCount
     */
    public String getAutoFillItems(int ndx) throws F1Exception {
        String str;
        getLock();
        try {
            // The index is checked before the items are fetched, so out-of-range indexes fail here
            // and not inside the autofiller.
            checkAutoFillIndex(ndx);
            str = view.getBook().getAutoFiller().getItems(ndx);
        } finally {
            releaseLock();
        }
        return str;
    }

    /**
     * Returns number of items pre-defined for the AutoFill command.
     */
    public int getAutoFillItemsCount() {
        int count;
        getLock();
        try {
            // The count is read as the size field of the autofiller viewed as an ObjArray. The
            // cast fails if the autofiller is not one.
            count = ((ObjArray) view.getBook().getAutoFiller()).size;
        } finally {
            releaseLock();
        }
        return count;
    }

    /**
     * Returns this book object.
     */
    public Book getBook() {
        // This is returned without taking the lock, unlike the other accessors.
        return view.getBook();
    }

    public BookModel getBookModelImpl() {
        return this;
    }

    public BookViewInfo getBookViewInfo() {
        BookViewInfo bvi;
        getLock();
        try {
            bvi = view.getBookViewInfo();
        } finally {
            releaseLock();
        }
        return bvi;
    }

    /**
     * Gets the formats of the selected range.
     * Reads the formatting details of the range.
     */
    public CellFormat getCellFormat() {
        CellFormat fmt;
        getLock();
        try {
            // This builds a CellFormat from the controller's current action, which reflects the
            // current selection, not a given range.
            fmt = new CellFormat(controller.getAction());
        } finally {
            releaseLock();
        }
        return fmt;
    }

    /**
     * Gets the formats of the \nnp{range}{.}
     * @param fromrow first row in range
     * @param fromcol first column in range
     * @param torow last row in range
     * @param tocol last column in range
     */
    public CellFormat getCellFormat(int fromrow, int fromcol, int torow, int tocol)
            throws F1Exception
    {
        CellFormat fmt;
        getLock();
        try {
            // This method covers the active sheet only. Both the first and last sheet are set to
            // the active sheet's number.
            int n = view.getSheet().getSheetNumber();
            Book book = view.getBook();
            fmt = book.getCellFormat(n, fromrow, fromcol, n, torow, tocol);
        } finally {
            releaseLock();
        }
        return fmt;
    }

    /**
     * Gets the formats of the \nnp{range}, which contains more than one sheet.
     * @param fromsheet first sheet in range
     * @param fromrow first row in range
     * @param fromcol first column in range
     * @param tosheet last sheet in range
     * @param torow last row in range
     * @param tocol last column in range
     */
    public CellFormat getCellFormat(
            int fromsheet, int fromrow, int fromcol,
            int tosheet, int torow, int tocol)
            throws F1Exception
    {
        CellFormat fmt;
        getLock();
        try {
            Book book = view.getBook();
            fmt = book.getCellFormat(fromsheet, fromrow, fromcol, tosheet, torow, tocol);
        } finally {
            releaseLock();
        }
        return fmt;
    }

    /**
    * Gets the formats of the entire selection
    * @param fmt CellFormat object.
    */
    public void getCellFormat(CellFormat fmt) {
        getLock();
        try {
            // The caller's object is filled in place. Nothing new is allocated.
            fmt.getCellFormats(controller.getAction());
        } finally {
            releaseLock();
        }
    }

    /**
    * Gets the formats of the range
    * @param fmt CellFormat object.
    * @param fromrow first row in range
    * @param fromcol first column in range
    * @param torow last row in range
    * @param tocol last column in range
    */
    public void getCellFormat(CellFormat fmt, int fromrow, int fromcol, int torow, int tocol)
            throws F1Exception
    {
        getLock();
        try {
            SheetImpl sheet = (SheetImpl)view.getSheet();
            // Rows and columns are passed on without a bounds check here.
            fmt.getCellFormats(sheet, fromrow, fromcol, torow, tocol);
        } finally {
            releaseLock();
        }
    }

    /**
    * Gets the formats of the range.
    * Contains more than one sheet.
    * @param fmt CellFormat object.
    * @param fromsheet first sheet in range
    * @param fromrow first row in range
    * @param fromcol first column in range
    * @param tosheet last sheet in range
    * @param torow last row in range
    * @param tocol last column in range
    */
    public void getCellFormat(CellFormat fmt,
              int fromsheet, int fromrow, int fromcol,
              int tosheet, int torow, int tocol)
              throws F1Exception
    {
        getLock();
        try {
            fmt.getCellFormats(view.getBook(), fromsheet, fromrow, fromcol, tosheet, torow, tocol);
        } finally {
            releaseLock();
        }
    }

    /**
     * Finds text contents in the cell where the cell cursor is. Formulas,
     * numbers, and text contents are converted to string and returned.
     * @exception F1Exception Thrown if the active sheet contains no
     * active sheet or cursor.
     */
    public String getCellText() throws F1Exception {
        String s;
        getLock();
        try {
            // This fails when there is no selection, before the active cell is read.
            assertHasSelection();
            s = view.getSheet().getText(getActiveRow(), getActiveCol());
        } finally {
            releaseLock();
        }
        return s;
    }

    /**
     * Returns text contents of the selection of cells.
     * @exception F1Exception Thrown if the active sheet contains no
     *  active sheet or cursor.
     */
    public String getClip() throws F1Exception {
        return getSelectionText(false);
    }

    /*
     * Returns text contents of the selection. Optionally, formula cells
     * can be replaced by value cells before their text contents is returned.
     * @exception F1Exception Thrown if the active sheet contains no
     *  active sheet or cursor.
     */
    String getSelectionText(boolean flag) throws F1Exception {
        String text;
        getLock();
        try {
            // The selection check must come before getSelection().getRange(0) is indexed.
            assertHasSelection();

            // Only the first range of the selection is read. Any further ranges in a multi-range
            // selection are ignored.
            Bounds bounds = view.getSelection().getRange(0);
            // The flag chooses between formula text (false, used by getClip) and values replacing
            // formula cells (true, used by getClipValues).
            text = getTabbedText(bounds.top, bounds.left, bounds.bottom, bounds.right, flag);
        } finally {
            releaseLock();
        }
        return text;
    }

    /**
     * Returns text contents of the selection of cells.
     * Formula cells are replaced by value cells.
     * @exception F1Exception Thrown if the active sheet contains no
     *  active sheet or cursor.
     */
    public String getClipValues() throws F1Exception {
        return getSelectionText(true);
    }

    /**
     * Returns the active column in the active sheet. If no selections exist,
     * an error can occur because no sheet or cursor exists. To avoid this
     * error, get the active column using the getActiveCol method.
     * <br><strong>Example</strong>
     * <br>Set col = MyBook.getCol()
     * @exception F1Exception Thrown if the active sheet contains no
     * active sheet or cursor.
     * @see #getActiveCol
     */
    public int getCol() throws F1Exception {
        int a;
        getLock();
        try {
            // Unlike getActiveCol, this throws when there is no selection instead of returning
            // whatever column the view reports.
            assertSelection();
            a = getActiveCol();
        } finally {
            releaseLock();
        }
        return a;
    }

    public int getColOutlineLevel(int icol) throws F1Exception {
        int level;
        // Columns are limited to 0..32767, the same bound used in formatRCNr. The check runs
        // before the lock is taken.
        if(icol < 0 || icol > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            level = view.getSheet().getColOutlineLevel(icol);
        } finally {
            releaseLock();
        }
        return level;
    }

    /**
     * Gets the text of the column.
     * Returns the text in a column.
     * @param colnr column index
     */
    public String getColText(int colnr) throws F1Exception {
        String s;
        // Columns are limited to 0..32767. Anything else fails with error 7.
        if(colnr < 0 || colnr > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            s = view.getSheet().getColText(colnr);
        } finally {
            releaseLock();
        }
        return s;
    }

    /**
     * Returns the width of a column in default character widths.
     * For instance: If the column width is 12, the column can hold
     * 12 default characters in a cell.
     */
    public int getColWidth(int col) throws F1Exception {
        int width;
        // Columns are limited to 0..32767. Anything else fails with error 7.
        if (col < 0 || col > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            width = view.getSheet().getColWidth(col);
        } finally {
            releaseLock();
        }
        return width;
    }

    /**
     * Gets the width of a column in twips.
     * Returns the width of a column in twips.
     * The sheet's column width is converted to twips unless the book
     * already stores column widths in twips.
     * A twip equals 1/1440 of an inch.
     */
    public int getColWidthTwips(int col) throws F1Exception {
        int twips;
        // Columns are limited to 0..32767. Anything else fails with error 7.
        if (col < 0 || col > 32767) {
            throw new F1Exception((short) 7);
        }
        getLock();
        try {
            // The sheet's width is in character units unless the book already stores column widths
            // in twips. Only in the first case is it converted.
            twips = view.getSheet().getColWidth(col);
            // Without this check, widths already held in twips would be converted a second time.
            if (!view.getBook().isColWidthInTwips()) {
                twips = charWidthToTwips(twips);
            }
        } finally {
            releaseLock();
        }
        return twips;
    }

    /**
     * Returns the format of the \nnp{columnwidth}{.}
     */
    public short getColWidthUnits() {
        short units;
        getLock();
        try {
            units = view.getBook().getColWidthUnits();
        } finally {
            releaseLock();
        }
        return units;
    }

    public ConditionalFormat[] getConditionalFormats() throws F1Exception {
        ConditionalFormat[] cformats;

        getLock();
        try {
            assertHasSelection();
            Sheet sheet = view.getSheet();
            // The selection is cast to RangeList so that all its ranges are passed, not just the
            // first.
            RangeList rangelist = (RangeList)view.getSelection();
            cformats = sheet.getConditionalFormats(rangelist.ranges);
        } finally {
            releaseLock();
        }
        return cformats;
    }

    /**
     * Gets a data range collection based on the sheet index.
     *
     * @param sheetidx sheet index (zero-based).
     */
    public DataRangeCollection getDataRangeCollection(int sheetidx) throws F1Exception {
        DataRangeCollection drangecollection;
        getLock();
        try {
            // The sheet index is validated by checkSheet before the collection is read.
            Sheet sheet = checkSheet(sheetidx);
            drangecollection = sheet.getDataRangeCollection();
        } finally {
            releaseLock();
        }
        return drangecollection;
    }

    /**
     * Returns a data source collection of a book.
     *
     */
    public DataSourceCollection getDataSourceCollection() {
        DataSourceCollection dsc;
        getLock();
        try {
            Book book = view.getBook();
            dsc = book.getDataSourceCollection();
        } finally {
            releaseLock();
        }
        return dsc;
    }

    /**
     * Gets the default column width in characters.
     * Returns the default column width in characters.
     */
    public int getDefaultColWidth() {
        int result;

        getLock();
        try {
            Sheet sheet = view.getSheet();
            result = sheet.getDefaultColWidth();
        } finally {
            releaseLock();
        }
        return result;
    }

    public int getDefaultFontStyle() {
        int i;

        getLock();
        try {
            Book book = view.getBook();
            // Style, name and size are read from the book's default font, so they are the same for
            // every sheet.
            i = book.getDefaultFont().style;
        } finally {
            releaseLock();
        }
        return i;
    }

    public String getDefaultFontName() {
        String font;

        getLock();
        try {
            Book book = view.getBook();
            font = book.getDefaultFont().name;
        } finally {
            releaseLock();
        }
        return font;
    }

    public int getDefaultFontSize() {
        int fontsize;

        getLock();
        try {
            Book book = view.getBook();
            fontsize = book.getDefaultFont().size;
        } finally {
            releaseLock();
        }
        return fontsize;
    }

    /**
     * Gets the default row height in twips.
     * Returns the default row height in twips.
     */
    public int getDefaultRowHeight() {
        int result;

        getLock();
        try {
            Sheet sheet = view.getSheet();
            // The value comes from the active sheet, not the book, so it can change when the
            // active sheet changes.
            result = sheet.getDefaultRowHeight();
        } finally {
            releaseLock();
        }
        return result;
    }

    /**
     * Gets a user-defined name with reference to \nnp{idefinednr}.
     * @param ndx (index) of the user defined name in a book
     * @return user-defined name, prefixed with its sheet name and "!"
     * if the name is sheet-specific.
     */
    public String getDefinedName(int ndx) throws F1Exception {

        String name;
        getLock();
        try {
            // The index is one-based. Valid values are 1..getDefinedNameCount(), and 0 or negative
            // values fail with error 2.
            if (ndx <= 0 || ndx > view.getBook().getDefinedNameCount()) {
                throw new F1Exception((short) 2);
            }
            BookImpl bookimpl = (BookImpl) view.getBook();
            // This converts the one-based index to the zero-based position the book uses.
            DefinedName definedname = bookimpl.getDefinedNameAt(ndx - 1);
            name = definedname.getName();

            // Add sheet name if defined name is sheet-specific.
            SheetImpl sheetimpl = definedname.sheet;
            // Only sheet-specific names get the "SheetName!" prefix. Book-level names are returned
            // bare.
            if (sheetimpl != null)
                name = sheetimpl.getName() + "!" + name;

        } finally {
            releaseLock();
        }
        return name;

    }

    /**
     * Returns the value (result) of a \nnp{userdefinedname}{.}
     * @param name user-defined name, as entered in "Insert|Name" menu.
     * @return result of name evaluation
     */
    public String getDefinedName(String name) throws F1Exception {
        String dname;
        getLock();
        try {
            int i = getActiveRow();
            int j = getActiveCol();
            // The name is evaluated relative to the active cell, using the locale stored with the
            // file.
            dname = view.getBook().getDefinedName(name, i, j);
        } finally {
            releaseLock();
        }
        return dname;
    }

    /**
     * Counts user-defined names in the \nnp{workbook}.
     */
    public int getDefinedNameCount() {
        int count;
        getLock();
        try {
            count = view.getBook().getDefinedNameCount();
        } finally {
            releaseLock();
        }
        return count;
    }

    /**
     * Gets the value (result) of a \nnp{userdefinedname} using locale
     * of the system the calculation is done on (as opposed to the
     * locale used when saving the file).
     * @param name user-defined name, as entered in "Insert|Name" menu.
     * @return result of name evaluation
     */
    public String getDefinedNameLocal(String name) throws F1Exception {
        String s;
        getLock();
        try {
            BookImpl bookimpl = (BookImpl) view.getBook();
            DefinedName definedname = bookimpl.getDefinedNameObject(name);
            // An unknown name fails with error 6 rather than returning null.
            if (definedname == null) {
                throw new F1Exception((short) 6);
            }
            BookImpl bookimpl1 = (BookImpl) view.getBook();
            int i = getActiveRow();
            int j = getActiveCol();
            BookImpl bookimpl2 = (BookImpl) view.getBook();
            Group group = bookimpl2.getGroup();
            // The name is evaluated against the active cell, so the result of a relative name
            // depends on where the cursor is.
            s = definedname.getValueText(bookimpl1, i, j, group.getBasicLocaleInfo());
        } finally {
            releaseLock();
        }
        return s;
    }

    /**
     * Returns contents in the active cell. The entry is the formula or
     * the value of the cell. Numeric entries are given as a string.
     * Formulas begin with an equal sign (=).
     * @exception F1Exception Thrown if the active sheet contains no
     * active sheet or cursor.
     */
    public String getEntry() throws F1Exception {
        String s;
        getLock();
        try {
            assertHasSelection();
            int i = getActiveRow();
            int j = getActiveCol();
            // This reads the entry at the active cell of the active sheet. The selection must
            // exist first.
            s = getEntryAt(view.getSheet(), i, j);
        } finally {
            releaseLock();
        }
        return s;
    }

    /**
      * Gets the entry at a specified cell in the active sheet.
      * @param i row index
      * @param j column index
     */
    public String getEntry(int i, int j) throws F1Exception {
        String s;
        getLock();
        try {
            // Unlike the column accessors, no range check is done here. Row and column go straight
            // to getEntryAt.
            s = getEntryAt(view.getSheet(), i, j);
        } finally {
            releaseLock();
        }
        return s;
    }

    /** Gets the contents in a specified cell.
      * @param sheetidx sheet index
      * @param r row index
      * @param c column index
      * @exception F1Exception  thrown if range is an invalid reference, or  if sheet index was not found.
      */
    public String getEntry(int sheetidx, int r, int c) throws F1Exception {
        String s;
        getLock();
        try {
            // The sheet index is validated by checkSheet before the cell is read.
            Sheet sheet = checkSheet(sheetidx);
            s = getEntryAt(sheet, r, c);
        } finally {
            releaseLock();
        }
        return s;
    }
}
