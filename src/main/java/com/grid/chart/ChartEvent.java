package com.grid.chart;

import java.util.EventObject;

/**
 * Event whose source is the chart engine that raised it. The type is the mask of the fire call:
 * bit pairs (repaint, layout) for plot (bits 0-1), legend (2-3), series (4-5) and data point (6-7),
 * bit 8 repaints the title, bits 9 and 10 lay out and repaint the whole chart, and bit 11 asks the
 * plot to initialise its layout again.
 */
public class ChartEvent extends EventObject {
    private int type;
    private int series;
    private int point;

    ChartEvent(Object chartengine) {
        super(chartengine);
    }

    void setType(int type) {
        this.type = type;
    }

    void setSeries(int series) {
        this.series = series;
        this.point = -1;
    }

    void setDataPoint(int series, int point) {
        this.series = series;
        this.point = point;
    }

    private boolean has(int bit) {
        return (type & (1 << bit)) != 0;
    }

    boolean isRepaintPlot() {
        return has(0);
    }

    boolean isLayoutPlot() {
        return has(1);
    }

    boolean isRepaintLegend() {
        return has(2);
    }

    boolean isLayoutLegend() {
        return has(3);
    }

    boolean isRepaintSeries() {
        return has(4);
    }

    boolean isLayoutSeries() {
        return has(5);
    }

    boolean isRepaintDataPoint() {
        return has(6);
    }

    boolean isLayoutDataPoint() {
        return has(7);
    }

    boolean isRepaintTitle() {
        return has(8);
    }

    boolean isLayoutChart() {
        return has(9);
    }

    boolean isRepaintChart() {
        return has(10);
    }

    boolean isInitPlotLayout() {
        return has(11);
    }
}
