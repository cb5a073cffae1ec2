package com.grid.chart;

/**
 * Gridline painter slot of the sheet chart's paint state; no drawing goes through it.
 */
public class GridPainter {
    public GridPainter(DefaultChartEngine engine) {
    }

    public void reset() {
    }
}
