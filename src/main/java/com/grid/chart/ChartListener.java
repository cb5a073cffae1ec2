package com.grid.chart;

import java.util.EventListener;

/**
 * Receives the changes a chart engine reports; ChartEventAdapter implements every callback as a
 * no-op.
 */
public interface ChartListener extends EventListener {
    void dataChanged(ChartEvent event);

    void seriesChanged(ChartEvent event);

    void dataPointChanged(ChartEvent event);

    void plotChanged(ChartEvent event);

    void axisChanged(ChartEvent event);

    void chartChanged(ChartEvent event);

    void titleChanged(ChartEvent event);

    void legendChanged(ChartEvent event);

    /**
     * Unlike the callbacks above, modified carries no event, so it names no source.
     */
    void modified();
}
