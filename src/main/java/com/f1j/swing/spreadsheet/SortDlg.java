package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.RefFormatter;
import com.f1j.spreadsheet.ViewUndoAction;
import com.f1j.swing.JBook;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
    The sort dialog: sorts the selected range by up to three keys. Sorting by rows keys on the
    range's columns, sorting by columns on its rows. Each key combo lists "none" and then the
    range's columns (or rows); a key is its 1-based place in the range, negative when descending.
*/
public class SortDlg
    extends SheetDialogBase
{
    // No caller names the form or its controls; these ids name the direction and the keys.
    private static final int BY_ROWS_RADIO = 1;
    private static final int BY_COLS_RADIO = 2;
    /**
     * Three keys: combo i and check box i belong to the same key.
     */
    private static final int[] KEY_COMBOS = {3, 4, 5};
    private static final int[] DESCENDING_BOXES = {6, 7, 8};

    private JRadioButton byRowsRadio;
    private JRadioButton byColsRadio;
    private JComboBox[] keyCombos = new JComboBox[3];
    private JCheckBox[] descendingBoxes = new JCheckBox[3];
    private RangeRef range;

    public SortDlg(JBook book)
        throws F1Exception
    {
        super(book, true, 0);
        requireUnprotected();
        requireSingleSelection();
        // The range is fixed when the dialog opens; requireSingleSelection ensures that selection
        // 0 is the only one.
        range = bookModel.getSelection(0);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        Object source = actionevent.getSource();
        // Switching direction rebuilds every key list, because the keys change from columns to
        // rows; keys chosen so far are lost.
        if(source == byRowsRadio || source == byColsRadio)
            loadKeys();
        else
            super.actionPerformed(actionevent);
    }

    protected JComponent getInitialFocus()
    {
        return keyCombos[0];
    }

    protected void initialize()
    {
        super.initialize();
        byRowsRadio = createRadioButton(BY_ROWS_RADIO);
        byColsRadio = createRadioButton(BY_COLS_RADIO);
        factory.groupRadioButtons(new int[] {BY_ROWS_RADIO, BY_COLS_RADIO});
        for(int i = 0; i < 3; i++)
        {
            keyCombos[i] = getComboBox(KEY_COMBOS[i]);
            descendingBoxes[i] = getCheckBox(DESCENDING_BOXES[i]);
        }
    }

    protected void onPreShow()
    {
        byRowsRadio.setSelected(true);
        loadKeys();
    }

    /**
        Lists the columns (by rows) or rows (by columns) of the range in each key combo, and picks
        the first as the first key.
    */
    private void loadKeys()
    {
        boolean byRows = byRowsRadio.isSelected();
        int first = byRows ? range.getCol1() : range.getRow1();
        // up to the last column or row in use, where sortRange stops a whole row or column
        int last = Math.min(byRows ? range.getCol2() : range.getRow2(),
            Math.max(first, byRows ? bookModel.getLastCol() : bookModel.getLastRow()));
        for(int i = 0; i < 3; i++)
        {
            keyCombos[i].removeAllItems();
            keyCombos[i].addItem("");
            for(int n = first; n <= last; n++)
                keyCombos[i].addItem(byRows ? columnName(n) : Integer.toString(n + 1));
            // Item 0 is the empty entry for none. The first key starts on the first column or row,
            // and the others start on none.
            keyCombos[i].setSelectedIndex(i == 0 ? 1 : 0);
        }
    }

    private static String columnName(int col)
    {
        BaseFormat name = new BaseFormat();
        RefFormatter.append(col, name);
        return name.toString();
    }

    protected void onApply()
        throws Throwable
    {
        int[] keys = new int[3];
        for(int i = 0; i < 3; i++)
        {
            int key = keyCombos[i].getSelectedIndex();
            // Because item 0 is none, the combo index is the key's 1-based place in the range.
            // Index 3 descending gives -3, and none gives 0.
            keys[i] = key <= 0 ? 0 : (descendingBoxes[i].isSelected() ? -key : key);
        }
        ViewUndoAction undo = createView(301989900); // as the sort commands (420, 421) record theirs
        try
        {
            // byRows is true when sorting by rows.
            bookModel.sort3(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), byRowsRadio.isSelected(), keys[0], keys[1], keys[2]);
        }
        catch(Throwable e)
        {
            undo.run(); // refused before anything moved (merged cells, arrays): released, not recorded
            throw e;
        }
        bookModel.getSSController().addUndoAction(undo);
    }
}
