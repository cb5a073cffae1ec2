/*
 * A formula token that evaluates a BaseFunction without passing an argument count. Equality and
 * hashing use only the function, and the function's minimum argument count is used for the
 * reported count and for formula text. Flag and offset queries are answered by the function.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;

public class NameRefToken extends Token {

    public BaseFunction target;

    public NameRefToken(BaseFunction target, short type, int classBits) {
        super(type, classBits);
        this.target = target;
    }

    public Token copy(SheetCopier copier) {
        return new NameRefToken(this.target, (short)this.type, this.classBits);
    }

    public boolean matches(Token other) {
        if(!super.matches(other)) {
            return false;
        } else {
            NameRefToken otherToken = (NameRefToken)other;
            if(this.target != otherToken.target) {
                return false;
            } else {
                return true;
            }
        }
    }

    public void apply(CalcContext context) {
        // currentOp is advanced before the function is called, which is the reverse of
        // ExternalRefToken's order.
        context.currentOp = this.next;
        this.target.evaluate(context);
    }

    int getArgCount() {
        // The reported argument count is the function's minimum.
        return this.target.minArgs;
    }

    public short getExtraFlags() {
        return this.target.getFlags();
    }

    public int getRowOffset() {
        return this.target.getRowOffset();
    }

    public int getColOffset() {
        return this.target.getColOffset();
    }

    public void addToHash(Expression expression) {
        super.addToHash(expression);
        short hashVal = this.target.getFunctionId();
        expression.hash = 43 * expression.hash + hashVal;
    }

    public String toString() {
        return super.toString();
    }

    public void emit(FormulaTextBuilder builder) {
        builder.row = this.target.appendText(builder, this.target.minArgs, builder.row);
    }

    public void writeBinary(RecordWriter recordWriter) {
        // The binary record is the type byte followed by the function id, with no argument count
        // written, unlike ExternalRefToken.
        recordWriter.writeByteRaw((short)this.type);
        short temp = this.target.getFunctionId();
        recordWriter.writeShort(temp);
    }
}
