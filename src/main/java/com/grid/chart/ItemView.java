package com.grid.chart;

/**
 * The view descriptor that ChartItem.createView returns; nothing in the program calls
 * createView.
 */
public interface ItemView {
}
