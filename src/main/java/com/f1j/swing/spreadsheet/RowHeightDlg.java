package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.RangeRef;
import com.f1j.swing.JBook;
import com.zenvarix.util.F1Exception;

/**
    The row height dialog: the default row height dialog on its full form (502), applied to the
    selected rows. It starts from the height of the first selected row.
    @see DefRowHeightDlg
*/
public class RowHeightDlg
    extends DefRowHeightDlg
{
    public RowHeightDlg(JBook book)
        throws F1Exception
    {
        super(book, 502);
        // With no range selected this throws error 35, and the dialog never opens.
        requireSelection();
    }

    protected void onPreShow()
    {
        try
        {
            units = formatter.getUnitSystem();
            // Only the first selected row decides what is shown, though other selected rows may
            // have other heights.
            int row = bookModel.getSelStartRow();
            if(bookModel.isRowHeightAutomatic(row))
            {
                automaticRadio.setSelected(true);
                heightField.setText("");
            } else
            {
                fixedRadio.setSelected(true);
                heightField.setText(formatter.formatValue(bookModel.getRowHeight(row), units, (short)3));
            }
            // Unit systems count from 1 and the combo from 0, so system 1 is item 0.
            unitsCombo.setSelectedIndex(units - 1);
        }
        catch(F1Exception f1exception) { }
    }

    protected void onApply()
        throws Throwable
    {
        boolean automatic = automaticRadio.isSelected();
        // A fixed height must lie between 0 and 8180 inclusive, as for the default height.
        if(!automatic && (!formatter.parseAndStore(heightField.getText(), units, (short)3) || formatter.convertedValue < 0.0D || formatter.convertedValue > 8180D))
            requireValid(heightField);
        // The unit system is stored only after the height check.
        formatter.setUnitSystem(units);
        bookModel.getSSController().addUndoAction(createView(83886082)); // as the row and column commands record theirs
        int selectionCount = bookModel.getSelectionCount();
        // Every selected range gets the height, not just the first.
        for(int i = 0; i < selectionCount; i++)
        {
            RangeRef range = bookModel.getSelection(i);
            if(automatic)
                bookModel.setRowHeightAuto(range.getRow1(), range.getRow2(), range.getCol1(), range.getCol2(), true);
            else
                bookModel.setRowHeight(range.getRow1(), range.getRow2(), (int)formatter.convertedValue, false, false);
        }
    }
}
