package com.grid.chart;

import java.util.EventListener;

/**
 * Receives view and selection changes, each carrying a ChartViewEvent.
 */
public interface ChartViewListener extends EventListener
{
    public abstract void viewChanged(ChartViewEvent event);

    public abstract void selectionChanged(ChartViewEvent event);
}
