package com.grid.chart;

/**
 * The data point element that a selection of point subIndex in a series container stands for.
 */
class HitRecord {
    ChartElement2 value;

    /**
     * Overwrites value on every call; subIndex goes to the container unchanged.
     */
    void set(ChartContainer group, int subIndex) {
        value = group.getPointAt(subIndex);
    }
}
