/*
 * Counts every reference passed in, but only cells whose type is not 0; CountAggregate emits the
 * total.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Group;

// Non-empty count aggregate (counts all non-empty cells)
class CountNonEmptyAggregate extends CountAggregate
{
    void accumulateRef(CalcContext ctx, CalcValue value)
    {
        ++count;
    }

    void accumulateCell(Group grp, CellValue value)
    {
        if (value.type != 0)
        {
            ++count;
        }
    }
}
