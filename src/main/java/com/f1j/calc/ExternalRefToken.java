/*
 * A formula token that calls a BaseFunction with a fixed argument count. Equality, hashing and
 * binary output all combine the function with that count, and formula text output passes the count
 * to the function. Flag and offset queries are answered by the function.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;

public class ExternalRefToken extends Token {

    public BaseFunction fn;
    public byte argCount;

    public ExternalRefToken(BaseFunction func, int argCount, short type, int classBits) {
        super(type, classBits);
        this.fn = func;
        // Stored as a byte, so counts above 127 wrap around.
        this.argCount = (byte)argCount;
    }

    public Token copy(SheetCopier copier) {
        return new ExternalRefToken(this.fn, this.argCount, (short)this.type, this.classBits);
    }

    public boolean matches(Token token) {
        if(!super.matches(token)) {
            return false;
        } else {
            ExternalRefToken other = (ExternalRefToken)token;
            return (this.fn == other.fn && this.argCount == other.argCount);
        }
    }

    public void apply(CalcContext context) throws InterruptedException {
        this.fn.evaluate(context, this.argCount);
        // The function is evaluated before currentOp advances, which is the reverse of
        // NameRefToken's order.
        context.currentOp = this.next;
    }

    int getArgCount() {
        return this.argCount;
    }

    public short getExtraFlags() {
        return this.fn.getFlags();
    }

    public int getRowOffset() {
        return this.fn.getRowOffset();
    }

    public int getColOffset() {
        return this.fn.getColOffset();
    }

    public void addToHash(Expression expression) {
        super.addToHash(expression);
        short hashVal = this.fn.getFunctionId();
        // Each value is mixed in by multiplying by 43, so starting from hash h, function id 5 and
        // 2 arguments give 43*(43*h+5)+2.
        expression.hash = 43 * expression.hash + hashVal;
        byte byteVal = this.argCount;
        expression.hash = 43 * expression.hash + byteVal;
    }

    public String toString() {
        return super.toString();
    }

    public void emit(FormulaTextBuilder builder) {
        builder.row = this.fn.appendText(builder, this.argCount, builder.row);
    }

    public void writeBinary(RecordWriter writer) {
        short hashValue = this.fn.getFunctionId();
        if(!writer.unicodeMode) {
            switch(hashValue) {
            case 70:
                // In non-Unicode mode, function id 70 with more than one argument sets the
                // writer's error flag, but the token is still written.
                if(this.argCount > 1) {
                    writer.hasError = true;
                }
                break;
            default:
                break;
            }
        }
        // Record layout is the type byte, then the argument count byte, then the function id as a
        // short.
        writer.writeByteRaw((short)this.type);
        writer.writeByte(this.argCount);
        writer.writeShort(hashValue);
    }
}
