/*
 * Builds the chart type dialog with Apply enabled, the standard panels and one indexed page,
 * keeping its selected tab in a static field that all instances share.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.zenvarix.util.F1Exception;

public class ChartTypeDialog extends ChartDialogBase {
    private static int savedTab;

    public ChartTypeDialog(JChart chart) throws F1Exception
    {
        super(chart, true, 98);

        validateSelection();
        
        setApplyEnabled(true);

        addStandardPanels();

        addIndexedPage(65214);
    }

    boolean isSelectionSupported(short type)
    {
        // Only selection types 2 and 6 are accepted.
        switch (type) {
        case 2 :
        case 6 :
            return true;

        default :
            return false;
        }
    }

    protected int getSelectedTab()
    {
        return savedTab;
    }

    protected void setSelectedTab(int tab)
    {
        savedTab = tab;
    }
}
