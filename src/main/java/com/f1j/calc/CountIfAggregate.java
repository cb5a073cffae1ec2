/*
 * Counts numeric entries: a reference counts only when resolveNumber succeeds, and a cell only
 * when its type is 1.
 */
package com.f1j.calc;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.Group;

// Counts numeric values
class CountIfAggregate extends CountAggregate
{
    void accumulateRef(CalcContext ctx, CalcValue value)
    {
        if (value.resolveNumber(ctx))
        {
            ++count;
        }
    }

    void accumulateCell(Group grp, CellValue value)
    {
        if (value.type == 1)
        {
            ++count;
        }
    }
}
