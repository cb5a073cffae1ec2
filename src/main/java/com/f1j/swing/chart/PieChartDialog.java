/*
 * Builds the dialog for two pie selection types, adding fill, text, general, data, indexed and
 * data label pages in that order. The last selected tab is remembered in a static field shared by
 * all instances.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.zenvarix.util.F1Exception;

////////////////////////////////////////////////////////////////////////////////
// class PieChartDialog
//
public class PieChartDialog extends ChartDialogBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    public PieChartDialog(JChart chart) throws F1Exception
    {
        super(chart, true, 84);

        validateSelection();

        addDefaultFillPage(true);
        addTextPage();
        addGeneralPage();
        addDataPage();
        addIndexedPage(65214);
        // DataLabelPanel2 enables its controls only when the selection type is 12, so for type 10
        // that page shows disabled.
        addPage(new DataLabelPanel2(this));
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    boolean isSelectionSupported(short type)
    {
        switch (type)
        {
            case 10:
            case 12:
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
} // class PieChartDialog
