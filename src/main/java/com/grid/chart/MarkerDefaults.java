package com.grid.chart;

/**
 * The automatic marker of the series at an index: the shapes 1 to 9 in turn, and the colours of
 * the workbook palette's chart ranges (fills from index 24, lines from index 32, eight each).
 */
final class MarkerDefaults {
    private MarkerDefaults() {
    }

    static short styleFor(int index) {
        return (short) (index % 9 + 1);
    }

    /**
     * The marker's fill colour; fill true asks for the series' area colour instead of its line
     * colour.
     */
    static int foregroundFor(int index, boolean fill) {
        return (fill ? 24 : 32) + index % 8;
    }

    static int backgroundFor(int index) {
        return 32 + index % 8;
    }
}
