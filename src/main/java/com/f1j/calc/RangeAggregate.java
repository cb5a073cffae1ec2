package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;

// Abstract base class for range aggregate functions
abstract class RangeAggregate extends Obj
{
    // Accumulate a single reference value
    abstract void accumulateRef(CalcContext ctx, CalcValue value);

    // Accumulate a single cell value
    abstract void accumulateCell(Group grp, CellValue value);

    // Emit the aggregate result
    abstract void emit(CalcValue result);

    // Reset accumulator for reuse
    abstract void reset();
}
