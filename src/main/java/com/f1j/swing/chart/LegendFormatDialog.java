/*
 * Builds the legend format dialog with Apply enabled, the standard panels and a pattern page. It
 * reads and writes the legend's format through chartModel and keeps the selected tab in a static
 * field shared by all instances.
 */
package com.f1j.swing.chart;

import com.grid.chart.Format;
import com.f1j.swing.JChart;

public class LegendFormatDialog extends ChartDialogBase {
    private static int savedTab;

    public LegendFormatDialog(JChart chart)
    {
        super(chart, true, 86);
        setApplyEnabled(true);
        addStandardPanels();
        addPatternPage(true);
    }

    protected int getSelectedTab()
    {
        return savedTab;
    }

    Format getFormat() throws Throwable
    {
        return chartModel.getLegendFormat();
    }

    protected void setSelectedTab(int tab)
    {
        savedTab = tab;
    }

    void setFormat(Format format) throws Throwable
    {
        chartModel.setLegendFormat(format);
    }

}
