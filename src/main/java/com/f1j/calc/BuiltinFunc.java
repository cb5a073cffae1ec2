/*
 * Evaluates a family of worksheet functions: ranking, percentiles, medians, mode, trimmed means,
 * probability sums, least-squares fits and their trends, and the determinant, inverse and product
 * of matrices. One class serves them all, and its byte functionId picks a case in one of two
 * switch methods: evaluate, which reads a fixed argument layout, and evaluateWithArgs, which also
 * receives how many arguments were supplied. Arguments and result share one CalcValue array, and
 * the result is written back into acalcvalue[i], the slot of the first argument. Many cases only
 * create a helper object on first use, cache it in a CalcContext field and delegate to it; the
 * rest compute in place. The private helpers percentile and gaussJordanSolve serve the
 * order-statistic and matrix cases, and gaussJordanSolve keeps its pivot bookkeeping in index
 * buffers owned by the CalcContext.
 */
package com.f1j.calc;

import com.f1j.math.DecimalMath;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;

/**
 * Instances differ only in the code handed to BaseFunction and in functionId, so one class covers
 * every function listed in the no-argument constructor.
 */
public class BuiltinFunc extends BaseFunction {

    /**
     * Case selector for both switches. The same number means different work in evaluate and in
     * evaluateWithArgs, for example 4 delegates to a helper in one and ranks values in the other.
     * Cases 1 and 3 of evaluateWithArgs overwrite it with 0 or 2 for the length of a nested call
     * and then put it back.
     */
    byte functionId;

    /**
     * Builds one instance per supported function, pairing the code passed to BaseFunction with the
     * case number that runs it. Case numbers repeat across entries, for instance 0 with codes 49
     * and 311 and 1 with codes 315 and 50, because each number is looked up in whichever of the
     * two switch methods is invoked. Every entry sets the inherited flags field to 4128, except
     * the entries that set 4144.
     */
    BuiltinFunc() {
        BaseFunction f;
        f = new BuiltinFunc((short) 49, (byte) 0);
        f.flags = 4128;
        f = new BuiltinFunc((short) 311, (byte) 0);
        f.flags = 4128;
        f = new BuiltinFunc((short) 315, (byte) 1);
        f.flags = 4128;
        f = new BuiltinFunc((short) 309, (byte) 2);
        f.flags = 4128;
        f = new BuiltinFunc((short) 314, (byte) 3);
        f.flags = 4128;
        f = new BuiltinFunc((short) 307, (byte) 4);
        f.flags = 4128;
        f = new BuiltinFunc((short) 308, (byte) 5);
        f.flags = 4128;
        f = new BuiltinFunc((short) 312, (byte) 6);
        f.flags = 4128;
        f = new BuiltinFunc((short) 313, (byte) 7);
        f.flags = 4128;
        f = new BuiltinFunc((short) 325, (byte) 8);
        f.flags = 4128;
        f = new BuiltinFunc((short) 326, (byte) 9);
        f.flags = 4128;
        f = new BuiltinFunc((short) 331, (byte) 10);
        f.flags = 4128;
        f = new BuiltinFunc((short) 328, (byte) 11);
        f.flags = 4128;
        // This is the only entry using case 21; evaluate has no case 21 and falls to its default,
        // so the work for it is in evaluateWithArgs.
        f = new BuiltinFunc((short) 329, (byte) 21);
        f.flags = 4128;
        f = new BuiltinFunc((short) 327, (byte) 12);
        f.flags = 4128;
        f = new BuiltinFunc((short) 252, (byte) 13);
        f.flags = 4128;
        f = new BuiltinFunc((short) 50, (byte) 1);
        f.flags = 4128;
        f = new BuiltinFunc((short) 51, (byte) 2);
        f.flags = 4128;
        f = new BuiltinFunc((short) 52, (byte) 3);
        f.flags = 4128;
        f = new BuiltinFunc((short) 216, (byte) 4);
        f.flags = 4128;
        f = new BuiltinFunc((short) 317, (byte) 5);
        f.flags = 4128;
        f = new BuiltinFunc((short) 330, (byte) 6);
        f.flags = 4128;
        f = new BuiltinFunc((short) 319, (byte) 7);
        f.flags = 4128;
        f = new BuiltinFunc((short) 320, (byte) 8);
        f.flags = 4128;
        f = new BuiltinFunc((short) 322, (byte) 9);
        f.flags = 4128;
        f = new BuiltinFunc((short) 323, (byte) 10);
        f.flags = 4128;
        f = new BuiltinFunc((short) 227, (byte) 11);
        f.flags = 4128;
        // Codes 361 to 367 are the only entries given flags 4144, and each of them also sets
        // argFlags to 16.
        f = new BuiltinFunc((short) 362, (byte) 12);
        f.flags = 4144;
        f.argFlags = 16;
        f = new BuiltinFunc((short) 363, (byte) 13);
        f.flags = 4144;
        f.argFlags = 16;
        f = new BuiltinFunc((short) 269, (byte) 14);
        f.flags = 4128;
        f = new BuiltinFunc((short) 318, (byte) 15);
        f.flags = 4128;
        f = new BuiltinFunc((short) 361, (byte) 16);
        f.flags = 4144;
        f.argFlags = 16;
        f = new BuiltinFunc((short) 364, (byte) 17);
        f.flags = 4144;
        f.argFlags = 16;
        f = new BuiltinFunc((short) 366, (byte) 18);
        f.flags = 4144;
        f.argFlags = 16;
        f = new BuiltinFunc((short) 365, (byte) 19);
        f.flags = 4144;
        f.argFlags = 16;
        f = new BuiltinFunc((short) 367, (byte) 20);
        f.flags = 4144;
        f.argFlags = 16;
        f = new BuiltinFunc((short) 83, (byte) 14);
        f.flags = 4128;
        f = new BuiltinFunc((short) 163, (byte) 15);
        f.flags = 4128;
        f = new BuiltinFunc((short) 164, (byte) 16);
        f.flags = 4128;
        f = new BuiltinFunc((short) 165, (byte) 17);
        f.flags = 4128;
        f = new BuiltinFunc((short) 303, (byte) 20);
        f.flags = 4128;
        f = new BuiltinFunc((short) 304, (byte) 19);
        f.flags = 4128;
        f = new BuiltinFunc((short) 305, (byte) 18);
        f.flags = 4128;
    }

    /**
     * Passes the code to BaseFunction and stores the case selector. No other state is set here, so
     * flags and argFlags are whatever BaseFunction leaves until a caller assigns them, as the
     * no-argument constructor does.
     */
    public BuiltinFunc(short s, byte b) {
        super(s);
        this.functionId = b;
    }

    /**
     * Runs the function chosen by functionId on the arguments that start at acalcvalue[i] and
     * writes the result into acalcvalue[i]. A case that does not apply, such as a non-array input
     * to cases 14 to 16, breaks out and leaves that slot as it was.
     */
    public void evaluate(CalcContext calccontext, CalcValue acalcvalue[], int i) {
        switch(functionId) {

        case 0: // '\0'
            // Each helper is created on first use and kept in a CalcContext field, so later
            // evaluations with the same context reuse that instance. The cast that follows only
            // works if nothing stores a different type in the same field.
            if(calccontext.calcBuffer6 == null)
                calccontext.calcBuffer6 = new InterceptFunction();
            ((InterceptFunction)calccontext.calcBuffer6).evaluate(calccontext, acalcvalue, i);
            return;

        case 1: // '\001'
            if(calccontext.calcBuffer5 == null)
                calccontext.calcBuffer5 = new LinearFitBase();
            ((LinearFitBase)calccontext.calcBuffer5).evaluate(calccontext, acalcvalue, i);
            return;

        case 2: // '\002'
            if(calccontext.calcBuffer7 == null)
                calccontext.calcBuffer7 = new ForecastFunction();
            ((ForecastFunction)calccontext.calcBuffer7).evaluate(calccontext, acalcvalue, i);
            return;

        case 3: // '\003'
            if(calccontext.calcBuffer10 == null)
                calccontext.calcBuffer10 = new StandardErrorFunction();
            ((StandardErrorFunction)calccontext.calcBuffer10).evaluate(calccontext, acalcvalue, i);
            return;

        // Ids 4 and 6 run the same cached PearsonFunction with identical code.
        case 4: // '\004'
        case 6: // '\006'
            if(calccontext.calcBuffer8 == null)
                calccontext.calcBuffer8 = new PearsonFunction();
            ((PearsonFunction)calccontext.calcBuffer8).evaluate(calccontext, acalcvalue, i);
            return;

        case 5: // '\005'
            if(calccontext.calcBuffer4 == null)
                calccontext.calcBuffer4 = new CovarianceFunction();
            ((CovarianceFunction)calccontext.calcBuffer4).evaluate(calccontext, acalcvalue, i);
            return;

        case 7: // '\007'
            if(calccontext.calcBuffer9 == null)
                calccontext.calcBuffer9 = new RSquaredFunction();
            ((RSquaredFunction)calccontext.calcBuffer9).evaluate(calccontext, acalcvalue, i);
            return;

        case 8: // '\b'
            if(calccontext.numberCollector9 == null)
                calccontext.numberCollector9 = new LargeFunction();
            ((LargeFunction)calccontext.numberCollector9).evaluate(calccontext, acalcvalue, i);
            return;

        case 9: // '\t'
            if(calccontext.numberCollector10 == null)
                calccontext.numberCollector10 = new SmallFunction();
            ((SmallFunction)calccontext.numberCollector10).evaluate(calccontext, acalcvalue, i);
            return;

        case 10: // '\n'
            {
            // mean of the values left after trimming the given fraction from both ends
            if(calccontext.numberCollector1 == null)
                calccontext.numberCollector1 = new CountFunction();
            CalcValue calcvalue = acalcvalue[i];
            CalcValue calcvalue1 = acalcvalue[i + 1];
            ((CountFunction)calccontext.numberCollector1).evaluate(calccontext, acalcvalue, i, 1);
            // CountFunction, called with 1 as its last argument, leaves either an error in the
            // data slot or the collected numbers in row 0 of its arrayValue, with the column count
            // as their number. Type 4 marks an error whose code is held in number, and everything
            // below reads the numbers from row 0.
            if(calcvalue.type != 4) {
                // A trim fraction that cannot be resolved to a number goes to propagateError
                // instead of producing a value.
                if(!calcvalue1.resolveNumber(calccontext)) {
                    calccontext.propagateError(2, i);
                    return;
                }
                double d = calcvalue1.number;
                int l = calcvalue.arrayValue.getColumnCount();
                // A fraction outside 0 to 1 gives error 6. This is checked before the empty-data
                // test, so an out-of-range fraction on empty data still reports 6.
                if(d < 0.0D || d > 1.0D) {
                    calcvalue.setErrorCode((short) 6);
                    return;
                }
                if(l <= 0) {
                    calcvalue.setErrorCode((short) 2);
                    return;
                }
                sort(calcvalue.arrayValue.getRow(0), l, false);
                // k values are dropped from each end, rounding half the fraction times the count
                // down. Example: 10 values with fraction 0.25 give k = (int)1.25 = 1, so indices 1
                // to 8 are summed and divided by 8. Because the cut is symmetric, the result does
                // not depend on the sort direction.
                int k = (int)(d / 2D * l);
                int i1 = l - k;
                double d1 = 0.0D;
                CellValue acalccell[] = calcvalue.arrayValue.getRow(0);
                for(int j1 = k; j1 < i1; j1++)
                    d1 += acalccell[j1].number;

                int k1 = i1 - k;
                // Since k is at most half the count, nothing is left only when the fraction is
                // exactly 1 and the count is even: 2 values with fraction 1 give k = 1 and error
                // 2. An odd count with fraction 1 keeps its middle value, for instance 3 values
                // give k = 1 and one value.
                if(k1 <= 0) {
                    calcvalue.setErrorCode((short) 2);
                    return;
                }
                double d2 = d1 / k1;
                calcvalue.type = 1;
                calcvalue.number = d2;
                return;
            }
            if(calcvalue.type != 4)
                calcvalue.setErrorCode((short) 6);
            // Reached when collecting left an error in the result slot; that error stays as the
            // result.
            break;
            }

        case 11: // '\013'
            // percentile casts numberCollector1 without a null check, so each caller creates the
            // CountFunction first.
            if(calccontext.numberCollector1 == null)
                calccontext.numberCollector1 = new CountFunction();
            percentile(calccontext, acalcvalue, i);
            return;

        case 12: // '\f'
            {
            if(calccontext.numberCollector1 == null)
                calccontext.numberCollector1 = new CountFunction();
            CalcValue calcvalue7 = acalcvalue[i + 1];
            // The quartile number is overwritten in its own slot, so percentile then reads it as a
            // fraction. The floor keeps only the whole part: 3.7 becomes 3 and then 0.75.
            // Quartiles of 5 or more, or below 0, turn into fractions outside 0 to 1, which
            // percentile rejects with error 6.
            if(calcvalue7.resolveNumber(calccontext)) {
                // quartile number to percentile fraction
                calcvalue7.number = Math.floor(calcvalue7.number) * 0.25D;
                percentile(calccontext, acalcvalue, i);
                return;
            }
            calccontext.propagateError(2, i);
            return;
            }

        case 13: // '\r'
            if(calccontext.numberCollector8 == null)
                calccontext.numberCollector8 = new FrequencyFunction();
            ((FrequencyFunction)calccontext.numberCollector8).evaluate(calccontext, acalcvalue, i);
            return;

        case 14: // '\016'
            {
            CalcValue calcvalue6 = acalcvalue[i];
            // Transposes in place: the grid is resized to columns-by-rows and cell objects are
            // swapped across the diagonal. Both loops reach indices up to the larger dimension.
            // For a 2-by-3 grid the swaps are (0,1) with (1,0), (0,2) with (2,0) and (1,2) with
            // (2,1), so row 2 and column 2 must stay reachable after setSize.
            if(calcvalue6.useArrayA()) {
                Grid grid1 = calcvalue6.arrayValue;
                int k7 = grid1.getRowCount();
                int i9 = grid1.getColumnCount();
                grid1.setSize(i9, k7);
                int k10 = i9 <= k7 ? k7 : i9;
                int j11 = i9 <= k7 ? i9 : k7;
                for(int i12 = 0; i12 < j11; i12++) {
                    CellValue acalccell5[] = grid1.getRow(i12);
                    for(int j12 = i12 + 1; j12 < k10; j12++) {
                        CellValue calccell1 = acalccell5[j12];
                        CellValue acalccell6[] = grid1.getRow(j12);
                        acalccell5[j12] = acalccell6[i12];
                        acalccell6[i12] = calccell1;
                    }

                }

                return;
            }
            break;
            }

        case 15: // '\017'
            {
            CalcValue calcvalue1a = acalcvalue[i];
            // Only square grids of plain numbers are accepted. Any other shape gives error 3; a
            // cell that holds an error passes its own code on, and any other non-number gives
            // error 3.
            if(calcvalue1a.useArrayA()) {
                int k2a = calcvalue1a.arrayValue.getColumnCount();
                int l6a = calcvalue1a.arrayValue.getRowCount();
                if(l6a != k2a) {
                    calcvalue1a.setErrorCode((short) 3);
                    return;
                }
                for(int i5a = 0; i5a < l6a; i5a++) {
                    CellValue acalccell1a[] = calcvalue1a.arrayValue.getRow(i5a);
                    for(int k4a = 0; k4a < k2a; k4a++)
                        if(acalccell1a[k4a].type != 1) {
                            if(acalccell1a[k4a].type != 4)
                                calcvalue1a.setErrorCode((short) 3);
                            else
                                calcvalue1a.setErrorCode((short) (int) acalccell1a[k4a].number);
                            return;
                        }

                }

                // Mode -2 eliminates in place and returns the determinant without rebuilding the
                // inverse. It returns 0 when no pivot of at least 1e-12 remains, so nearly
                // singular matrices report exactly 0. The grid's contents no longer matter once
                // the slot becomes a number.
                double d7 = gaussJordanSolve(calccontext, calcvalue1a.arrayValue, null, 1E-012D, -2);
                calcvalue1a.type = 1;
                calcvalue1a.number = d7;
                return;
            }
            break;
            }

        case 16: // '\020'
            {
            CalcValue calcvalue = acalcvalue[i];
            // Errors in this case are reported inside a 1-by-1 array, whereas the determinant
            // above sets a plain error on the slot.
            if(calcvalue.useArrayA()) {
                int l2 = calcvalue.arrayValue.getColumnCount();
                int i7 = calcvalue.arrayValue.getRowCount();
                if(i7 != l2) {
                    calcvalue.setErrorCode((short) 3);
                    return;
                }
                for(int j5 = 0; j5 < i7; j5++) {
                    CellValue acalccell[] = calcvalue.arrayValue.getRow(j5);
                    for(int l4 = 0; l4 < l2; l4++)
                        if(acalccell[l4].type != 1) {
                            if(acalccell[l4].type != 4) {
                                calcvalue.setArrayCell(1, 1).getCell(0, 0).setError(3);
                                return;
                            }
                            short word0 = (short) (int) acalccell[l4].number;
                            calcvalue.setArrayCell(1, 1).getCell(0, 0).setError(word0);
                            return;
                        }

                }

                // Mode -1 leaves the inverse in the same grid and returns the determinant. A
                // return of 0 means a pivot fell below 1e-12, and the whole result is then
                // replaced by a 1-by-1 array holding error 6.
                if(gaussJordanSolve(calccontext, calcvalue.arrayValue, null, 1E-012D, -1) == 0.0D) {
                    calcvalue.setArrayCell(1, 1).getCell(0, 0).setError(6);
                    return;
                }
            }
            break;
            }

        case 17: // '\021'
            {
            CalcValue calcvalue1 = acalcvalue[i];
            CalcValue calcvalue9 = acalcvalue[i + 1];
            // Multiplies the first grid by the second and builds the product in the first grid's
            // storage. Example: a 2-by-3 times a 3-by-2 gives a 2-by-2, each row being that row
            // dotted with every column of the second grid.
            if(calcvalue1.useArrayA() && calcvalue9.useArrayA()) {
                Grid k3 = calcvalue1.arrayValue;
                int i6 = k3.getRowCount();
                int k6 = k3.getColumnCount();
                Grid grid2 = calcvalue9.arrayValue;
                // The inner dimensions must match, columns of the first against rows of the
                // second, otherwise the result is a 1-by-1 error 3.
                if(k6 != grid2.getRowCount()) {
                    calcvalue1.setArrayCell(1, 1).getCell(0, 0).setError(3);
                    return;
                }
                int j8 = grid2.getColumnCount();
                // Growing by one row and then setting the size back gives a scratch row at index
                // i6, outside the result's logical size, and the code below relies on getRow(i6)
                // still reaching it. The width becomes j8, while the row loops still read up to k6
                // columns of the original rows.
                k3.setSize(i6 + 1, j8);
                k3.setSize(i6, j8);
                // spare row used to hold one row of the product
                CellValue acalccell2[] = k3.getRow(i6);
                for(int l9 = 0; l9 < j8; l9++) {
                    CellValue calccell29 = acalccell2[l9];
                    calccell29.type = 1;
                    calccell29.number = 0.0D;
                }

                // The second operand is checked in full before any row of the first one changes.
                for(int i10 = 0; i10 < k6; i10++) {
                    CellValue acalccell3[] = grid2.getRow(i10);
                    for(int i11 = 0; i11 < j8; i11++)
                        if(acalccell3[i11].type != 1) {
                            if(acalccell3[i11].type != 4) {
                                calcvalue1.setArrayCell(1, 1).getCell(0, 0).setError(3);
                                return;
                            }
                            short word0 = (short) (int) acalccell3[i11].number;
                            calcvalue1.setArrayCell(1, 1).getCell(0, 0).setError(word0);
                            return;
                        }

                }

                // Each row of the first operand is checked and then replaced by its product row. A
                // bad cell in a later row is found after earlier rows have already been
                // overwritten, but the result is then replaced by the 1-by-1 error array anyway.
                for(int j10 = 0; j10 < i6; j10++) {
                    CellValue acalccell4[] = k3.getRow(j10);
                    for(int j11 = 0; j11 < k6; j11++)
                        if(acalccell4[j11].type != 1) {
                            if(acalccell4[j11].type != 4) {
                                calcvalue1.setArrayCell(1, 1).getCell(0, 0).setError(3);
                                return;
                            }
                            short word0 = (short) (int) acalccell4[j11].number;
                            calcvalue1.setArrayCell(1, 1).getCell(0, 0).setError(word0);
                            return;
                        }

                    for(int i9 = 0; i9 < j8; i9++) {
                        double d10 = 0.0D;
                        for(int j3 = 0; j3 < k6; j3++)
                            d10 += acalccell4[j3].number * grid2.getCell(j3, i9).number;

                        acalccell2[i9].number = d10;
                    }

                    // The products go through the scratch row because writing row j10 directly
                    // would overwrite entries that later columns of the same row still read in the
                    // inner sum.
                    for(int k11 = 0; k11 < j8; k11++) {
                        CellValue calccell32 = acalccell4[k11];
                        double d6 = acalccell2[k11].number;
                        calccell32.type = 1;
                        calccell32.number = d6;
                    }

                }

                return;
            }
            // If either operand is not an array, the error goes to propagateError instead of into
            // an error array.
            calccontext.propagateError(2, i);
            return;
            }

        case 18: // '\022'
            if(calccontext.calcBuffer1 == null)
                calccontext.calcBuffer1 = new SumX2PlusY2Function();
            ((SumX2PlusY2Function)calccontext.calcBuffer1).evaluate(calccontext, acalcvalue, i);
            return;

        case 19: // '\023'
            if(calccontext.calcBuffer2 == null)
                calccontext.calcBuffer2 = new SumX2MinusY2Function();
            ((SumX2MinusY2Function)calccontext.calcBuffer2).evaluate(calccontext, acalcvalue, i);
            return;

        case 20: // '\024'
            if(calccontext.calcBuffer3 == null)
                calccontext.calcBuffer3 = new DevSqFunction();
            ((DevSqFunction)calccontext.calcBuffer3).evaluate(calccontext, acalcvalue, i);
            return;

        default:
            break;
        }
    }

    /**
     * Same dispatch as evaluate, but j gives the number of arguments supplied, so trailing
     * arguments at positions j and above are ignored and defaults apply. The result goes into
     * acalcvalue[i]. Slots i+1 onward also serve as scratch, and several cases leave them changed.
     */
    public void evaluateWithArgs(CalcContext calccontext, CalcValue acalcvalue[], int i, int j) {
        // true for the exponential fits, which work on the logarithm of y
        boolean flag1 = false;
        switch(functionId) {

        // Case 3 sets flag1 and falls through into case 1, so both run the same trend code.
        case 3: // '\003'
            flag1 = true;

        case 1: // '\001'
            {
            CalcValue calcvalue7 = acalcvalue[i];
            CalcValue calcvalue9 = acalcvalue[i + 1];
            CalcValue calcvalue11 = acalcvalue[i + 2];
            CalcValue calcvalue13 = acalcvalue[i + 3];
            // Slots are i for known y, i+1 for known x, i+2 for new x and i+3 for the constant
            // flag. The case proceeds only when y is an array and a supplied fourth argument
            // passes one of the two checkBooleanOr tests; otherwise it returns without computing.
            if(calcvalue7.useArrayA() && (j < 4 || calcvalue13.checkBooleanOr(calccontext, true, true) || calcvalue13.checkBooleanOr(calccontext, false, false))) {
                Grid grid1 = calcvalue7.arrayValue;
                int k2 = grid1.getRowCount();
                int j4 = grid1.getColumnCount();
                int i5 = 0;
                int j3 = 0;
                // A supplied x that is not an array breaks out of the switch and leaves the result
                // slot as it was. Type 0 counts as an omitted argument.
                if(j >= 2 && calcvalue9.type != 0)
                    if(calcvalue9.useArrayA()) {
                        i5 = calcvalue9.arrayValue.getRowCount();
                        j3 = calcvalue9.arrayValue.getColumnCount();
                    } else {
                        break;
                    }
                Grid grid5 = calcvalue9.arrayValue;
                // Without known x, the slot gets a grid shaped like y, filled 1, 2, 3 and so on in
                // row order. A 2-by-3 y gives rows 1 2 3 and 4 5 6.
                if(i5 == 0) {
                    grid5 = calcvalue9.setArrayCell(k2, j4);
                    for(int i7 = 0; i7 < k2; i7++) {
                        CellValue acalccell3[] = grid5.getRow(i7);
                        for(int l7 = 0; l7 < j4; l7++) {
                            CellValue calccell5 = acalccell3[l7];
                            double d13 = i7 * j4 + l7 + 1;
                            calccell5.type = 1;
                            calccell5.number = d13;
                        }

                    }

                    i5 = k2;
                    j3 = j4;
                }
                int k4 = 0;
                int i6 = 0;
                if(j >= 3 && calcvalue11.type != 0)
                    if(calcvalue11.useArrayA()) {
                        k4 = calcvalue11.arrayValue.getRowCount();
                        i6 = calcvalue11.arrayValue.getColumnCount();
                    } else {
                        break;
                    }
                // Without new x, the known x values are copied into the new-x slot, so the trend
                // is evaluated at the known points.
                if(k4 == 0) {
                    Grid grid7 = calcvalue11.setArrayCell(i5, j3);
                    for(int j7 = 0; j7 < i5; j7++) {
                        CellValue acalccell4[] = grid7.getRow(j7);
                        CellValue acalccell6[] = grid5.getRow(j7);
                        for(int k7 = 0; k7 < j3; k7++)
                            acalccell4[k7].assign(acalccell6[k7]);

                    }

                    k4 = i5;
                    i6 = j3;
                }
                Grid grid6 = calcvalue11.arrayValue;
                // A single-row y needs new x shaped exactly like known x. A single-column y needs
                // new x with known x's column count and y's row count. A two-dimensional y needs
                // as many new-x cells as y has cells. A 1-by-1 y must meet both of the first two
                // rules, and any mismatch gives a 1-by-1 error 4.
                if(k2 == 1 && (k4 != i5 || i6 != j3) || j4 == 1 && (i6 != j3 || k4 != k2) || k2 > 1 && j4 > 1 && j4 * k2 != i6 * k4) {
                    calcvalue7.setArrayCell(1, 1).getCell(0, 0).setError(4);
                    return;
                }
                // Every new-x cell must be a plain number, else error 6, and this is checked
                // before any slot is rearranged.
                for(int l6 = 0; l6 < k4; l6++) {
                    CellValue acalccell[] = grid6.getRow(l6);
                    for(int k6 = 0; k6 < i6; k6++)
                        if(acalccell[k6].type != 1) {
                            calcvalue7.setArrayCell(1, 1).getCell(0, 0).setError(6);
                            return;
                        }

                }

                // grid6 keeps the new-x grid while its slot is emptied, so the fit can take that
                // slot as its constant flag.
                calcvalue11.arrayValue = null;
                calcvalue11.clear();
                // With four arguments, the flag is stored as type 3 holding 1 or 0, any nonzero
                // number counting as true, and j drops to 3. With three arguments, j drops to 2,
                // so the emptied slot is never read and the fit keeps its default of a constant
                // term.
                if(j == 4) {
                    boolean flag4 = calcvalue13.number != 0.0D;
                    calcvalue11.type = 3;
                    calcvalue11.number = flag4 ? 1.0D : 0.0D;
                    j = 3; // the constant flag moves into the third argument
                } else
                if(j == 3)
                    j = 2;
                // functionId is an instance field, so it is switched for the nested call and
                // restored right after. Because j is at most 3 here, the fit writes only the
                // coefficient row into the y slot, with the constant last.
                byte byte0 = functionId;
                functionId = flag1 ? ((byte) (2)) : ((byte) (0)); // run the matching fit for the coefficients
                evaluateWithArgs(calccontext, acalcvalue, i, j);
                functionId = byte0;
                // An error result, or an array whose first cell is an error, is left as the
                // answer.
                if(calcvalue7.type == 4)
                    break;
                if(calcvalue7.type >= 9 && calcvalue7.type <= 10
                        && (calcvalue7.type == 9 ? calcvalue7.arrayValueB : calcvalue7.arrayValue).getCell(0, 0).type == 4)
                    break;
                // grid4 keeps the coefficient row and is handed to the known-x slot. The result
                // slot takes the known-x grid before setArrayCell builds the output, and the
                // coefficients are read from grid4 throughout.
                Grid grid4 = calcvalue7.arrayValue;
                calcvalue7.arrayValue = calcvalue9.arrayValue;
                calcvalue9.arrayValue = grid4;
                // Output shape: the rows of new x, or 1 when y is a single row, and the columns of
                // new x, or 1 when y is a single column.
                int i8 = k2 != 1 ? k4 : 1;
                int j8 = j4 != 1 ? i6 : 1;
                Grid grid8 = calcvalue7.setArrayCell(i8, j8);
                // For a two-dimensional y, the fit flattened x to one variable, so the coefficient
                // row is just the slope followed by the constant.
                boolean flag5 = k2 > 1 && j4 > 1;
                CellValue acalccell1[] = grid4.getRow(0); // array with coefficients
                // The fit stores coefficients with the last variable first and the constant at
                // index k8, so variable t uses index k8-(t+1). Example: linear coefficients 2 and
                // 5 with new x 3 give 2*3+5 = 11; the exponential form with 1.5 and 4 at x 2 gives
                // 1.5^2*4 = 9.
                int k8 = grid4.getColumnCount() - 1;
                for(int k9 = 0; k9 < i8; k9++) {
                    for(int k10 = 0; k10 < j8; k10++) {
                        double d3;
                        if(flag1) {
                            double d = 1.0D;
                            if(flag5) {
                                d3 = Math.pow(acalccell1[0].number, grid6.getCell(k9, k10).number) * acalccell1[1].number;
                            } else {
                                // A single-column y reads its variables across the row of new x,
                                // and a single-row y reads them down the column. The linear branch
                                // below does the same.
                                if(j4 == 1) {
                                    for(int i11 = 0; i11 < k8; i11++)
                                        d *= Math.pow(acalccell1[k8 - (i11 + 1)].number, grid6.getCell(k9, i11).number);

                                } else {
                                    for(int j11 = 0; j11 < k8; j11++)
                                        d *= Math.pow(acalccell1[k8 - (j11 + 1)].number, grid6.getCell(j11, k10).number);

                                }
                                d3 = d * acalccell1[k8].number;
                            }
                        } else
                        if(flag5) {
                            d3 = acalccell1[0].number * grid6.getCell(k9, k10).number + acalccell1[1].number;
                        } else {
                            double d = 0.0D;
                            if(j4 == 1) {
                                for(int k11 = 0; k11 < k8; k11++)
                                    d += acalccell1[k8 - (k11 + 1)].number * grid6.getCell(k9, k11).number;

                            } else {
                                for(int l11 = 0; l11 < k8; l11++)
                                    d += acalccell1[k8 - (l11 + 1)].number * grid6.getCell(l11, k10).number;

                            }
                            d3 = d + acalccell1[k8].number;
                        }
                        CellValue calccell = grid8.getCell(k9, k10);
                        calccell.type = 1;
                        calccell.number = d3;
                    }

                }

                return;
            } else {
                return;
            }
            }

        case 2: // '\002'
            flag1 = true;

        case 0: // '\0'
            {
            CalcValue calcvalue = acalcvalue[i];
            CalcValue calcvalue6 = acalcvalue[i + 1];
            CalcValue calcvalue8 = acalcvalue[i + 2];
            CalcValue calcvalue10 = acalcvalue[i + 3];
            calcvalue.useArrayA();
            // Slots are i for y and the result, i+1 for x, i+2 for the constant flag and i+3 for
            // the statistics flag. The fit runs only when each supplied flag passes one of the two
            // checkBooleanOr tests; otherwise it returns without computing.
            if((j < 3 || calcvalue8.checkBooleanOr(calccontext, true, true) || calcvalue8.checkBooleanOr(calccontext, false, false))
                    && (j < 4 || calcvalue10.checkBooleanOr(calccontext, true, true) || calcvalue10.checkBooleanOr(calccontext, false, false))) {
                Grid grid = calcvalue.arrayValue;
                int i4 = grid.getRowCount();
                int i3 = grid.getColumnCount();
                // Rows 0 and 2 of the y grid are working rows. Row 0 receives the flattened y
                // values and, after solve, the coefficients. Row 2 keeps a copy of y that the
                // checks, the logarithm and the statistics use.
                grid.setSize(3, i3 * i4);
                int k3; // number of data points
                // y values spread over several rows are laid out in row 0 column by column
                if(i4 > 1) {
                    k3 = i4;
                    grid.setSize(3, i3 * k3);
                    CellValue acalccell8[] = grid.getRow(0);
                    // The y value at row r and column c lands at index c + r*i3, so a 2-by-2 y of
                    // a b over c d becomes a, b, c, d. The writes fall at indices of i3 or more,
                    // past the original row 0 data.
                    for(int k5 = 0; k5 < i3; k5++) {
                        for(int k2 = 0; k2 < k3; k2++)
                            acalccell8[k5 + k2 * i3].assign(grid.getCell(k2, k5));

                    }

                } else {
                    k3 = i3;
                }
                CellValue calccell[] = grid.cells[0];
                CellValue calccell11[] = grid.cells[2];
                for(int l3 = i3 * i4; l3-- > 0;)
                    calccell11[l3].assign(calccell[l3]); // keep the y values in row 2

                Grid grid8;
                int k8; // number of x columns
                // j - number of parameters in stack
                if(j < 2 || calcvalue6.type == 0) {
                    k8 = 1;
                    grid8 = calcvalue6.setArrayCell(k3 * i3, 1); // default x values 1, 2, 3, ...
                    CellValue acalccell13[][] = grid8.cells;
                    for(int l6 = k3 * i3; l6 > 0; l6--) {
                        CellValue calccell8 = acalccell13[l6 - 1][0];
                        double d8 = l6;
                        calccell8.type = 1;
                        calccell8.number = d8;
                    }

                } else {
                    // An x that is present but not an array gives error 3.
                    if(!calcvalue6.useArrayA()) {
                        calcvalue.setArrayCell(1, 1).getCell(0, 0).setError(3);
                        return;
                    }
                    grid8 = calcvalue6.arrayValue;
                    int l7 = grid8.getRowCount();
                    k8 = grid8.getColumnCount();
                    // A two-dimensional y needs as many x cells as y cells. A single-column y
                    // needs x with the same row count, and a single-row y needs x with the same
                    // column count. Otherwise the result is error 4.
                    if(i3 > 1 && i4 > 1 && k8 * l7 != i3 * i4 || i3 == 1 && i4 != l7 || i4 == 1 && i3 != k8) {
                        calcvalue.setArrayCell(1, 1).getCell(0, 0).setError(4);
                        return;
                    }
                    // x is flattened to one column when y is two-dimensional and x has several
                    // columns, or when y and x are both single rows. Walking backwards means every
                    // target cell was already read or is the cell itself. Example: p q over r s
                    // becomes p, q, r, s down column 0.
                    if(i3 > 1 && i4 > 1 && k8 > 1 || i3 > 1 && i4 == 1 && l7 == 1) {
                        grid8.setSize(l7 * k8, 1);
                        for(int l8 = l7 - 1; l8 >= 0; l8--) {
                            for(int l9 = k8 - 1; l9 >= 0; l9--)
                                grid8.getCell(l9 + l8 * k8, 0).assign(grid8.getCell(l8, l9));

                        }

                        k8 = 1;
                    }
                }
                // From here on, k3 is the number of data points for both y layouts.
                if(i4 > 1)
                    k3 *= i3;
                boolean flag6; // fit with a constant term
                // The constant and statistics flags count as set only when their number is exactly
                // 1.
                if(j < 3)
                    flag6 = true;
                else
                    flag6 = calcvalue8.number == 1.0D;
                boolean flag7; // return the additional statistics
                if(j < 4)
                    flag7 = false;
                else
                    flag7 = calcvalue10.number == 1.0D;
                // The constant is fitted as one more x column of 1s, placed last.
                if(flag6) {
                    grid8.setSize(k3, k8 + 1);
                    for(int i9 = 0; i9 < k3; i9++) {
                        CellValue calccell23 = grid8.getCell(i9, k8);
                        calccell23.type = 1;
                        calccell23.number = 1.0D;
                    }

                    k8++;
                }
                // Rows j9 onward will hold a copy of the x rows for the statistics. Growing and
                // then shrinking keeps those rows in storage outside the logical size. Rows k3 to
                // k3+k8 in between are read back after decompose.
                int j9 = k3 + k8 + 2;
                grid8.setSize(j9 + k3, k8);
                grid8.setSize(k3, k8);
                for(int i10 = 0; i10 < k3; i10++) {
                    CellValue calccell41 = grid.getCell(2, i10); // use row 2 for y values
                    if(calccell41.type != 1) {
                        calcvalue.setArrayCell(1, 1).getCell(0, 0).setError(3);
                        return;
                    }
                    // For the exponential fit, a y of 0 or less has no logarithm and gives error
                    // 6. Row 2 is overwritten with the logarithms.
                    if(flag1) {
                        if(calccell41.number <= 0.0D) {
                            calcvalue.setArrayCell(1, 1).getCell(0, 0).setError(6);
                            return;
                        }
                        calccell41.number = Math.log(calccell41.number);
                    }
                    CellValue acalccell16[] = grid8.getRow(i10);
                    CellValue acalccell19[] = grid8.getRow(i10 + j9); // copy of the x values
                    for(int j10 = 0; j10 < k8; j10++) {
                        if(acalccell16[j10].type != 1) {
                            calcvalue.setArrayCell(1, 1).getCell(0, 0).setError(3);
                            return;
                        }
                        acalccell19[j10].assign(acalccell16[j10]);
                    }

                }

                // A nonzero status from DecimalMath.decompose gives error 6.
                if(DecimalMath.decompose(grid8) != 0) {
                    calcvalue.setArrayCell(1, 1).getCell(0, 0).setError(6);
                    return;
                }
                double d1 = 0.0D;
                // After decompose, row k3 is read as k8 weights and rows k3+1 to k3+k8 as a square
                // block, and both feed the covariance below. With a largest weight of 4.0, the
                // cutoff becomes 4e-12.
                CellValue acalccell20[] = grid8.getRow(k3);
                for(int j11 = 0; j11 < k8; j11++) {
                    double d12 = Math.abs(acalccell20[j11].number);
                    if(d12 > d1)
                        d1 = d12;
                }

                // values negligible against the largest one are treated as zero
                d1 *= 1E-012D;
                for(int l11 = 0; l11 < k8; l11++)
                    if(Math.abs(acalccell20[l11].number) < d1)
                        acalccell20[l11].number = 0.0D;

                // solve gets the decomposed grid8 and the y grid. The coefficients are then read
                // from row 0 of the y grid in x-column order, with the constant column last.
                DecimalMath.solve(grid8, grid);
                if(!flag7) {
                    // Without a constant, a zero coefficient is appended, so the row always ends
                    // with the constant term.
                    int i11 = !flag6 ? k8 + 1 : k8;
                    grid.setSize(1, i11);
                    if(!flag6) {
                        CellValue calccell25 = grid.getCell(0, i11 - 1);
                        calccell25.type = 1;
                        calccell25.number = 0.0D;
                    }
                    CellValue acalccell17[] = grid.getRow(0);
                    int k11 = 0;
                    int i12;
                    // Reversing entries 0 to i11-2 puts the x coefficients in reverse column order
                    // while the constant stays at the end: c1, c2, b becomes c2, c1, b.
                    for(i12 = i11 - 2; k11 < i12; i12--) {
                        CellValue calccell12 = acalccell17[i12];
                        acalccell17[i12] = acalccell17[k11];
                        acalccell17[k11] = calccell12;
                        k11++;
                    }

                    // The exponential fit turns logarithms back into bases, and the appended 0 of
                    // a fit without a constant becomes exp(0) = 1.
                    if(flag1)
                        for(int j12 = 0; j12 < i11; j12++) {
                            CellValue calccell34 = grid.getCell(0, j12);
                            calccell34.number = Math.exp(calccell34.number);
                        }

                    return;
                }
                double d2 = 0.0D;
                double d14 = 0.0D;
                double d15 = 0.0D;
                double d16 = 0.0D;
                double d22 = 0.0D;
                double d23 = 0.0D;
                // Row 2 holds the y values, logged for the exponential fit, so all of that fit's
                // statistics are on the log scale. The fitted values use the x copy at rows j9
                // onward, not rows 0 to k3-1.
                CellValue acalccell27[] = grid.getRow(2);
                CellValue acalccell29[] = grid.getRow(0);
                for(int k12 = 0; k12 < k3; k12++) {
                    double d17 = 0.0D;
                    double d24 = acalccell27[k12].number; // y value
                    CellValue acalccell32[] = grid8.getRow(j9 + k12); // x values
                    for(int i11 = 0; i11 < k8; i11++)
                        d17 += acalccell32[i11].number * acalccell29[i11].number; // fitted y

                    d14 += d24 * d17;
                    d15 += d24; // sum of y
                    d23 += d24 * d24; // sum of y^2
                    d16 += d17;
                    d22 += d17 * d17;
                    d17 = d24 - d17;
                    d2 += d17 * d17; // residual sum of squares
                }

                // The result grows to five statistics rows. The top-left k8-by-k8 block of grid8
                // is then overwritten with the coefficient covariance factor.
                grid.setSize(5, k8);
                int i13 = k3 + 1;
                for(int l12 = 0; l12 < k8; l12++) {
                    // Entry (a, b) is the sum, over each weight w, of block[a][w]*block[b][w]/w^2,
                    // with the block starting at row k3+1. Weights zeroed above are skipped, so
                    // those directions add nothing. Filling both triangles gives a symmetric
                    // matrix.
                    for(int j13 = 0; j13 <= l12; j13++) {
                        double d25 = 0.0D;
                        for(int i14 = 0; i14 < k8; i14++)
                            if(acalccell20[i14].number != 0.0D)
                                d25 += (grid8.getCell(i13 + l12, i14).number * grid8.getCell(i13 + j13, i14).number) / (acalccell20[i14].number * acalccell20[i14].number);

                        CellValue calccell17 = grid8.getCell(l12, j13); // fill both upper and lower
                        CellValue calccell26 = grid8.getCell(j13, l12);
                        calccell26.number = d25;
                        calccell17.number = d25;
                    }

                }

                // Rows 2 to 4 hold pairs of values, so at least two columns are needed even when
                // only one coefficient was fitted.
                if(k8 < 2)
                    grid.setSize(5, 2);

                // With n points and k8 fitted columns, the residual degrees of freedom are n-k8.
                // Example: 5 points, one x and a constant give k8 = 2 and 3 degrees of freedom.
                double d18 = Math.sqrt(d2 / (double)(k3 - k8)); // standard error of y
                CellValue calccell35 = grid.getCell(2, 1);
                calccell35.type = 1;
                calccell35.number = d18;
                for(int j14 = 0; j14 < k8; j14++) {
                    CellValue calccell20 = grid.getCell(1, j14);
                    double d26 = Math.sqrt(grid8.getCell(j14, j14).number) * d18;
                    calccell20.type = 1;
                    calccell20.number = d26;
                }

                grid.getCell(3, 1).setNumber(k3 - k8); // degrees of freedom
                // The total sum of squares is taken about the mean of y whether or not a constant
                // was fitted.
                double d19 = d23 - (d15 * d15) / (double)k3; // total sum of squares
                CellValue calccell27 = grid.getCell(4, 0);
                double d27 = d19 - d2;
                calccell27.type = 1;
                calccell27.number = d27;
                CellValue calccell28 = grid.getCell(4, 1);
                calccell28.type = 1;
                calccell28.number = d2;
                double d20 = 1.0D - d2 / d19;
                CellValue calccell36 = grid.getCell(2, 0);
                calccell36.type = 1;
                calccell36.number = d20;
                // The F statistic divides by 1 - r², so an r² within 1e-12 of 1 gives error 6
                // instead. The numerator's degrees of freedom leave out the constant column: r² =
                // 0.9 with one x, a constant and 5 points gives F = (0.9/1)/(0.1/3) = 27.
                if(Math.abs(1.0D - d20) > 1E-012D) {
                    CellValue calccell29 = grid.getCell(3, 0);
                    double d28 = (d20 / (double)(k8 - (flag6 ? 1 : 0))) / ((1.0D - d20) / (double)(k3 - k8));
                    calccell29.type = 1;
                    calccell29.number = d28;
                } else {
                    grid.getCell(3, 0).setErrorCode((short)6);
                }
                // Without a constant, the zero constant column is appended after the statistics,
                // with error 7 in place of its standard error.
                if(!flag6) {
                    k8++;
                    grid.setSize(5, k8);
                    CellValue calccell30 = grid.getCell(0, k8 - 1);
                    calccell30.type = 1;
                    calccell30.number = 0.0D;
                    grid.getCell(1, k8 - 1).setErrorCode((short)7);
                }
                CellValue acalccell31[] = grid.getRow(0);
                CellValue acalccell33[] = grid.getRow(1);
                int k13 = 0;
                int j15;
                // Coefficients and their standard errors are reversed together, so each error
                // stays under its coefficient and the constant column stays last.
                for(j15 = k8 - 2; k13 < j15; j15--) {
                    CellValue calccell14 = acalccell31[j15];
                    acalccell31[j15] = acalccell31[k13];
                    acalccell31[k13] = calccell14;
                    calccell14 = acalccell33[j15];
                    acalccell33[j15] = acalccell33[k13];
                    acalccell33[k13] = calccell14;
                    k13++;
                }

                if(flag1)
                    for(int l13 = 0; l13 < k8; l13++) {
                        CellValue calccell37 = grid.getCell(0, l13);
                        calccell37.number = Math.exp(calccell37.number);
                    }

                // Only the first two columns of rows 2 to 4 carry statistics; every further column
                // there gets error 7.
                for(int i15 = 2; i15 < k8; i15++) {
                    grid.getCell(2, i15).setErrorCode((short)7);
                    grid.getCell(3, i15).setErrorCode((short)7);
                    grid.getCell(4, i15).setErrorCode((short)7);
                }

                return;
            }
            return;
            }

        case 4: // '\004'
            {
            if(calccontext.numberCollector1 == null)
                calccontext.numberCollector1 = new CountFunction();
            // Slots are i for the value or array to rank and the result, i+1 for the reference
            // data and i+2 for the optional order.
            CalcValue calcvalue = acalcvalue[i];
            CalcValue calcvalue1 = acalcvalue[i + 1];
            CalcValue calcvalue2 = acalcvalue[i + 2];
            boolean flag = false; // ascending order
            // Any nonzero order sets flag, and sort is later called with its negation.
            if(j == 3) {
                if(!calcvalue2.resolveNumber(calccontext)) {
                    calccontext.propagateError(j, i);
                    return;
                }
                flag = calcvalue2.number != 0.0D;
            }
            calcvalue1.storeArray();
            boolean flag9 = calcvalue.type == 9 || calcvalue.type == 10;
            Grid grid10 = null;
            if(!flag9 && !calcvalue.resolveNumber(calccontext)) {
                if(!calcvalue.resolveNumber(calccontext)) {
                    calccontext.propagateError(j, i);
                    return;
                }
            } else
            if(flag9) {
                // A type 9 argument is copied from arrayValueB into arrayValue, using a fresh Grid
                // when both fields share one grid or arrayValue is null. This way the conversions
                // and ranks written below do not land in arrayValueB.
                if(calcvalue.type == 9) {
                    if(calcvalue.arrayValueB == calcvalue.arrayValue || calcvalue.arrayValue == null)
                        calcvalue.arrayValue = new Grid();
                    calcvalue.arrayValue.copyFrom(calcvalue.arrayValueB);
                }
                grid10 = calcvalue.arrayValue;
                for(int j13 = 0; j13 < grid10.getRowCount(); j13++) {
                    for(int i14 = 0; i14 < grid10.getColumnCount(); i14++) {
                        // Each cell is converted to a number with the book's group; one failure
                        // gives error 6 for the whole result.
                        if(!grid10.getCell(j13, i14).toNumber(calccontext.currentSheet.getBook().getGroup())) {
                            calcvalue.setErrorCode((short) 6);
                            return;
                        }
                    }

                }

                // Type 10 makes the result the arrayValue grid, whose cells are overwritten with
                // ranks below.
                calcvalue.type = 10;
            } else
            if(calcvalue.type != 1) {
                calcvalue.setErrorCode((short) 7);
                return;
            }
            ((CountFunction)calccontext.numberCollector1).evaluate(calccontext, acalcvalue, i + 1, 1);
            // The collector gathers the reference numbers into row 0 of slot i+1 and records how
            // many in its count field. An error there is copied into the result.
            if(calcvalue1.type == 4) {
                calcvalue.setErrorCode((short) (int) calcvalue1.number);
                return;
            }
            int k9 = ((CountFunction)calccontext.numberCollector1).count;
            // The rank is one more than the position of the first exactly equal value in the
            // sorted data, so ties share a rank. If the sorted row reads 9, 7, 7, 3, a value of 7
            // gets rank 2.
            if(k9 > 0) {
                CellValue acalccell[] = calcvalue1.arrayValue.getRow(0);
                sort(acalccell, k9, !flag);
                // The !flag9 conditions let a single value run the body once and return from
                // inside it, while an array has every cell ranked in place.
                for(int k13 = 0; !flag9 || k13 < grid10.getRowCount(); k13++) {
                    for(int k14 = 0; !flag9 || k14 < grid10.getColumnCount(); k14++) {
                        CellValue calccell30 = flag9 ? grid10.getCell(k13, k14) : calcvalue;
                        double d11 = calccell30.number;
                        int l11;
                        for(l11 = 0; l11 < k9 && acalccell[l11].number != d11; l11++) {
                        }
                        // A value missing from the data gets error 7. In an array only that cell
                        // gets it, and the other cells are still ranked.
                        if(l11 >= k9) {
                            calccell30.setErrorCode((short)7);
                            if(!flag9)
                                return;
                        } else {
                            double d12 = l11 + 1;
                            calccell30.type = 1;
                            calccell30.number = d12;
                            if(!flag9)
                                return;
                        }
                    }

                }

                return;
            }
            if(calcvalue1.type == 4) {
                calcvalue.setErrorCode((short) (int) calcvalue1.number);
                return;
            }
            // A reference with no numbers gives error 3.
            calcvalue.setErrorCode((short) 3);
            return;
            }

        case 5: // '\005'
            {
            // Slots are i for the values and the result, i+1 for the probabilities, i+2 for the
            // lower limit and i+3 for the optional upper limit.
            CalcValue calcvalue = acalcvalue[i];
            CalcValue calcvalue1 = acalcvalue[i + 1];
            CalcValue calcvalue2 = acalcvalue[i + 2];
            CalcValue calcvalue3 = acalcvalue[i + 3];
            if(calcvalue.useArrayA() && calcvalue1.useArrayA() && calcvalue2.resolveNumber(calccontext) && (j < 4 || calcvalue3.resolveNumber(calccontext))) {
                Grid grid = calcvalue.arrayValue;
                Grid grid1 = calcvalue1.arrayValue;
                int k = grid.getRowCount();
                int l = grid1.getRowCount();
                int i1 = grid.getColumnCount();
                int j1 = grid1.getColumnCount();
                // Only the cell counts must agree, not the shapes. Both grids are walked in row
                // order with separate indices, so a 1-by-4 and a 2-by-2 pair up cell by cell.
                if(k * i1 != l * j1) {
                    calcvalue.setErrorCode((short) 7);
                    return;
                }
                double d = calcvalue2.number;
                // Without an upper limit, only values equal to the lower limit count. A lower
                // limit above the upper one matches nothing and gives 0.
                double d1 = j == 4 ? calcvalue3.number : calcvalue2.number;
                int k1 = 0;
                int l1 = 0;
                int i2 = 0;
                int j2 = 0;
                double d2 = 0.0D; // sum of all probabilities
                double d3 = 0.0D; // sum of probabilities within the limits
                while(true) {
                    CellValue calccell = grid.getCell(k1, l1);
                    CellValue calccell1 = grid1.getCell(i2, j2);
                    // A non-number in either grid, or a probability not above 0 or above 1, ends
                    // the walk with error 6.
                    if(calccell.type != 1 || calccell1.type != 1 || calccell1.number <= 0.0D || calccell1.number > 1.0D)
                        break;
                    double d4 = grid1.getCell(i2, j2).number;
                    d2 += d4;
                    double d5 = calccell.number;
                    if(d5 >= d && d5 <= d1)
                        d3 += d4;
                    if(++l1 >= i1) {
                        l1 = 0;
                        if(++k1 >= k) {
                            // After the last value cell, the probabilities must sum to 1 within a
                            // narrow band, else error 6. Example: values 1, 2, 3 with 0.2, 0.3,
                            // 0.5 and limits 2 and 3 give 0.8.
                            if(d2 < 0.9999999999999901D || d2 > 1.0000000000000102D) {
                                calcvalue.setErrorCode((short) 6);
                                return;
                            }
                            calcvalue.type = 1;
                            calcvalue.number = d3;
                            return;
                        }
                    }
                    if(++j2 >= j1) {
                        j2 = 0;
                        i2++;
                    }
                }
                calcvalue.setErrorCode((short) 6);
                return;
            }
            // A non-array range, or a limit that does not resolve to a number, goes to
            // propagateError.
            calccontext.propagateError(j, i);
            return;
            }

        case 6: // '\006'
            {
            if(calccontext.valueCollector10 == null)
                calccontext.valueCollector10 = new MedianFunction();
            // The collector call leaves the numbers in row 0 of slot i's arrayValue, and slot i+1
            // is then overwritten with a copy that is sorted.
            CalcValue calcvalue5 = acalcvalue[i];
            CalcValue calcvalue10 = acalcvalue[i + 1];
            ((MedianFunction)calccontext.valueCollector10).evaluate(calccontext, acalcvalue, i, j);
            if(calcvalue5.type != 4) {
                int l9 = calcvalue5.arrayValue.getColumnCount();
                if(l9 > 0) {
                    // sort a copy so the original order is kept for ties
                    calcvalue10.ensureArrayA().copyFrom(calcvalue5.arrayValue);
                    CellValue acalccell7[] = calcvalue10.arrayValue.getRow(0);
                    sort(acalccell7, l9, false);
                    int j14 = 0; // number of values sharing the longest run
                    int l12 = 0; // current run length
                    int i13 = 1; // longest run length
                    double d13 = 0.0D;
                    // This pass finds the longest run of equal values in the sorted copy and how
                    // many values reach it. For sorted 1, 3, 3, 5, 5 it ends with a longest run of
                    // 2 reached twice, so the tie-break below runs.
                    for(int j11 = 0; j11 < l9; j11++)
                        if(j11 != 0 && acalccell7[j11].number == acalccell7[j11 - 1].number) {
                            l12++;
                            if(l12 == i13)
                                j14++;
                            else
                            if(l12 > i13) {
                                i13 = l12;
                                j14 = 1;
                                d13 = acalccell7[j11].number;
                            }
                        } else {
                            l12 = 1;
                        }

                    // A longest run of 1 means no value repeats, which gives error 7, as does
                    // empty data.
                    if(i13 > 1) {
                        if(j14 == 1) {
                            calcvalue5.type = 1;
                            calcvalue5.number = d13;
                            return;
                        }
                        // several modes: take the one that appears first in the data
                        CellValue acalccell8[] = calcvalue5.arrayValue.getRow(0);
                        int i15 = l9 - 1;
                        // The second pass retraces the runs. For each value whose run reaches the
                        // longest length, it looks up that value's first position in the unsorted
                        // data and keeps the smallest. With data 3, 5, 5, 3, 1, both 3 and 5
                        // appear twice and 3 comes first, so the result is 3.
                        for(int j15 = 0; j15 < l9; j15++)
                            if(j15 != 0 && acalccell7[j15].number == d13) {
                                l12++;
                                if(l12 == i13) {
                                    for(int k15 = 0; k15 < l9; k15++)
                                        if(acalccell8[k15].number == d13) {
                                            if(k15 < i15)
                                                i15 = k15;
                                            break;
                                        }

                                }
                            } else {
                                d13 = acalccell7[j15].number;
                                l12 = 1;
                            }

                        double d4 = calcvalue5.arrayValue.getCell(0, i15).number;
                        calcvalue5.type = 1;
                        calcvalue5.number = d4;
                        return;
                    }
                }
                calcvalue5.setErrorCode((short) 7);
                return;
            }
            // An error left by the collector stays as the result.
            break;
            }

        case 7: // '\007'
            if(calccontext.numberCollector6 == null)
                calccontext.numberCollector6 = new GeoMeanFunction();
            ((GeoMeanFunction)calccontext.numberCollector6).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 8: // '\b'
            if(calccontext.numberCollector7 == null)
                calccontext.numberCollector7 = new HarmonicMeanFunction();
            ((HarmonicMeanFunction)calccontext.numberCollector7).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 9: // '\t'
            if(calccontext.numberCollector5 == null)
                calccontext.numberCollector5 = new KurtosisFunction();
            ((KurtosisFunction)calccontext.numberCollector5).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 10: // '\n'
            if(calccontext.numberCollector2 == null)
                calccontext.numberCollector2 = new SkewFunction();
            ((SkewFunction)calccontext.numberCollector2).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 11: // '\013'
            {
            if(calccontext.numberCollector1 == null)
                calccontext.numberCollector1 = new CountFunction();
            CalcValue calcvalue = acalcvalue[i];
            ((CountFunction)calccontext.numberCollector1).evaluate(calccontext, acalcvalue, i, j);
            if(calcvalue.type != 4) {
                int l = calcvalue.arrayValue.getColumnCount();
                // An odd count takes the middle sorted value and an even count averages the two
                // middle ones: 1, 3, 4, 8 gives (3+4)/2 = 3.5. No numbers gives error 6.
                if(l > 0) {
                    sort(calcvalue.arrayValue.getRow(0), l, false);
                    if((l & 1) == 1) {
                        double d3 = calcvalue.arrayValue.getCell(0, l / 2).number;
                        calcvalue.type = 1;
                        calcvalue.number = d3;
                        return;
                    }
                    int k2 = l / 2;
                    double d1 = (calcvalue.arrayValue.getCell(0, k2).number + calcvalue.arrayValue.getCell(0, k2 - 1).number) / 2D;
                    calcvalue.type = 1;
                    calcvalue.number = d1;
                    return;
                }
                if(calcvalue.type != 4) {
                    calcvalue.setErrorCode((short) 6);
                    return;
                }
            }
            break;
            }

        case 12: // '\f'
            if(calccontext.valueCollector1 == null)
                calccontext.valueCollector1 = new MaxAFunction();
            ((MaxAFunction)calccontext.valueCollector1).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 13: // '\r'
            if(calccontext.valueCollector2 == null)
                calccontext.valueCollector2 = new MinAFunction();
            ((MinAFunction)calccontext.valueCollector2).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 14: // '\016'
            if(calccontext.numberCollector3 == null)
                calccontext.numberCollector3 = new AveDevFunction();
            ((AveDevFunction)calccontext.numberCollector3).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 15: // '\017'
            if(calccontext.numberCollector4 == null)
                calccontext.numberCollector4 = new SumSquaredDeviationsFunction();
            ((SumSquaredDeviationsFunction)calccontext.numberCollector4).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 16: // '\020'
            if(calccontext.valueCollector3 == null)
                calccontext.valueCollector3 = new AverageAFunction();
            ((AverageAFunction)calccontext.valueCollector3).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 17: // '\021'
            if(calccontext.valueCollector5 == null)
                calccontext.valueCollector5 = new StDevPAFunction();
            ((StDevPAFunction)calccontext.valueCollector5).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 18: // '\022'
            if(calccontext.valueCollector4 == null)
                calccontext.valueCollector4 = new StDevAFunction();
            ((StDevAFunction)calccontext.valueCollector4).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 19: // '\023'
            if(calccontext.valueCollector7 == null)
                calccontext.valueCollector7 = new VarPAFunction();
            ((VarPAFunction)calccontext.valueCollector7).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 20: // '\024'
            if(calccontext.valueCollector6 == null)
                calccontext.valueCollector6 = new VarAFunction();
            ((VarAFunction)calccontext.valueCollector6).evaluate(calccontext, acalcvalue, i, j);
            return;

        case 21: // '\025'
            {
            if(calccontext.numberCollector1 == null)
                calccontext.numberCollector1 = new CountFunction();
            // Slots are i for the data and the result, i+1 for the value or array of values to
            // rank and i+2 for the optional digit count.
            CalcValue calcvalue2 = acalcvalue[i];
            CalcValue calcvalue4 = acalcvalue[i + 1];
            CalcValue calcvalue8 = acalcvalue[i + 2];
            int k8 = 3; // significant digits
            // An empty third argument keeps 3 digits and anything not numeric gives error 3. The
            // number is truncated, so 2.9 means 2 digits.
            if(j == 3) {
                calcvalue8.resolveValue(calccontext);
                if(calcvalue8.type != 0) {
                    if(!calcvalue8.resolveNumber(calccontext)) {
                        calcvalue2.setErrorCode((short) 3);
                        return;
                    }
                    k8 = (int)calcvalue8.number;
                }
            }
            calcvalue2.storeArray();
            boolean flag9 = calcvalue4.type == 9 || calcvalue4.type == 10;
            // A single value that does not resolve to a number gives error 3. An array is copied
            // out of arrayValueB as in the rank case, and a cell that will not convert gives error
            // 6.
            if(!flag9 && !calcvalue4.resolveNumber(calccontext)) {
                calcvalue2.setErrorCode((short) 3);
                return;
            }
            Grid grid10 = null;
            if(flag9) {
                if(calcvalue4.type == 9) {
                    if(calcvalue4.arrayValueB == calcvalue4.arrayValue || calcvalue4.arrayValue == null)
                        calcvalue4.arrayValue = new Grid();
                    calcvalue4.arrayValue.copyFrom(calcvalue4.arrayValueB);
                }
                grid10 = calcvalue4.arrayValue;
                for(int j13 = 0; j13 < grid10.getRowCount(); j13++) {
                    for(int i14 = 0; i14 < grid10.getColumnCount(); i14++) {
                        CellValue calccell23 = grid10.getCell(j13, i14);
                        if(!calccell23.toNumber(calccontext.currentSheet.getBook().getGroup())) {
                            calcvalue2.setErrorCode((short) 6);
                            return;
                        }
                    }

                }

            }
            ((CountFunction)calccontext.numberCollector1).evaluate(calccontext, acalcvalue, i, 1);
            // The collector has put the data numbers into row 0 of slot i, and they are sorted
            // here before any position is searched.
            if(calcvalue2.type != 4) {
                int k9 = calcvalue2.arrayValue.getColumnCount();
                if(k9 > 0) {
                    CellValue acalccell[] = calcvalue2.arrayValue.getRow(0);
                    sort(acalccell, k9, false);
                    for(int k13 = 0; !flag9 || k13 < grid10.getRowCount(); k13++) {
                        int k14 = 0;
                        while(!flag9 || k14 < grid10.getColumnCount()) {
                            CellValue calccell30 = flag9 ? grid10.getCell(k13, k14) : calcvalue4;
                            double d11 = calccell30.number;
                            int l11;
                            // The search finds the first sorted value not below x. An x below the
                            // smallest or above the largest gives error 7, and in an array one
                            // such value ends the whole evaluation with that error.
                            for(l11 = 0; l11 < k9 && !(acalccell[l11].number >= d11); l11++) {
                            }
                            if(l11 < k9 && (l11 != 0 || !(acalccell[l11].number > d11))) {
                                // Between two neighbours the position is interpolated. Example:
                                // sorted 1, 2, 4, 8 and x = 3 stop at index 2, giving d = 2 -
                                // (3-4)/(2-4) = 1.5 and a rank of 1.5/3 = 0.5.
                                double d = l11;
                                // interpolate between the neighbouring sorted values
                                if(acalccell[l11].number != d11)
                                    d = l11 - (d11 - acalccell[l11].number) / (acalccell[l11 - 1].number - acalccell[l11].number);
                                double d1;
                                // With a single data value, the only x that gets this far equals
                                // it and ranks 1.
                                if(k9 == 1)
                                    d1 = 1.0D;
                                else
                                    d1 = d / (k9 - 1);
                                // The digit checks run only after a position is found. Counts of 0
                                // or less give error 6, 309 or more give error 2, and anything
                                // from 16 to 308 is treated as 15.
                                if(k8 <= 0) {
                                    calcvalue2.setErrorCode((short) 6);
                                    return;
                                }
                                if(k8 >= 309) {
                                    calcvalue2.setErrorCode((short) 2);
                                    return;
                                }
                                if(k8 > 15)
                                    k8 = 15;
                                double pow = Math.pow(10D, k8);
                                // DecimalMath.floor drops the extra digits. Example: 0.6667 at 3
                                // digits gives floor(666.7)/1000 = 0.666.
                                double d2 = DecimalMath.floor(d1 * pow) / pow;
                                if(flag9) {
                                    calccell30.type = 1;
                                    calccell30.number = d2;
                                    k14++;
                                    continue;
                                }
                                calcvalue2.type = 1;
                                calcvalue2.number = d2;
                                return;
                            }
                            calcvalue2.setErrorCode((short) 7);
                            return;
                        }
                    }

                    // For an array of values, the ranks written into grid10 are copied into slot i
                    // as the result.
                    calcvalue2.ensureArrayA();
                    calcvalue2.arrayValue.copyFrom(grid10);
                    return;
                }
                // Data with no numbers gives error 3.
                if(calcvalue2.type != 4)
                    calcvalue2.setErrorCode((short) 3);
            }
            return;
            }

        default:
            break;
        }
    }

    /**
     * Shared by cases 11 and 12 of evaluate. Slot i holds the data and receives the result, and
     * slot i+1 holds a fraction or an array of fractions. Callers must already have put a
     * CountFunction into numberCollector1.
     */
    private static void percentile(CalcContext calccontext, CalcValue acalcvalue[], int i) {
        CalcValue calcvalue = acalcvalue[i];
        calcvalue.storeArray();
        CalcValue calcvalue1 = acalcvalue[i + 1];
        boolean flag = calcvalue1.type == 9 || calcvalue1.type == 10;
        Grid grid = null;
        // A single fraction that does not resolve goes to propagateError.
        if(!flag && !calcvalue1.resolveNumber(calccontext)) {
            calccontext.propagateError(2, i);
            return;
        }
        if(flag) {
            if(calcvalue1.type == 9) {
                if(calcvalue1.arrayValueB == calcvalue1.arrayValue || calcvalue1.arrayValue == null)
                    calcvalue1.arrayValue = new Grid();
                calcvalue1.arrayValue.copyFrom(calcvalue1.arrayValueB);
            }
            grid = calcvalue1.arrayValue;
            for(int i2 = 0; i2 < grid.getRowCount(); i2++) {
                for(int j2 = 0; j2 < grid.getColumnCount(); j2++) {
                    CellValue calccell = grid.getCell(i2, j2);
                    // A cell that cannot become a number makes its number the result's error code,
                    // and a fraction outside 0 to 1 gives error 6.
                    if(!calccell.toNumber(calccontext.currentSheet.getBook().getGroup())) {
                        calcvalue.setErrorCode((short) (int) calccell.number);
                        return;
                    }
                    if(calccell.number < 0.0D || calccell.number > 1.0D) {
                        calcvalue.setErrorCode((short) 6);
                        return;
                    }
                }

            }

        } else
        if(calcvalue1.number < 0.0D || calcvalue1.number > 1.0D) {
            calcvalue.setErrorCode((short) 6);
            return;
        }
        ((CountFunction)calccontext.numberCollector1).evaluate(calccontext, acalcvalue, i, 1);
        if(calcvalue.type == 4)
            return;
        int l = calcvalue.arrayValue.getColumnCount();
        // No data numbers gives error 6.
        if(l <= 0) {
            calcvalue.setErrorCode((short) 6);
            return;
        }
        CellValue acalccell[] = calcvalue.arrayValue.getRow(0);
        sort(acalccell, l, false);
        for(int k = 0; !flag || k < grid.getRowCount(); k++) {
            for(int i1 = 0; !flag || i1 < grid.getColumnCount(); i1++) {
                CellValue calccell14 = flag ? grid.getCell(k, i1) : calcvalue1;
                // The position k*(n-1) is split into a whole index j and a fraction. Sorted 10,
                // 20, 30, 40, 50 with k = 0.3 gives 1.2, so the result is 20 + 0.2*(30-20) = 22.
                // At k = 1 the fraction is 0, so index j+1 past the end is never read.
                double d = calccell14.number * (l - 1);
                int j = (int)d;
                double d1 = d - (double)j;
                if(!flag) {
                    double d3 = acalccell[j].number;
                    if(d1 > 0.0D)
                        d3 += d1 * (acalccell[j + 1].number - acalccell[j].number);
                    calcvalue.type = 1;
                    calcvalue.number = d3;
                    return;
                }
                double d2 = acalccell[j].number;
                if(d1 > 0.0D)
                    d2 += d1 * (acalccell[j + 1].number - acalccell[j].number);
                calccell14.type = 1;
                calccell14.number = d2;
            }

        }

        // For an array of fractions, the values written into its grid are copied into slot i as
        // the result.
        calcvalue.ensureArrayA();
        calcvalue.arrayValue.copyFrom(grid);
    }

    /**
     * Gauss-Jordan elimination with full pivoting, done in place on grid, returning the
     * determinant or 0. A mode of 0 or more expects an augmented j-by-(j+1) grid, and a negative
     * mode expects a square grid. Mode 0 also writes the solution into grid1, mode 1 into row 0 of
     * grid, modes 0 and -1 rebuild the inverse in grid, and -2 only returns the determinant.
     */
    private static double gaussJordanSolve(CalcContext calccontext, Grid grid, Grid grid1, double d, int i) {
        int j = grid.getRowCount();
        int k = grid.getColumnCount();
        // A wrong shape returns 0, the same value as a singular matrix.
        if(i >= 0 && k != j + 1 || i < 0 && k != j)
            return 0.0D;
        // The three pivot index buffers belong to the CalcContext and are reallocated only when a
        // larger matrix arrives. Smaller matrices reuse them and read just the first j entries.
        if(j > calccontext.bufferCount) {
            calccontext.indexBuffer1 = new int[j];
            calccontext.indexBuffer2 = new int[j];
            calccontext.indexBuffer3 = new int[j];
            calccontext.bufferCount = j;
        }
        // grid1 is sized and written only in mode 0; the other modes do not touch it.
        if(i == 0)
            grid1.setSize(1, j);
        CellValue acalccell[][] = grid.cells;
        double d1 = 1.0D;
        // d1 collects the product of the pivots, which equals the determinant up to the sign fixed
        // after the loop.
        for(int l = 0; l < j; l++) {
            // full pivoting over the rows and columns not used yet
            double d2 = 0.0D;
            // The search skips every row and column already used for a pivot and keeps the first
            // cell of largest magnitude.
            for(int i1 = 0; i1 < j; i1++) {
label0:
                for(int j1 = 0; j1 < j; j1++) {
                    if(l != 0) {
                        for(int k1 = 0; k1 < l; k1++)
                            for(int l1 = 0; l1 < l; l1++)
                                if(i1 == calccontext.indexBuffer1[k1] || j1 == calccontext.indexBuffer2[l1])
                                    continue label0;

                    }
                    if(Math.abs(acalccell[i1][j1].number) > Math.abs(d2)) {
                        d2 = acalccell[i1][j1].number;
                        calccontext.indexBuffer1[l] = i1;
                        calccontext.indexBuffer2[l] = j1;
                    }
                }
            }

            // A largest remaining magnitude below d, which is 1e-12 in both callers, stops the
            // elimination with 0.
            if(Math.abs(d2) < d)
                return 0.0D;
            int i2 = calccontext.indexBuffer1[l];
            int j2 = calccontext.indexBuffer2[l];
            d1 *= d2;
            // The pivot row, augmented column included, is divided by the pivot, and the pivot
            // cell itself takes 1/pivot, so the inverse builds up in the matrix's own storage.
            for(int k2 = 0; k2 < k; k2++)
                acalccell[i2][k2].number /= d2;

            acalccell[i2][j2].number = 1.0D / d2;
            // In every other row, the pivot column becomes -value/pivot and the remaining cells
            // lose value times the normalised pivot row. d3 is read before that cell is
            // overwritten, which lets one cell serve both purposes.
            for(int l2 = 0; l2 < j; l2++) {
                double d3 = acalccell[l2][j2].number;
                if(l2 == i2)
                    continue;
                acalccell[l2][j2].number = -d3 / d2;
                for(int j3 = 0; j3 < k; j3++)
                    if(j3 != j2)
                        acalccell[l2][j3].number -= d3 * acalccell[i2][j3].number;

            }

        }

        // indexBuffer3 maps each pivot row to its pivot column. Mode 0 copies each pivot row's
        // last-column value into grid1 at the pivot column. Mode 1 copies it into row 0 of grid,
        // which works because only the last column is read and it is never written here.
        for(int i3 = 0; i3 < j; i3++) {
            calccontext.indexBuffer3[calccontext.indexBuffer1[i3]] = calccontext.indexBuffer2[i3];
            if(i == 0)
                grid1.getCell(0, calccontext.indexBuffer2[i3]).number = acalccell[calccontext.indexBuffer1[i3]][k - 1].number;
            else
            if(i == 1)
                acalccell[0][calccontext.indexBuffer2[i3]].number = acalccell[calccontext.indexBuffer1[i3]][k - 1].number;
        }

        // the parity of the pivot permutation gives the sign of the determinant
        int k3 = 0;
        // Each exchange in this sort is one transposition, so the count's parity is that of the
        // pivot permutation. Example: a 2-by-2 with 0, 1 over 1, 0 pivots at (0,1) and then (1,0),
        // both 1, giving indexBuffer3 = [1, 0], one exchange and a determinant of -1.
        for(int j4 = 0; j4 < j - 1; j4++) {
            for(int l3 = j4 + 1; l3 < j; l3++)
                if(calccontext.indexBuffer3[l3] < calccontext.indexBuffer3[j4]) {
                    int l4 = calccontext.indexBuffer3[l3];
                    calccontext.indexBuffer3[l3] = calccontext.indexBuffer3[j4];
                    calccontext.indexBuffer3[j4] = l4;
                    k3++;
                }

        }

        if((k3 & 1) == 1)
            d1 *= -1D;
        if(i == 0 || i == -1) {
            // undo the pivot permutation to get the inverse in place
            grid.setSize(j, j + 1);
            for(int k4 = 0; k4 < j; k4++) {
                for(int i4 = 0; i4 < j; i4++)
                    acalccell[calccontext.indexBuffer2[i4]][j].number = acalccell[calccontext.indexBuffer1[i4]][k4].number;

                for(int j5 = 0; j5 < j; j5++)
                    acalccell[j5][k4].number = acalccell[j5][j].number;

            }

            for(int l5 = 0; l5 < j; l5++) {
                for(int j4 = 0; j4 < j; j4++)
                    acalccell[calccontext.indexBuffer1[j4]][j].number = acalccell[l5][calccontext.indexBuffer2[j4]].number;

                for(int k5 = 0; k5 < j; k5++)
                    acalccell[l5][k5].number = acalccell[k5][j].number;

            }

            // Dropping the scratch column leaves the grid j-by-j in both modes, so mode 0 also
            // loses its augmented column.
            grid.setSize(j, j);
            return d1;
        }
        return d1;
    }

}
