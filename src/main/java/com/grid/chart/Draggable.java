/*
 * Callbacks a drag gesture receives, plus its target and kind code.
 */
package com.grid.chart;

public interface Draggable {

    void onEnd();

    ChartElement2 getTarget();

    int getKind();

    void onStart(int x, int y);

    void onDrag(int x, int y);
}
