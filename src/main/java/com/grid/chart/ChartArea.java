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
    private SelectionState selection;
    private ChartEngine engine;
    private ChartModel2 formats;
    private TextLabel styles;
    private ItemList typeSettings;
    private ChartGroup typeRenderer; // renderer for the chart
    private ChartTitle title; // title of the chart
    private LegendGroup legend; // legend part of the chart
    private Rect area;
    private Rect scratch;
    private Insets2 insets;
    private FormatBuffer textBuffer;
    private Region path;
    private ObjArray pointPool; // reusable point buffers
    private int zoomLevel; // zoom level, 100 by default
    private int pageWidthTwips;
    private int pageHeightTwips;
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

    public ChartArea(ChartEngine paramEngine) {
        super(null);
        engine = paramEngine;
        zoomLevel = 100;
        legend = new LegendGroup(this);
        title = new ChartTitle(this);
        area = new Rect();
        scratch = new Rect();
        insets = new Insets2();
        textBuffer = new FormatBuffer();
        path = new Region();
        pointPool = new ObjArray();
        rebuildRenderer();
        resetLayout();
    }

    /**
     * Creates a new chart area.
     *
     */

    ChartArea(ChartEngine paramEngine, SelectionState paramSelection) {
        this(paramEngine);
        selection = paramSelection;
    }

    void paintContent(Canvas paramCanvas) {
        ImageMapArea localChartShape = paramCanvas.getRecorder().createCommand((short) 100);
        localChartShape.setOwner(this);
        localChartShape.setBounds(this);
        paramCanvas.addCommand(localChartShape);
    }

    void readFlags() {
        readFlag = engine.isAutomaticLayout();
    }

    /**
     * Keeps the given rectangle inside this area's bounds, taken without the scroll offset. A
     * rectangle wider or taller than the area snaps to the area's edge and is cut to its size; a
     * smaller one is slid back inside without being resized.
     */
    void clampBounds(Rect paramRect) {
        // Drops the scroll offset so that the bounds checks below use unscrolled coordinates. The
        // shift back at the end must always run, or the area stays displaced for every later
        // caller.
        translate(-scrollX, -scrollY);
        if (paramRect.width > super.width) {
            paramRect.left = ((Rect) this).left;
            paramRect.width = super.width;
        } else {
            if (paramRect.left < ((Rect) this).left) {
                paramRect.left = ((Rect) this).left;
            }
            if (paramRect.left + paramRect.width > ((Rect) this).left + super.width) {
                // Slides the rectangle left by exactly its overhang. Example: area left 0 and
                // width 100, rect left 90 and width 20: the overhang is 10, so the rect moves to
                // left 80.
                paramRect.left -= paramRect.left + paramRect.width - (((Rect) this).left + super.width);
            }
        }
        if (paramRect.height > super.height) {
            paramRect.top = super.top;
            paramRect.height = super.height;
        } else {
            if (paramRect.top < super.top) {
                paramRect.top = super.top;
            }
            if (paramRect.top + paramRect.height > super.top + super.height) {
                // Same overhang correction as for the horizontal axis. Because the oversize case
                // was handled above, the result can never end above the top edge.
                paramRect.top -= paramRect.top + paramRect.height - (super.top + super.height);
            }
        }
        translate(scrollX, scrollY);
    }

    /**
     * Turns one chart event into pending layout and repaint flags, then queues a single update. A
     * full chart layout or repaint takes in the narrower flags, so those are only checked when the
     * full one is absent.
     */
    void onChartEvent(ChartEvent paramEvent) {
        if (paramEvent.isInitPlotLayout()) {
            // Runs before the layout flags are set, so the renderer is reinitialised even when the
            // event also asks for a full chart layout.
            typeRenderer.markDirty();
        }
        if (paramEvent.isLayoutChart()) {
            resetLayout();
        } else {
            if ((paramEvent.isLayoutPlot()) || (paramEvent.isLayoutSeries()) || (paramEvent.isLayoutDataPoint())) {
                markPlotLayout();
            }
            if (paramEvent.isLayoutLegend()) {
                markLegendLayout();
            }
        }
        if (paramEvent.isRepaintChart()) {
            repaintChart = true;
        } else {
            if (paramEvent.isRepaintLegend()) {
                repaintLegend = true;
            }
            if ((paramEvent.isRepaintPlot()) || (paramEvent.isRepaintSeries()) || (paramEvent.isRepaintDataPoint())) {
                repaintPlot = true;
            }
            if (paramEvent.isRepaintTitle()) {
                repaintTitle = true;
            }
        }
        // Always posted, even when the event set no flags. Throws if this area was built without a
        // selection state.
        selection.requestUpdate(4); // queue a chart update
    }

    /**
     * Turns the pending repaint flags into invalidations: the whole selection for a chart repaint,
     * otherwise only the preferred size of each part that asked for it.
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
            // Runs in finally so the flags are cleared even if an invalidate call throws. A failed
            // flush is not retried on the next call.
            repaintTitle = (repaintPlot = repaintLegend = repaintChart = false);
        }
    }

    /**
     * Moves the first rectangle inside the area along a line of slope paramDouble, keeping the
     * offset between x and y on that line. The second rectangle is translated by the same amount.
     * Returns whether any move took place. paramDouble must not be zero, since the vertical
     * correction divides by it.
     */
    boolean clipToPlot(double paramDouble, Rect paramRect1, Rect paramRect2) {
        boolean bool = false;
        int j = paramRect1.left;
        int k = paramRect1.top;
        int i = j;
        int m = k;
        translate(-scrollX, -scrollY);
        if (i < ((Rect) this).left) {
            // When x is pulled right by dx, y moves by -slope*dx, rounded half up. Example: slope
            // 0.5 with x 10 left of the edge moves y up by 5.
            m = (int) (m - paramDouble * (i - ((Rect) this).left) + 0.5);
            i = ((Rect) this).left;
        } else if (i + paramRect1.width > ((Rect) this).left + super.width) {
            m = (int) (m - paramDouble * (i - (((Rect) this).left + super.width - paramRect1.width)) + 0.5);
            i = ((Rect) this).left + super.width - paramRect1.width;
        }
        if (m < super.top) {
            // Vertical clamping wins: it runs after the horizontal clamp and may push x back
            // outside the area.
            i = (int) (i - (m - super.top) / paramDouble + 0.5);
            m = super.top;
        } else if (m + paramRect1.height > super.top + super.height) {
            i = (int) (i - (m - (super.top + super.height - paramRect1.height)) / paramDouble + 0.5);
            m = super.top + super.height - paramRect1.height;
        }
        bool = (i != j) || (m != k);
        if (bool) {
            // Only the offset of the first rectangle is applied, so the first rectangle itself is
            // left unchanged.
            paramRect2.translate(i - paramRect1.left, m - paramRect1.top);
        }
        translate(scrollX, scrollY);
        return bool;
    }

    boolean intersects(Rect paramRect) {
        return area.intersectsRect(paramRect);
    }

    /**
     * Any failure while creating the mapped renderer is swallowed and null is returned, so the
     * caller gets a null renderer instead of an exception.
     */
    private ChartGroup createMapped(short paramShort) {
        ChartGroup localChartGroup = null;
        try {
            localChartGroup = (ChartGroup) Obj.getMapperInstance(paramShort, new Object[]{this});
        } catch (Throwable localThrowable) {
        }
        return localChartGroup;
    }

    public void paint(Canvas paramCanvas) {
        paintWith(paramCanvas, (SelectionItem) null);
    }

    /**
     * One method handles both drawing and hit testing. A null canvas means a hit test, and then
     * the selection item must be non-null. A non-null canvas draws, and its zoom is swapped for
     * this area's zoom for the duration of the call.
     */
    void paintWith(Canvas paramCanvas, SelectionItem paramSelectionItem) {
        // -1 marks "zoom not changed", so the finally block restores the canvas zoom only if it
        // was actually set.
        int i = -1;
        try {
            boolean bool = engine.ensureUpdated();
            if (paramCanvas == null) {
                if (paramSelectionItem.isIdle()) {
                    // In rectangle mode the query area is made effectively unbounded, so every
                    // part is a hit-test candidate. An immediate hit on the area itself ends the
                    // test.
                    area.setBounds(-100000, -100000, 200000, 200000);
                    if (paramSelectionItem.tryHit(this)) {
                        return;
                    }
                } else {
                    if (!bool) {
                        return;
                    }
                    // A point hit test uses a 1x1 area at the query position. It is skipped when
                    // the engine is invalid.
                    area.setBounds(paramSelectionItem.hitX, paramSelectionItem.hitY, 1, 1);
                    dispatchHit(paramSelectionItem);
                }
            } else {
                i = paramCanvas.getZoom();
                paramCanvas.setZoom(zoomLevel);
                if (!bool) {
                    paintError(paramCanvas, getString(25));
                    return;
                }
                area.copyFrom(paramCanvas.getClipBounds());
                // Layout is computed lazily on the first paint after a request, because it needs
                // the canvas for device conversions.
                if (layoutPending) {
                    readLayout(paramCanvas);
                    layoutPending = false;
                }
                drawTo(paramCanvas);
            }
            typeRenderer.handleEvent(paramCanvas, paramSelectionItem);
            title.handleEvent(paramCanvas, paramSelectionItem);
            legend.handleEvent(paramCanvas, paramSelectionItem);
            if (paramSelectionItem != null) {
                paramSelectionItem.paintSelection(paramCanvas, area);
            }
            return;
        } catch (Throwable localThrowable) {
            if (paramCanvas != null) {
                paintError(paramCanvas, localThrowable.toString());
            }
            return;
        } finally {
            if (i != -1) {
                paramCanvas.setZoom(i);
            }
        }
    }

    void paintMarker(Canvas paramCanvas, MarkerProperties paramMarkerStyle, Rect paramRect, int paramInt) {
        // Shape 0 means no marker. Automatic styles take their shape from the series index through
        // MarkerTable.
        short s = (paramMarkerStyle.autoMarker) ? ChartDefaults.defaultMarkerStyle(paramInt) : paramMarkerStyle.style;
        if (s == 0) {
            return;
        }
        applyMarkerStyle(paramCanvas, paramMarkerStyle, paramInt);
        switch (s) {
            case 1:
                // The +1 makes the ellipse cover the same pixels as the outline of a rectangle
                // with this width and height.
                paramCanvas.drawEllipse(paramRect.left, paramRect.top, paramRect.width + 1, paramRect.height + 1);
                break;
            case 2: {
                // diamond
                Region localRegion = getPathBuilder();
                localRegion.count = 4;
                localRegion.xs[0] = (localRegion.xs[2] = paramRect.left + paramRect.getHalfWidth());
                localRegion.xs[1] = paramRect.left;
                localRegion.xs[3] = (paramRect.left + paramRect.width);
                localRegion.ys[0] = paramRect.top;
                localRegion.ys[1] = (localRegion.ys[3] = paramRect.top + paramRect.getHalfHeight());
                localRegion.ys[2] = (paramRect.top + paramRect.height);
                if (!paramCanvas.getBrush().isNone())
                    paramCanvas.fillPolygon(localRegion);
                paramCanvas.drawPolygon(localRegion);
                break;
            }
            case 3:
            case 10: {
                // triangle, pointing up for 3 and down for 10
                Region localRegion = getPathBuilder();
                localRegion.count = 3;
                localRegion.xs[0] = (paramRect.left + paramRect.getHalfWidth());
                localRegion.xs[1] = paramRect.left;
                localRegion.xs[2] = (paramRect.left + paramRect.width);
                if (s == 3) {
                    localRegion.ys[0] = paramRect.top;
                } else {
                    localRegion.ys[0] = (paramRect.top + paramRect.height);
                }
                if (s == 3) {
                    localRegion.ys[1] = (localRegion.ys[2] = paramRect.top + paramRect.height);
                } else {
                    localRegion.ys[1] = (localRegion.ys[2] = paramRect.top);
                }
                if (!paramCanvas.getBrush().isNone())
                    paramCanvas.fillPolygon(localRegion);
                paramCanvas.drawPolygon(localRegion);
                break;
            }
            case 4:
            case 5:
            case 9:
                // The box is drawn with no fill so the crossing strokes stay visible. The marker
                // style is then applied again to bring the fill back for later drawing.
                paramCanvas.clearFill();
                paramCanvas.drawRect(paramRect);
                applyMarkerStyle(paramCanvas, paramMarkerStyle, paramInt);
                // 4 and 5 draw the diagonal cross and 9 leaves it out. 5 and 9 add the vertical
                // stroke, and only 9 adds the horizontal one. Strokes are inset by 1 pixel so they
                // do not paint over the border.
                if (s != 9) {
                    paramCanvas.drawLine(paramRect.left + 1, paramRect.top + 1, paramRect.left + paramRect.width - 2, paramRect.top + paramRect.height - 2);
                    paramCanvas.drawLine(paramRect.left + 1, paramRect.top + paramRect.height - 2, paramRect.left + paramRect.width - 2, paramRect.top + 1);
                }
                if (s != 4) {
                    paramCanvas.drawLine(paramRect.left + paramRect.getHalfWidth(), paramRect.top + 1, paramRect.left + paramRect.getHalfWidth(), paramRect.top + paramRect.height - 2);
                    if (s != 5) {
                        paramCanvas.drawLine(paramRect.left + 1, paramRect.top + paramRect.getHalfHeight(), paramRect.left + paramRect.width - 2, paramRect.top + paramRect.getHalfHeight());
                    }
                }
                break;
            case 6:
                paramCanvas.drawEllipse(paramRect.left + paramRect.getHalfWidth(), paramRect.top, paramRect.getHalfWidth() + 1, paramRect.height + 1);
                break;
            case 7:
                paramCanvas.drawEllipse(paramRect.left, paramRect.top, paramRect.width + 1, paramRect.height + 1);
                break;
            case 8:
                paramCanvas.drawRectangle(paramRect.left, paramRect.top, paramRect.width, paramRect.height);
                break;
            case 11:
                paramCanvas.drawEllipse(paramRect.left, paramRect.top, paramRect.getHalfWidth() + 1, paramRect.height + 1);
                break;
            default:
                break;
        }
    }

    public String getString(int paramInt, String paramString) {
        return getString(paramInt, paramString, (String) null, (String) null);
    }

    public String getString(int paramInt, String paramString1, String paramString2) {
        return getString(paramInt, paramString1, paramString2, (String) null);
    }

    public String getString(int paramInt, String paramString1, String paramString2, String paramString3) {
        if (selection != null) {
            Group localGroup = selection.getGroup();
            return Resources.getResources(localGroup, localGroup == null ? 0 : localGroup.getUILocale()).format(paramInt, paramString1,
                    paramString2, paramString3);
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

    public FormatBuffer getTextBuffer() {
        textBuffer.clear();
        return textBuffer;
    }

    /**
     * Hands out pooled points, stack style. Every point taken must be returned with popPoint or
     * popPoints, or the pool keeps growing. A returned point may still hold values from its last
     * use.
     */
    public Point2 nextPoint() {
        if (pointIndex >= pointPool.count) {
            pointPool.add(new Point2());
        }
        ObjArray localObjArray = pointPool;
        int i = pointIndex++;
        // The pool grows by at most one per call, so this index is always within range and the
        // null branch does not run.
        return (Point2) (i < localObjArray.count ? localObjArray.items[i] : null);
    }

    public Region getPathBuilder() {
        return path;
    }

    public Insets2 getScratchRegion() {
        insets.setBounds(0, 0, 0, 0);
        return insets;
    }

    public Rect getClipBounds() {
        return scratch;
    }

    public Rect setScratchBounds(Rect paramRect) {
        scratch.setFrom(paramRect);
        return scratch;
    }

    public Rect resetScratchBounds() {
        scratch.setBounds(0, 0, 0, 0);
        return scratch;
    }

    // stores the width and height of this area in the point
    void getExtent(Point2 paramPoint2) {
        translate(-scrollX, -scrollY);
        paramPoint2.x = super.width;
        paramPoint2.y = super.height;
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

    public void drawItem(Pen paramPen, DataPoint paramDataPoint) {
        drawBar(paramPen, paramDataPoint.getBorder().getPen(), paramDataPoint.getLabelCount(), paramDataPoint.isInverted(), paramDataPoint.isLineStyle());
    }

    public void drawItem(Pen paramPen, Series paramSeries) {
        drawBar(paramPen, paramSeries.getLineStyle().getPen(), paramSeries.getLabelCount(), false, false);
    }

    /**
     * Fills pen 1 from the style in pen 2. A default style is copied as is (a line item's takes
     * width 1 and the given colour). An automatic one uses width 1 and the given colour. The swap
     * flag exchanges the colour and style values before setting.
     */
    public void drawBar(Pen paramPen1, Pen paramPen2, int paramInt, boolean paramBoolean1, boolean paramBoolean2) {
        if (paramPen2.isDefault()) {
            paramPen1.copyFrom(paramPen2);
            // Line items (line and scatter series) draw a default pen in their series colour.
            if (paramBoolean2) {
                paramPen1.setWeight(1);
                paramPen1.setColor(paramInt);
            }
            return;
        }
        int i = paramPen2.getStyle();
        int j;
        int k;
        if (paramPen2.isAuto()) {
            k = 1;
            j = paramInt;
        } else {
            k = paramPen2.getWeight();
            j = paramPen2.getColor();
            // For thin items a hairline style is forced to width 1.
            if ((paramBoolean2) && (paramPen2.isHairline())) {
                k = 1;
            }
        }
        if (paramBoolean1) {
            paramInt = j;
            j = i;
            i = paramInt;
        }
        paramPen1.set(i, j, k, false);
    }

    ChartModel2 getFormats() {
        return formats;
    }

    ChartGroup getTypeRenderer() {
        return typeRenderer;
    }

    public String getString(int paramInt) {
        if (selection != null) {
            Group localGroup = selection.getGroup();
            return Resources.getResources(localGroup, localGroup == null ? 0 : localGroup.getUILocale()).getString(paramInt);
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

    private void paintError(Canvas paramCanvas, String paramString) {
        paramCanvas.setColor(1);
        paramCanvas.drawRect(this);
        BaseFormat localText = getTextBuffer();
        localText.setText(paramString);
        ChartFormatBufferHolder localFrameState = getSettings();
        applyFont(paramCanvas, localFrameState);
        paramCanvas.drawText(localText, this, localFrameState.getAlignment());
    }

    void rebuildRenderer() {
        formats = engine.getPlotData();
        styles = (TextLabel) engine.getTitle();
        typeSettings = (ItemList) engine.getLegend();
        // Rebuilds the renderer only when it is missing or cannot draw the current chart type, so
        // an existing renderer keeps its state across layouts.
        if ((typeRenderer == null) || (!typeRenderer.acceptsType(engine.getChartType()))) {
            SelectionItem localSelectionItem = getHostListener();
            if (localSelectionItem != null) {
                // Bracketed by capturing the anchor and reapplying it, so the selection finds its element
                // change. If construction throws, reapply is skipped.
                localSelectionItem.captureAnchor();
            }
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
            if (localSelectionItem != null) {
                localSelectionItem.reapply();
            }
        }
    }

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

    void readLayout(Canvas paramCanvas) {
        rebuildRenderer();
        // The constants are twips (1440 per inch). Example: 18 twips is 1/80 inch, about 1 pixel
        // at 96 DPI. marginTop is converted with toDeviceX, as written.
        marginLeft = paramCanvas.toDeviceX(18);
        marginTop = paramCanvas.toDeviceX(18);
        marginRight = paramCanvas.toDeviceX(36);
        marginRightOffset = paramCanvas.toDeviceY(36);
        scrollX = paramCanvas.toDeviceX(72);
        scrollY = paramCanvas.toDeviceY(72);
        borderLeft = paramCanvas.toDeviceX(144);
        borderTop = paramCanvas.toDeviceY(144);
        borderRight = paramCanvas.toDeviceX(360);
        borderBottom = paramCanvas.toDeviceY(360);
        // These hold the canvas DPI, used by scaleX and scaleY to turn twips into device units.
        pageWidthTwips = paramCanvas.getDpiX();
        pageHeightTwips = paramCanvas.getDpiY();
        readFlags();
        if (readFlag) {
            typeRenderer.paintShifted(paramCanvas);
            if (title.isEnabled()) {
                title.positionTitle(paramCanvas);
                // Reserves space at the top of the plot for the title's height plus twice its
                // vertical offset, less the top border already allowed for.
                typeRenderer.shiftTop(((Rect) title).height + title.offsetY * 2 - borderTop);
                title.relayout();
            }
            if (legend.isEnabled()) {
                legend.drawIfNeeded(paramCanvas);
            }
            typeRenderer.paintOverlay(paramCanvas);
            typeRenderer.relayout();
        } else {
            typeRenderer.updateLayout();
            if (title.isEnabled()) {
                title.positionTitle(paramCanvas);
                title.updateLayout();
            }
            if (legend.isEnabled()) {
                legend.updateLayout();
                legend.drawIfNeeded(paramCanvas);
            }
        }
        // Page bounds are stored in twips, measured from the origin.
        engine.getBounds().setBounds(0, 0, paramCanvas.toTwipsX(super.width), paramCanvas.toTwipsY(super.height));
    }

    public void popPoint() {
        pointIndex -= 1;
    }

    /**
     * The count must match the points taken since the last pop. Popping too many makes pointIndex
     * negative, and the next nextPoint call would then throw.
     */
    public void popPoints(int paramInt) {
        pointIndex -= paramInt;
    }

    void paintItem(Canvas paramCanvas, DataPoint paramDataPoint) {
        drawItem(paramCanvas.getPen(), paramDataPoint);
    }

    void paintItem(Canvas paramCanvas, Series paramSeries) {
        drawItem(paramCanvas.getPen(), paramSeries);
    }

    void paintItem(Canvas paramCanvas, Pen paramPen, int paramInt) {
        drawBar(paramCanvas.getPen(), paramPen, paramInt, false, false);
    }

    void applyFont(Canvas paramCanvas, ChartFormatBufferHolder paramFrameState) {
        paramCanvas.setFont(paramFrameState.getFont());
        paramCanvas.setTextColor(paramFrameState.getFontColorIndex());
    }

    void applyMarkerStyle(Canvas paramCanvas, MarkerProperties paramMarkerStyle, int paramInt) {
        int i = (paramMarkerStyle.autoMarker) ? ChartDefaults.defaultColor(paramInt, false) : paramMarkerStyle.colorIndex;
        int j = (paramMarkerStyle.autoMarker) ? ChartDefaults.defaultMarkerBorder(paramInt) : paramMarkerStyle.symbolIndex;
        // -1 means no colour. The outline or fill is cleared instead of set.
        if (j == -1) {
            paramCanvas.clearPen();
        } else {
            paramCanvas.setColor(j);
        }
        if (i == -1) {
            paramCanvas.clearFill();
        } else {
            paramCanvas.setBrushColor(i);
        }
    }

    void paintItemBack(Canvas paramCanvas, DataPoint paramDataPoint) {
        paintRegion(paramCanvas, paramDataPoint.getBorder().getBrush(), paramDataPoint.getLabelCount(), paramDataPoint.getPrecision());
    }

    void paintSeries(Canvas paramCanvas, TimeAxisOptions paramTimeAxisOptions) {
        drawBar(paramCanvas.getPen(), paramTimeAxisOptions.getPen(), paramTimeAxisOptions.getLabelCount(), false, true);
    }

    void paintRegion(Canvas paramCanvas, Brush paramBrush, int paramInt1, int paramInt2) {
        if (paramBrush.isDefaultColored()) {
            paramCanvas.setFillPattern(1, paramInt1, paramInt2);
            return;
        }
        paramCanvas.setBrush(paramBrush);
    }

    void drawWith(Canvas paramCanvas, Pen paramPen) {
        if (paramPen.isNone()) {
            paramCanvas.setColor(1);
            return;
        }
        super.drawWith(paramCanvas, paramPen);
    }

    public void setZoom(int paramInt) {
        zoomLevel = paramInt;
    }

    public void applyFormat(Format paramFormat)
            throws F1Exception {
        engine.setFormat(paramFormat);
    }

    static void layoutMarker(Canvas paramCanvas, int paramInt1, int paramInt2, int paramInt3,
                             MarkerProperties paramMarkerStyle, Rect paramRect, int paramInt4) {
        int i = (paramMarkerStyle.autoMarker) ? ChartDefaults.defaultMarkerStyle(paramInt4) : paramMarkerStyle.style;
        if (i == 0) {
            paramRect.setBounds(paramInt1, paramInt2, 0, 0);
            return;
        }
        // The marker size is in twips and is capped by paramInt3 unless that is -1. Circles shrink
        // by 2 and are forced odd. Diamonds, triangles and shape 8 are forced even so their
        // half-points fall on whole pixels. Other shapes are forced odd.
        int j = paramCanvas.toDeviceX(paramMarkerStyle.getEffectiveSize());
        if (paramInt3 != -1) {
            j = Math.min(paramInt3, j);
        }
        switch (i) {
            case 1:
                j -= 2;
                j |= 1;
                break;
            case 2:
            case 3:
            case 8:
            case 10:
                j &= 0xFFFFFFFE;
                break;
            default:
                j |= 1;
        }
        paramRect.setBounds(paramInt1 - j / 2, paramInt2 - j / 2, j, j);
        switch (i) {
            case 6:
            case 7:
            case 11:
                // Flat shapes keep the width and take 10% of it as height, using integer division.
                // Example: size 20 gives height 2, and below 10 the height is 0.
                int k = (j * 10 / 100);
                paramRect.setBounds(paramInt1 - j / 2, paramInt2 - k / 2, j, k);
                break;
        }
    }

    /**
     * Draws the polygon with its bounds moved to the origin. Both translations are undone
     * afterwards, so the region and the canvas come out unchanged.
     */
    static void paintPath(Canvas paramCanvas, Region paramRegion) {
        Rect localRect = paramRegion.getBounds();
        int i = localRect.left;
        int j = localRect.top;
        paramCanvas.translate(i, j);
        paramRegion.translate(-i, -j);
        // filled with the current brush, then outlined with the current pen
        paramCanvas.fillPolygon(paramRegion);
        paramCanvas.drawPolygon(paramRegion);
        paramRegion.translate(i, j);
        paramCanvas.translate(-i, -j);
    }

    static void paintLineSegment(Canvas paramCanvas, int paramInt1, int paramInt2, int paramInt3,
                                 int paramInt4, int paramInt5, int paramInt6, boolean paramBoolean) {
        int i = Math.min(paramInt1, paramInt3);
        int j = Math.min(paramInt2, paramInt4);

        paramCanvas.translate(i, j);
        // Extends the far end of each axis by one pixel so the last pixel is included.
        if (paramBoolean) {
            if (paramInt3 >= paramInt1) {
                paramInt3++;
            } else {
                paramInt1++;
            }
            if (paramInt4 >= paramInt2) {
                paramInt4++;
            } else {
                paramInt2++;
            }
        }
        paramCanvas.drawStyledLine(paramInt1 - i, paramInt2 - j, paramInt3 - i, paramInt4 - j, paramInt5, paramInt6);
        paramCanvas.translate(-i, -j);
    }

    int scaleX(int paramInt) {
        // Twips to device pixels. Example: 720 twips at 96 DPI gives 48. Integer division
        // truncates.
        return paramInt * pageWidthTwips / 1440;
    }

    int scaleY(int paramInt) {
        return paramInt * pageHeightTwips / 1440;
    }

    static void buildArc(Region paramRegion, Rect paramRect, double paramDouble1, double paramDouble2,
                         boolean paramBoolean) {
        int i = paramRect.getHalfWidth();
        int j = paramRect.left + paramRect.getHalfWidth();
        int k = paramRect.top + paramRect.getHalfHeight();
        paramRegion.count = 0;
        if (paramBoolean) {
            paramRegion.addPoint(j, k);
        }
        // The angle step in degrees goes from 12 down to 3 as the radius grows. Example: radius 50
        // gives a step of 7, and a radius of 90 or more gives 3.
        int m = Math.max(3, Math.min(12, 12 - i / 10));
        int n = 0;
        while (true) {
            // The last angle is clamped to the sweep, so the arc always ends exactly at start plus
            // sweep. A sweep of 0 or less adds just the start point.
            double d = paramDouble1 + Math.min(n, paramDouble2);
            paramRegion.addPoint((int) (j + i * Math.cos(d * 3.141592653589793D / 180.0D) + 0.5D), (int) (k + i *
                    Math.sin(d * 3.141592653589793D / 180.0D) + 0.5D));
            if (n >= paramDouble2) {
                break;
            }
            n += m;
        }
    }
}
