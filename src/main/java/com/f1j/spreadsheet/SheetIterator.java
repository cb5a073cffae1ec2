/*
 * Walks the non-empty cells of sheets firstSheet through lastSheet in order. begin positions the
 * walk on the first sheet that yields a cell. nextSheet steps to the next cell, moving to the next
 * row and then to the next sheet when a row runs out.
 */
package com.f1j.spreadsheet;

// Iterates over the cells of a range of sheets in a book.
public class SheetIterator
    extends RangeScan
{
    public BookImpl book;
    public int sheetIndex;
    public int firstSheet;
    public int lastSheet;

    public SheetIterator(BookImpl book)
    {
        this.book = book;
        this.firstSheet = 0;
        this.lastSheet = 32767;
    }

    public boolean begin()
    {
        this.sheetIndex = this.firstSheet - 1;
        return advance();
    }

    public final boolean nextSheet()
    {
        for (;;)
        {
            if (col >= this.end)
            {
                if (nextRow() || advance())
                {
                    return true;
                }
                return false;
            }

            // Null slots in the row's cell block are skipped.
            cell = block.cells[++col];
            if (cell != null)
            {
                return true;
            }
        }
    }

    // Stops at the first missing sheet.
    public boolean advance()
    {
        while (++sheetIndex <= this.lastSheet &&
            (sheet = book.sheets[sheetIndex]) != null)
        {
            // super.first() decides whether a sheet has any cell to visit; empty sheets are passed
            // over.
            if (super.first())
            {
                return true;
            }
        }
        return false;
    }
}
