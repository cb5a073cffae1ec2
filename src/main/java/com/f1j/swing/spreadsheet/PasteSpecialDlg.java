package com.f1j.swing.spreadsheet;

import com.f1j.awt.ClipboardData;
import com.f1j.swing.JBook;
import com.zenvarix.util.F1Exception;

import javax.swing.JComponent;

/**
    The Paste Special dialog: pastes the clipboard's cells with everything, only formulas, only
    values or only formats. The choice is the copy mode of the paste: 7 all, 1 formulas (with
    their values), 2 values, 4 formats.
*/
public class PasteSpecialDlg
    extends SheetDialogBase
{
    // No caller names the form or its controls; these ids name the paste choice group.
    private static final int PASTE_GROUP = 1;
    /**
     * Indexed by the selected button of the paste group. Mode 7 is the single modes 1, 2 and 4
     * taken together.
     */
    private static final short[] COPY_MODES = {7, 1, 2, 4};

    public PasteSpecialDlg(JBook book)
        throws F1Exception
    {
        super(book, true, 0);
        // On a protected sheet this throws error 29, so the dialog never opens.
        requireUnprotected();
    }

    protected JComponent getInitialFocus()
    {
        return (JComponent) factory.getControl(PASTE_GROUP).getComponent(0);
    }

    protected void onPreShow()
    {
        factory.setSelection(PASTE_GROUP, COPY_MODES.length - 1); // a button for each choice
        // The last index is selected only to reach every button; the choice shown on opening is
        // then the first, paste all.
        factory.setSelection(PASTE_GROUP, 0);
    }

    protected void onApply()
        throws Throwable
    {
        int choice = factory.getSelection(PASTE_GROUP);
        // A selection outside the four buttons, such as -1 with none chosen, falls back to pasting
        // everything.
        short mode = COPY_MODES[(choice < 0 || choice >= COPY_MODES.length) ? 0 : choice];
        // recorded as the Edit menu's paste (262) records it, so undo takes the paste back
        bookModel.getSSController().addUndoAction(createView(37748745));
        ClipboardData.paste2(mode, bookModel.getSSController());
    }
}
