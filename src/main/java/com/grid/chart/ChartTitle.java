/*
 * Sizes, places and paints the chart title, whose text and frame come from the view's TextLabel
 * model. positionTitle fits the text into 78% by 48% of the chart area, centers it near the top,
 * and records that default position in offsetX and offsetY. The stored state then keeps only the
 * distance from that default in 1/4000th units: applyOffset turns it back into pixels and
 * placeRelative recomputes it after a move. handleEvent either hit tests, when given a null
 * canvas, or paints the framed text.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.ImageMapArea;
import com.f1j.paint.Point2;
import com.zenvarix.util.F1Exception;

/**
 * The chart title.
 */
class ChartTitle extends ChartItem {


    /** Left position computed by {@link #positionTitle(Canvas)}. */
    public int offsetX;

    /** Top position computed by {@link #positionTitle(Canvas)}. */
    public int offsetY;


    ChartTitle(ChartArea chartArea) {
        super(chartArea);
    }


    void paintContent(Canvas canvas) {
        ImageMapArea command = canvas.getRecorder().createCommand((short) 104);

        command.setOwner(this);
        command.setBounds(this);
    }


    /**
     * A null canvas means a hit test. An idle selection is offered the title directly; otherwise
     * the point is tested only when the title is enabled and in view. With a canvas, an enabled
     * title in view is painted.
     */
    void handleEvent(Canvas canvas, SelectionItem selection) {
        if (canvas == null) {
            if (selection.isIdle()) {
                selection.tryHit(this);
            } else if (isEnabled() && view.intersects(this)) {
                dispatchHit(selection);
            }
        } else if (isEnabled() && view.intersects(this)) {
            drawWithTransform(canvas);
        }
    }


    ChartFormatBufferHolder getFrame() {
        return getModel();
    }


    ChartFormatBufferHolder getSettings() {
        return getModel();
    }


    ChartFrame getState() {
        return getModel().getFrame();
    }


    public Format getFormat() {
        return getModel().getFormat();
    }


    public Object getValue() {
        return getModel();
    }


    public String getText() {
        return view.getString(9);
    }


    public short getKind() {
        return 2;
    }


    public TextLabel getModel() {
        return view.getStyles();
    }


    public boolean isDraggable() {
        return true;
    }


    public boolean isEnabled() {
        return getModel().isEnabled();
    }


    /** Sizes the title and centers it at the top of the chart area. */
    void positionTitle(Canvas canvas) {
        // Fits the text within 78% of the chart width and 48% of its height, insets included.
        drawScaled(canvas, 78, 48);

        // The title is centered across the whole view width, 2% of the view height below the top
        // margin; e.g. a view 800 wide and a title 200 wide give left 300. These values are the
        // default that offsets are measured from.
        left = offsetX = (view.width - width) / 2;
        top = offsetY = view.scrollY + (view.height * 2 / 100);
    }


    public void applyState(ChartFrame state) {
        applyOffset(state);
    }


    public void afterState(ChartFrame state) {
        placeRelative(state);
    }


    public void applyOffset(ChartFrame state) {
        Point2 offset = state.getOffset();
        int dx = offset.x;
        int dy = offset.y;

        if (dx != 0 || dy != 0) {
            Point2 tmp = view.nextPoint();

            view.getExtent(tmp);

            int a = tmp.x;
            int b = tmp.y;

            view.popPoint();

            // Converts 1/4000th units to pixels, rounding half away from zero: dx = 100 on an
            // 820-pixel extent gives (82000 + 2000) / 4000 = 21, and dx = -100 gives -21.
            left += (dx * a + (dx < 0? -4000:4000) / 2) / 4000;
            top += (dy * b + (dy < 0? -4000:4000) / 2) / 4000;
        }
    }


    public void applyFormat(final Format format) throws F1Exception {
        getModel().setFormat(format);
    }


    /** Stores the distance from the default position in 1/4000th units. */
    public void placeRelative(ChartFrame state) {
        // These locals shadow the fields and hold the pixel distance from the default position
        // recorded by positionTitle.
        int offsetX = left - this.offsetX;
        int offsetY = top - this.offsetY;
        int a = 0;
        int b = 0;

        // An auto-colour state or an unmoved title stores a zero offset. E.g. a title 20 pixels
        // right of its default on an 800-pixel extent stores (80000 + 400) / 800 = 100.
        if (!state.isColorAuto() && (offsetX != 0 || offsetY != 0)) {
            Point2 tmp = view.nextPoint();

            view.getExtent(tmp);

            a = tmp.x;
            b = tmp.y;

            view.popPoint();

            a = (offsetX * 4000 + (offsetX < 0? -a : a) / 2) / a;
            b = (offsetY * 4000 + (offsetY < 0? -b : b) / 2) / b;
        }
        state.setOffset(a, b);
    }

}
