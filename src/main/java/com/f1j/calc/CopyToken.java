/*
 * Moves values between stack slots to finish a branching or array-selecting operation, then jumps
 * to its target token instead of falling through. The offset field picks the mode: zero jumps at
 * once, 32001 to 32003 merge two stacked arrays through copyRange, and higher codes merge three.
 * Any other value indexes back to a stacked chooser. That chooser's bit set either picks the
 * choice token to run next or, once every choice is passed, hands over to fillRange. Both helpers
 * leave their result as context.stackTop.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;
import com.f1j.spreadsheet.SheetCopier;

public class CopyToken extends Token {

    /**
     * Offsets from externalRefMin through externalRefMax use the two-array form of copyRange and
     * those above it the three-array form; noRef skips all work.
     */
    static short noRef = 0;
    static short externalRefMin = 32001;
    static short selfRefCode = 32002;
    static short externalRefMax = 32003;
    static short externalRefNext = 32004;
    static short externalRefLast = 32005;

    /**
     * Token to continue with when apply ends without choosing a branch; replaceNext keeps it in
     * step with chain edits.
     */
    public Token target;
    /**
     * Never set by the constructor, so a fresh token holds zero and apply jumps straight to
     * target.
     */
    short offset;

    public CopyToken() {
        super((short) 25, 0);
    }

    public void apply(CalcContext context) throws InterruptedException {
        if (offset != noRef) {
            if (offset >= externalRefMin) {
                if (offset <= externalRefMax) {
                    // With the self code and the peer's recalc flag set, nothing is copied and
                    // execution falls through to next rather than target.
                    if (offset == selfRefCode && context.stackTop.peer.isRecalcFlag()) {
                        context.currentOp = super.next;
                        return;
                    }
                    copyRange(context, context.stackTop.peer, context.stackTop, null);
                } else {
                    // In the three-array form the top value supplies fallbacks, its peer is the
                    // mask and the peer's peer is the condition array.
                    CalcValue topVal = context.stackTop;
                    CalcValue arrayVal = topVal.peer;
                    copyRange(context, arrayVal.peer, arrayVal, topVal);
                }
            } else {
                // Negative offsets are used by their magnitude, so -2 and 2 both look two slots
                // below the top's tag.
                int idx = offset;
                if (offset < 0) {
                    idx = -offset;
                }
                CalcValue source = context.cellStack[context.stackTop.tag - idx];
                ChooseOperator chooser = source.helper;
                // Each pass raises idx first and tests that bit. A set bit jumps to
                // choices[idx-1]; a clear bit pushes a cleared value for the skipped choice. With
                // idx 2 and four choices, bits 3 and 4 are tried before fillRange runs. An idx
                // already equal to the choice count goes straight to fillRange.
                while (idx++ != chooser.choices.length) {
                    if (((CellValue) source).text.isBitSet(idx)) {
                        context.currentOp = chooser.choices[idx - 1];
                        return;
                    }
                    (context.stackTop = context.stackTop.link).clear();
                }
                fillRange(context, source);
            }
        }
        context.currentOp = target;
    }

    /**
     * Each result cell holds a number that picks the stack slot that many places above the
     * result's tag, and the value at the same position in that slot's B array is copied in. A 1x3
     * source feeds every row of a 2x3 result. A 2x2 source into a 3x3 result leaves row 2 and
     * column 2 as error 7.
     */
    public void fillRange(CalcContext context, CalcValue resultValue) {
        Grid thisArray = resultValue.arrayValue;
        int rows = thisArray.getRowCount();
        int cols = thisArray.getColumnCount();
        ChooseOperator chooseOp = resultValue.helper;
        resultValue.helper = null;

        for (int r = rows; r-- > 0; ) {
            CellValue[] thisRow = thisArray.getRow(r);
            for (int c = cols; c-- > 0; ) {
                CellValue thisCell = thisRow[c];
                int indexValue = (int) thisCell.number;
                CalcValue sourceVal = context.cellStack[resultValue.tag + indexValue];
                sourceVal.useArrayB();
                Grid sourceArray = sourceVal.arrayValueB;
                int sourceRows = sourceArray.getRowCount();
                int sourceCols = sourceArray.getColumnCount();
                // Single rows or columns are repeated across the result
                int sourceRow = (sourceRows == 1) ? 0 : r;
                int sourceCol = (sourceCols == 1) ? 0 : c;
                if (sourceRow < sourceRows && sourceCol < sourceCols) {
                    CellValue sourceCell = sourceArray.getCell(sourceRow, sourceCol);
                    thisCell.assign(sourceCell);
                } else {
                    thisCell.setError((short) 7);
                }
            }
        }
        // Resetting the top to the result drops every value pushed above it during the choice loop
        // in apply.
        context.stackTop = resultValue;
    }

    /**
     * Builds the result in the mask's array. Where thisVal's condition cell is nonzero the mask
     * value stays; otherwise the cell takes zero or the matching value from theseVal. A condition
     * of {1, 0} with mask {5, 6} and no theseVal gives {5, 0}.
     */
    public void copyRange(CalcContext context, CalcValue thisVal, CalcValue maskVal, CalcValue theseVal) {
        Grid thisArray = thisVal.arrayValueB;
        maskVal.useArrayA();
        Grid maskArray = maskVal.arrayValue;
        Grid theseArray = null;
        int theseRows = 0;
        int theseCols = 0;
        if (theseVal != null) {
            theseVal.useArrayB();
            theseArray = theseVal.arrayValueB;
            theseRows = theseArray.getRowCount();
            theseCols = theseArray.getColumnCount();
        }
        // These sizes are read before setSize, so the repeat tests below use the mask's original
        // shape.
        int maskRows = maskArray.getRowCount();
        int maskCols = maskArray.getColumnCount();
        int thisRows = thisArray.getRowCount();
        int thisCols = thisArray.getColumnCount();
        maskArray.setSize(thisRows, thisCols);
        // Rows and columns are walked from last to first. Row 0 and column 0, the sources for
        // repeating a single row or column, are therefore still unchanged when later cells copy
        // from them.
        for (int r = thisRows; r-- > 0; ) {
            CellValue[] thisRow = thisArray.getRow(r);
            CellValue[] maskRow = maskArray.getRow(r);
            for (int c = thisCols; c-- > 0; ) {
                CellValue thisCell = thisRow[c];
                CellValue maskCell = maskRow[c];
                if (thisCell.number != 0.0) {
                    // Keep the mask array's value, repeating a single row or column
                    if (r >= maskRows || c >= maskCols) {
                        if ((r >= maskRows && maskRows != 1)
                                || (c >= maskCols && maskCols != 1)) {
                            maskCell.setError((short) 7);
                        } else {
                            int copyRow = (maskRows == 1) ? 0 : r;
                            int copyCol = (maskCols == 1) ? 0 : c;
                            CellValue maskCellField = maskArray.getCell(copyRow, copyCol);
                            maskCell.assign(maskCellField);
                        }
                    }
                } else if (theseVal == null) {
                    // No second array, so store zero
                    maskCell.type = 3;
                    maskCell.number = 0.0;
                } else {
                    // Copy value from these array
                    if (r >= theseRows || c >= theseCols) {
                        if ((r >= theseRows && theseRows != 1)
                                || (c >= theseCols && theseCols != 1)) {
                            maskCell.setError((short) 7);
                        } else {
                            int copyRow = (theseRows == 1) ? 0 : r;
                            int copyCol = (theseCols == 1) ? 0 : c;
                            CellValue theseCellField = theseArray.getCell(copyRow, copyCol);
                            maskCell.assign(theseCellField);
                        }
                    } else {
                        maskCell.assign(theseArray.getCell(r, c));
                    }
                }
            }
        }
        // The slots swap arrays: thisVal takes the built array with type 10 and becomes the stack
        // top, while maskVal keeps thisVal's old array with type 0.
        maskVal.arrayValue = thisVal.arrayValue;
        ((CellValue) maskVal).type = 0;
        thisVal.arrayValue = maskArray;
        ((CellValue) thisVal).type = 10;
        context.stackTop = thisVal;
    }

    /**
     * Also redirects the jump target, so a replaced token is not reached through target either.
     */
    @Override
    public void replaceNext(Token old, Token replacement) {
        super.replaceNext(old, replacement);
        if (target == old) {
            target = replacement;
        }
    }

    /**
     * The copy shares the same target token object rather than a copy of it.
     */
    @Override
    public Token copy(SheetCopier copier) {
        CopyToken copy = new CopyToken();
        copy.target = target;
        copy.offset = offset;
        return copy;
    }

    /**
     * Writes the type, the byte 8 and then the target token through addToken.
     */
    @Override
    public void writeBinary(RecordWriter out) {
        out.writeByteShort((short) super.type);
        out.writeByte(8);
        out.addToken(target, -1);
    }
}
