/*
 * Represents a spreadsheet cell that holds a formula, together with its position and the links
 * that place it in one recalc level queue. When copied, it resolves its formula for the target
 * book, and a cell of a shared formula takes the formula of the cell at that formula's anchor.
 * swapFormula replaces the formula and stamps the cell with the book group's counter, which the
 * recalc manager later compares with its last calculated generation to tell that the cell changed.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookGroup;
import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.Change;
import com.f1j.spreadsheet.Formula;
import com.f1j.spreadsheet.CellStyle;
import com.f1j.spreadsheet.SheetCopier;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class FormulaCell extends Cell implements Change {

    public Expression formula2;

    public int row;

    public short col;

    /**
     * next and prev are set only by RecalcManager.LevelQueue, so a cell is linked into at most one
     * queue at a time.
     */
    public FormulaCell next;

    public FormulaCell prev;

     static StringBuffer textBuffer;

    static BaseFormat workBuffer;
    FormulaCell(SheetImpl sheetImpl,CellStyle cellStyle) {
        super(sheetImpl,cellStyle);
        // prepareRecalc treats a cell as a formula only when (flags & 0x3000) is 8192. Cells made
        // on sheets of type 2 get 12288 and are therefore not queued.
        super.flags = sheetImpl.sheetType == 2 ? (short)12288 : (short)8192;
        // prepareRecalc reads formatIndex as a generation stamp. 65535 is above any generation it
        // compares with, so a new cell counts as changed.
        super.formatIndex = 65535;
    }
    FormulaCell(SheetImpl sheetImpl, CellStyle cellStyle, int i, int j) {
        super(sheetImpl,cellStyle);
        super.flags = sheetImpl.sheetType == 2 ? (short)12288 : (short)8192;
        super.formatIndex = 65535;
        this.row = i;
        this.col = (short)j;
    }
    public Obj clone(CopyInfo copyinfo) throws F1Exception {
        SheetCopier sheetCopier = (SheetCopier)copyinfo;
        FormulaCell cell = new FormulaCell(sheetCopier.targetSheet, null);
        cell.copyFrom(this, sheetCopier);
        return cell;
    }
    void copyFrom(FormulaCell cell,SheetCopier sheetCopier) throws F1Exception {
        super.copy(cell, sheetCopier);
        this.row = cell.row;
        this.col = cell.col;
        Expression expression1 = cell.formula2;
        // Flag 8 marks a shared formula whose first term is the AreaRef of the shared range.
        if((expression1.flags & 8) != 0) {
            // a shared formula is taken from the cell that anchors it
            AreaRef area2 = (AreaRef)expression1.terms;
            // Only the cell at the range's first row and column resolves the formula for the
            // target.
            if(this.row == area2.firstRow && this.col == area2.firstCol) {
                this.formula2 = (Expression)expression1.resolve(sheetCopier);
            } else {
                // Other cells look up the anchor cell on this cell's sheet and reuse its formula,
                // so the anchor must already be in place when they are copied.
                this.formula2 = (Expression)super.sheet.getCell(area2.firstRow, area2.firstCol).getFormula();
            }
        } else {
            this.formula2 = (Expression)expression1.resolve(sheetCopier);
        }
    }
    public void copy(Obj obj, CopyInfo copyinfo)
        throws F1Exception {
        FormulaCell cell = (FormulaCell)obj;
        SheetCopier sheetCopier = (SheetCopier)copyinfo;
        this.copyFrom(cell,sheetCopier);
    }
    public final int getRowIndex(){
        return this.row;
    }
    public final int getColIndex() {
        return this.col;
    }
    public final Formula getFormula() {
        return this.formula2;
    }
    public final SheetImpl getSheet(){
        return super.sheet;
    }
    public final boolean isVolatile(){
        return (this.formula2.flags & 4) != 0;
    }
    public final boolean isShared(){
        return (this.formula2.flags & 8) != 0;
    }
    public final void setFormula(Formula ai ) {
        this.formula2 = (Expression)ai;
    }
    public void invalidateFormula() {
        this.formula2.invalidate();
    }
    public final void setPosition(int i, int j) {
        this.row = i;
        this.col = (short)j;
    }
    public void assign(CellValue cellValue) {
        // When both values are numbers, only the number is overwritten; every other case goes
        // through setValue.
        if(((CellValue)this).type == 1 && cellValue.type == 1) {
            ((CellValue)this).number = cellValue.number;
        } else {
            this.setValue(cellValue);
        }
    }
    public final Formula swapFormula(Formula ai) {
        Expression expression1 = this.formula2;
        this.formula2 = (Expression)ai;
        BookGroup bookGroup = super.sheet.m_book.relatedBooks;
        // The group counter rises once until a completed recalc clears initialized again. The
        // resulting stamp is newer than lastCalcGen, so the next recalc has work and prepareRecalc
        // sees this cell as changed.
        if(!bookGroup.initialized) {
            bookGroup.initialized = true;
            bookGroup.refCount++;
        }
        super.formatIndex = (char)bookGroup.refCount;
        return expression1;
    }
    static {
        FormulaCell.textBuffer = new StringBuffer();
        FormulaCell.workBuffer = new BaseFormat();
    }
}
