/*
 * A Point2 linked to the next one, forming a singly linked chain.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Point2;

class ChainedBounds extends Point2
{
    ChainedBounds next;

    ChainedBounds(int x, int y)
    {
        super(x, y);
    }
}
