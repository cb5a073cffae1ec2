/*
 * Owns the plot renderer, title and legend, turns chart events into pending layout and repaint
 * flags, and runs painting and hit-testing through one routine. onChartEvent records the flags and
 * queues an update on the selection state. flushInvalidation later turns the repaint flags into
 * invalidated regions and clears them, and paintWith runs readLayout before drawing when a full
 * layout is pending. The area is itself a Rect, and it shifts its own bounds by the negative
 * scroll offsets while it compares geometry against them. It lends shared scratch objects (a point
 * pool, one path region, insets, a rectangle and a text buffer) that drawing code reuses, so each
 * borrow overwrites the previous one.
 */
package com.grid.chart;

import com.f1j.paint.Brush;
import com.f1j.paint.Canvas;
import com.f1j.paint.CellBoundsList;
import com.f1j.paint.ImageMapArea;
import com.f1j.paint.Insets2;
import com.f1j.paint.Pen;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public class ChartArea extends ChartItem {
    /**
     * Supplies the group for string resources and receives update requests and invalidations; only
     * the two-argument constructor sets it.
     */
    private SelectionState selection;
    private ChartEngine engine;
    private ChartModel2 formats;
    private TextLabel styles;
    private ItemList typeSettings;
    private ChartGroup typeRenderer; // renderer for the chart
    private ChartTitle title; // title of the chart
    private LegendGroup legend; // legend part of the chart
    /**
     * Holds the clip bounds while painting, or the hit rectangle while hit-testing; intersects
     * tests against it.
     */
    private Rect area;
    /**
     * Shared rectangle returned by getClipBounds, setScratchBounds and resetScratchBounds; all
     * three hand out this same instance.
     */
    private Rect scratch;
    private Insets2 insets;
    private FormatBuffer textBuffer;
    private Region path;
    private ObjArray pointPool; // reusable point buffers
    private int zoomLevel; // zoom level, 100 by default
    /**
     * Holds the canvas horizontal DPI read in readLayout, which scaleX uses; the next field holds
     * the vertical DPI for scaleY.
     */
    private int pageWidthTwips;
    private int pageHeightTwips;
    /**
     * Copy of the engine's automatic-layout setting, refreshed by readFlags at each layout and
     * used to choose the layout path.
     */
    boolean readFlag;
    boolean layoutPending; // layout requested
    boolean layoutPlotPending; // plot layout requested
    boolean layoutLegendPending; // legend layout requested
    public int marginLeft;
    public int marginTop;
    public int marginRight;
    public int marginRightOffset;
    public int scrollX;
    public int scrollY;
    public int borderLeft;
    public int borderTop;
    public int borderRight;
    public int borderBottom;
    private int pointIndex; // next free point in pool
    private boolean repaintChart; // if true, the whole chart needs to be repainted
    private boolean repaintLegend; // if true, the legend needs to be repainted
    private boolean repaintPlot; // if true, the plot needs to be repainted
    private boolean repaintTitle; // if true, the title needs to be repainted
    /**
     * Creates a new chart area.
     *
     */

    public ChartArea(ChartEngine chartEngine) {
        super(null);
        engine = chartEngine;
        zoomLevel = 100;
        legend = new LegendGroup(this);
        title = new ChartTitle(this);
        area = new Rect();
        scratch = new Rect();
        insets = new Insets2();
        textBuffer = new FormatBuffer();
        path = new Region();
        pointPool = new ObjArray();
        // Builds the first renderer and marks a full layout pending, so the first paint with a
        // canvas runs readLayout.
        rebuildRenderer();
        resetLayout();
    }

    /**
     * Creates a new chart area.
     *
     */

    ChartArea(ChartEngine chartEngine, SelectionState selectionState) {
        this(chartEngine);
        selection = selectionState;
    }

    void paintContent(Canvas canvas) {
        // Records an image-map command that covers this area's bounds with this item as its owner.
        ImageMapArea mapArea = canvas.getRecorder().createCommand((short) 100);
        mapArea.setOwner(this);
        mapArea.setBounds(this);
        canvas.addCommand(mapArea);
    }

    void readFlags() {
        readFlag = engine.isAutomaticLayout();
    }

    /**
     * Moves rect inside this area, compared against the area shifted by the negative scroll
     * offsets. On each axis an oversized rect snaps to the area's start and is cut to the area's
     * size. Otherwise it moves forward if it starts before the area, and back by its overhang if
     * it ends past it. With the shifted area at left 0 and width 100, a rect at left 80 with width
     * 40 ends at 120, so its left becomes 80 - 20 = 60.
     */
    void clampBounds(Rect rect) {
        translate(-scrollX, -scrollY);
        if (rect.width > super.width) {
            rect.left = ((Rect) this).left;
            rect.width = super.width;
        } else {
            if (rect.left < ((Rect) this).left) {
                rect.left = ((Rect) this).left;
            }
            if (rect.left + rect.width > ((Rect) this).left + super.width) {
                rect.left -= rect.left + rect.width - (((Rect) this).left + super.width);
            }
        }
        if (rect.height > super.height) {
            rect.top = super.top;
            rect.height = super.height;
        } else {
            if (rect.top < super.top) {
                rect.top = super.top;
            }
            if (rect.top + rect.height > super.top + super.height) {
                rect.top -= rect.top + rect.height - (super.top + super.height);
            }
        }
        // Puts the area back in its own position; without this, the area would stay offset after
        // every call.
        translate(scrollX, scrollY);
    }

    /**
     * A full layout replaces the plot and legend marks, and a whole-chart repaint replaces the
     * partial repaint flags. Plot, series and data-point events all set the single plot flag,
     * while init-plot-layout also marks the renderer dirty on its own. Nothing is drawn here: the
     * flags wait for flushInvalidation and the next paint.
     */
    void onChartEvent(ChartEvent event) {
        if (event.isInitPlotLayout()) {
            typeRenderer.markDirty();
        }
        if (event.isLayoutChart()) {
            resetLayout();
        } else {
            if ((event.isLayoutPlot()) || (event.isLayoutSeries()) || (event.isLayoutDataPoint())) {
                markPlotLayout();
            }
            if (event.isLayoutLegend()) {
                markLegendLayout();
            }
        }
        if (event.isRepaintChart()) {
            repaintChart = true;
        } else {
            if (event.isRepaintLegend()) {
                repaintLegend = true;
            }
            if ((event.isRepaintPlot()) || (event.isRepaintSeries()) || (event.isRepaintDataPoint())) {
                repaintPlot = true;
            }
            if (event.isRepaintTitle()) {
                repaintTitle = true;
            }
        }
        selection.requestUpdate(4); // queue a chart update
    }

    /**
     * A whole-chart repaint invalidates everything; otherwise each flagged part invalidates the
     * region that its computePreferredSize returns.
     */
    void flushInvalidation() {
        try {
            if (repaintChart) {
                selection.invalidate();
            } else {
                if (repaintLegend) {
                    selection.invalidate(legend.computePreferredSize());
                }
                if (repaintPlot) {
                    selection.invalidate(typeRenderer.computePreferredSize());
                }
                if (repaintTitle) {
                    selection.invalidate(title.computePreferredSize());
                }
            }
        } finally {
            // The finally block clears all four flags even when an invalidation throws, so a
            // failed flush is not repeated on the next call.
            repaintTitle = (repaintPlot = repaintLegend = repaintChart = false);
        }
    }

    /**
     * Moves the first rectangle inside the area along a line of the given slope, keeping the
     * offset between x and y on that line. The second rectangle is translated by the same amount.
     * Returns whether any move took place. slope must not be zero, since the vertical
     * correction divides by it.
     */
    boolean clipToPlot(double slope, Rect rect, Rect follower) {
        boolean moved = false;
        int oldX = rect.left;
        int oldY = rect.top;
        int x = oldX;
        int y = oldY;
        // The bounds checks below use the area shifted by the negative scroll offsets, and the
        // area is restored before returning.
        translate(-scrollX, -scrollY);
        // The horizontal correction runs first: x snaps to the edge it crossed and y moves by
        // slope times the change in x. The vertical correction then snaps y and moves x by the
        // change in y divided by slope. With the shifted area at (0,0) sized 100x100, slope 2 and
        // a 10x10 rect at (-10,50), y becomes (int)(50 + 20 + 0.5) = 70 and x becomes 0. The
        // vertical check then passes, and the follower shifts by (10,20).
        if (x < ((Rect) this).left) {
            y = (int) (y - slope * (x - ((Rect) this).left) + 0.5);
            x = ((Rect) this).left;
        } else if (x + rect.width > ((Rect) this).left + super.width) {
            y = (int) (y - slope * (x - (((Rect) this).left + super.width - rect.width)) + 0.5);
            x = ((Rect) this).left + super.width - rect.width;
        }
        if (y < super.top) {
            x = (int) (x - (y - super.top) / slope + 0.5);
            y = super.top;
        } else if (y + rect.height > super.top + super.height) {
            x = (int) (x - (y - (super.top + super.height - rect.height)) / slope + 0.5);
            y = super.top + super.height - rect.height;
        }
        // rect itself is only read; the offset between its old position and the computed one is
        // applied to follower alone.
        moved = (x != oldX) || (y != oldY);
        if (moved) {
            follower.translate(x - rect.left, y - rect.top);
        }
        translate(scrollX, scrollY);
        return moved;
    }

    /**
     * True when rect overlaps the clip or hit rectangle that the last paintWith stored.
     */
    boolean intersects(Rect rect) {
        return area.intersectsRect(rect);
    }

    /**
     * Asks the mapper registry for a renderer built with this area. Any Throwable, including a
     * failed cast, gives null, so the caller can fall back to a built-in renderer.
     */
    private ChartGroup createMapped(short mapperId) {
        ChartGroup group = null;
        try {
            group = (ChartGroup) Obj.getMapperInstance(mapperId, new Object[]{this});
        } catch (Throwable localThrowable) {
        }
        return group;
    }

    public void paint(Canvas canvas) {
        paintWith(canvas, (SelectionItem) null);
    }

    /**
     * With a canvas this paints; with a null canvas it hit-tests item instead, so item must then
     * be non-null. An idle item gets an area so large that every part intersects it, and a
     * successful tryHit on the area ends the search. Otherwise, if the engine reports it is up to
     * date, area becomes the one-pixel hit point and dispatchHit runs. Both modes then pass
     * through the renderer, title and legend, in that order.
     */
    void paintWith(Canvas canvas, SelectionItem item) {
        // -1 marks that the canvas zoom was never changed, so the finally block restores it only
        // after it was saved.
        int savedZoom = -1;
        try {
            boolean valid = engine.ensureUpdated();
            if (canvas == null) {
                if (item.isIdle()) {
                    area.setBounds(-100000, -100000, 200000, 200000);
                    if (item.tryHit(this)) {
                        return;
                    }
                } else {
                    if (!valid) {
                        return;
                    }
                    area.setBounds(item.hitX, item.hitY, 1, 1);
                    dispatchHit(item);
                }
            } else {
                savedZoom = canvas.getZoom();
                // The area's own zoom replaces the canvas zoom for the whole paint and is put back
                // in the finally block.
                canvas.setZoom(zoomLevel);
                if (!valid) {
                    // When the engine is not up to date, a resource message is painted in place of
                    // the chart.
                    paintError(canvas, getString(25));
                    return;
                }
                area.copyFrom(canvas.getClipBounds());
                // Layout runs lazily on the first paint after resetLayout, using the canvas that
                // will draw. The flag is cleared only after readLayout returns, so a throw leaves
                // it set for the next paint.
                if (layoutPending) {
                    readLayout(canvas);
                    layoutPending = false;
                }
                drawTo(canvas);
            }
            typeRenderer.handleEvent(canvas, item);
            title.handleEvent(canvas, item);
            legend.handleEvent(canvas, item);
            if (item != null) {
                item.paintSelection(canvas, area);
            }
            return;
        } catch (Throwable error) {
            if (canvas != null) {
                paintError(canvas, error.toString());
            }
            return;
        } finally {
            if (savedZoom != -1) {
                canvas.setZoom(savedZoom);
            }
        }
    }

    void paintMarker(Canvas canvas, MarkerProperties marker, Rect rect, int seriesIndex) {
        // Shape 0 draws nothing; every other shape first applies the marker's pen and fill
        // colours.
        short shape = (marker.autoMarker) ? ChartDefaults.defaultMarkerStyle(seriesIndex) : marker.style;
        if (shape == 0) {
            return;
        }
        applyMarkerStyle(canvas, marker, seriesIndex);
        switch (shape) {
            case 1:
                canvas.drawEllipse(rect.left, rect.top, rect.width + 1, rect.height + 1);
                break;
            case 2: {
                // diamond
                Region polygon = getPathBuilder();
                polygon.count = 4;
                polygon.xs[0] = (polygon.xs[2] = rect.left + rect.getHalfWidth());
                polygon.xs[1] = rect.left;
                polygon.xs[3] = (rect.left + rect.width);
                polygon.ys[0] = rect.top;
                polygon.ys[1] = (polygon.ys[3] = rect.top + rect.getHalfHeight());
                polygon.ys[2] = (rect.top + rect.height);
                // When the brush is none the fill is skipped, so only the outline is drawn.
                if (!canvas.getBrush().isNone())
                    canvas.fillPolygon(polygon);
                canvas.drawPolygon(polygon);
                break;
            }
            case 3:
            case 10: {
                // triangle, pointing up for 3 and down for 10
                Region polygon = getPathBuilder();
                polygon.count = 3;
                polygon.xs[0] = (rect.left + rect.getHalfWidth());
                polygon.xs[1] = rect.left;
                polygon.xs[2] = (rect.left + rect.width);
                if (shape == 3) {
                    polygon.ys[0] = rect.top;
                } else {
                    polygon.ys[0] = (rect.top + rect.height);
                }
                if (shape == 3) {
                    polygon.ys[1] = (polygon.ys[2] = rect.top + rect.height);
                } else {
                    polygon.ys[1] = (polygon.ys[2] = rect.top);
                }
                if (!canvas.getBrush().isNone())
                    canvas.fillPolygon(polygon);
                canvas.drawPolygon(polygon);
                break;
            }
            case 4:
            case 5:
            case 9:
                // The box is outlined without fill, then the style is applied again because
                // clearFill removed the brush. Shape 4 adds both diagonals, shape 5 adds the
                // diagonals and a vertical centre line, and shape 9 adds vertical and horizontal
                // centre lines. Each line is inset one pixel from the box edges.
                canvas.clearFill();
                canvas.drawRect(rect);
                applyMarkerStyle(canvas, marker, seriesIndex);
                if (shape != 9) {
                    canvas.drawLine(rect.left + 1, rect.top + 1, rect.left + rect.width - 2, rect.top + rect.height - 2);
                    canvas.drawLine(rect.left + 1, rect.top + rect.height - 2, rect.left + rect.width - 2, rect.top + 1);
                }
                if (shape != 4) {
                    canvas.drawLine(rect.left + rect.getHalfWidth(), rect.top + 1, rect.left + rect.getHalfWidth(), rect.top + rect.height - 2);
                    if (shape != 5) {
                        canvas.drawLine(rect.left + 1, rect.top + rect.getHalfHeight(), rect.left + rect.width - 2, rect.top + rect.getHalfHeight());
                    }
                }
                break;
            case 6:
                // The ellipse starts at the horizontal centre with half the width, so it covers
                // the right half of rect; shape 11 below covers the left half.
                canvas.drawEllipse(rect.left + rect.getHalfWidth(), rect.top, rect.getHalfWidth() + 1, rect.height + 1);
                break;
            case 7:
                canvas.drawEllipse(rect.left, rect.top, rect.width + 1, rect.height + 1);
                break;
            case 8:
                canvas.drawRectangle(rect.left, rect.top, rect.width, rect.height);
                break;
            case 11:
                canvas.drawEllipse(rect.left, rect.top, rect.getHalfWidth() + 1, rect.height + 1);
                break;
            default:
                break;
        }
    }

    public String getString(int id, String arg) {
        return getString(id, arg, (String) null, (String) null);
    }

    public String getString(int id, String arg1, String arg2) {
        return getString(id, arg1, arg2, (String) null);
    }

    /**
     * Missing arguments are passed as null. The method returns null when no selection state is
     * set, and uses locale 0 when the selection has no group.
     */
    public String getString(int id, String arg1, String arg2, String arg3) {
        if (selection != null) {
            Group group = selection.getGroup();
            return Resources.getResources(group, group == null ? 0 : group.getUILocale()).format(id, arg1,
                    arg2, arg3);
        }
        return null;
    }

    ChartFormatBufferHolder getFrame() {
        return getSettings();
    }

    ChartEngine getModel() {
        return engine;
    }

    DataSource getFormatBase() {
        return engine.getDataSource();
    }

    /**
     * Clears and returns the single shared buffer, so text obtained from an earlier call is wiped.
     */
    public FormatBuffer getTextBuffer() {
        textBuffer.clear();
        return textBuffer;
    }

    /**
     * Borrows the next point from a pool that gains one Point2 whenever every existing point is in
     * use. Points go back in reverse order through popPoint or popPoints. Each caller must release
     * exactly as many as it borrowed, so that the index returns to where it started.
     */
    public Point2 nextPoint() {
        if (pointIndex >= pointPool.count) {
            pointPool.add(new Point2());
        }
        ObjArray pool = pointPool;
        int index = pointIndex++;
        return (Point2) (index < pool.count ? pool.items[index] : null);
    }

    public Region getPathBuilder() {
        return path;
    }

    /**
     * Zeroes the shared insets before handing them out.
     */
    public Insets2 getScratchRegion() {
        insets.setBounds(0, 0, 0, 0);
        return insets;
    }

    /**
     * Returns the shared scratch rectangle as it stands, without resetting it.
     */
    public Rect getClipBounds() {
        return scratch;
    }

    public Rect setScratchBounds(Rect rect) {
        scratch.setFrom(rect);
        return scratch;
    }

    public Rect resetScratchBounds() {
        scratch.setBounds(0, 0, 0, 0);
        return scratch;
    }

    // stores the width and height of this area in the point
    void getExtent(Point2 point) {
        translate(-scrollX, -scrollY);
        point.x = super.width;
        point.y = super.height;
        translate(scrollX, scrollY);
    }

    ChartFormatBufferHolder getSettings() {
        return engine.getTitles();
    }

    ItemList getTypeSettings() {
        return typeSettings;
    }

    ChartFrame getState() {
        return engine.getTitles().getFrame();
    }

    /**
     * A data point passes its label count as the colour, its inverted flag as swap and its
     * line-style flag as lineItem; the series overload below never swaps.
     */
    public void drawItem(Pen pen, DataPoint point) {
        drawBar(pen, point.getBorder().getPen(), point.getLabelCount(), point.isInverted(), point.isLineStyle());
    }

    public void drawItem(Pen pen, Series series) {
        drawBar(pen, series.getLineStyle().getPen(), series.getLabelCount(), false, false);
    }

    /**
     * Fills pen 1 from the style in pen 2. A default style is copied as is (a line item's takes
     * width 1 and the given colour). An automatic one uses width 1 and the given colour. The swap
     * flag exchanges the colour and style values before setting.
     */
    public void drawBar(Pen pen, Pen style, int color, boolean swap, boolean lineItem) {
        if (style.isDefault()) {
            pen.copyFrom(style);
            // Line items (line and scatter series) draw a default pen in their series colour.
            if (lineItem) {
                pen.setWeight(1);
                pen.setColor(color);
            }
            return;
        }
        int lineStyle = style.getStyle();
        int lineColor;
        int weight;
        if (style.isAuto()) {
            weight = 1;
            lineColor = color;
        } else {
            weight = style.getWeight();
            lineColor = style.getColor();
            // A hairline on a line item is drawn one pixel wide but keeps its explicit colour.
            if ((lineItem) && (style.isHairline())) {
                weight = 1;
            }
        }
        // Swap exchanges the line style and the colour, using color as the temporary. Style 2 with
        // colour 5 therefore sets the pen to style 5 and colour 2.
        if (swap) {
            color = lineColor;
            lineColor = lineStyle;
            lineStyle = color;
        }
        pen.set(lineStyle, lineColor, weight, false);
    }

    ChartModel2 getFormats() {
        return formats;
    }

    ChartGroup getTypeRenderer() {
        return typeRenderer;
    }

    /**
     * Follows the same null and locale rules as the formatting overloads above.
     */
    public String getString(int id) {
        if (selection != null) {
            Group group = selection.getGroup();
            return Resources.getResources(group, group == null ? 0 : group.getUILocale()).getString(id);
        }
        return null;
    }

    public int getZoom() {
        return zoomLevel;
    }

    public Format getFormat() {
        return engine.getFormat();
    }

    public Object getValue() {
        return engine;
    }

    public String getText() {
        return getString(7);
    }

    public short getKind() {
        return 1;
    }

    SelectionItem getHostListener() {
        return selection != null ? selection.getSelectedItem() : null;
    }

    public void addToPath(CellBoundsList paramCellBoundsList) {
    }

    TextLabel getStyles() {
        return styles;
    }

    SelectionState getSelection() {
        return selection;
    }

    /**
     * Outlines the area in colour index 1, then draws the message through the shared text buffer,
     * using the font and alignment from getSettings.
     */
    private void paintError(Canvas canvas, String message) {
        canvas.setColor(1);
        canvas.drawRect(this);
        BaseFormat text = getTextBuffer();
        text.setText(message);
        ChartFormatBufferHolder settings = getSettings();
        applyFont(canvas, settings);
        canvas.drawText(text, this, settings.getAlignment());
    }

    /**
     * Refreshes the plot data, title and legend references on every call. The renderer is replaced
     * only when there is none or the current one rejects the chart type, so an existing renderer
     * survives changes within its type.
     */
    void rebuildRenderer() {
        formats = engine.getPlotData();
        styles = (TextLabel) engine.getTitle();
        typeSettings = (ItemList) engine.getLegend();
        if ((typeRenderer == null) || (!typeRenderer.acceptsType(engine.getChartType()))) {
            SelectionItem selectedItem = getHostListener();
            if (selectedItem != null) {
                // Bracketed by capturing the anchor and reapplying it, so the selection finds its element
                // change. If construction throws, reapply is skipped.
                selectedItem.captureAnchor();
            }
            // Standard types use ChartTypeGroup and others use LineChartGroup. When acceleration
            // is active, a mapped renderer (mapper 59 or 60) is tried first and the built-in one
            // is the fallback.
            if (engine.isStandardType()) {
                if (formats.isAccelerationActive()) {
                    // Custom formats get a mapped renderer, or the standard one if the mapping
                    // fails.
                    typeRenderer = createMapped((short) 59);
                    if (typeRenderer == null) {
                        typeRenderer = new ChartTypeGroup(this);
                    }
                } else {
                    typeRenderer = new ChartTypeGroup(this);
                }
            } else if (formats.isAccelerationActive()) {
                typeRenderer = createMapped((short) 60);
                if (typeRenderer == null) {
                    typeRenderer = new LineChartGroup(this);
                }
            } else {
                typeRenderer = new LineChartGroup(this);
            }
            if (selectedItem != null) {
                selectedItem.reapply();
            }
        }
    }

    /**
     * A full layout implies both partial layouts, so all three flags are set.
     */
    void resetLayout() {
        layoutPending = true;
        markPlotLayout();
        markLegendLayout();
    }

    void markLegendLayout() {
        layoutLegendPending = true;
    }

    void markPlotLayout() {
        layoutPlotPending = true;
    }

    public boolean isDraggable() {
        return false;
    }

    /**
     * Rebuilds the renderer first, so layout works on the current chart type. The fixed amounts
     * are converted to device units at the canvas's current zoom and resolution, and the DPI
     * values are kept for scaleX and scaleY.
     */
    void readLayout(Canvas canvas) {
        rebuildRenderer();
        marginLeft = canvas.toDeviceX(18);
        marginTop = canvas.toDeviceX(18);
        marginRight = canvas.toDeviceX(36);
        marginRightOffset = canvas.toDeviceY(36);
        scrollX = canvas.toDeviceX(72);
        scrollY = canvas.toDeviceY(72);
        borderLeft = canvas.toDeviceX(144);
        borderTop = canvas.toDeviceY(144);
        borderRight = canvas.toDeviceX(360);
        borderBottom = canvas.toDeviceY(360);
        pageWidthTwips = canvas.getDpiX();
        pageHeightTwips = canvas.getDpiY();
        readFlags();
        // With automatic layout, the renderer fills the area and the title claims space at the
        // top. The plot shifts down by the title height plus twice its vertical offset, less
        // borderTop, then the legend is placed and the renderer lays out last. Without it, each
        // part updates from its stored layout.
        if (readFlag) {
            typeRenderer.paintShifted(canvas);
            if (title.isEnabled()) {
                title.positionTitle(canvas);
                typeRenderer.shiftTop(((Rect) title).height + title.offsetY * 2 - borderTop);
                title.relayout();
            }
            if (legend.isEnabled()) {
                legend.drawIfNeeded(canvas);
            }
            typeRenderer.paintOverlay(canvas);
            typeRenderer.relayout();
        } else {
            typeRenderer.updateLayout();
            if (title.isEnabled()) {
                title.positionTitle(canvas);
                title.updateLayout();
            }
            if (legend.isEnabled()) {
                legend.updateLayout();
                legend.drawIfNeeded(canvas);
            }
        }
        // The engine's bounds are stored in twips, so they do not depend on the device resolution.
        engine.getBounds().setBounds(0, 0, canvas.toTwipsX(super.width), canvas.toTwipsY(super.height));
    }

    /**
     * Releases the most recent point from nextPoint; popPoints releases count points at once.
     */
    public void popPoint() {
        pointIndex -= 1;
    }

    public void popPoints(int count) {
        pointIndex -= count;
    }

    void paintItem(Canvas canvas, DataPoint point) {
        drawItem(canvas.getPen(), point);
    }

    void paintItem(Canvas canvas, Series series) {
        drawItem(canvas.getPen(), series);
    }

    void paintItem(Canvas canvas, Pen pen, int color) {
        drawBar(canvas.getPen(), pen, color, false, false);
    }

    void applyFont(Canvas canvas, ChartFormatBufferHolder settings) {
        canvas.setFont(settings.getFont());
        canvas.setTextColor(settings.getFontColorIndex());
    }

    /**
     * Automatic markers take per-series defaults. A colour of -1 means none: a -1 border clears
     * the pen and a -1 fill clears the brush.
     */
    void applyMarkerStyle(Canvas canvas, MarkerProperties marker, int seriesIndex) {
        int fillColor = (marker.autoMarker) ? ChartDefaults.defaultColor(seriesIndex, false) : marker.colorIndex;
        int borderColor = (marker.autoMarker) ? ChartDefaults.defaultMarkerBorder(seriesIndex) : marker.symbolIndex;
        if (borderColor == -1) {
            canvas.clearPen();
        } else {
            canvas.setColor(borderColor);
        }
        if (fillColor == -1) {
            canvas.clearFill();
        } else {
            canvas.setBrushColor(fillColor);
        }
    }

    void paintItemBack(Canvas canvas, DataPoint point) {
        paintRegion(canvas, point.getBorder().getBrush(), point.getLabelCount(), point.getPrecision());
    }

    void paintSeries(Canvas canvas, TimeAxisOptions options) {
        drawBar(canvas.getPen(), options.getPen(), options.getLabelCount(), false, true);
    }

    /**
     * A default-coloured brush becomes pattern 1 in the given foreground and background colours;
     * any other brush is used as it is.
     */
    void paintRegion(Canvas canvas, Brush brush, int foreColor, int backColor) {
        if (brush.isDefaultColored()) {
            canvas.setFillPattern(1, foreColor, backColor);
            return;
        }
        canvas.setBrush(brush);
    }

    void drawWith(Canvas canvas, Pen pen) {
        // A none pen only sets colour 1 on the canvas and skips the inherited drawing.
        if (pen.isNone()) {
            canvas.setColor(1);
            return;
        }
        super.drawWith(canvas, pen);
    }

    public void setZoom(int zoom) {
        zoomLevel = zoom;
    }

    public void applyFormat(Format format)
            throws F1Exception {
        engine.setFormat(format);
    }

    static void layoutMarker(Canvas canvas, int x, int y, int maxSize,
                             MarkerProperties marker, Rect rect, int seriesIndex) {
        int shape = (marker.autoMarker) ? ChartDefaults.defaultMarkerStyle(seriesIndex) : marker.style;
        if (shape == 0) {
            // Shape 0 leaves a zero-size rect at the given point.
            rect.setBounds(x, y, 0, 0);
            return;
        }
        // The marker size is in twips and is capped by maxSize unless that is -1. Circles shrink
        // by 2 and are forced odd. Diamonds, triangles and shape 8 are forced even so their
        // half-points fall on whole pixels. Other shapes are forced odd.
        int size = canvas.toDeviceX(marker.getEffectiveSize());
        if (maxSize != -1) {
            size = Math.min(maxSize, size);
        }
        switch (shape) {
            case 1:
                size -= 2;
                size |= 1;
                break;
            case 2:
            case 3:
            case 8:
            case 10:
                size &= 0xFFFFFFFE;
                break;
            default:
                size |= 1;
        }
        // The rect is centred on (x,y). A device size of 9 becomes 7 for a circle and 8 for a
        // diamond; size 8 at (50,50) gives rect (46,46,8,8).
        rect.setBounds(x - size / 2, y - size / 2, size, size);
        switch (shape) {
            case 6:
            case 7:
            case 11:
                // Shapes 6, 7 and 11 become flat bands one tenth of the size tall, rounded down.
                // Size 21 gives height 2, and any size below 10 gives height 0.
                int flatHeight = (size * 10 / 100);
                rect.setBounds(x - size / 2, y - flatHeight / 2, size, flatHeight);
                break;
        }
    }

    /**
     * Draws the polygon relative to the top-left of its bounds by moving the canvas there and the
     * polygon back by the same amount. Both moves are undone afterwards, so the polygon keeps its
     * original coordinates.
     */
    static void paintPath(Canvas canvas, Region polygon) {
        Rect bounds = polygon.getBounds();
        int originX = bounds.left;
        int originY = bounds.top;
        canvas.translate(originX, originY);
        polygon.translate(-originX, -originY);
        // filled with the current brush, then outlined with the current pen
        canvas.fillPolygon(polygon);
        canvas.drawPolygon(polygon);
        polygon.translate(originX, originY);
        canvas.translate(-originX, -originY);
    }

    /**
     * Translates to the segment's top-left corner, so the coordinates passed on are non-negative.
     * With includeEnd, the larger end on each axis grows by one pixel so the last pixel is
     * covered. (5,5)-(10,8) is drawn as (0,0)-(6,4) after shifting to (5,5).
     */
    static void paintLineSegment(Canvas canvas, int x1, int y1, int x2,
                                 int y2, int dx, int dy, boolean includeEnd) {
        int minX = Math.min(x1, x2);
        int minY = Math.min(y1, y2);

        canvas.translate(minX, minY);
        if (includeEnd) {
            if (x2 >= x1) {
                x2++;
            } else {
                x1++;
            }
            if (y2 >= y1) {
                y2++;
            } else {
                y1++;
            }
        }
        canvas.drawStyledLine(x1 - minX, y1 - minY, x2 - minX, y2 - minY, dx, dy);
        canvas.translate(-minX, -minY);
    }

    /**
     * Converts twips to device pixels with the DPI from the last readLayout, at 1440 twips per
     * inch, so 720 twips at 96 DPI give 48. The product is an int, so very large twip values
     * overflow, and before any layout the DPI is 0, which makes the result 0.
     */
    int scaleX(int twips) {
        return twips * pageWidthTwips / 1440;
    }

    int scaleY(int twips) {
        return twips * pageHeightTwips / 1440;
    }

    /**
     * Fills region with points on a circle whose radius is half the bounds width, at angles in
     * degrees from start, with an optional centre point first to make a wedge. The step is 12 -
     * radius/10 clamped to 3..12, so radius 50 steps 7 degrees and radius 100 steps 3. The last
     * offset is clamped to sweep, so the end angle is always included; a zero or negative sweep
     * gives only the start point.
     */
    static void buildArc(Region region, Rect bounds, double start, double sweep,
                         boolean withCenter) {
        int radius = bounds.getHalfWidth();
        int centerX = bounds.left + bounds.getHalfWidth();
        int centerY = bounds.top + bounds.getHalfHeight();
        region.count = 0;
        if (withCenter) {
            region.addPoint(centerX, centerY);
        }
        int step = Math.max(3, Math.min(12, 12 - radius / 10));
        int offset = 0;
        while (true) {
            double angle = start + Math.min(offset, sweep);
            region.addPoint((int) (centerX + radius * Math.cos(angle * 3.141592653589793D / 180.0D) + 0.5D), (int) (centerY + radius *
                    Math.sin(angle * 3.141592653589793D / 180.0D) + 0.5D));
            if (offset >= sweep) {
                break;
            }
            offset += step;
        }
    }
}
