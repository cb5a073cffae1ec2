/*
 * Base class for formula tokens, which form a singly linked chain through next and run one at a
 * time against a CalcContext stack. The type byte holds an operator code, with a class in bits 5
 * and 6. classBits packs a return class in bits 5 and 6 and an index in bits 0 to 4. apply runs
 * the plain operators and then moves currentOp on, and subclasses override apply, emit,
 * writeBinary, copy, matches and the coordinate accessors. getConsumingOperator scans forward by
 * stack depth to find the operator that uses this token's value.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.f1j.spreadsheet.SheetCopier;

public class Token extends Base {

    /**
     * Narrowed to a byte by the constructor, so codes of 128 and above turn negative.
     */
    public byte type;
    public byte classBits;
    /**
     * Next token in the chain; null ends it.
     */
    public Token next;

    /**
     * Binary operators 3 to 8 and unary 19 and 20 act on the context's stack. Every path ends by
     * moving currentOp to next, so a subclass that overrides apply must advance currentOp itself,
     * as AreaToken does.
     */
    public void apply(CalcContext context) throws InterruptedException {
        switch (type) {
            case 3:
                context.add();
                break;
            case 4:
                context.subtract();
                break;
            case 5:
                context.multiply();
                break;
            case 6:
                context.divide();
                break;
            case 7:
                context.power();
                break;
            case 8:
                context.appendString();
                break;
            case 9:
                // Comparisons 9 to 14 run only when prepareCompare succeeds. The top, compared
                // with its link, becomes type 3 holding 1.0 when the relation holds and 0.0
                // otherwise.
                if (context.prepareCompare()) {
                    CellValue top = context.stackTop;
                    int cmp = (context.stackTop.compareValue(context.stackTop.link, context) < 0) ? 1 : 0;
                    top.type = 3;
                    top.number = cmp != 0 ? 1.0 : 0.0;
                }
                break;
            case 10:
                if (context.prepareCompare()) {
                    CellValue top = context.stackTop;
                    int cmp = (context.stackTop.compareValue(context.stackTop.link, context) <= 0) ? 1 : 0;
                    top.type = 3;
                    top.number = cmp != 0 ? 1.0 : 0.0;
                }
                break;
            case 11:
                if (context.prepareCompare()) {
                    CellValue top = context.stackTop;
                    int cmp = (context.stackTop.compareValue(context.stackTop.link, context) == 0) ? 1 : 0;
                    top.type = 3;
                    top.number = cmp != 0 ? 1.0 : 0.0;
                }
                break;
            case 12:
                if (context.prepareCompare()) {
                    CellValue top = context.stackTop;
                    int cmp = (context.stackTop.compareValue(context.stackTop.link, context) >= 0) ? 1 : 0;
                    top.type = 3;
                    top.number = cmp != 0 ? 1.0 : 0.0;
                }
                break;
            case 13:
                if (context.prepareCompare()) {
                    CellValue top = context.stackTop;
                    int cmp = (context.stackTop.compareValue(context.stackTop.link, context) > 0) ? 1 : 0;
                    top.type = 3;
                    top.number = cmp != 0 ? 1.0 : 0.0;
                }
                break;
            case 14:
                if (context.prepareCompare()) {
                    CellValue top = context.stackTop;
                    int cmp = (context.stackTop.compareValue(context.stackTop.link, context) != 0) ? 1 : 0;
                    top.type = 3;
                    top.number = cmp != 0 ? 1.0 : 0.0;
                }
                break;
            case 15:
                context.intersectRanges();
                break;
            case 16:
                context.applyContainsCheck();
                break;
            case 17:
                context.applyRangeAssign();
                break;
            case 19:
                context.negate();
                break;
            case 20:
                context.percent();
                break;
            case 22: {
                // Pushes one value, the missing argument: type 0 and number 0.
                CellValue top = context.stackTop = context.stackTop.link;
                top.type = 0;
                top.number = 0.0;
                break;
            }
            default:
                break;
        }
        context.currentOp = next;
    }

    // Walks the following tokens and returns the type of the operator that consumes this one, or 0
    public final short getConsumingOperator() {
        // Depth counts values still waiting for an operator: operand tokens add one, binary
        // operators remove one, and function tokens 33 and 34 remove their argument count minus
        // one. For this token followed by an operand and then type 3, depth goes 1, 2, 1 and 3 is
        // returned. A chain that ends first returns 0.
        int depth = 1;
        for (Token token = next; token != null; token = token.next) {
            short tokenType = (short) token.type;
            // Types 64 to 95 are folded down by 32 and 96 to 127 by 64, so class variants share
            // the cases below while the unfolded type is returned.
            if (tokenType >= 64) {
                if (tokenType <= 95) {
                    tokenType -= 32;
                } else if (tokenType <= 127) {
                    tokenType -= 64;
                }
            }
            switch (tokenType) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    if (--depth <= 1) {
                        return (short) token.type;
                    }
                    break;
                case 22:
                case 23:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 42:
                case 43:
                case 44:
                case 45:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                    depth++;
                    break;
                case 33:
                case 34:
                    // A function with three arguments lowers depth by two here.
                    if ((depth -= token.getArgCount() - 1) <= 1) {
                        return (short) token.type;
                    }
                    break;
                default:
                    break;
            }
        }
        return 0;
    }

    public void accept(CalcEngine engine) {
    }

    /** Marks the names, links and sheets this token refers to as used. */
    public void addReferences() {
    }

    int getArgCount() {
        Operator op = Operator.findByTokenId((short) type);
        return op.getOperandCount();
    }

    /**
     * -1 means no coordinate. The second corner accessors default to the first, so single-cell
     * subclasses only need to override getCol1 and getRow1.
     */
    int getCol1() {
        return -1;
    }

    int getCol2() {
        return getCol1();
    }

    /**
     * Copies type and classBits only; next stays null for the caller to link.
     */
    public Token copy(SheetCopier copier) {
        return new Token((short) type, classBits);
    }

    SheetSpan getSheetSpan() {
        return null;
    }

    /**
     * Only type 17 carries extra flags, the value 16384.
     */
    public short getExtraFlags() {
        switch (type) {
            case 17:
                return 16384;
            default:
                return 0;
        }
    }

    int getRow1() {
        return -1;
    }

    int getRow2() {
        return getRow1();
    }

    /**
     * Both arguments are narrowed to bytes, keeping their low 8 bits.
     */
    public Token(short type, int classBits) {
        this.type = (byte) type;
        this.classBits = (byte) classBits;
    }

    /**
     * Class 3 wins outright. Otherwise types below 32 return the class bits, 32 to 63 return 2, 64
     * to 95 return 0 and higher types return 1, so classBits 0x40 with type 5 gives 2.
     */
    public short getReturnClass() {
        int cls = (classBits >> 5) & 3;
        if (cls == 3) {
            return 3;
        }
        if (type < 64) {
            return type < 32 ? (short) cls : 2;
        }
        return (type < 96) ? (short) 0 : 1;
    }

    /**
     * The low five bits hold the index, giving 0 to 31, the same limit setIndex enforces.
     */
    public int getIndex() {
        return classBits & 0x1F;
    }

    public int getRowOffset() {
        return 0;
    }

    public int getColOffset() {
        return 0;
    }

    /**
     * Subclasses extend this test with their own fields and may cast afterwards, because it has
     * already proven the runtime classes equal.
     */
    public boolean matches(Token token) {
        return getClass() == token.getClass()
                && type == token.type
                && classBits == token.classBits;
    }

    /**
     * Folds the type into the running hash as hash * 43 + type, so a hash of 1 with type 5 becomes
     * 48.
     */
    public void addToHash(Expression expr) {
        byte type = this.type;
        expr.hash = expr.hash * 43 + type;
    }

    boolean isArea() {
        return false;
    }

    /** An area grows when cells are inserted at its edge. */
    boolean expandsOnInsert() {
        return isArea();
    }

    boolean isCol1Relative() {
        return false;
    }

    boolean isCol2Relative() {
        return isCol1Relative();
    }

    public boolean isRange() {
        return false;
    }

    public boolean isReference() {
        return false;
    }

    boolean isRow1Relative() {
        return false;
    }

    boolean isRow2Relative() {
        return isRow1Relative();
    }

    /**
     * Base tokens only move pendingOp on.
     */
    public void updateCursor(CalcContext context) throws InterruptedException {
        context.pendingOp = next;
    }

    public boolean needsRecalc(SheetCopier copier) {
        return false;
    }

    /**
     * Only the next link is checked; CopyToken also redirects its jump target.
     */
    public void replaceNext(Token token1, Token token2) {
        if (next == token1) {
            next = token2;
        }
    }

    void setCol1(int col) {
    }

    void setCol2(int col) {
    }

    void setSheetSpan(SheetSpan span) {
    }

    /**
     * Keeps bit 7 and bits 0 to 4 and ORs in newType, so newType is expected as a class value in
     * bits 5 and 6; type 0x24 with 0x40 becomes 0x44.
     */
    public void setType(short newType) {
        type = (byte) ((type & 0x9F) | newType);
    }

    public void setIndex(int index) {
        if (index > 31) {
            throw new IllegalArgumentException();
        }
        // The new index replaces the low five bits and leaves the return class untouched.
        classBits = (byte) ((classBits & 0xE0) | index);
    }

    void setRow1(int row) {
    }

    void setRow2(int row) {
    }

    /**
     * The return class is shifted into bits 5 and 6, where values 0 to 3 fit.
     */
    public void setReturnClass(short returnClass) {
        classBits = (byte) ((classBits & 0x9F) | (returnClass << 5));
    }

    public void reset() {
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Operators 3 to 20 are rendered by Operator. Type 22 takes an output slot without writing to
     * it, matching the value it pushes in apply.
     */
    public void emit(FormulaTextBuilder builder) {
        switch (type) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                int token = this.type;
                Operator.render((short) token, builder);
                break;

            case 22:
                builder.row++;
                break;

            default:
                break;
        }
    }

    /**
     * The base form writes only the type.
     */
    public void writeBinary(RecordWriter out) {
        out.writeByteShort((short) type);
    }
}
