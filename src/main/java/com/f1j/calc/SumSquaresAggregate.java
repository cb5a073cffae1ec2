/*
 * Adds the square of each accumulated value and emits the total; values 3 and -4 give 25, and no
 * values give 0.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;

// Sum of squares aggregate
final class SumSquaresAggregate extends Accumulator
{
    double sumSquares;

    void accumulate(double value)
    {
        sumSquares += value * value;
    }

    void emit(CalcValue result)
    {
        double sq = sumSquares;
        ((CellValue)result).type = 1;
        ((CellValue)result).number = sq;
    }

    void reset()
    {
        sumSquares = 0;
    }
}
