/*
 * Sets the width of the selected columns, reusing the units combo, width field and formatter of
 * DefColWidthDlg. onPreShow shows the first selected column's width, and onApply writes one width
 * to every selected range. The default checkbox and button reload the book's default width by
 * calling the parent's onPreShow, which refills the same field and combo.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.RangeRef;
import com.f1j.swing.JBook;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
Class to layout the column width dialog.
@see DefColWidthDlg

*/
public class ColWidthDlg
    extends DefColWidthDlg
{

    private JCheckBox defaultCheckBox;
    private JButton defaultWidthButton;

    public ColWidthDlg(JBook book)
        throws F1Exception
    {
        super(book, 457);
        requireSelection();
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        // The lock is released in finally, so an exception in a handler cannot leave the dialog
        // locked.
        lock();
        try {
            Object obj = actionevent.getSource();
            if(obj == defaultCheckBox)
            {
                // Checking the box shows the default width. Unchecking it leaves the current text
                // in place.
                if(defaultCheckBox.isSelected())
                    super.onPreShow();
            } else
            if(obj == defaultWidthButton)
            {
                (new DefColWidthDlg(book)).setVisible(true);
                // The nested dialog may have changed the default, so the field is refreshed if the
                // box is still checked.
                if(defaultCheckBox.isSelected())
                    super.onPreShow();
            } else
            {
                super.actionPerformed(actionevent);
            }
        } finally {
            unlock();
        }
    }

    protected void onPreShow()
    {
        try
        {
            // When the stored width-units mode is 1, units come from the formatter's unit system;
            // otherwise units is 0. The matching format kind is 3 or 4.
            boolean _tmp = bookModel.getColWidthUnits() == 1;
            units = _tmp ? formatter.getUnitSystem() : 0;
            super.unitsCombo.setSelectedIndex(units);
            int width = bookModel.getColWidth(bookModel.getSelStartCol());
            super.widthField.setText(formatter.formatValue(width, units, _tmp ? (short)3 : (short)4));
            // Checked only when the first selected column's width equals the default exactly.
            defaultCheckBox.setSelected(width == bookModel.getDefaultColWidth());
        }
        catch(F1Exception f1exception) { }
    }

    protected void initialize()
    {
        super.initialize();
        defaultCheckBox = getCheckBox(313);
        defaultWidthButton = getPanel(314);
    }

    protected void onApply()
        throws Throwable
    {
        // Units 0 pairs with kind 4, and any other units with kind 3. The 65535 limit is tested
        // after conversion to kind 4. Text that fails to parse, or a negative value, also goes to
        // requireValid.
        boolean _tmp = units != 0;
        short s = _tmp ? (short)3 : (short)4;
        if(!formatter.parseAndStore(super.widthField.getText(), units, s) || formatter.convertedValue < 0.0D || (_tmp ? formatter.convertUnits(formatter.convertedValue, (short)3, (short)4) : formatter.convertedValue) > 65535D)
            requireValid(super.widthField);
        formatter.setUnitSystem(units);
        // The undo step is recorded before any width changes.
        bookModel.getSSController().addUndoAction(createView(75497475)); // as the row and column commands record theirs
        // Stores mode 1 when units is not 0 and mode 0 otherwise, which onPreShow reads back.
        bookModel.setColWidthUnits(_tmp ? (short)1 : (short)0);
        // The cast truncates, so 12.7 becomes 12.
        int width = (int)formatter.convertedValue;
        int selectionCount = bookModel.getSelectionCount();
        // Each selection range gets the width over its columns col1 to col2, so separate ranges
        // A:B and D:D all change.
        for(int i = 0; i < selectionCount; i++)
        {
            RangeRef range = bookModel.getSelection(i);
            bookModel.setColWidth(range.getCol1(), range.getCol2(), width, false);
        }

    }

    protected void onTextChanged()
    {
        // Only edits made while a text field has focus uncheck the box. Text set by code while the
        // checkbox has focus leaves it checked.
        if(getFocusOwner() instanceof JTextField)
            defaultCheckBox.setSelected(false);
    }
}
