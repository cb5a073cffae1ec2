/*
 * Sets the book's default row height, either automatic or a fixed value in a chosen unit. Unlike
 * the column dialogs, units start at 1, so the combo index is units minus 1. In automatic mode the
 * height field is kept empty, and the radio buttons, the combo and typing switch between the two
 * states.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.stdgui.ss.BookUnitFormatter;
import com.f1j.swing.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class DefRowHeightDlg
    extends SheetDialogBase
{

    JRadioButton automaticRadio;
    JRadioButton fixedRadio;
    JComboBox unitsCombo;
    JTextField heightField;
    BookUnitFormatter formatter;
    /**
     * Unit of the current field text. A value of 1 corresponds to combo index 0.
     */
    short units;

    public DefRowHeightDlg(JBook book)
    {
        this(book, 501);
    }

    protected DefRowHeightDlg(JBook book, int i)
    {
        super(book, true, i, 502);
        formatter = new BookUnitFormatter(book);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        lock();
        try
        {
            // Choosing fixed fills the field with the current default height in the current units.
            // Choosing automatic empties it. Other events go to the base class.
            Object obj = actionevent.getSource();
            if(obj == unitsCombo)
            {
                // Index 0 gives units 1. The text is converted only in fixed mode, because in
                // automatic mode the field is empty.
                short s = (short)(unitsCombo.getSelectedIndex() + 1);
                if(!automaticRadio.isSelected())
                    heightField.setText(formatter.convertString(heightField.getText(), units, s));
                units = s;
            } else
            if(obj == fixedRadio)
                heightField.setText(formatter.formatValue(super.bookModel.getDefaultRowHeight(), units, (short)3));
            else
            if(obj == automaticRadio)
                heightField.setText("");
            else
                super.actionPerformed(actionevent);
        }
        finally
        {
            unlock();
        }
    }

    protected JComponent getInitialFocus()
    {
        return heightField;
    }

    protected void onPreShow()
    {
        // Read again on each show, so a unit saved by an earlier onApply is restored.
        units = formatter.getUnitSystem();
        if(super.bookModel.isDefaultRowHeightAutomatic())
        {
            automaticRadio.setSelected(true);
            heightField.setText("");
        } else
        {
            fixedRadio.setSelected(true);
            heightField.setText(formatter.formatValue(super.bookModel.getDefaultRowHeight(), units, (short)3));
        }
        // Unit 1 selects index 0.
        unitsCombo.setSelectedIndex(units - 1);
    }

    protected void initialize()
    {
        super.initialize();
        automaticRadio = createRadioButton(94);
        fixedRadio = createRadioButton(95);
        // Grouped so that exactly one of automatic and fixed stays selected.
        factory.groupRadioButtons(new int[] {94, 95});
        heightField = createTextField(370);
        unitsCombo = getComboBox(84);
    }

    protected void onApply()
        throws Throwable
    {
        if(automaticRadio.isSelected())
        {
            // Undo is recorded before the setting changes.
            super.bookModel.getSSController().addUndoAction(createView(83886082)); // as the row commands record theirs
            super.bookModel.setDefaultRowHeightAutomatic(true);
        } else
        {
            // A fixed height must parse and fall within 0 to 8180, or the field goes to
            // requireValid.
            if(!formatter.parseAndStore(heightField.getText(), units, (short)3) || formatter.convertedValue < 0.0D || formatter.convertedValue > 8180D)
                requireValid(heightField);
            super.bookModel.getSSController().addUndoAction(createView(83886082));
            // The cast drops any fraction.
            super.bookModel.setDefaultRowHeight((int)formatter.convertedValue);
        }
        // Runs on both branches, so the chosen unit persists even when automatic is applied.
        formatter.setUnitSystem(units);
    }

    protected void onTextChanged()
    {
        // Typing in the field switches the dialog to a fixed height.
        if(getFocusOwner() instanceof JTextField)
            fixedRadio.setSelected(true);
    }
}
