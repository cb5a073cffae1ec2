/*
 * Builds the dialog for line chart selections with a single text page. It accepts seven selection
 * types and remembers the last selected tab in a static field shared by every instance.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.zenvarix.util.F1Exception;

////////////////////////////////////////////////////////////////////////////////
// class LineChartDialog
//
public class LineChartDialog extends ChartDialogBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    public LineChartDialog(JChart chart) throws F1Exception
    {
        super(chart, true, 87);

        // The selection is validated before the text page is added, as in the other chart dialogs.
        validateSelection();

        addTextPage();
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    boolean isSelectionSupported(short type)
    {
        switch (type)
        {
            case 7:
            case 8:
            case 13:
            case 14:
            case 15:
            case 16:
            case 19:
                return true;
        }
        return false;
    }

    protected int getSelectedTab()
    {
        return savedIndex;
    }

    protected void setSelectedTab(int index)
    {
        savedIndex = index;
    }

    ///////////////////////////////////////////////////////////////////////////
    // private members

    static private int savedIndex;

} // class LineChartDialog
