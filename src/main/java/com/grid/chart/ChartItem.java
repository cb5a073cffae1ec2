package com.grid.chart;

import com.f1j.paint.AlignUtil;
import com.f1j.paint.Canvas;
import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Pen;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;

/**
 * Base class of the selectable, paintable elements of a chart (title,
 * legend, plot, ...).  Extends {@link com.f1j.paint.Rect} so every item
 * carries its own bounds; the stored {@link ItemState} keeps the position
 * in 1/4000th units of the chart area.
 */
abstract class ChartItem extends Rect implements ChartElement2 {
    /** The view that owns this chart item. */
    public ChartArea view;

    ChartItem(ChartArea area) {
        this.view = area;
    }


    /** Hook for subclass rendering; no-op by default. */
    void paintContent(Canvas canvas) {
    }


    /**
     * Accumulates the item's preferred size into the given bounding
     * rectangle.  Only enabled items participate.
     */
    void accumulateSize(Rect bounds) {
        if (isEnabled()) {
            bounds.union(computePreferredSize());
        }
    }


    /** Whether the item always reserves the chart area margins. */
    boolean hasFixedExtent() {
        return false;
    }


    /** Simple hit test; returns {@code true} when the point lies inside this item. */
    boolean dispatchHit(SelectionItem selection) {
        if (contains(selection.hitX, selection.hitY)) {
            selection.setPendingTarget(this);
            return true;
        }
        return false;
    }


    /** Creates the handler that moves or resizes this item. */
    public Draggable createDragHandler(ChartInputHandler host) {
        return new RectDragger(host, this);
    }


    /** Draws this item's frame over its own bounds. */
    public void drawTo(Canvas canvas) {
        drawRegion(canvas, this);
    }


    /** Draws the shadow, background and border of the given rectangle. */
    void drawBounds(Canvas canvas, int x, int y, int width, int height) {
        ChartFormatBufferHolder frame = getFrame();

        // shadow rectangle (below right)
        if (view != null && frame.isFillShadow()) {
            int shadowSize = view.marginRight;
            int shadowX = view.marginRightOffset;

            // The shadow is two strips, one on the right edge and one along the bottom, using the
            // view's right margin as the strip thickness.
            canvas.fillRect(x + width, y + shadowX, shadowSize, height);
            canvas.fillRect(x + shadowSize, y + height, width, shadowX);
        }

        canvas.setBrush(frame.getBrush());
        // an automatic fill is solid white (colour 1)
        if (frame.getBrush().isDefaultColored()) {
            canvas.setFillPattern(1, 1, 0);
        }
        drawWith(canvas, frame.getPen());

        // background and border
        int clipWidth = width;
        int clipHeight = height;

        // The box is drawn in item-local coordinates and the translation is undone at once, so
        // later drawing uses chart coordinates.
        canvas.translate(x, y);
        canvas.drawRectangle(0, 0, clipWidth, clipHeight);
        canvas.translate(-x, -y);

        // Content is painted only while the clip leaves room to draw in.
        if (canvas.hasClip()) {
            paintContent(canvas);
        }
    }


    /** Draws the frame of the given rectangle. */
    void drawRegion(Canvas canvas, Rect region) {
        drawBounds(canvas, region.left, region.top, region.width, region.height);
    }


    /**
     * Converts an absolute pixel rectangle into relative 1/4000th units
     * of the chart area.
     */
    void toRelative(Rect absoluteRect, Rect relativeRect) {
        // The point comes from the view's pool and must be released with popPoint once its
        // coordinates are read; every nextPoint here is paired with one popPoint.
        Point2 tmp = view.nextPoint();

        view.getExtent(tmp);

        int width = tmp.x;
        int height = tmp.y;

        view.popPoint();

        // Converts to 1/4000ths of the unscaled chart size, rounding to nearest by adding half the
        // divisor; e.g. left 150 past the scroll offset on a width of 800 gives (600000 + 400) /
        // 800 = 750. A zero width or height throws ArithmeticException.
        relativeRect.left = ((absoluteRect.left - view.scrollX) * 4000 + width / 2) / width;
        relativeRect.top = ((absoluteRect.top - view.scrollY) * 4000 + height / 2) / height;
        relativeRect.width = (absoluteRect.width * 4000 + width / 2) / width;
        relativeRect.height = (absoluteRect.height * 4000 + height / 2) / height;
    }


    /** Paints the item frame and its text with font and alignment applied. */
    void drawWithTransform(Canvas canvas) {
        drawTo(canvas);

        ChartFormatBufferHolder settings = getSettings();
        AlignUtil align = settings.getAlignment();

        view.applyFont(canvas, settings);

        Point2 p = view.nextPoint();

        computeInsets(canvas, align, p);

        // Shrinks the bounds by the insets only while the text is drawn and grows them back
        // afterwards, so the item's bounds are unchanged when this returns.
        inflate(-p.x, -p.y);
        canvas.drawText(settings.formatText(view.getTextBuffer()), this, align);
        inflate(p.x, p.y);

        view.popPoint();
    }


    public void fillCoords(int[] indexes) {
    }


    abstract ChartFormatBufferHolder getFrame();


    private void computeInsets(Canvas canvas, AlignUtil align, Point2 dest) {
        // Both insets derive from the line height of the label's font, which drawScaled has set
        // (the device's width would give the label the whole chart); e.g. a line of 20 gives 4 and
        // 6 for alignments 0 and 1, 6 and 4 for 2 and 3, and 6 for both otherwise.
        int basis = canvas.getLineHeight();

        switch (align.getAngle()) {
            case 0:
            case 1:
                dest.x = basis * 20 / 100;
                dest.y = basis * 30 / 100;
                break;

            case 2:
            case 3:
                dest.x = basis * 30 / 100;
                dest.y = basis * 20 / 100;
                break;

            default:
                dest.x = dest.y = basis * 30 / 100;
                break;
        }
    }


    abstract ChartFormatBufferHolder getSettings();


    abstract ChartFrame getState();


    Rect computePreferredSize() {
        Rect bounds = view.setScratchBounds(this);
        int bufferW = 0;
        int bufferH = 0;
        ChartFormatBufferHolder frame = getFrame();

        Pen pen = frame.getPen();
        if (!pen.isNone()) {
            int length = pen.getWeight();

            // Note that bufferW takes the max against bufferH, which is still zero at this point,
            // not against bufferW.
            bufferW = Math.max(view.scaleX(length), bufferH);
            bufferH = Math.max(view.scaleY(length), bufferH);
        }
        // Items with a fixed extent or a shadow reserve at least the scroll offsets as margin on
        // each side.
        if (hasFixedExtent() || frame.isFillShadow()) {
            bufferW = Math.max(bufferW, view.scrollX);
            bufferH = Math.max(bufferH, view.scrollY);
        }
        bounds.inflate(bufferW, bufferH);

        return bounds;
    }


    /** Format of this item. */
    public abstract Format getFormat();


    /** Model object behind this item. */
    public abstract Object getValue();


    /** Display name of this item. */
    public abstract String getText();


    /** Kind code of this item. */
    public abstract short getKind();


    public void addToPath(CellBoundsList path) {
        SelectionItem.addCornerMarkers(path, this);
        SelectionItem.addRightMarkers(path, this);
        SelectionItem.addBottomMarkers(path, this);
    }


    public abstract boolean isDraggable();


    public boolean isSelectable() {
        return isEnabled();
    }


    boolean isEnabled() {
        return true;
    }


    /** Computes the pixel bounds from the stored relative state. */
    public void updateLayout() {
        ChartFrame state = getState();

        // Absolute states are left to applyState, which is a no-op here, so the bounds stay as
        // they are unless a subclass overrides it.
        if (state.isAuto()) {
            applyState(state);
        } else {
            Point2 p = view.nextPoint();

            view.getExtent(p);

            int a = p.x;
            int b = p.y;

            view.popPoint();

            // Inverse of toRelative: relative 750 on a width of 800 gives (600000 + 2000) / 4000 =
            // 150 pixels past the scroll offset, rounding to nearest for non-negative values.
            left = view.scrollX + (state.left * a + 2000) / 4000;
            top = view.scrollY + (state.top * b + 2000) / 4000;
            // Auto-sized items keep the width and height they measured; only the position comes
            // from the stored state.
            if (!state.isPatternAuto()) {
                width = (state.width * a + 2000) / 4000;
                height = (state.height * b + 2000) / 4000;
            }

            afterState(state);
        }

        // Clamping runs on both branches, so absolute states are held inside the chart area as
        // well.
        view.clampBounds(this);
    }


    public void applyState(ChartFrame state) {
    }


    void setHighlighted(boolean zoom) {
        getState().setColorAuto(zoom);
    }


    void setExpanded(boolean show) {
        getState().setPatternAuto(show);
    }


    void drawWith(Canvas canvas, Pen p) {
        canvas.setPen(p);
    }


    /** Applies the format to this item's model. */
    public abstract void applyFormat(Format format) throws F1Exception;


    /**
     * Sizes the item to fit its text within the given percentages of the
     * chart area.
     */
    void drawScaled(Canvas canvas, int w_pct, int h_pct) {
        ChartFormatBufferHolder settings = getSettings();
        AlignUtil align = settings.getAlignment();

        // Rotation is cleared before measuring, so the text is always sized unrotated.
        if (align.getAngle() == 4) {
            align.setRotation(0);
        }

        Point2 p = view.nextPoint();
        view.getExtent(p);

        int mw = p.x * w_pct / 100;
        int mh = p.y * h_pct / 100;

        view.popPoint();

        int alignment = align.getAngle();
        boolean wrap;
        int extra;

        switch (alignment) {
            case 0:
                wrap = true;
                extra = 32768;
                break;

            case 1:
            case 2:
            case 3:
                wrap = true;
                extra = 8192;
                break;

            default:
                wrap = false;
                extra = 8192;
                break;
        }
        align.setWrapped(wrap);
        align.setLocked(wrap);
        align.setUnderline(wrap);

        FormatBuffer buffer = settings.formatText(view.getTextBuffer());

        // Starts from the maximum box of w_pct and h_pct percent of the unscaled chart size;
        // drawText with a mode argument may change width and height, which the check below reads.
        width = mw;
        height = mh;

        canvas.setFont(settings.getFont());
        canvas.drawText(buffer, this, align, extra);

        // When the text came out larger than the limit, the bounds are cut to the limit and
        // wrapping alignments lay the text out again inside the reduced box.
        if (width > mw || height > mh) {
            width = Math.min(width, mw);
            height = Math.min(height, mh);

            if (wrap) {
                canvas.drawText(buffer, this, align, 67108864);
            }
        }

        Point2 p2 = view.nextPoint();
        computeInsets(canvas, align, p2);
        // Insets are added on top of the text size, so the final bounds can exceed the percentage
        // limits.
        inflate(p2.x, p2.y);
        view.popPoint();
    }


    /** Stores the current pixel bounds back into the relative state. */
    public void relayout() {
        // Clamping comes before the conversion so that the stored relative state never describes
        // bounds outside the chart area.
        view.clampBounds(this);

        ChartFrame state = getState();

        toRelative(this, state);
        afterState(state);
    }


    public void afterState(ChartFrame state) {
    }

}
