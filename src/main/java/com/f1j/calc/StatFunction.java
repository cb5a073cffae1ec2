/*
 * Evaluates a family of database aggregate functions that share one Database helper cached on the
 * context. evaluate first checks that the database and criteria arguments each give exactly one
 * range, then validates the field argument. The helper then fills its extract, finds matching rows
 * and accumulates counts, sums, extremes and sums of squares. The kind byte picks which
 * accumulated figure, or which formula over them, becomes the result in the first argument's slot.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;

class StatFunction extends BaseFunction {
    /**
     * Selects the statistic: 0 average, 1 and 2 counts, 3 single matching value, 4 minimum, 5
     * maximum, 6 product, 7 and 8 standard deviations, 9 sum, 10 and 11 variances. Kinds 7 and 10
     * divide by n·(n − 1), and 8 and 11 by n².
     */
    byte kind;

    // Registers one instance per database function
    StatFunction() {
        new StatFunction((short) 42, (byte) 0).flags = 4128;
        new StatFunction((short) 40, (byte) 1).flags = 4128;
        new StatFunction((short) 199, (byte) 2).flags = 4128;
        new StatFunction((short) 235, (byte) 3).flags = 4128;
        new StatFunction((short) 43, (byte) 4).flags = 4128;
        new StatFunction((short) 44, (byte) 5).flags = 4128;
        new StatFunction((short) 189, (byte) 6).flags = 4128;
        new StatFunction((short) 45, (byte) 7).flags = 4128;
        new StatFunction((short) 195, (byte) 8).flags = 4128;
        new StatFunction((short) 41, (byte) 9).flags = 4128;
        new StatFunction((short) 47, (byte) 10).flags = 4128;
        new StatFunction((short) 196, (byte) 11).flags = 4128;
    }

    /**
     * Each instance is tied to the function id handed to the base class.
     */
    StatFunction(short functionId, byte kind) {
        super(functionId);
        this.kind = kind;
    }

    public void evaluate(CalcContext ctx, CalcValue[] params, int base) {
        // The helper is created on first use and stays on the context for later calls.
        if (ctx.database == null) {
            ctx.database = new Database(ctx);
        }

        CalcValue resultVal = params[base];
        CalcValue fieldVal = params[base + 1];
        CalcValue criteriaVal = params[base + 2];

        // The database range is gathered into refStore and the criteria into sheetStore; anything
        // other than exactly one range in each gives error 4.
        boolean valid = resultVal.collectRanges(ctx.refStore) && criteriaVal.collectRanges(ctx.sheetStore);
        if (!valid || ctx.refStore.size() != 1 || ctx.sheetStore.size() != 1) {
            resultVal.setError((short) 4);
            return;
        }

        fieldVal.resolveValue(ctx);
        CellValue fieldCell = fieldVal;
        // Only the two counting kinds accept a field of type 0, which is then passed on as null.
        // The others need type 1 or a value that resolves to text, and type 4 is refused outright
        // with error 3.
        boolean countKind = kind == 2 || kind == 1;
        if (fieldCell.type == 4
                || !((countKind && fieldCell.type == 0) || fieldCell.type == 1 || fieldVal.resolveText(ctx))) {
            resultVal.setError((short) 3);
            return;
        }

        if (((CellValue) fieldVal).type == 0) {
            fieldVal = null;
        }

        ctx.database.setDatabaseRef(ctx.refStore);
        ctx.database.setCriteriaRef(ctx.sheetStore);

        // savedIndex is restored in finally, so it survives a failed aggregate as well as a
        // successful one.
        int savedIdx = ctx.database.savedIndex;
        try {
            ctx.database.fillExtract(true);
            ctx.database.findMatchingRows();
            ctx.database.computeAggregate(ctx, resultVal, fieldVal);
        } catch (F1Exception f1Exception) {
            resultVal.setError((short) 3);
            return;
        } finally {
            ctx.database.savedIndex = savedIdx;
        }

        // A type 4 left by computeAggregate stands for every kind except the two counts, which
        // overwrite it.
        if (((CellValue) resultVal).type == 4 && kind != 2 && kind != 1) {
            return;
        }

        double result;
        switch (kind) {
            case 0:
                // In Lotus evaluation the average is sumAll over countAll, otherwise sumNumeric
                // over countFlagged; a zero divisor count gives error 2.
                if (ctx.currentSheet.lotusEvaluation ? ctx.database.countAll > 0.0 : ctx.database.countFlagged > 0.0) {
                    if (ctx.currentSheet.lotusEvaluation) {
                        result = ctx.database.sumAll / ctx.database.countAll;
                    } else {
                        result = ctx.database.sumNumeric / ctx.database.countFlagged;
                    }
                    ((CellValue) resultVal).type = 1;
                    ((CellValue) resultVal).number = result;
                } else {
                    resultVal.setError((short) 2);
                }
                return;

            case 1:
                result = ctx.database.countFlagged;
                ((CellValue) resultVal).type = 1;
                ((CellValue) resultVal).number = result;
                return;

            case 2:
                result = ctx.database.countAll;
                ((CellValue) resultVal).type = 1;
                ((CellValue) resultVal).number = result;
                return;

            case 3:
                // Exactly one match whose value type is not 0 is copied out; more than one row
                // gives error 6 and otherwise error 3.
                if (ctx.database.matchCount == 1.0 && ctx.database.firstValueCell.type != 0 && !false) {
                    resultVal.assign(ctx.database.firstValueCell);
                } else if (ctx.database.countAll > 1.0) {
                    resultVal.setError((short) 6);
                } else {
                    resultVal.setError((short) 3);
                }
                return;

            case 4:
                // With no rows, the minimum, maximum and product give 0.0 rather than an error.
                result = ctx.database.countAll > 0.0 ? ctx.database.minValue : 0.0;
                ((CellValue) resultVal).type = 1;
                ((CellValue) resultVal).number = result;
                return;

            case 5:
                result = ctx.database.countAll > 0.0 ? ctx.database.maxValue : 0.0;
                ((CellValue) resultVal).type = 1;
                ((CellValue) resultVal).number = result;
                return;

            case 6:
                result = ctx.database.countAll > 0.0 ? ctx.database.product : 0.0;
                ((CellValue) resultVal).type = 1;
                ((CellValue) resultVal).number = result;
                return;

            case 7:
                if (ctx.database.numericCount > 1.0) {
                    // Computes sqrt((n·Σx² − (Σx)²) / (n·(n − 1))). For the values 2 and 4, n = 2,
                    // Σx = 6 and Σx² = 20 give sqrt(4 / 2) ≈ 1.414; fewer than two values give
                    // error 2.
                    result = Math.sqrt((ctx.database.numericCount * ctx.database.sumSquares - ctx.database.sumNumeric * ctx.database.sumNumeric)
                            / (ctx.database.numericCount * (ctx.database.numericCount - 1.0)));
                    ((CellValue) resultVal).type = 1;
                    ((CellValue) resultVal).number = result;
                } else {
                    resultVal.setError((short) 2);
                }
                return;

            case 8:
                if (ctx.database.numericCount > 0.0) {
                    // Same as kind 7 but divided by n², so the values 2 and 4 give sqrt(4 / 4) =
                    // 1.
                    result = Math.sqrt((ctx.database.numericCount * ctx.database.sumSquares - ctx.database.sumNumeric * ctx.database.sumNumeric)
                            / (ctx.database.numericCount * ctx.database.numericCount));
                    ((CellValue) resultVal).type = 1;
                    ((CellValue) resultVal).number = result;
                } else {
                    resultVal.setError((short) 2);
                }
                return;

            case 9:
                // Lotus evaluation sums all values, otherwise only the numeric ones.
                if (ctx.currentSheet.lotusEvaluation) {
                    result = ctx.database.sumAll;
                } else {
                    result = ctx.database.sumNumeric;
                }
                ((CellValue) resultVal).type = 1;
                ((CellValue) resultVal).number = result;
                return;

            case 10:
                if (ctx.database.numericCount > 1.0) {
                    // The variance kinds drop the square root, so the values 2 and 4 give 2 here
                    // and 1 for kind 11.
                    result = (ctx.database.numericCount * ctx.database.sumSquares - ctx.database.sumNumeric * ctx.database.sumNumeric)
                            / (ctx.database.numericCount * (ctx.database.numericCount - 1.0));
                    ((CellValue) resultVal).type = 1;
                    ((CellValue) resultVal).number = result;
                } else {
                    resultVal.setError((short) 2);
                }
                return;

            case 11:
                if (ctx.database.numericCount > 0.0) {
                    result = (ctx.database.numericCount * ctx.database.sumSquares - ctx.database.sumNumeric * ctx.database.sumNumeric)
                            / (ctx.database.numericCount * ctx.database.numericCount);
                    ((CellValue) resultVal).type = 1;
                    ((CellValue) resultVal).number = result;
                } else {
                    resultVal.setError((short) 2);
                }
        }
    }
}
