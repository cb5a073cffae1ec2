/*
 * Represents a reference to one cell with no sheet qualifier: a row, a column, and a relative flag
 * for each. During evaluation, apply and updateCursor first move the context to the next token,
 * then pass the coordinates to a context visit call. emit renders A1-style text shifted by the
 * builder's offsets, and writeBinary serialises the reference. arrayForm is derived from the token
 * type, and the constructors and setType recompute it so it stays in step.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;
import com.f1j.spreadsheet.RefFormatter;
import com.zenvarix.util.BaseFormat;

public class CellRef extends Token {
    public int row;
    /**
     * Stored as a short, so the constructors and setters narrow int input and values above 32767
     * wrap.
     */
    public short col;
    public boolean rowRelative;
    public boolean colRelative;
    public boolean arrayForm;

    public CellRef(int rowIn, int colIn, boolean rowRel, boolean colRel, short typeId, int classBits) {
        super(typeId, classBits);
        this.row = rowIn;
        this.col = (short)colIn;
        this.rowRelative = rowRel;
        this.colRelative = colRel;
        // token class bits 0x40 mark the array form
        this.arrayForm = (super.type & 0x60) == 0x40;
    }

    public CellRef(short typeId, int classBits) {
        super(typeId, classBits);
        this.arrayForm = (super.type & 0x60) == 0x40;
    }

    /**
     * The copier is not consulted because this token holds no sheet span to remap.
     */
    public Token copy(SheetCopier copier) {
        return new CellRef(this.row, this.col, this.rowRelative, this.colRelative, (short)super.type, this.classBits);
    }

    public boolean matches(Token other) {
        if (!super.matches(other)) {
            return false;
        }
        CellRef otherRef = (CellRef) other;
        return this.row == otherRef.row
            && this.col == otherRef.col
            && this.rowRelative == otherRef.rowRelative
            && this.colRelative == otherRef.colRelative;
    }

    @Override
    public void apply(CalcContext ctx) throws InterruptedException {
        // Set before the visit so evaluation resumes at the following token.
        ctx.currentOp = super.next;
        if (this.arrayForm) {
            ctx.visitCellAbsolute(this.row, this.rowRelative, this.col, this.colRelative);
        } else {
            ctx.visitCellRelative(this.row, this.rowRelative, this.col, this.colRelative);
        }
    }

    @Override
    public void accept(CalcEngine engine) {
        engine.adjustRefs(this);
    }

    int getCol1() {
        return this.col;
    }

    /**
     * 0x20 means both axes are relative and 0x10 means both are absolute. A mixed reference such
     * as $A1 gets 0x30, the union of the two.
     */
    public short getExtraFlags() {
        if (this.rowRelative && this.colRelative) {
            return 0x20;
        }
        if (!this.rowRelative && !this.colRelative) {
            return 0x10;
        }
        return 0x30;
    }

    int getRow1() {
        return this.row;
    }

    @Override
    public void addToHash(Expression expr) {
        super.addToHash(expr);
        // Folds in the column, then the row, with multiplier 43, so prior hash h with col 2 and
        // row 3 becomes (h*43+2)*43+3.
        expr.hash = expr.hash * 43 + this.col;
        expr.hash = expr.hash * 43 + this.row;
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

    @Override
    public void updateCursor(CalcContext ctx) throws InterruptedException {
        ctx.pendingOp = super.next;
        ctx.visitCellAt(this.row, this.rowRelative, this.col, this.colRelative);
    }

    void setCol1(int col) {
        this.col = (short)col;
    }

    void setRow1(int row) {
        this.row = row;
    }

    public void setRef(int rowIn, int colIn, boolean rowRel, boolean colRel) {
        this.row = rowIn;
        this.col = (short)colIn;
        this.rowRelative = rowRel;
        this.colRelative = colRel;
    }

    @Override
    public void setType(short typeId) {
        super.setType(typeId);
        this.arrayForm = (super.type & 0x60) == 0x40;
    }

    @Override
    public void emit(FormulaTextBuilder out) {
        // Relative parts are shifted by the builder's offsets and masked to 30 bits for rows and
        // 15 bits for columns. For example, row 0 with offset -1 becomes 0x3FFFFFFF rather than a
        // negative value.
        int fullRow = this.rowRelative ? this.row + out.rowOffset & 0x3FFFFFFF : this.row;
        int fullCol = this.colRelative ? this.col + out.colOffset & 0x7FFF : this.col;
        boolean rowIsAbsolute = !this.rowRelative;
        boolean colIsAbsolute = !this.colRelative;
        BaseFormat sb = out.outputs[++out.row];

        // A '$' goes before each absolute part, so an absolute column with a relative row prints
        // '$', then the column text, then the row number.
        if (colIsAbsolute) {
            sb.ensureCapacity(1);
            sb.chars[sb.length++] = '$';
        }

        RefFormatter.append(fullCol, sb);
        if (rowIsAbsolute) {
            sb.ensureCapacity(1);
            sb.chars[sb.length++] = '$';
        }

        // Rows are stored zero-based and printed one-based, so stored row 4 prints as 5.
        sb.appendInt(fullRow + 1);
    }

    @Override
    public void writeBinary(RecordWriter bw) {
        short tokenClass = (short)super.type;
        // The token class is written unchanged when bit 2 of the writer options is set; otherwise
        // 8 is added, so 0x24 becomes 0x2C.
        bw.writeByteRaw((bw.options & 2) != 0 ? tokenClass : tokenClass + 8);
        bw.setRefPartial(this.row, this.col, this.rowRelative, this.colRelative, -1, (short)42);
    }
}
