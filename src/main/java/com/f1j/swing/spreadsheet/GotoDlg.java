package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;
import com.f1j.swing.tools.ListPane;
import com.zenvarix.util.F1Exception;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

/**
    The Go To dialog: selects the range or defined name typed in the reference field, or picked
    from the list of the book's defined names, and scrolls it into view.
*/
public class GotoDlg
    extends SheetDialogBase
{
    // No caller names the form or its controls; these ids name the name list and the field.
    private static final int NAME_LIST = 1;
    private static final int REFERENCE_FIELD = 2;

    private ListPane nameList;
    private JTextField referenceField;

    public GotoDlg(JBook book)
    {
        super(book, true, 0);
    }

    /**
     * Picking a name copies it into the field. onApply reads only the field, so later edits to the
     * field win over the list.
     */
    public void valueChanged(ListSelectionEvent listselectionevent)
    {
        String name = nameList.getSelectedItem();
        if(name != null)
            referenceField.setText(name);
    }

    protected JComponent getInitialFocus()
    {
        return referenceField;
    }

    protected void initialize()
    {
        super.initialize();
        nameList = getSection(NAME_LIST);
        referenceField = createTextField(REFERENCE_FIELD);
    }

    protected void onPreShow()
    {
        Vector names = new Vector();
        int count = bookModel.getDefinedNameCount();
        // Defined names are numbered from 1; only those shown in dialogs are listed.
        for(int i = 1; i <= count; i++)
        {
            // A name that can't be read is left out rather than ending the list.
            try
            {
                if(bookModel.isShowDefinedNameInDlg(i))
                    names.addElement(bookModel.getDefinedName(i));
            }
            catch(F1Exception f1exception) { }
        }
        nameList.setItems(names);
        // The field starts empty on every showing, even when the dialog was used before.
        referenceField.setText("");
    }

    protected void onApply()
        throws Throwable
    {
        String reference = referenceField.getText();
        if(reference == null || reference.trim().length() == 0)
            requireValid(referenceField);
        // Surrounding spaces are dropped before the text is taken as a range or defined name.
        bookModel.setSelection(reference.trim());
        // Selection first, then scrolling, so the view moves to the new active cell.
        bookModel.showActiveCell();
    }
}
