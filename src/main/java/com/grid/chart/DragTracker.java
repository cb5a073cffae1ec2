/*
 * Runs an on-chart drag gesture that moves or resizes a chart element. onStart records the pointer
 * anchor and, when View.m_bOnScreenPainting is off, snapshots the element's bounds. Each onDrag
 * saves the bounds again, calls moveBy when the owner is idle and resizeBy otherwise, and acts
 * only when isClamped reports true. With on-screen painting the change goes straight through
 * endDrag(false); without it, an outline is XOR-drawn on the chart's device context until onEnd
 * calls finish, then endDrag(true), then releaseDC.
 */
package com.grid.chart;

import com.grid.mvc.View;
import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.zenvarix.util.Obj;

public abstract class DragTracker extends Obj implements Draggable {
    public ChartInputHandler owner;
    public ChartArea model;
    public Rect bounds;
    /**
     * Whether an outline from an earlier step is still drawn, so paintDrag knows to erase it
     * before drawing the new one.
     */
    public boolean painted;
    /**
     * Pointer anchor for the next step; subclasses move it after each step so that deltas are
     * measured from the last applied position.
     */
    public int startX;
    public int startY;

    public DragTracker(ChartInputHandler chartInputHandler) {
        this.owner = chartInputHandler;
        this.model = this.owner.getRenderer();
        this.bounds = new Rect();
    }

    public abstract boolean canDrag();

    public void onDrag(int x, int y) {
        this.commitBounds();
        if (View.m_bOnScreenPainting)
            this.bounds.copyFrom(this.getBounds());
        if (this.owner.isIdle())
            this.moveBy(x, y);
        else
            this.resizeBy(x, y);
        if (this.isClamped()) {
            if (View.m_bOnScreenPainting)
                this.endDrag(false);
            else
                this.paintDrag();
        }
    }

    public void onEnd() {
        this.finish();
        if (View.m_bOnScreenPainting) {
            if (this.canDrag())
                this.endDrag(true);
        } else {
            this.endDrag(true);
            this.owner.getChart().releaseDC();
        }
    }

    public abstract ChartElement2 getTarget();

    public abstract int getKind();

    public abstract void commitBounds();

    public abstract Rect getBounds();

    public void invalidateView() {
        this.owner.getChart().invalidate();
    }

    public void invalidateBounds() {
        // Joins the area saved before the step with the current bounds, so both the old and the
        // new area are repainted.
        this.bounds.union(this.getBounds());
        this.owner.getChart().invalidate(this.bounds);
    }

    public abstract void endDrag(boolean finished);

    // draws the outline directly, erasing the previous one first
    private void paintDrag() {
        SelectionState plotPart = this.owner.getChart();
        if (plotPart.prepareDC()) {
            Canvas canvas = plotPart.dc;
            canvas.setXORMode();
            if (this.painted)
                this.drawShadow(canvas);
            this.drawTo(canvas);
            this.painted = true;
        }
    }

    public abstract void drawTo(Canvas canvas);

    public abstract void drawShadow(Canvas canvas);

    public abstract boolean isClamped();

    public abstract void moveBy(int x, int y);

    public abstract void resizeBy(int x, int y);

    public void onStart(int x, int y) {
        this.startX = x;
        this.startY = y;
        if (!View.m_bOnScreenPainting) {
            this.bounds.copyFrom(this.getBounds());
            this.painted = false;
        }

    }

    public abstract void finish();
}
