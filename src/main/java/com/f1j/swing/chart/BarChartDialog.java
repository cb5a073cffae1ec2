/*
 * Builds the property dialog for a bar chart selection by adding pages to the base dialog in a
 * fixed order: fill, text, series and line. The public constructor then also adds a SeriesPanel.
 * Whether the selection counts as simple decides which of the fill and series pages is enabled and
 * how the text page is added.
 */
package com.f1j.swing.chart;

import com.grid.chart.ChartDefaults;
import com.f1j.paint.Brush;
import com.f1j.paint.Pen;
import com.f1j.swing.JChart;
import com.zenvarix.util.F1Exception;

////////////////////////////////////////////////////////////////////////////////
// class BarChartDialog
//
public class BarChartDialog extends ChartDialogBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    public BarChartDialog(JChart chart) throws F1Exception
    {
        // The package constructor does the shared setup, so subclasses can pass their own dialog
        // id without getting this SeriesPanel.
        this(chart, 92);
        addPage(new SeriesPanel(this));
    }

    BarChartDialog(JChart chart, int dialog) throws F1Exception
    {
        super(chart, true, dialog);

        validateSelection();

        // Simple means series types are not allowed or the chart is editable. The fill page is
        // enabled only when simple, and the series page only when not.
        boolean simple = ! isSeriesTypeAllowed() || isChartEditable();
        int chartType = chartModel.getSelectedIndex();
        Brush fillPen = new Brush(1, ChartDefaults.defaultColor(chartType, true), 0, true);
        setPageEnabled(addFillPage(fillPen, false), simple);
        if (! simple)
        {
            // Non-simple layouts give the text page a line in the chart type's default color.
            Pen textColors = new Pen(1,
                                         ChartDefaults.defaultColor(chartType, false), 0, true);
            addTextPageFor(textColors);
        }
        else
            addTextPage();
        setPageEnabled(addSeriesPage(chartType), ! simple);
        addLinePage();
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    boolean isSelectionSupported(short type)
    {
        switch (type)
        {
            case 9:
                return true;
        }
        return false;
    }

    protected int getSelectedTab()
    {
        // The remembered tab is static, so it is shared by every BarChartDialog and by subclasses
        // that do not override these methods, and it outlives each dialog.
        return savedIndex;
    }

    protected void setSelectedTab(int index)
    {
        savedIndex = index;
    }

    ///////////////////////////////////////////////////////////////////////////
    // private members

    static private int savedIndex;

} // class BarChartDialog
