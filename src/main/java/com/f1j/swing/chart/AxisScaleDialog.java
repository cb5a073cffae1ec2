/*
 * Builds the axis scale dialog. After validating the selection, it adds one scale page chosen by
 * the model's axis scale type, then the standard and extra pages, an indexed page and a ticks
 * page. The selected tab is kept in a static field, so every instance of this dialog shares it.
 */
package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.zenvarix.util.F1Exception;

public class AxisScaleDialog extends ChartDialogBase {
    private static int savedTab;

    public AxisScaleDialog(JChart chart) throws F1Exception
    {
        super(chart, true, 81);

        validateSelection();

        // Add panels that depend on axis type
        switch (chartModel.getAxisScaleType()) {
        // Scale type 0 gets the ticks page, 1 and 2 get their own scale panels, and any other type
        // gets no scale page.
        case 0 :
            addPage(new AxisScaleTicksPanel(this));
            break;

        case 1 :
            addPage(new AxisScalePanel(this));
            break;

        case 2 :
            addPage(new AxisScalePanel2(this));
            break;
        }

        addStandardPanels();
        addExtraPanels();
        
        addIndexedPage(65215);
        
        addPage(new AxisTicksPanel(this));
    }

    boolean isSelectionSupported(short type)
    {
        switch (type) {
            case 5 :
                return true;
        }

        return false;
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
