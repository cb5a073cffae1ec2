package com.grid.chart;

/**
 * Marker interface of the chart constants; the classes that implement it refer to no member.
 */
public interface Constants {
}
