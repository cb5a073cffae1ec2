/*
 * Provides empty handlers for every method of the chart and view listener interfaces, so a
 * subclass overrides only the events it needs; it keeps no state.
 */
package com.grid.chart;

import com.zenvarix.util.Obj;

public class ChartEventAdapter extends Obj
    implements ChartListener, ChartViewListener
{
    public void dataChanged(ChartEvent chartEvent)
    {
    }

    public void seriesChanged(ChartEvent chartEvent)
    {
    }

    public void dataPointChanged(ChartEvent chartEvent)
    {
    }

    public void plotChanged(ChartEvent chartEvent)
    {
    }

    public void axisChanged(ChartEvent chartEvent)
    {
    }

    public void chartChanged(ChartEvent chartEvent)
    {
    }

    public void titleChanged(ChartEvent chartEvent)
    {
    }

    public void legendChanged(ChartEvent chartEvent)
    {
    }

    public void modified()
    {
    }

    public void viewChanged(ChartEvent chartViewEvent)
    {
    }

    public void selectionChanged(ChartEvent chartViewEvent)
    {
    }
}
