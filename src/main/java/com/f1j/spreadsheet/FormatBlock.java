/*
 * Serializable holder of FormatEntry items, first and last entries, and short row and column
 * bounds.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

import java.io.Serializable;

class FormatBlock extends Obj implements Serializable
{
    FormatEntry[] cells;
    FormatEntry first;
    FormatEntry last;
    short startRow;
    short startCol;
    short endCol;
}
