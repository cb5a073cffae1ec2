/*
 * Binds a pen format to a chart: its model is the chart's host, and each change calls
 * refreshFlags(true).
 */
package com.grid.chart;

public class ChartBinding extends FormattableBase {
    private ChartModel2 chart;

    ChartBinding(ChartModel2 chart) {
        this.chart = chart;
    }

    DefaultChartEngine getChartModel() {
        return this.chart.host;
    }

    void onChanged() {
        this.chart.refreshFlags(true);
    }
}
