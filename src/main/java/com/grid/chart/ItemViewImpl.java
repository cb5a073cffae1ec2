package com.grid.chart;

/**
 * ItemView over one chart item, as ChartItem.createView builds it.
 */
class ItemViewImpl implements ItemView {
    private final ViewFactory host;
    private final ChartItem item;

    ItemViewImpl(ViewFactory host, ChartItem item) {
        this.host = host;
        this.item = item;
    }
}
