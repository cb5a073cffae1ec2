package com.grid.chart;

/**
 * Event whose source is the chart view (or the chart bean) whose view or selection changed.
 */
public class ChartViewEvent extends ChartEvent {
    public ChartViewEvent(Object source) {
        super(source);
    }
}
