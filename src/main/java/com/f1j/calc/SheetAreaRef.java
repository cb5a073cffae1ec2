/*
 * Represents a rectangular area reference qualified by a sheet span, with two corners that each
 * carry row and column relative flags. apply and updateCursor resolve relative corners against the
 * context's base position and then dispatch on the span. A single sheet goes to a sheet-level call
 * chosen by the array-form flag, while several sheets go to a book-wide call with the first and
 * last sheet indexes. emit and writeBinary run the inherited span handling before the
 * area-specific part, and copy remaps the span through the copier.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.SheetCopier;
import com.f1j.spreadsheet.RefFormatter;
import com.zenvarix.util.BaseFormat;

public class SheetAreaRef extends SpanRef {
    public int row1;
    public short col1;
    public int row2;
    public short col2;
    public boolean row1Relative;
    public boolean col1Relative;
    public boolean row2Relative;
    public boolean col2Relative;
    /**
     * Cached from the type: true only when the type's 0x60 bits equal 0x40, so 0x44 gives true and
     * 0x64 gives false.
     */
    public boolean arrayForm;

    public SheetAreaRef(
        SheetSpan spanRef,
        int rowOne,
        int colOne,
        int rowTwo,
        int colTwo,
        boolean row1Rel,
        boolean col1Rel,
        boolean row2Rel,
        boolean col2Rel,
        short typeId,
        int classBits
    ) {
        super(spanRef, typeId, classBits);
        this.row1 = rowOne;
        this.col1 = (short)colOne;
        this.row2 = rowTwo;
        this.col2 = (short)colTwo;
        this.row1Relative = row1Rel;
        this.col1Relative = col1Rel;
        this.row2Relative = row2Rel;
        this.col2Relative = col2Rel;
        this.arrayForm = (((Token)this).type & 0x60) == 0x40;
    }

    @Override
    public Token copy(SheetCopier copier) {
        // resolveSpan lets the copier supply the span for the new token. The corners, flags, type
        // and class bits are copied unchanged.
        return new SheetAreaRef(
            this.resolveSpan(copier),
            this.row1,
            this.col1,
            this.row2,
            this.col2,
            this.row1Relative,
            this.col1Relative,
            this.row2Relative,
            this.col2Relative,
            (short)((Token)this).type,
            this.classBits
        );
    }

    public boolean matches(Token other) {
        if (!super.matches(other)) {
            return false;
        }
        SheetAreaRef otherArea = (SheetAreaRef) other;
        // All four coordinates and all four relative flags must match, and the cast runs only
        // after the inherited comparison has passed.
        return this.row1 == otherArea.row1
            && this.col1 == otherArea.col1
            && this.row2 == otherArea.row2
            && this.col2 == otherArea.col2
            && this.row1Relative == otherArea.row1Relative
            && this.col1Relative == otherArea.col1Relative
            && this.row2Relative == otherArea.row2Relative
            && this.col2Relative == otherArea.col2Relative;
    }

    public void apply(CalcContext ctx) throws InterruptedException {
        // Advanced first so evaluation continues at the following token whichever branch runs.
        ctx.currentOp = super.next;
        short firstIndex = super.span.firstSheet;
        short lastIndex = super.span.lastSheet;
        BookImpl book = super.span.link.book;
        // A missing book or a negative sheet index leaves the span unresolved and sends control to
        // the error branch.
        if (book != null && firstIndex >= 0 && lastIndex >= 0) {
            // Relative corners are offset by the context's base position and masked the same way
            // as emitted text: 30 bits for rows and 15 bits for columns.
            int fullRow1 = this.row1Relative ? this.row1 + ctx.baseCol & 0x3FFFFFFF : this.row1;
            int fullCol1 = this.col1Relative ? this.col1 + ctx.baseRow & 0x7FFF : this.col1;
            int fullRow2 = this.row2Relative ? this.row2 + ctx.baseCol & 0x3FFFFFFF : this.row2;
            int fullCol2 = this.col2Relative ? this.col2 + ctx.baseRow & 0x7FFF : this.col2;
            // A span covering exactly one sheet indexes that sheet directly. A wider span goes to
            // visitBookRange, where the array-form flag plays no part.
            if (firstIndex == lastIndex) {
                SheetImpl sheet = book.sheets[firstIndex];
                if (this.arrayForm) {
                    ctx.pushImplicitValueOnSheet(sheet, fullRow1, fullCol1, fullRow2, fullCol2);
                } else {
                    ctx.visitRangeOnSheet(sheet, fullRow1, fullCol1, fullRow2, fullCol2);
                }
            } else {
                ctx.visitBookRange(book, firstIndex, fullRow1, fullCol1, lastIndex, fullRow2, fullCol2);
            }
        } else {
            // Instead of visiting anything, this moves the stack top to its link and marks that
            // entry with error code 4.
            ctx.stackTop = ctx.stackTop.link;
            ctx.stackTop.setError((short)4);
        }
    }

    public void accept(CalcEngine engine) {
        engine.adjustRefs(this);
    }

    int getCol1() {
        return this.col1;
    }

    int getCol2() {
        return this.col2;
    }

    SheetSpan getSheetSpan() {
        return super.span;
    }

    /**
     * 0x80 means all four parts are relative and 0x40 means all are absolute. Any mix, such as
     * A1:$B$2, gets 0xC0, both bits.
     */
    public short getExtraFlags() {
        if (this.row1Relative && this.col1Relative && this.row2Relative && this.col2Relative) {
            return 0x80;
        }
        if (!this.row1Relative && !this.col1Relative && !this.row2Relative && !this.col2Relative) {
            return 0x40;
        }
        return 0xC0;
    }

    int getRow1() {
        return this.row1;
    }

    int getRow2() {
        return this.row2;
    }

    public void addToHash(Expression expr) {
        super.addToHash(expr);
        // Mixes col1, col2, row1 and row2 in that order with multiplier 43 after the inherited
        // contribution.
        expr.hash = expr.hash * 43 + this.col1;
        expr.hash = expr.hash * 43 + this.col2;
        expr.hash = expr.hash * 43 + this.row1;
        expr.hash = expr.hash * 43 + this.row2;
    }

    boolean isArea() {
        return true;
    }

    boolean isCol1Relative() {
        return this.col1Relative;
    }

    boolean isCol2Relative() {
        return this.col2Relative;
    }

    @Override
    public boolean isReference() {
        return true;
    }

    boolean isRow1Relative() {
        return this.row1Relative;
    }

    boolean isRow2Relative() {
        return this.row2Relative;
    }

    public void updateCursor(CalcContext ctx) throws InterruptedException {
        ctx.pendingOp = super.next;
        short firstIndex = super.span.firstSheet;
        short lastIndex = super.span.lastSheet;
        BookImpl book = super.span.link.book;
        // Unlike apply, an unresolved span is skipped here without putting an error on the stack.
        if (book != null && firstIndex >= 0 && lastIndex >= 0) {
            int fullRow1 = this.row1Relative ? this.row1 + ctx.baseCol & 0x3FFFFFFF : this.row1;
            int fullCol1 = this.col1Relative ? this.col1 + ctx.baseRow & 0x7FFF : this.col1;
            int fullRow2 = this.row2Relative ? this.row2 + ctx.baseCol & 0x3FFFFFFF : this.row2;
            int fullCol2 = this.col2Relative ? this.col2 + ctx.baseRow & 0x7FFF : this.col2;
            if (firstIndex == lastIndex) {
                SheetImpl sheet = book.sheets[firstIndex];
                // Uses the same dispatch as apply, but through the context's range-processing
                // calls.
                if (this.arrayForm) {
                    ctx.recalcRange(sheet, fullRow1, fullCol1, fullRow2, fullCol2);
                } else {
                    ctx.processCellRange(sheet, fullRow1, fullCol1, fullRow2, fullCol2);
                }
            } else {
                ctx.processBookRange(book, firstIndex, fullRow1, fullCol1, lastIndex, fullRow2, fullCol2);
            }
        }
    }

    void setCol1(int col) {
        this.col1 = (short)col;
    }

    void setCol2(int col) {
        this.col2 = (short)col;
    }

    void setRow1(int row) {
        this.row1 = row;
    }

    void setRow2(int row) {
        this.row2 = row;
    }

    void setSheetSpan(SheetSpan span) {
        super.span = span;
    }

    public void setType(short typeId) {
        super.setType(typeId);
        this.arrayForm = (((Token)this).type & 0x60) == 0x40;
    }

    public void emit(FormulaTextBuilder out) {
        // The inherited emit runs first, and the area text is then appended to the same
        // out.outputs[out.row] buffer.
        super.emit(out);
        int fullRow1 = this.row1Relative ? this.row1 + out.rowOffset & 0x3FFFFFFF : this.row1;
        int fullCol1 = this.col1Relative ? this.col1 + out.colOffset & 0x7FFF : this.col1;
        int fullRow2 = this.row2Relative ? this.row2 + out.rowOffset & 0x3FFFFFFF : this.row2;
        int fullCol2 = this.col2Relative ? this.col2 + out.colOffset & 0x7FFF : this.col2;
        BaseFormat sb = out.outputs[out.row];
        // Each absolute flag passed here is the negation of the stored relative flag. The shifted
        // corners are used only for the text; the stored fields are not changed.
        RefFormatter.appendArea(
            fullRow1,
            fullCol1,
            fullRow2,
            fullCol2,
            !this.row1Relative,
            !this.col1Relative,
            !this.row2Relative,
            !this.col2Relative,
            true,
            sb
        );
    }

    public void writeBinary(RecordWriter bw) {
        super.writeBinary(bw);
        // The stored, unshifted corners are written here. The fixed argument is -3 in unicode mode
        // and -15 otherwise.
        bw.setRefFull(
            this.row1,
            this.col1,
            this.row2,
            this.col2,
            this.row1Relative,
            this.col1Relative,
            this.row2Relative,
            this.col2Relative,
            bw.unicodeMode ? -3 : -15,
            (short)61
        );
    }
}
