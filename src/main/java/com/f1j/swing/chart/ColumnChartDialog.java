/*
 * Builds a dialog with a fill page and a text page for four selection types. The fill page's
 * starting brush is chosen from the type of the current selection. The last selected tab is kept
 * in a static field shared by all instances.
 */
package com.f1j.swing.chart;

import com.grid.chart.ChartDefaults;
import com.f1j.paint.Brush;
import com.f1j.swing.JChart;
import com.zenvarix.util.F1Exception;

////////////////////////////////////////////////////////////////////////////////
// class ColumnChartDialog
//
public class ColumnChartDialog extends ChartDialogBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    public ColumnChartDialog(JChart chart) throws F1Exception
    {
        super(chart, true, 720);

        validateSelection();

        // The fill page's brush depends on the selection type read in createFillPen.
        addFillPage(createFillPen(), false);
        addTextPage();
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    boolean isSelectionSupported(short type)
    {
        switch (type)
        {
            case 17:
            case 18:
            case 20:
            case 21:
                return true;
        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // private methods

    private Brush createFillPen()
    {
        // The cases mirror isSelectionSupported: 17 and 18 take the two ChartDefaults pens, 20 and
        // 21 build brushes with fixed arguments, and any other type returns null.
        switch (getSelectionType())
        {
            case 17:
                return ChartDefaults.defaultPen(true);
            case 18:
                return ChartDefaults.defaultPen(false);
            case 20:
                return new Brush(1, 23, 0, true);
            case 21:
                return new Brush(1, 1, 0, true);
            default:
                return null;
        }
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
} // class ColumnChartDialog
