/*
 * Folds logical values into an AND (allTrue) and an OR (anyTrue) and emits the chosen one as type
 * 3, 1.0 or 0.0; no value, or any reference failing checkLogicalValue or error cell, yields error
 * code 3.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Group;

// Logical aggregate (AND/OR) for ranges and references
class LogicalAggregate extends RangeAggregate
{
    boolean allTrue;
    boolean anyTrue;
    boolean hasValue;
    boolean hasError;
    boolean negate;

    /**
     * negate true selects allTrue in emit, false selects anyTrue.
     */
    LogicalAggregate(boolean isAnd)
    {
        negate = isAnd;
    }

    void accumulateRef(CalcContext ctx, CalcValue value)
    {
        if (value.checkLogicalValue(ctx))
        {
            boolean b = ((CellValue)value).number != 0;
            allTrue &= b;
            anyTrue |= b;
            hasValue = true;
        }
        else
        {
            hasError = true;
        }
    }

    void accumulateCell(Group grp, CellValue value)
    {
        boolean found = false;
        // Types 3 and 1 count as values, type 4 records an error, and other types are ignored
        // without setting hasValue.
        switch (value.type)
        {
            case 3:
            case 1:
            {
                boolean b = value.number != 0;
                allTrue &= b;
                anyTrue |= b;
                found = true;
            }
            break;
            case 4:
                hasError = true;
                break;
        }
        if (found)
        {
            hasValue = true;
        }
    }

    void emit(CalcValue value)
    {
        if (hasValue && !hasError)
        {
            boolean result;
            if (negate)
            {
                result = allTrue;
            }
            else
            {
                result = anyTrue;
            }
            ((CellValue)value).type = 3;
            ((CellValue)value).number = result ? 1.0 : 0.0;
        }
        else
        {
            value.setError((short) 3);
        }
    }

    void reset()
    {
        anyTrue = false;
        // allTrue starts true, the identity for AND, and anyTrue false, the identity for OR.
        allTrue = true;
        hasValue = hasError = false;
    }
}
