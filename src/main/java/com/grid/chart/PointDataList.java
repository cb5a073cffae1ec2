package com.grid.chart;

/**
 * The per-series render buffer that ChartSeries.buildChartData fills and the series renderers
 * read. The engine shares one instance, so a renderer must finish with it before the next
 * series is built.
 */
class PointDataList {
    /**
     * Points in use. The array may be longer, and slots past count keep their objects for reuse.
     */
    int count;
    private int dimensions;
    private PointData[] items = new PointData[0];

    /**
     * 1 holds y values only, 2 adds x values, 3 adds the base.
     */
    void setDimensions(int dimensions) {
        this.dimensions = dimensions;
    }

    int getDimensions() {
        return dimensions;
    }

    /**
     * Sizes the list to count points. Each point starts at its category position (its index) with
     * y and base 0; clear false keeps the values of points already there.
     */
    void setCount(int count, boolean clear) {
        // The array only grows, so shrinking count and growing it again reuses the same PointData
        // objects.
        if (items.length < count) {
            PointData[] grown = new PointData[count];
            System.arraycopy(items, 0, grown, 0, items.length);
            for (int i = items.length; i < count; i++) {
                grown[i] = new PointData();
            }
            items = grown;
        }
        int old = this.count;
        this.count = count;
        // With clear false, going from count 3 to 5 keeps points 0 to 2 and resets 3 and 4 to x 3
        // and 4, y 0, base 0.
        for (int i = 0; i < count; i++) {
            if (clear || i >= old) {
                items[i].setX(i);
                items[i].setY(0);
                items[i].setBase(0);
            }
        }
    }

    PointData getPoint(int index) {
        // An index at or past count gives null even when the slot exists; a negative index throws.
        return index >= count ? null : items[index];
    }

    /**
     * Drops each point that repeats the point before it, so a long series draws every distinct
     * position once.
     */
    void reduce() {
        if (count < 2) {
            return;
        }
        // Each point is compared with the last one kept, so only runs of repeats collapse: A A B A
        // becomes A B A, count 3.
        int kept = 1;
        for (int i = 1; i < count; i++) {
            if (!items[i].sameAs(items[kept - 1])) {
                // Swapping keeps a distinct PointData in every slot. Copying would leave two slots
                // sharing one object, and a later setCount reset would change both.
                PointData swap = items[kept];
                items[kept] = items[i];
                items[i] = swap;
                kept++;
            }
        }
        count = kept;
    }
}
