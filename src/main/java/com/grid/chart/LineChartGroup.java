/*
 * Holds pie-type content (kinds 6 and 7) and hands sizing to a ChartLayoutHelper with square
 * cells. syncFromModel refreshes the largest series total, and paintItems computes the grid before
 * checking readiness, because the check reads rows and cols. paintOverlay saves the current
 * rectangle as the helper's base.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;

class LineChartGroup extends ChartGroup {
    ChartLayoutHelper layoutHelper;

    LineChartGroup(ChartArea area) {
        super(area);
        layoutHelper = new ChartLayoutHelper(this, true);
    }

    /**
     * Only an empty group accepts, and only kinds 6 and 7.
     */
    public boolean acceptsType(short type) {
        return (type == 6 ||
                type == 7) &&
               !hasContent();
    }

    public ChartContainer createItem(short type) {
        switch (type) {
        case 6:
            return new PieChart(view);
        case 7:
            return new PiePointLayout(view);
        default:
            return null;
        }
    }

    public void processEvent(Canvas canvas, SelectionItem selection) {
        // The group draws itself only on a real canvas; the dispatch calls also run for hit tests.
        if (canvas != null)
            drawTo(canvas);
        dispatchAll(canvas, selection);
        dispatchToLayout(canvas, selection);
        dispatchToItems(canvas, selection);
    }

    public void syncFromModel() {
        super.syncFromModel();
        layoutHelper.updateMax();
    }

    public boolean isReady() {
        return layoutHelper.needsLayout();
    }

    public void paintItems(Canvas canvas) {
        layoutHelper.computeGrid();
        if (isReady()) {
            paintAll(canvas);
        }
    }

    public void paintOverlay(Canvas canvas) {
        layoutHelper.reset();
    }
}
