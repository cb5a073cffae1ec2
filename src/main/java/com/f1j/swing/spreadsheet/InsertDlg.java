package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.ViewUndoAction;
import com.f1j.swing.JBook;
import com.zenvarix.util.F1Exception;

/**
    The Insert dialog: the Delete dialog's form and checks, with its own form 504, inserting
    cells where the Delete dialog removes them.
*/
public class InsertDlg
    extends DeleteDlg
{
    public InsertDlg(JBook book)
        throws F1Exception
    {
        // 504 picks the Insert form; the checks and controls are the Delete dialog's.
        super(book, 504);
    }

    /**
        Inserts cells at the given range, shifting the cells beside it as direction says. The
        book's SelectionWriter inserts through insertRange, as the cell popup does.
    */
    void deleteRange(Bounds bounds, short direction)
        throws F1Exception
    {
        ViewUndoAction viewundoaction = createView(71303182);
        // The same undo record is added before the insert and handed to insertRange.
        bookModel.getSSController().addUndoAction(viewundoaction);
        ((BookModelImpl)book.getBookModel()).getAction().insertRange(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol, direction, viewundoaction);
    }
}
