/*
 * Rewrites the formats of a sheet range, or of a single style, through the subclass's
 * adjustFormula. applyToRange and applyFormula set the sheet, book and target, then call
 * applyToCells. Before the cells are walked, applyToCells updates the row and column default
 * formats with applyFiller and fillRange. It then swaps each cell's format for the one
 * resolveFormula returns. A format that carries a mapped index resolves to the book's format at
 * that index, so cells sharing a format are not adjusted again. After a failure the book is
 * compacted, and in every case a change notice is sent.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

abstract class FormulaFiller extends Obj
{
    /**
     * When fixed is set, resolveFormula returns fixedFormula for every input without adjusting
     * anything.
     */
    CellStyle fixedFormula;
    boolean fixed;
    Cell cell;
    SheetImpl sheet;
    BookImpl book;
    Bounds range;
    /**
     * One-entry holder set only during applyFormula; while it is non-null, applyToCells resolves
     * that single style instead of walking the range.
     */
    CellStyle[] savedFormulas;
    /**
     * When true, resolveFormula ignores a stored mapped index and clones and adjusts again.
     */
    boolean reuseFormulas;
    /**
     * applyToCells visits cells with RangeCursor, which creates missing cells, only when this is
     * set and the range is neither whole rows nor whole columns.
     */
    boolean needsRefresh;
    /**
     * Position being adjusted, set before each applyFiller call and before each cell is resolved,
     * so adjustFormula can read it.
     */
    int row;
    int col;
    /**
     * True only while the cell walk runs; the finally block in applyToCells clears it again.
     */
    boolean inProgress;
    
    abstract void adjustFormula(final CellStyle p0) throws F1Exception;

    /*
     * The cell format's filler loads the formats of cells into the format (load*) and writes the
     * format back onto cells (store*); applyRange loads one range, the active cell first when
     * first is set.
     */
    abstract void applyRange(int firstRow, int firstCol, int lastRow, int lastCol, int cursorRow,
            int cursorCol, boolean first);

    abstract void loadCellFormats(SelectionWriter writer);

    abstract void loadBookFormats(Book targetBook, int firstSheet, int firstRow, int firstCol,
            int lastSheet, int lastRow, int lastCol) throws F1Exception;

    abstract void loadSheetFormats(SheetImpl targetSheet, int firstRow, int firstCol, int lastRow,
            int lastCol) throws F1Exception;

    abstract void storeCellFormats(SelectionWriter writer) throws F1Exception;

    abstract void storeBookFormats(Book targetBook, int firstSheet, int firstRow, int firstCol,
            int lastSheet, int lastRow, int lastCol) throws F1Exception;

    abstract void storeSheetFormats(SheetImpl targetSheet, int firstRow, int firstCol, int lastRow,
            int lastCol) throws F1Exception;
    
    /**
     * Handles the crossing of one header table with the other. For each block of table between
     * index and last, it compares two results for every block of otherTable: adjusting the merged
     * format, and merging with the already adjusted format. Where the two differ, the crossing
     * rectangle gets the merged-then-adjusted format written explicitly. byColumn decides the
     * argument order for resolveFormat and which axis the rectangle uses.
     */
    void fillRange(int index, final int last, final ColumnTable table, final ColumnTable otherTable, final boolean byColumn) throws F1Exception {
        final Bounds bounds = new Bounds();
        while (index <= last) {
            final ColumnBlock block = table.getBlock(index);
            // A block may run past last, and end clips it: a block over columns 2 to 9 with last 4
            // is handled for 2 to 4, and index then becomes 5, which ends the loop.
            final int end = Math.min(last, block.last);
            final CellStyle format = block.format;
            final CellStyle resolved = this.resolveFormula(format);
            for (ColumnBlock other = otherTable.firstBlock(); other != null; other = other.next) {
                final CellStyle otherFormat = other.format;
                CellStyle merged;
                CellStyle expected;
                if (byColumn) {
                    merged = this.resolveFormula(this.sheet.resolveFormat(otherFormat, format, BookImpl.sharedContext));
                    expected = this.sheet.resolveFormat(otherFormat, resolved, BookImpl.sharedContext);
                }
                else {
                    merged = this.resolveFormula(this.sheet.resolveFormat(format, otherFormat, BookImpl.sharedContext));
                    expected = this.sheet.resolveFormat(resolved, otherFormat, BookImpl.sharedContext);
                }
                if (merged != expected) {
                    if (byColumn) {
                        bounds.set(other.first, index, other.last, end);
                    }
                    else {
                        bounds.set(index, other.first, end, other.last);
                    }
                    merged.addRef();
                    this.sheet.fillFormat(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol, merged);
                }
            }
            index = end + 1;
        }
    }
    
    /**
     * Targets a rectangle of the sheet and leaves savedFormulas null, so applyToCells walks the
     * cells and returns null.
     */
    void applyToRange(final SheetImpl sheet, final int firstRow, final int firstCol, final int lastRow, final int lastCol, final boolean notify) throws F1Exception {
        this.range.set(firstRow, firstCol, lastRow, lastCol);
        this.book = (this.sheet = sheet).m_book;
        this.needsRefresh = true;
        this.applyToCells(notify);
    }
    
    /**
     * Adjusts one style instead of cells: savedFormulas holds it while applyToCells runs and
     * returns its resolved form. The holder is cleared even on failure, so a later applyToRange is
     * not taken for a single-style call.
     */
    CellStyle applyFormula(final SheetImpl sheet, final CellStyle cellStyle, final boolean notify) throws F1Exception {
        this.book = (this.sheet = sheet).m_book;
        this.savedFormulas = new CellStyle[] { cellStyle };
        this.needsRefresh = true;
        CellStyle result;
        try {
            result = this.applyToCells(notify);
        }
        finally {
            this.savedFormulas = null;
        }
        return result;
    }
    
    CellStyle applyToCells(final boolean notify) throws F1Exception {
        boolean completed = false;
        try {
            this.cell = null;
            this.book.cellFormats.clearFlags();
            if (this.savedFormulas != null) {
                this.savedFormulas[0] = this.resolveFormula(this.savedFormulas[0]);
            }
            else {
                boolean refresh = this.needsRefresh;
                boolean removedCells = false;
                final boolean entireRows = this.range.isEntireRows();
                final boolean entireColumns = this.range.isEntireCols();
                // With the whole sheet of a one-sheet book as target, every format from index 21
                // up is adjusted in place, except the sheet's default, column and row formats.
                if (entireRows && entireColumns && this.book.getSheetCount() == 1) {
                    this.col = 1;
                    this.row = 1;
                    // formats below index 21 are built in
                    for (int index = 21; index < this.book.cellFormats.count; ++index) {
                        final CellStyle format = this.book.cellFormats.formats[index];
                        if (format != this.sheet.m_defaultFormat && format != this.sheet.m_colFormat && format != this.sheet.m_rowFormat) {
                            this.adjustFormula(format);
                        }
                    }
                }
                // For whole columns, applyFiller runs up to three times: for the first column, for
                // the inner columns and for the last one, with col set to match and row one past
                // firstRow. For columns 0 to 4 the calls cover 0, then 1 to 3, then 4. A single
                // column gets only the first call, and two columns get the first and the last.
                if (entireColumns) {
                    if (!entireRows) {
                        this.fillRange(this.range.firstCol, this.range.lastCol, this.sheet.m_colInfo, this.sheet.m_rowInfo, true);
                    }
                    refresh = false;
                    this.row = this.range.firstRow + 1;
                    this.col = this.range.firstCol;
                    final int colCount = this.range.getColCount();
                    this.sheet.m_colInfo.applyFiller(this.col, this.col, this);
                    if (colCount > 2) {
                        ++this.col;
                        this.sheet.m_colInfo.applyFiller(this.col, this.range.lastCol - 1, this);
                    }
                    if (colCount > 1) {
                        this.col = this.range.lastCol;
                        this.sheet.m_colInfo.applyFiller(this.col, this.range.lastCol, this);
                    }
                }
                // Whole rows mirror the column case: fillRange when columns are not whole, then
                // first, inner and last rows with col one past firstCol.
                if (entireRows) {
                    if (!entireColumns) {
                        this.fillRange(this.range.firstRow, this.range.lastRow, this.sheet.m_rowInfo, this.sheet.m_colInfo, false);
                    }
                    refresh = false;
                    this.row = this.range.firstRow;
                    this.col = this.range.firstCol + 1;
                    final int rowCount = this.range.getRowCount();
                    this.sheet.m_rowInfo.applyFiller(this.row, this.row, this);
                    if (rowCount > 2) {
                        ++this.row;
                        this.sheet.m_rowInfo.applyFiller(this.row, this.range.lastRow - 1, this);
                    }
                    if (rowCount > 1) {
                        this.row = this.range.lastRow;
                        this.sheet.m_rowInfo.applyFiller(this.row, this.range.lastRow, this);
                    }
                }
                this.inProgress = true;
                final boolean precisionAsDisplayed = this.book.isPrecisionAsDisplayed();
                boolean formatChanged = false;
                // RangeCursor creates a Cell at every empty position with its default format, so
                // every position gets the new format; otherwise RangeScan walks the range.
                if (refresh) {
                    final RangeCursor rangeCursor = new RangeCursor(this.sheet, this.range);
                    if (rangeCursor.first()) {
                        do {
                            this.row = rangeCursor.row;
                            this.col = rangeCursor.col;
                            this.cell = rangeCursor.cell;
                            final CellStyle oldFormat = rangeCursor.cell.format;
                            final CellStyle newFormat = this.resolveFormula(oldFormat);
                            rangeCursor.cell.format = newFormat;
                            boolean roundToPrecision = false;
                            if (oldFormat.numberFormat != newFormat.numberFormat) {
                                formatChanged = true;
                                // When the book uses precision as displayed, a cell of type 1
                                // whose number format changed has its value rounded with the new
                                // format.
                                roundToPrecision = precisionAsDisplayed && rangeCursor.cell.type == 1;
                            }
                            // Cells with flag 0x2000 set are neither rounded nor removed here.
                            if ((rangeCursor.cell.flags & 0x2000) == 0x0) {
                                if (rangeCursor.cell.type != 0 || rangeCursor.cell.format != this.book.getDefaultFormat()) {
                                    if (roundToPrecision) {
                                        newFormat.numberFormat.round(this.book.getGroup(), rangeCursor.cell);
                                    }
                                }
                                else {
                                    // empty cell with the default format
                                    rangeCursor.block.remove(this.col);
                                    removedCells = true;
                                }
                            }
                        } while (rangeCursor.next());
                    }
                }
                else {
                    final RangeScan rangeScan = new RangeScan(this.sheet, this.range);
                    if (rangeScan.first()) {
                        do {
                            this.row = rangeScan.row;
                            this.col = rangeScan.col;
                            this.cell = rangeScan.cell;
                            final CellStyle oldFormat = rangeScan.cell.format;
                            final CellStyle newFormat = this.resolveFormula(oldFormat);
                            rangeScan.cell.format = newFormat;
                            boolean roundToPrecision = false;
                            if (oldFormat.numberFormat != newFormat.numberFormat) {
                                formatChanged = true;
                                roundToPrecision = precisionAsDisplayed && rangeScan.cell.type == 1;
                            }
                            if ((rangeScan.cell.flags & 0x2000) == 0x0) {
                                if (rangeScan.cell.type != 0 || rangeScan.cell.format != this.book.getDefaultFormat()) {
                                    if (roundToPrecision) {
                                        newFormat.numberFormat.round(this.book.getGroup(), rangeScan.cell);
                                    }
                                }
                                else {
                                    // empty cell with the default format
                                    rangeScan.block.remove(this.col);
                                    removedCells = true;
                                }
                            }
                        } while (rangeScan.next());
                    }
                }
                if (formatChanged && precisionAsDisplayed) {
                    this.book.forceRecalc(); // the rounded values reach the formulas that read them
                } else if (formatChanged) {
                    // Without precision as displayed, a changed number format only marks the
                    // recalculation as needed.
                    this.book.invalidateRecalc();
                }
                this.inProgress = false;
                // Compaction runs once over the range's rows after the walk, not once per removed
                // cell.
                if (removedCells) {
                    this.sheet.compactRows(this.range.firstRow, this.range.lastRow);
                }
            }
            // Set only when every step has finished; the finally block compacts the book when it
            // stays false.
            completed = true;
        }
        finally {
            this.inProgress = false;
            // Failure part way through: drop formats added since the pass began.
            if (!completed) {
                this.book.compact();
            }
            // A single-style call marks the book modified, while a range call notifies the range's
            // rows and passes notify on.
            if (this.savedFormulas != null) {
                this.book.markModified(144);
            }
            else {
                this.sheet.notifyRange(this.range.firstRow, this.range.lastRow, 2080, 3, false, notify);
            }
        }
        return (this.savedFormulas != null) ? this.savedFormulas[0] : null;
    }
    
    /**
     * For example, if ten cells share format F with no mapped index, the first call clones F,
     * adjusts the clone, adds it to the book and records its index on F. The other nine then get
     * the book's format at that index, unless reuseFormulas forces a fresh adjust.
     */
    CellStyle resolveFormula(final CellStyle cellStyle) throws F1Exception {
        if (this.fixed) {
            return this.fixedFormula;
        }
        CellStyle sharedFormat;
        if (cellStyle.hasMappedIndex() && !this.reuseFormulas) {
            sharedFormat = this.book.cellFormats.formats[cellStyle.getMappedIndex()];
        }
        else {
            final CellStyle copy = (CellStyle)cellStyle.clone(BookImpl.sharedContext);
            this.adjustFormula(copy);
            sharedFormat = this.book.addFormat(copy);
            cellStyle.setMappedIndex(this.book.cellFormats.indexOf(sharedFormat));
        }
        return sharedFormat;
    }
    
    /**
     * Starts with an empty range; applyToRange or applyFormula must set the sheet and target
     * before applyToCells runs.
     */
    FormulaFiller() {
        this.range = new Bounds();
    }
    
    /**
     * Copies the bounds, so later changes to the caller's Bounds do not move the target.
     */
    FormulaFiller(final SheetImpl sheet, final Bounds bounds) {
        this.range = new Bounds(bounds);
        this.book = (this.sheet = sheet).m_book;
        this.needsRefresh = true;
    }
}
