/*
 * ObjArray of IntPair items: addPair wraps two ints, and getPair casts the item at an index back.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

class PairList extends ObjArray
{
    void addPair(int first, int second) throws F1Exception
    {
        this.add(new IntPair(first, second));
    }

    IntPair getPair(int index)
    {
        return (IntPair)this.items[index];
    }
}
