package com.grid.chart;

import java.util.EventListener;

/**
 * Receives view and selection changes; the chart view sends a ChartViewEvent.
 */
public interface ChartViewListener extends EventListener
{
    public abstract void viewChanged(ChartEvent event);

    public abstract void selectionChanged(ChartEvent event);
}
