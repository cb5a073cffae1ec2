/*
 * Tracks the smallest accumulated value; hasValue lets the first value replace the reset 0, so
 * all-positive input works.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;

// Minimum value aggregate
final class MinAggregate extends Accumulator
{
    boolean hasValue;
    double min;

    void accumulate(double value)
    {
        if (!hasValue || value < min)
        {
            min = value;
            hasValue = true;
        }
    }

    void emit(CalcValue result)
    {
        // With nothing accumulated, the reset value 0 is emitted.
        double m = min;
        ((CellValue)result).type = 1;
        ((CellValue)result).number = m;
    }

    void reset()
    {
        hasValue = false;
        min = 0;
    }
}
