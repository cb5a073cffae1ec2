/*
 * Tracks the largest accumulated value; hasValue lets the first value replace the reset 0, so
 * all-negative input works.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;

// Maximum value aggregate
final class MaxAggregate extends Accumulator
{
    boolean hasValue;
    double max;

    void accumulate(double value)
    {
        if (!hasValue || value > max)
        {
            max = value;
            hasValue = true;
        }
    }

    void emit(CalcValue result)
    {
        // With nothing accumulated, the reset value 0 is emitted.
        double m = max;
        ((CellValue)result).type = 1;
        ((CellValue)result).number = m;
    }

    void reset()
    {
        hasValue = false;
        max = 0;
    }
}
