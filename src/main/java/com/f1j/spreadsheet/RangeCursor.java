/*
 * Walks every cell of a rectangle row by row, left to right, and guarantees a Cell at each
 * position. Missing rows are created through the sheet, and missing cells are made with the
 * sheet's default format for that row and column. Callers call first, then next until it returns
 * false, reading row, col, cell and block after each step.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

class RangeCursor extends Obj
{
    SheetImpl sheet;
    Bounds bounds;
    Bounds current;
    CellRow block;
    Cell cell;
    int col;
    int row;
    
    /**
     * Restarts from the stored bounds each time, so the same cursor can be run again.
     */
    boolean first() throws F1Exception {
        this.current.set(this.bounds);
        this.sheet.ensureRows(this.current.lastRow);
        this.row = this.current.firstRow;
        return this.loadBlock();
    }
    
    boolean next() throws F1Exception {
        // At the last column it moves to the first column of the next row; after the last cell of
        // the last row it returns false.
        if (this.col == this.current.lastCol) {
            if (this.row == this.current.lastRow) {
                return false;
            }
            ++this.row;
            this.loadBlock();
        }
        else if ((this.cell = this.block.cells[++this.col]) == null) {
            this.cell = this.block.cells[this.col] = new Cell(this.sheet, this.sheet.getDefaultCellFormat(this.row, this.col));
        }
        return true;
    }
    
    boolean loadBlock() throws F1Exception {
        this.block = this.sheet.getOrCreateRow(this.row);
        this.col = this.current.firstCol;
        this.block.growTo(this.current.lastCol);
        if ((this.cell = this.block.cells[this.col]) == null) {
            this.cell = this.block.cells[this.col] = new Cell(this.sheet, this.sheet.getDefaultCellFormat(this.row, this.col));
        }
        return true;
    }
    
    RangeCursor(final SheetImpl sheetImpl) {
        this();
        this.sheet = sheetImpl;
    }
    
    RangeCursor(final SheetImpl sheetImpl, final int firstRow, final int firstCol, final int lastRow, final int lastCol) {
        this(sheetImpl);
        this.bounds.set(firstRow, firstCol, lastRow, lastCol);
    }
    
    RangeCursor(final SheetImpl sheetImpl, final Bounds bounds) {
        this(sheetImpl, bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol);
    }
    
    /**
     * The default target is the whole sheet, rows 0 to 1073741823 and columns 0 to 32767.
     */
    RangeCursor() {
        this.bounds = new Bounds(0, 0, 1073741823, 32767);
        this.current = new Bounds();
    }
}
