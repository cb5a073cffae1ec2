/*
 * Drags a rectangular chart item, either moving it or resizing one edge or corner, while keeping
 * it inside the model's area less a scrollX/scrollY margin. Before each step, commitBounds saves
 * the rectangle in shadow; moveBy or resizeBy then edits the target in place, and isClamped
 * compares the two. Each clamped step also shifts startX/startY by the overshoot, so the pointer
 * must come back past the limit before the edge moves again.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;

public class RectDragger extends DragTracker {
    private ChartItem target;
    /**
     * The target rectangle as it was before the current step; drawShadow draws it in XOR mode to
     * erase the previous outline.
     */
    private Rect shadow;

    RectDragger(ChartInputHandler player, ChartItem target) {
        super(player);
        this.target = target;
        this.shadow = new Rect();
    }

    /**
     * In on-screen painting mode, decides whether onEnd calls endDrag at all.
     */
    public boolean canDrag() {
        return this.target.hasFixedExtent();
    }

    public void commitBounds() {
        this.shadow.copyFrom(this.target);
    }

    public Rect getBounds() {
        return this.target.computePreferredSize();
    }

    public ChartElement2 getTarget() {
        return this.target;
    }

    /**
     * Maps the item's kind code to this drag's kind code; any code not listed yields 11.
     */
    public int getKind() {
        switch (this.target.getKind()) {
            case 2:
                return 9;
            case 3:
                return 8;
            case 4:
                return 10;
            case 6:
                return 21;
            default:
                return 11;
        }
    }

    public void endDrag(boolean finished) {
        ChartLabel label;
        switch (this.target.getKind()) {
            case 3:
                this.model.markPlotLayout();
                break;
            case 4:
                this.model.markLegendLayout();
                break;
            // Targets of kind 12 are cast to ChartLabel, so that kind must only belong to labels.
            case 12:
                label = (ChartLabel) this.target;
                label.paintShadow(this.bounds);
                label.refreshFrame();
                label.paintShadow(this.bounds);
                break;
        }

        // Repaints the union of the saved area and the item's current preferred size.
        this.invalidateBounds();
    }

    public void drawTo(Canvas canvas) {
        canvas.drawRect(((Rect) this.target).left, ((Rect) this.target).top, ((Rect) this.target).width, ((Rect) this.target).height);
    }

    public void drawShadow(Canvas canvas) {
        canvas.drawRect(this.shadow.left, this.shadow.top, this.shadow.width, this.shadow.height);
    }

    /**
     * Moves the right edge by the pointer delta, keeping the width at least 2*scrollX and the
     * right edge scrollX inside the model. Example: width 30, startX 50, x 30 and scrollX 10 give
     * 10, which is clamped to 20, and startX becomes 40.
     */
    private void resizeWidth(int x) {
        int width = ((Rect) this.target).width - (this.startX - x);
        int minWidth = this.model.scrollX * 2;
        int maxWidth = ((Rect) this.model).width - ((Rect) this.target).left - this.model.scrollX;
        ((Rect) this.target).width = Math.max(minWidth, Math.min(width, maxWidth));
        this.startX = x;
        if (width < minWidth) {
            this.startX += minWidth - width;
        } else if (width > maxWidth) {
            this.startX -= width - maxWidth;
        }

    }

    /**
     * Moves the top edge while the bottom stays fixed: height shrinks by however far top moved,
     * and top stays between scrollY and 2*scrollY above the bottom.
     */
    private void resizeTop(int y) {
        int oldTop = ((Rect) this.target).top;
        int top = ((Rect) this.target).top + (y - this.startY);
        int minTop = this.model.scrollY;
        int maxTop = ((Rect) this.target).top + ((Rect) this.target).height - this.model.scrollY * 2;
        ((Rect) this.target).top = Math.max(minTop, Math.min(top, maxTop));
        ((Rect) this.target).height -= ((Rect) this.target).top - oldTop;
        this.startY = y;
        if (top < minTop) {
            this.startY += minTop - top;
        } else if (top > maxTop) {
            this.startY -= top - maxTop;
        }

    }

    /**
     * Same clamping as resizeWidth, applied to the bottom edge with scrollY.
     */
    private void resizeHeight(int y) {
        int height = ((Rect) this.target).height - (this.startY - y);
        int minHeight = this.model.scrollY * 2;
        int maxHeight = ((Rect) this.model).height - ((Rect) this.target).top - this.model.scrollY;
        ((Rect) this.target).height = Math.max(minHeight, Math.min(height, maxHeight));
        this.startY = y;
        if (height < minHeight) {
            this.startY += minHeight - height;
        } else if (height > maxHeight) {
            this.startY -= height - maxHeight;
        }

    }

    /**
     * Mirror of resizeTop for the left edge; the right edge stays fixed.
     */
    private void resizeLeft(int x) {
        int oldLeft = ((Rect) this.target).left;
        int left = ((Rect) this.target).left + (x - this.startX);
        int minLeft = this.model.scrollX;
        int maxLeft = ((Rect) this.target).left + ((Rect) this.target).width - this.model.scrollX * 2;
        ((Rect) this.target).left = Math.max(minLeft, Math.min(left, maxLeft));
        ((Rect) this.target).width -= ((Rect) this.target).left - oldLeft;
        this.startX = x;
        if (left < minLeft) {
            this.startX += minLeft - left;
        } else if (left > maxLeft) {
            this.startX -= left - maxLeft;
        }

    }

    /**
     * Shifts the whole rectangle by the pointer delta, clamping left and top so the item stays
     * scrollX/scrollY inside the model; the overshoot goes back into the anchor.
     */
    public void moveBy(int x, int y) {
        this.target.setHighlighted(false);
        this.model.readFlags();
        int left = ((Rect) this.target).left + (x - this.startX);
        int maxLeft = ((Rect) this.model).width - ((Rect) this.target).width - this.model.scrollX;
        ((Rect) this.target).left = left < this.model.scrollX ? this.model.scrollX : (left > maxLeft ? maxLeft : left);
        this.startX = x;
        // Example: with scrollX 10 and a computed left of 4, left becomes 10 and startX becomes x
        // + 6.
        if (left < this.model.scrollX) {
            this.startX -= left - this.model.scrollX;
        } else if (left > maxLeft) {
            this.startX -= left - maxLeft;
        }

        int top = ((Rect) this.target).top + (y - this.startY);
        int maxTop = ((Rect) this.model).height - ((Rect) this.target).height - this.model.scrollY;
        int minTop = this.model.scrollY;
        ((Rect) this.target).top = top < minTop ? minTop : (top > maxTop ? maxTop : top);
        this.startY = y;
        if (top < this.model.scrollY) {
            this.startY -= top - this.model.scrollY;
        } else if (top > maxTop) {
            this.startY -= top - maxTop;
        }

    }

    public void resizeBy(int x, int y) {
        this.target.setExpanded(false);
        this.model.readFlags();
        // the mode tells which edges of the rectangle are being dragged
        switch (this.owner.getMode()) {
            // Modes run clockwise from the top edge: 1 top, 2 top-right, 3 right, 4 bottom-right,
            // 5 bottom, 6 bottom-left, 7 left, 8 top-left; any other mode changes nothing.
            case 1:
                this.resizeTop(y);
                break;
            case 2:
                this.resizeTop(y);
                this.resizeWidth(x);
                break;
            case 3:
                this.resizeWidth(x);
                break;
            case 4:
                this.resizeHeight(y);
                this.resizeWidth(x);
                break;
            case 5:
                this.resizeHeight(y);
                break;
            case 6:
                this.resizeHeight(y);
                this.resizeLeft(x);
                break;
            case 7:
                this.resizeLeft(x);
                break;
            case 8:
                this.resizeTop(y);
                this.resizeLeft(x);
        }

    }

    /**
     * True when the last step changed the rectangle, compared with the copy saved by commitBounds.
     */
    public boolean isClamped() {
        return !this.shadow.equalsRect(this.target);
    }

    /**
     * Runs in onEnd before endDrag, so the item is laid out again before layout marks and the
     * repaint.
     */
    public void finish() {
        this.target.relayout();
    }
}
