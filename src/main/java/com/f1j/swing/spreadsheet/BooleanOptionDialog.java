package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;
import com.f1j.swing.tools.FormPanel;

import java.awt.Component;

public class BooleanOptionDialog extends SheetDialogBase {

    boolean checked;
    
    public BooleanOptionDialog( Component parent, JBook book) {
        super( parent, book, true, 744);
    }

    /**
     * Control 716 uses 0 for checked and 1 for unchecked, so onApply inverts the same mapping.
     */
    protected void onPreShow() {
        ((FormPanel) this).factory.setSelection( 716, 1); // a button for each choice
        ((FormPanel) this).factory.setSelection( 716, checked ? 0: 1);
    }

    protected void onApply() throws Throwable  {
        checked = ((FormPanel) this).factory.getSelection( 716) == 0;
    }
}
