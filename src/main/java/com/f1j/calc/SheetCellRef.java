/*
 * Represents a single-cell reference qualified by a sheet span, with row and column relative
 * flags. apply and updateCursor resolve relative coordinates against the context's base position.
 * A one-sheet span goes to a sheet-level cell call, and a multi-sheet span goes to a book range
 * whose two corners are this same cell. emit appends the cell text after the inherited span text,
 * and writeBinary writes the span part before the cell part.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetCopier;
import com.f1j.spreadsheet.RefFormatter;
import com.zenvarix.util.BaseFormat;

public class SheetCellRef extends SpanRef {
    public int row;
    public short col;
    public boolean rowRelative;
    public boolean colRelative;
    /**
     * Cached from the type: true only when the type's 0x60 bits equal 0x40. The constructor and
     * setType both recompute it.
     */
    public boolean arrayForm;

    public SheetCellRef(SheetSpan spanRef, int rowIn, int colIn, boolean rowRel, boolean colRel, short typeId, int classBits) {
        super(spanRef, typeId, classBits);
        this.row = rowIn;
        this.col = (short)colIn;
        this.rowRelative = rowRel;
        this.colRelative = colRel;
        this.arrayForm = (((Token)this).type & 0x60) == 0x40;
    }

    @Override
    public Token copy(SheetCopier copier) {
        // Only the span passes through the copier. The coordinates, flags, type and class bits
        // carry over as they are.
        return new SheetCellRef(this.resolveSpan(copier), this.row, this.col, this.rowRelative, this.colRelative, (short)((Token)this).type, this.classBits);
    }

    public boolean matches(Token other) {
        if (!super.matches(other)) {
            return false;
        }
        SheetCellRef otherRef = (SheetCellRef) other;
        // Both coordinates and both flags must be equal, and the cast runs only once the inherited
        // comparison has succeeded.
        return this.row == otherRef.row
            && this.col == otherRef.col
            && this.rowRelative == otherRef.rowRelative
            && this.colRelative == otherRef.colRelative;
    }

    public void apply(CalcContext ctx) throws InterruptedException {
        ctx.currentOp = super.next;
        BookImpl book = super.span.link.book;
        // The book is checked first and the sheet indexes second, and a failure at either check
        // sets the same error code 4 on the new stack top.
        if (book != null) {
            // Relative parts are shifted by the context base and masked to 30 bits for rows and 15
            // bits for columns before use.
            int fullRow = this.rowRelative ? this.row + ctx.baseCol & 0x3FFFFFFF : this.row;
            int fullCol = this.colRelative ? this.col + ctx.baseRow & 0x7FFF : this.col;
            short firstIndex = super.span.firstSheet;
            short lastIndex = super.span.lastSheet;
            if (firstIndex >= 0 && lastIndex >= 0) {
                if (firstIndex == lastIndex) {
                    SheetImpl sheet = book.sheets[firstIndex];
                    // On a single sheet, the array-form flag selects setCell; otherwise
                    // visitCellOnSheetAt is used.
                    if (this.arrayForm) {
                        ctx.setCell(sheet, fullRow, fullCol);
                    } else {
                        ctx.visitCellOnSheetAt(sheet, fullRow, fullCol);
                    }
                } else {
                    // The cell is passed as both the top-left and bottom-right corner, together
                    // with the first and last sheet indexes.
                    ctx.visitBookRange(book, firstIndex, fullRow, fullCol, lastIndex, fullRow, fullCol);
                }
            } else {
                ctx.stackTop = ctx.stackTop.link;
                ctx.stackTop.setError((short)4);
            }
        } else {
            ctx.stackTop = ctx.stackTop.link;
            ctx.stackTop.setError((short)4);
        }
    }

    public void accept(CalcEngine engine) {
        engine.adjustRefs(this);
    }

    int getCol1() {
        return this.col;
    }

    SheetSpan getSheetSpan() {
        return super.span;
    }

    /**
     * 0x80 means both parts are relative and 0x40 means both are absolute. Mixed references such
     * as $A1 get 0xC0, both bits.
     */
    public short getExtraFlags() {
        if (this.rowRelative && this.colRelative) {
            return 0x80;
        }
        if (!this.rowRelative && !this.colRelative) {
            return 0x40;
        }
        return 0xC0;
    }

    int getRow1() {
        return this.row;
    }

    public void addToHash(Expression target) {
        super.addToHash(target);
        // Adds column, then row, with multiplier 43 on top of the inherited span hash.
        target.hash = target.hash * 43 + this.col;
        target.hash = target.hash * 43 + this.row;
    }

    boolean isCol1Relative() {
        return this.colRelative;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    boolean isRow1Relative() {
        return this.rowRelative;
    }

    public void updateCursor(CalcContext ctx) throws InterruptedException {
        // Unlike apply, an unresolved book or span does nothing here, and the array-form flag is
        // not consulted.
        ctx.pendingOp = super.next;
        BookImpl book = super.span.link.book;
        if (book != null) {
            int fullRow = this.rowRelative ? this.row + ctx.baseCol & 0x3FFFFFFF : this.row;
            int fullCol = this.colRelative ? this.col + ctx.baseRow & 0x7FFF : this.col;
            short firstIndex = super.span.firstSheet;
            short lastIndex = super.span.lastSheet;
            if (firstIndex >= 0 && lastIndex >= 0) {
                if (firstIndex == lastIndex) {
                    ctx.visitCellOnSheet(book.sheets[firstIndex], fullRow, fullCol);
                } else {
                    ctx.processBookRange(book, firstIndex, fullRow, fullCol, lastIndex, fullRow, fullCol);
                }
            }
        }
    }

    void setRow1(int row) {
        this.row = row;
    }

    void setCol1(int col) {
        this.col = (short)col;
    }

    void setSheetSpan(SheetSpan span) {
        super.span = span;
    }

    public void setType(short typeId) {
        super.setType(typeId);
        this.arrayForm = (((Token)this).type & 0x60) == 0x40;
    }

    public void emit(FormulaTextBuilder out) {
        // Writes into the current buffer out.outputs[out.row] after the inherited emit has run.
        super.emit(out);
        int fullRow = this.rowRelative ? this.row + out.rowOffset & 0x3FFFFFFF : this.row;
        int fullCol = this.colRelative ? this.col + out.colOffset & 0x7FFF : this.col;
        boolean rowIsAbsolute = !this.rowRelative;
        boolean colIsAbsolute = !this.colRelative;
        BaseFormat sb = out.outputs[out.row];

        // An absolute column gets a leading '$', and an absolute row gets one between the column
        // text and the row number.
        if (colIsAbsolute) {
            sb.ensureCapacity(1);
            sb.chars[sb.length++] = '$';
        }

        RefFormatter.append(fullCol, sb);
        if (rowIsAbsolute) {
            sb.ensureCapacity(1);
            sb.chars[sb.length++] = '$';
        }
        // Rows are zero-based internally, so stored row 9 prints as 10.
        sb.appendInt(fullRow + 1);
    }

    public void writeBinary(RecordWriter bw) {
        super.writeBinary(bw);
        // Writes the stored, unshifted coordinates after the inherited span data. The fixed
        // argument is -3 in unicode mode and -15 otherwise.
        bw.setRefPartial(this.row, this.col, this.rowRelative, this.colRelative, bw.unicodeMode ? -3 : -15, (short)60);
    }
}
