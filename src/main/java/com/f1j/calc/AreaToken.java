/*
 * Represents a rectangular cell reference: two row/column corners, each with its own relative
 * flag, inside a token chain. During calculation, apply and updateCursor turn relative corners
 * into absolute ones by adding base values held on CalcContext. They then either push an implicit
 * value or walk the range, and the arrayClass flag taken from the type's class bits decides which.
 * emit repeats the same offset-and-mask arithmetic with ParseContext offsets to render formula
 * text. writeBinary writes the stored corners and flags through RecordWriter.
 */
package com.f1j.calc;

import com.zenvarix.util.BaseFormat;
import com.f1j.spreadsheet.SheetCopier;
import com.f1j.spreadsheet.RefFormatter;

public class AreaToken extends Token {

    /**
     * Column corners are narrowed to short wherever they are stored, so only the low 16 bits of a
     * passed int survive.
     */
    public short col1;
    public short col2;
    public int row1;
    public int row2;
    /**
     * A true flag means the matching coordinate is an offset from the evaluation base rather than
     * an absolute index.
     */
    public boolean col1Relative;
    public boolean col2Relative;
    public boolean row1Relative;
    public boolean row2Relative;
    /**
     * Cached test of the type's class bits; it must be recomputed whenever type changes, which
     * setType does.
     */
    public boolean arrayClass;

    public AreaToken(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative, boolean row2Relative, boolean col2Relative, short type, int classBits) {
        super(type, classBits);
        this.row1 = row1;
        this.col1 = (short) col1;
        this.row2 = row2;
        this.col2 = (short) col2;
        this.row1Relative = row1Relative;
        this.col1Relative = col1Relative;
        this.row2Relative = row2Relative;
        this.col2Relative = col2Relative;
        // The class bits are 0x60 of the type and only the value 0x40 selects the array path, so
        // type 0x44 sets the flag while 0x24 or 0x64 do not.
        this.arrayClass = (((short) super.type & 0x60) == 0x40);
    }

    /**
     * The base Token.apply advances currentOp itself, so this override must set it before the
     * range call. Relative coordinates wrap: rows are masked to 30 bits and columns to 15, so a
     * stored row of 0x3FFFFFFF with a base of 5 gives 0x40000004 & 0x3FFFFFFF = 4, acting as -1.
     */
    public void apply(CalcContext context) throws InterruptedException {
        context.currentOp = super.next;
        if (arrayClass) {
            context.pushImplicitValue(
                    row1Relative ? (row1 + context.baseCol) & 0x3FFFFFFF : row1,
                    col1Relative ? (col1 + context.baseRow) & 0x7FFF : col1,
                    row2Relative ? (row2 + context.baseCol) & 0x3FFFFFFF : row2,
                    col2Relative ? (col2 + context.baseRow) & 0x7FFF : col2);
        } else {
            context.visitSheetRange(
                    row1Relative ? (row1 + context.baseCol) & 0x3FFFFFFF : row1,
                    col1Relative ? (col1 + context.baseRow) & 0x7FFF : col1,
                    row2Relative ? (row2 + context.baseCol) & 0x3FFFFFFF : row2,
                    col2Relative ? (col2 + context.baseRow) & 0x7FFF : col2);
        }
    }

    /**
     * Lets the engine rewrite this token's corners through adjustRefs.
     */
    public void accept(CalcEngine engine) {
        engine.adjustRefs(this);
    }

    @Override
    int getCol1() {
        return col1;
    }

    @Override
    int getCol2() {
        return col2;
    }

    /**
     * All fields are copied by value and the copier is not consulted; next stays null from the
     * constructor, so the caller links the copy.
     */
    @Override
    public Token copy(SheetCopier copier) {
        return new AreaToken(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative,
                (short) super.type, classBits);
    }

    /**
     * Returns 32 when all four corners are relative, 16 when none are and 48 for any mix, so
     * relative rows with absolute columns give 48.
     */
    @Override
    public short getExtraFlags() {
        if (row1Relative & col1Relative & row2Relative & col2Relative) {
            return 32;
        }
        return (!(row1Relative | col1Relative | row2Relative | col2Relative)) ? (short) 16 : (short) 48;
    }

    @Override
    int getRow1() {
        return row1;
    }

    @Override
    int getRow2() {
        return row2;
    }

    /**
     * After the type, only the four coordinates join the hash, in the order col1, col2, row1,
     * row2. The relative flags are left out, so areas that differ only in flags share a hash and
     * are told apart by matches.
     */
    @Override
    public void addToHash(Expression expr) {
        super.addToHash(expr);
        short col1 = this.col1;
        expr.hash = expr.hash * 43 + col1;
        short col2 = this.col2;
        expr.hash = expr.hash * 43 + col2;
        int row1 = this.row1;
        expr.hash = expr.hash * 43 + row1;
        int row2 = this.row2;
        expr.hash = expr.hash * 43 + row2;
    }

    @Override
    boolean isArea() {
        return true;
    }

    @Override
    boolean isCol1Relative() {
        return col1Relative;
    }

    @Override
    boolean isCol2Relative() {
        return col2Relative;
    }

    @Override
    public boolean isRange() {
        return true;
    }

    @Override
    boolean isRow1Relative() {
        return row1Relative;
    }

    @Override
    boolean isRow2Relative() {
        return row2Relative;
    }

    @Override
    public boolean matches(Token token) {
        if (!super.matches(token)) {
            return false;
        }
        // The cast holds because super.matches has already required the same runtime class.
        AreaToken area = (AreaToken) token;
        if (row1 == area.row1
                && col1 == area.col1
                && row2 == area.row2
                && col2 == area.col2
                && row1Relative == area.row1Relative
                && col1Relative == area.col1Relative
                && row2Relative == area.row2Relative
                && col2Relative == area.col2Relative) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors apply, but sets pendingOp, and for the array class it recalculates the resolved
     * range on the context's current sheet instead of pushing a value.
     */
    @Override
    public void updateCursor(CalcContext context) throws InterruptedException {
        context.pendingOp = super.next;
        if (arrayClass) {
            context.recalcRange(
                    context.currentSheet,
                    row1Relative ? (row1 + context.baseCol) & 0x3FFFFFFF : row1,
                    col1Relative ? (col1 + context.baseRow) & 0x7FFF : col1,
                    row2Relative ? (row2 + context.baseCol) & 0x3FFFFFFF : row2,
                    col2Relative ? (col2 + context.baseRow) & 0x7FFF : col2);
        } else {
            context.processSheetRange(
                    row1Relative ? (row1 + context.baseCol) & 0x3FFFFFFF : row1,
                    col1Relative ? (col1 + context.baseRow) & 0x7FFF : col1,
                    row2Relative ? (row2 + context.baseCol) & 0x3FFFFFFF : row2,
                    col2Relative ? (col2 + context.baseRow) & 0x7FFF : col2);
        }
    }

    @Override
    void setCol1(int col) {
        col1 = (short) col;
    }

    @Override
    void setCol2(int col) {
        col2 = (short) col;
    }

    /**
     * Recomputes arrayClass after the base class rewrites the class bits; without it, apply and
     * updateCursor would keep taking the old path.
     */
    @Override
    public void setType(short newType) {
        super.setType(newType);
        arrayClass = (((short) super.type & 0x60) == 0x40);
    }

    @Override
    void setRow1(int row) {
        row1 = row;
    }

    @Override
    void setRow2(int row) {
        row2 = row;
    }

    /**
     * Each call fills the next output slot by pre-incrementing builder.row. The builder must be a
     * ParseContext, because its offsets are read through a cast that throws ClassCastException
     * otherwise.
     */
    @Override
    public void emit(FormulaTextBuilder builder) {
        BaseFormat[] outputs = builder.outputs;
        BaseFormat result = outputs[++builder.row];
        int row1 = this.row1;
        if (row1Relative) {
            row1 = (row1 + ((ParseContext) builder).rowOffset) & 0x3FFFFFFF;
        }
        int col1 = this.col1;
        if (col1Relative) {
            col1 = (col1 + ((ParseContext) builder).colOffset) & 0x7FFF;
        }
        int row2 = this.row2;
        if (row2Relative) {
            row2 = (row2 + ((ParseContext) builder).rowOffset) & 0x3FFFFFFF;
        }
        int col2 = this.col2;
        if (col2Relative) {
            col2 = (col2 + ((ParseContext) builder).colOffset) & 0x7FFF;
        }
        // The formatter takes absolute flags, so each relative flag is passed negated.
        RefFormatter.appendArea(row1, col1, row2, col2, !row1Relative, !col1Relative, !row2Relative, !col2Relative, true, result);
    }

    /**
     * The type byte is written unchanged when option bit 2 is set and with 8 added otherwise, then
     * the corners and flags go out through setRefFull.
     */
    @Override
    public void writeBinary(RecordWriter out) {
        int token = (short) super.type;
        if ((out.options & 2) != 0) {
            out.writeByteRaw(token);
        } else {
            out.writeByteRaw(token + 8);
        }
        out.setRefFull(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative, -1, (short) 43);
    }
}
