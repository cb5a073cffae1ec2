package com.grid.chart;

/**
 * Maps the index of a resize handle in a chart item's handle path to the drag mode that
 * RectDragger.resizeBy reads. ChartItem.addToPath adds the handles in this order: the four corners
 * (top-left, top-right, bottom-left, bottom-right), then the middles of the top and bottom edges,
 * then the middles of the left and right edges. Modes 1 to 8 run clockwise from the top.
 */
final class HandleCursors {

    /**
     * Indexed by handle position: index 4, the top middle, gets mode 1, and index 0, the top-left
     * corner, gets 8.
     */
    private static final short[] MODES = {8, 2, 6, 4, 1, 5, 7, 3};

    private HandleCursors() {
    }

    static short forHandle(int index) {
        // An index outside 0 to 7 gives 0, a mode no handle uses.
        return index >= 0 && index < MODES.length ? MODES[index] : 0;
    }
}
