package com.grid.chart;

/**
 * Host that ChartItem.createView builds an item view for; nothing in the program calls
 * createView.
 */
public interface ViewFactory {
}
