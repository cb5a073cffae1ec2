/*
 * Singly linked node holding one CellValue, created empty, and its successor.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.CellValue;

class ChainNode
{
    CellValue entries = new CellValue();
    ChainNode next;
}
