package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

/**
 * The pages of one print region: the column and row ranges of its pages, as integer pairs, and
 * their number.
 */
class UndoRecord extends Obj
{
    int pageCount;
    PairList colPages = new PairList();
    PairList rowPages = new PairList();
}
