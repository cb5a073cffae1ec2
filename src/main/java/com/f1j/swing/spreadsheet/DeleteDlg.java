package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.ViewUndoAction;
import com.f1j.swing.JBook;
import com.zenvarix.util.F1Exception;

import javax.swing.JComponent;

/**
    This class lays out and contains the logic to implement the Delete dialog box.
*/

public class DeleteDlg
    extends SheetDialogBase
{

    public DeleteDlg(JBook book)
        throws F1Exception
    {
        this(book, 505);
    }

    protected DeleteDlg(JBook book, int i)
        throws F1Exception
    {
        super(book, true, 503, i);
        requireUnprotected();
        // onApply deletes only range 0, so a single selection is required up front.
        requireSingleSelection();
    }


    /**
        Deletes the given range of cells from the sheet.
        @param bounds the range to delete
        @param direction how the remaining cells are shifted
    */
    void deleteRange(Bounds bounds, short direction)
        throws F1Exception
    {
        // The undo action is created and registered before deleteCells records into it, so the
        // deletion can be undone.
        ViewUndoAction viewundoaction = createView(71303191);
        bookModel.getSSController().addUndoAction(viewundoaction);
        ((BookModelImpl)book.getBookModel()).getAction().deleteRange(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol, direction, viewundoaction);
    }

    protected JComponent getInitialFocus()
    {
        return createRadioButton(373);
    }

    protected void onPreShow()
    {
        // Each showing starts with option 1 of group 372.
        factory.setSelection(372, 3); // a button for each choice
        factory.setSelection(372, 1);
    }

    protected void onApply()
        throws Throwable
    {
        short direction;
        // Group index maps to direction one higher: 0 gives 1, 1 gives 2, 2 gives 3, and anything
        // else gives 4.
        switch(factory.getSelection(372))
        {
        case 0: // '\0'
            direction = 1;
            break;

        case 1: // '\001'
            direction = 2;
            break;

        case 2: // '\002'
            direction = 3;
            break;

        default:
            direction = 4;
            break;
        }
        deleteRange(((BookModelImpl) book.getBookModel()).getSelectionModel().get(0), direction);
    }
}
