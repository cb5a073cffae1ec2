/*
 * Edits the book's default column width in a chosen unit. The package-visible fields are shared
 * with ColWidthDlg, which overrides onPreShow and onApply but reuses the combo handling here.
 * units always names the unit the field text is currently written in, and the combo index equals
 * units.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.stdgui.ss.BookUnitFormatter;
import com.f1j.swing.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

public class DefColWidthDlg
    extends SheetDialogBase
{

    JComboBox unitsCombo;
    JTextField widthField;
    BookUnitFormatter formatter;
    /**
     * Kept in step with the combo so that conversions start from the right unit.
     */
    short units;

    public DefColWidthDlg(JBook book)
    {
        this(book, 458);
    }

    protected DefColWidthDlg(JBook book, int i)
    {
        // The protected constructor lets a subclass supply its own form number while keeping this
        // dialog's other settings.
        super(book, true, i, 458);
        formatter = new BookUnitFormatter(book);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        lock();
        try
        {
            if(actionevent.getSource() == unitsCombo)
            {
                // The existing text is converted from the old unit to the new one before units is
                // updated, so the width entered keeps its value.
                short newUnits = (short)unitsCombo.getSelectedIndex();
                widthField.setText(formatter.convertString(widthField.getText(), units, newUnits));
                units = newUnits;
            } else
            {
                super.actionPerformed(actionevent);
            }
        }
        finally
        {
            unlock();
        }
    }

    protected JComponent getInitialFocus()
    {
        return widthField;
    }

    protected void onPreShow()
    {
        boolean _tmp = super.bookModel.getColWidthUnits() == 1;
        // Units come from the formatter only in width-units mode 1. Otherwise they are 0.
        units = _tmp ? formatter.getUnitSystem() : 0;
        unitsCombo.setSelectedIndex(units);
        widthField.setText(formatter.formatValue(super.bookModel.getDefaultColWidth(), units, _tmp ? (short)3 : (short)4));
    }

    protected void initialize()
    {
        super.initialize();
        widthField = createTextField(312);
        unitsCombo = getComboBox(84);
    }

    protected void onApply()
        throws Throwable
    {
        boolean _tmp = units != 0;
        short s = _tmp ? (short)3 : (short)4;
        // Rejects text that fails to parse, a negative value, or a value over 65535 once converted
        // to kind 4, by passing the field to requireValid.
        if(!formatter.parseAndStore(widthField.getText(), units, s) || formatter.convertedValue < 0.0D || (_tmp ? formatter.convertUnits(formatter.convertedValue, (short)3, (short)4) : formatter.convertedValue) > 65535D)
            requireValid(widthField);
        formatter.setUnitSystem(units);
        // Undo is recorded before the default width changes.
        super.bookModel.getSSController().addUndoAction(createView(75497475)); // as the row and column commands record theirs
        super.bookModel.setColWidthUnits(_tmp ? (short)1 : (short)0);
        // The cast drops any fraction.
        super.bookModel.setDefaultColWidth((int)formatter.convertedValue);
    }
}
