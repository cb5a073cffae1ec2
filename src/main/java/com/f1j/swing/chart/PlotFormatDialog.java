/*
 * Builds the plot area format dialog: an axis page that is enabled only for line-type charts, the
 * template panels and a border page. The plot format is read and written through chartModel, and
 * the selected tab is kept in a static field.
 */
package com.f1j.swing.chart;

import com.grid.chart.Format;
import com.f1j.swing.JChart;

public class PlotFormatDialog extends ChartDialogBase {
    private static int savedTab;

    public PlotFormatDialog(JChart chart)
    {
        super(chart, true, 90);
        setApplyEnabled(true);

        AxisPanel panel = new AxisPanel(this);
        addPage(panel);

        setPageEnabled(panel, chartModel.isLineType());

        addTemplatePanels();

        addBorderPage(true);
    }

    protected int getSelectedTab()
    {
        return savedTab;
    }

    Format getFormat() throws Throwable
    {
        return chartModel.getPlotFormat();
    }

    protected void setSelectedTab(int tab)
    {
        savedTab = tab;
    }

    void setFormat(Format format) throws Throwable
    {
        chartModel.setPlotFormat(format);
    }
}
