/*
 * Passes book.editClear a code chosen from the checked radio button: 2 or 1 for the two tested
 * buttons, otherwise 3. The constructor calls requireUnprotected before the dialog is used.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;
import com.zenvarix.util.F1Exception;

public class ClearDlg
    extends SheetDialogBase
{

    public ClearDlg(JBook book)
        throws F1Exception
    {
        super(book, true, 456);
        requireUnprotected();
    }

    protected void onApply()
        throws Throwable
    {
        short val;
        if(createRadioButton(308).isSelected())
            val = 2;
        else
        if(createRadioButton(309).isSelected())
            val = 1;
        else
            val = 3;
        book.editClear(val);
    }
}
