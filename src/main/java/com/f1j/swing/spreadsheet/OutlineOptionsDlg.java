package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
    The outline options dialog: whether outline symbols are shown, and whether summary rows sit
    above their detail and summary columns to the left of theirs.
*/
public class OutlineOptionsDlg
    extends SheetDialogBase
{
    // No caller names the form or its controls; these ids name the three check boxes.
    private static final int SHOW_BOX = 1;
    private static final int ROW_SUMMARY_BOX = 2;
    private static final int COL_SUMMARY_BOX = 3;

    private JCheckBox showBox;
    private JCheckBox rowSummaryBox;
    private JCheckBox colSummaryBox;

    public OutlineOptionsDlg(JBook book)
    {
        super(book, true, 0);
    }

    protected JComponent getInitialFocus()
    {
        return showBox;
    }

    protected void initialize()
    {
        super.initialize();
        showBox = getCheckBox(SHOW_BOX);
        rowSummaryBox = getCheckBox(ROW_SUMMARY_BOX);
        colSummaryBox = getCheckBox(COL_SUMMARY_BOX);
    }

    protected void onPreShow()
    {
        // Each showing reflects the book's current settings, not what was last chosen in the
        // dialog.
        showBox.setSelected(bookModel.isShowOutlines());
        rowSummaryBox.setSelected(bookModel.isRowSummaryBeforeDetail());
        colSummaryBox.setSelected(bookModel.isColSummaryBeforeDetail());
    }

    protected void onApply()
        throws Throwable
    {
        // The undo record is added before the three settings change; all three are written even
        // when unchanged.
        bookModel.getSSController().addUndoAction(createView(58720256)); // the row and column info, as 349 records them
        bookModel.setShowOutlines(showBox.isSelected());
        bookModel.setRowSummaryBeforeDetail(rowSummaryBox.isSelected());
        bookModel.setColSummaryBeforeDetail(colSummaryBox.isSelected());
    }
}
