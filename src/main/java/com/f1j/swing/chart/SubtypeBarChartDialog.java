/*
 * A BarChartDialog built through the package constructor with its own dialog id, so it gets the
 * shared pages but no SeriesPanel, and adds an InvertNegativePanel instead. It accepts only
 * selection type 11 and shares the parent's static remembered tab.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.zenvarix.util.F1Exception;

////////////////////////////////////////////////////////////////////////////////
// class SubtypeBarChartDialog
//
public class SubtypeBarChartDialog extends BarChartDialog
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    public SubtypeBarChartDialog(JChart chart) throws F1Exception
    {
        super(chart, 85);
        addPage(new InvertNegativePanel(this));
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    boolean isSelectionSupported(short type)
    {
        switch (type)
        {
            case 11:
                return true;
        }
        return false;
    }
} // class SubtypeBarChartDialog
