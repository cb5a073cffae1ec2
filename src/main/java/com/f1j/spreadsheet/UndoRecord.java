package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

/**
 * Values of one row before and after a change, as integer pairs.
 */
class UndoRecord extends Obj
{
    int row;
    PairList oldValues = new PairList();
    PairList newValues = new PairList();
}
