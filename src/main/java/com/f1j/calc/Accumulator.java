package com.f1j.calc;

import com.zenvarix.util.Obj;

// Abstract base class for aggregate function accumulators
abstract class Accumulator extends Obj
{
    // Accumulate a single value
    abstract void accumulate(double value);

    // Emit the aggregate result
    abstract void emit(CalcValue result);

    // Reset accumulator for reuse
    abstract void reset();
}
