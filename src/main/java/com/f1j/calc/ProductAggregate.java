/*
 * Multiplies accumulated values into product, which reset starts at 1, the identity.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;

// Product aggregate
final class ProductAggregate extends Accumulator
{
    boolean hasValue;
    double product;

    void accumulate(double value)
    {
        product *= value;
        hasValue = true;
    }

    void emit(CalcValue result)
    {
        // With nothing accumulated this emits 0 rather than the identity 1.
        double p = hasValue ? product : 0;
        ((CellValue)result).type = 1;
        ((CellValue)result).number = p;
    }

    void reset()
    {
        hasValue = false;
        product = 1;
    }
}
