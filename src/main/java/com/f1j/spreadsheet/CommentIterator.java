/*
 * Walks every cell whose flags have bit 8192 set, going book by book through the Cache, then
 * sheet, row and cell. Closed books are skipped, and so are books outside bookFilter when one is
 * set. Call restart first, then advanceCell for each later hit. A true result leaves book, sheet,
 * row and cell on the hit. The four index fields and the inherited lastRow and lastCol hold the
 * position between calls.
 */
package com.f1j.spreadsheet;

public class CommentIterator extends Bounds
{
    public BookImpl book;
    public BookGroup bookFilter;
    public Cell cell;
    public int cellIndex;
    public int rowIndex;
    public int bookIndex;
    public int sheetIndex;
    public CellRow row;
    public SheetImpl sheet;
    Cache cache;

    public CommentIterator(Cache cache)
    {
        super();
        this.cache = cache;
    }

    public boolean restart()
    {
        // Setting the index to -1 makes nextBook begin at book 0; the result is false when no
        // matching cell exists anywhere.
        this.bookIndex = -1;
        return this.nextBook();
    }

    public boolean advanceCell()
    {
        while (this.cellIndex < super.lastCol)
        {
            // The index is raised before the read, so the cell already returned is not visited
            // again.
            Cell candidate = this.row.cells[++this.cellIndex];
            if (candidate != null && (candidate.flags & 8192) != 0)
            {
                this.cell = candidate;
                return true;
            }
        }

        // Moves on to the next row, then the next sheet, then the next book, stopping at the first
        // that finds a cell.
        return this.nextRow() || this.nextSheet() || this.nextBook();
    }

    boolean nextBook()
    {
        while (++this.bookIndex < this.cache.count)
        {
            this.book = this.cache.getBook(this.bookIndex);
            if (!this.book.closed && (this.bookFilter == null || this.bookFilter.containsBook(this.book)))
            {
                this.sheetIndex = -1;
                if (this.nextSheet())
                {
                    return true;
                }
            }
        }

        return false;
    }

    boolean nextRow()
    {
        while (this.rowIndex < super.lastRow)
        {
            ++this.rowIndex;
            this.row = this.sheet.rows[this.rowIndex];
            if (this.row != null)
            {
                // A new row is scanned from index 0 inclusive up to count - 1; null rows and null
                // cells are skipped.
                super.firstCol = 0;
                this.cellIndex = 0;
                super.lastCol = this.row.count - 1;

                while (this.cellIndex <= super.lastCol)
                {
                    Cell candidate = this.row.cells[this.cellIndex];
                    if (candidate != null && (candidate.flags & 8192) != 0)
                    {
                        this.cell = candidate;
                        return true;
                    }

                    ++this.cellIndex;
                }
            }
        }

        return false;
    }

    boolean nextSheet()
    {
        do
        {
            if (++this.sheetIndex >= this.book.getSheetCount())
            {
                return false;
            }

            this.sheet = this.book.sheets[this.sheetIndex];
            // Rows 0 to count - 1 become the range, and rowIndex -1 makes nextRow start at row 0;
            // for example, count 3 searches rows 0, 1 and 2.
            this.setRows(0, this.sheet.count - 1);
            this.rowIndex = -1;
        }
        while (!this.nextRow());

        return true;
    }
}
