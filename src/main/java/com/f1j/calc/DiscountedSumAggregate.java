/*
 * Sums each value divided by a factor that starts at growthRate and grows by it per value.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;

// Discounted sum aggregate with geometric growth rate
final class DiscountedSumAggregate extends Accumulator
{
    double growthRate;
    double currentFactor;
    double total;

    void accumulate(double value)
    {
        // Example: growthRate 1.1 and values 110 and 121 add 100 + 100.
        total += (value / currentFactor);
        currentFactor *= growthRate;
    }

    void emit(CalcValue result)
    {
        double sum = total;
        ((CellValue)result).type = 1;
        ((CellValue)result).number = sum;
    }

    void reset()
    {
        currentFactor = growthRate;
        total = 0;
    }
}
