package com.grid.chart;

/**
 * Axis painter slot of the sheet chart's paint state; no drawing goes through it.
 */
public class AxisPainter {
    /**
     * The engine is not kept; constructing one does nothing else.
     */
    public AxisPainter(DefaultChartEngine engine) {
    }
}
