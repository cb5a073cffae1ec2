package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.ViewUndoAction;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ListPane;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;

/**
    The sheet visibility dialog: lists the book's sheets and sets each one visible (0), hidden (1)
    or very hidden (2). The states are kept until the dialog is applied; a book must keep one
    visible sheet, so hiding the last one fails with the book's error.
*/
public class SheetVisibilityDlg
    extends SheetDialogBase
{
    // No caller names the form or its controls; these ids name the sheet list and the state group.
    private static final int SHEET_LIST = 1;
    private static final int STATE_GROUP = 2;

    private ListPane sheetList;
    /**
     * The pending state of each sheet, indexed by sheet position, held until the dialog is
     * applied.
     */
    private short[] states;

    public SheetVisibilityDlg(JBook book)
    {
        super(book, true, 0);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        // A choice in the state group applies to the selected sheet.
        int sheet = sheetList.getSelectedIndex();
        int state = factory.getSelection(STATE_GROUP);
        // With no sheet selected, or a state outside 0 to 2, the pending states stay as they were.
        if(sheet >= 0 && state >= 0 && state <= 2)
            states[sheet] = (short)state;
        super.actionPerformed(actionevent);
    }

    public void valueChanged(ListSelectionEvent listselectionevent)
    {
        int sheet = sheetList.getSelectedIndex();
        // Shows the pending state, not the book's, so changes made before switching sheets are
        // kept.
        if(sheet >= 0)
            factory.setSelection(STATE_GROUP, states[sheet]);
    }

    protected JComponent getInitialFocus()
    {
        return sheetList;
    }

    protected void initialize()
    {
        super.initialize();
        sheetList = getSection(SHEET_LIST);
    }

    protected void onPreShow()
    {
        Book workbook = bookModel.getBook();
        int count = workbook.getSheetCount();
        // Rebuilt from the book on each showing, so states left unapplied when the dialog closed
        // are dropped.
        states = new short[count];
        Vector names = new Vector(count);
        for(int i = 0; i < count; i++)
        {
            states[i] = workbook.getSheet(i).getHiddenState();
            names.addElement(workbook.getSheet(i).getName());
        }
        factory.setSelection(STATE_GROUP, 2); // a button for each choice
        sheetList.setItems(names);
        sheetList.setSelectedIndex(bookModel.getSheet());
    }

    protected void onApply()
        throws Throwable
    {
        Book workbook = bookModel.getBook();
        // Created before the first change, so it covers every sheet the loops touch.
        ViewUndoAction undo = createView(536870912); // the whole book, as the sheet format dialog records it
        // Sheets are shown before any is hidden, so a book that keeps a visible sheet never
        // passes through a state with none.
        try
        {
            for(int i = 0; i < states.length; i++)
                if(states[i] == 0)
                    workbook.getSheet(i).setHiddenState(states[i]);
            for(int i = 0; i < states.length; i++)
                if(states[i] != 0)
                    workbook.getSheet(i).setHiddenState(states[i]);
        }
        catch(Throwable e)
        {
            undo.rollback(); // a refused OK leaves the book as it was: the sheets hidden so far are shown
            undo.run();
            throw e;
        }
        // Only a set of states applied in full is recorded for undo.
        bookModel.getSSController().addUndoAction(undo);
    }
}
