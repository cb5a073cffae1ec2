package com.grid.chart;

import java.util.EventObject;

/**
 * Event whose source is the chart engine that raised it.
 */
public class ChartEvent extends EventObject {
    ChartEvent(Object chartengine) {
        super(chartengine);
    }
}
