/*
 * Mutable pair of ints, first and second, stored by PairList.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

class IntPair extends Obj
{
    int first;
    int second;

    IntPair(int first, int second)
    {
        super();
        this.first = first;
        this.second = second;
    }
}
