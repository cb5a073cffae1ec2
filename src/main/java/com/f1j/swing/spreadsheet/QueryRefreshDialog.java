/*
 * Lets the user type query text and refreshes a data range's query with it. onApply marks the text
 * as pending on the book's data adapter, runs the refresh, then clears the pending query before
 * the base apply step runs.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.swing.JBook;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextField;

class QueryRefreshDialog
    extends SheetDialogBase
{
    private DataRange dataRange;
    private JTextField queryField;
    private JButton button;
    private boolean enabled;
    
    QueryRefreshDialog( JBook jbook, DataRange datarange, boolean enable)
    {
        super(jbook, true, 607);
        dataRange = datarange;
        enabled = enable;
    }

    protected JComponent getInitialFocus()
    {
        return queryField;
    }

    protected void initialize()
    {
        super.initialize();
        button = createButton(371);
        queryField = createTextField(630);
    }

    protected void onApply() throws Throwable
    {
        DataRangeSink adapter = book.getDataSourceCollection().getAdapter();
        try
        {
            adapter.setPendingQuery(true, queryField.getText());
            dataRange.getQuery().refresh(adapter);
        }
        catch(Exception exception)
        {
            throw exception;
        }
        finally
        {
            // Runs even when the refresh throws, so the adapter does not keep this dialog's text
            // as a pending query after a failure.
            adapter.setPendingQuery(false, null);
        }
        super.onApply();
    }
}
