/*
 * Evaluates the rest of the token chain once for each cell of a result grid when any of the top
 * count stack entries is a type 6 value spanning more than one cell or a type 9 or 10 value;
 * otherwise it passes control straight on. The arguments are saved in altCellStack before the
 * first pass and restored before each later pass, so every pass starts from the same operands. The
 * row and column being computed are published through pendingDepth and lastGeneration, and the
 * context flags are saved and restored around the loop.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.SheetCopier;
import com.zenvarix.util.Grid;
import com.zenvarix.util.CellValue;

public class ArrayEvalToken extends Token {

    /**
     * Number of stack entries, counting down from the stack top, that this token treats as its
     * arguments.
     */
    int count;

    public ArrayEvalToken(int count) {
        super((short)0, 0);
        this.count = count;
    }

    public Token copy(SheetCopier copier) {
        return new ArrayEvalToken(this.count);
    }

    public void apply(CalcContext context) throws InterruptedException {
        CalcValue[] vstack = context.cellStack;
        CalcValue[] altStack = context.altCellStack;
        int stacksize = this.count;
        int nextop = context.stackTop.tag;
        // stackTop.tag is used as the index of the top entry, so tag 7 with count 3 gives
        // stackbase 5, covering entries 5, 6 and 7.
        int stackbase = context.stackTop.tag - (stacksize - 1);
        // The bottom argument slot also receives each pass's result, and after the loop it
        // receives the whole result grid.
        CalcValue mainVal = vstack[stackbase];
        boolean isArray = false;
        int arrayRows = 1;
        int arrayCols = 1;
        // Save each argument and find the largest range or array among them
        for (int arg = 0; arg < stacksize; ++arg) {
            CalcValue val = altStack[arg];
            val.copyFrom(vstack[stackbase + arg]);
            int valType = (short) ((CellValue) val).type;
            switch(valType) {
            case 6:
                // Size comes from inclusive bounds, so rows 2..4 and columns 1..1 give a 3 by 1
                // area, which counts as an array; a single cell leaves isArray unchanged.
                int r1 = val.row2 - val.row1 + 1;
                int c1 = val.col2 - val.col1 + 1;
                if(r1 > 1 || c1 > 1) {
                    isArray = true;
                    if(r1 > arrayRows) {
                        arrayRows = r1;
                    }
                    if(c1 > arrayCols) {
                        arrayCols = c1;
                    }
                }
                break;
            case 9:
            case 10:
                isArray = true;
                // A type 9 value holds its grid in arrayValueB, and a type 10 value holds it in
                // arrayValue.
                Grid valArray = ((CellValue) val).type == 9?val.arrayValueB:val.arrayValue;
                r1 = valArray.getRowCount();
                c1 = valArray.getColumnCount();
                if(r1 > arrayRows) {
                    arrayRows = r1;
                }
                if(c1 > arrayCols) {
                    arrayCols = c1;
                }
                break;
            default:
                break;
            }
        }
        // Rows and columns are maximized separately, so a 3 by 1 argument and a 1 by 4 argument
        // give a 3 by 4 result.
        if(isArray) {
            boolean savedRecalc = context.recalcFlag;
            context.recalcFlag = true;
            boolean savedCallback = context.inCallback;
            context.inCallback = false;
            int savedRow = context.pendingDepth;
            int savedCol = context.lastGeneration;
            context.valueBuffer0.setSize(arrayRows, arrayCols);
            // Evaluate the rest of the expression once for every cell of the result array
            for (int row = 0; row < arrayRows; ++row) {
                context.pendingDepth = row;
                for (int col = 0; col < arrayCols; ++col) {
                    context.lastGeneration = col;
                    // The first pass uses the stack as it already is; later passes restore the
                    // arguments and the stack top, because the previous pass's following tokens
                    // consumed and overwrote them.
                    if(row != 0 || col != 0) {
                        for (int item = 0; item < stacksize; ++item) {
                            vstack[stackbase + item].copyFrom(altStack[item]);
                        }
                        context.stackTop = vstack[nextop];
                    }
                    context.currentOp = this.next;
                    this.next.apply(context);
                    // The following tokens leave their result in mainVal, which is resolved before
                    // being stored in the grid cell for this row and column.
                    mainVal.resolveValue(context);
                    context.valueBuffer0.getCell(row, col).assign(mainVal);
                }
            }
            // The caller's context settings are restored before the grid is copied into the result
            // slot, so later tokens see the state they had before this token ran.
            context.inCallback = savedCallback;
            context.recalcFlag = savedRecalc;
            context.pendingDepth = savedRow;
            context.lastGeneration = savedCol;
            mainVal.ensureArrayA().copyFrom(context.valueBuffer0);
        } else {
            context.currentOp = this.next;
            this.next.apply(context);
        }
    }

    public void writeBinary(RecordWriter writer) {
    }
}
