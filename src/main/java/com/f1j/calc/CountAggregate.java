package com.f1j.calc;

// Abstract base class for count aggregates
abstract class CountAggregate extends RangeAggregate
{
    int count;

    void emit(CalcValue result)
    {
        // Emits 0 when nothing was accumulated since reset.
        result.setNumber(count);
    }

    void reset()
    {
        count = 0;
    }
}
