/*
 * Empty interface in the chart package; it declares no methods.
 */
package com.grid.chart;

public interface Marker {
}
