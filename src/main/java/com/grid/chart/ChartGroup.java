package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.ImageMapArea;
import com.f1j.paint.Rect;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

/**
 * Base class of the plot area; holds one child item per data series of the
 * underlying {@link DataModel}.
 */
public abstract class ChartGroup extends ChartItem {
    /** Group child items. */
    public ObjArray items = new ObjArray();

    /** True unless the chart has horizontal bars: categories run across and values up the plot. */
    public boolean active;

    // layout manager
    private SeriesCollection layout;

    // format selector
    private DataSeriesList selector;

    // hit record
    private HitRecord lastHit;

    private Rect bounds = new Rect();

    // layout flag
    private boolean needsRebuild;


    public ChartGroup(ChartArea chartArea) {
        super(chartArea);

        selector = new DataSeriesList();
        layout = new SeriesCollection(view, 17, (short) 13, true, false);

        // Marks the children stale so the first refreshItems builds them from the model.
        markDirty();
    }


    void paintContent(Canvas canvas) {
        ImageMapArea plotCommand = canvas.getRecorder().createCommand((short) 101);

        plotCommand.setOwner(this);
        plotCommand.setBounds(this);
        canvas.addCommand(plotCommand);

        int n = getItemCount();

        for (int i = 0; i < n; i++) {
            ChartContainer plotItem = getItem(i);

            if (plotItem.isVisible()) {
                plotItem.paintGroup(canvas);
            }
        }

        canvas.endRecord();
    }


    /** Adds the preferred size of every child item to the given rectangle. */
    public void accumulateSize(Rect bounds) {
        for (int i = getItemCount(); i-- > 0;) {
            getItem(i).drawItems(bounds);
        }
    }


    /** Passes the selection state to select-based child items. */
    public void handleItemEvent(SelectionItem selection) {
        switch (selection.getAnchorKind()) {
            case 10:
                ChartContainer changedItem = getItemOfSeries(selection.getAnchorX());

                selector.setSource(changedItem);
                // When the selector consumes the selection it is reset at once, so no selected
                // item remains in it.
                if (selection.tryHit(selector)) {
                    selector.collectVisible();
                    return;
                }
                break;

            case 12:
                selection.tryHit(findHit(selection).value);
                break;

            default:
                break;
        }
    }


    /** Rebuilds the child items when required and updates the layout. */
    public void refreshItems() {
        // The child items are rebuilt only after markDirty; the layout is dispatched on every call
        // whenever the data model is available.
        if (needsRebuild) {
            syncFromModel();
            needsRebuild = false;
        }

        if (getDataModel().getDataLabelLines().isVisible()) {
            layout.loadFrom(this);
        } else {
            layout.clear();
        }
    }


    /** Lazily does the layout of the plot. */
    void drawIfNeeded(Canvas canvas) {
        refreshItems();
        if (view.layoutPlotPending) {
            paintItems(canvas);
            // Stores the plot bounds after painting into the model's relative bounds, so the
            // laid-out size survives chart resizes.
            toRelative(resolveBounds((Series) null), getDataModel().getBounds());
            view.layoutPlotPending = false;
        }
    }


    /** Resolves a query selection to a child item or to a data point. */
    public void routeEvent(SelectionItem selection) {
        switch (selection.getAnchorKind()) {
            case 9:
                selection.tryHit(getItemOfSeries(selection.getAnchorX()));
                break;

            case 11:
                selection.tryHit(findHit(selection).value);
                break;

            default:
                break;
        }
    }


    /** @return true if child items accept the specified item type. */
    public abstract boolean acceptsType(short type);


    /** Creates a concrete child item of the specified type. */
    public abstract ChartContainer createItem(short type);


    /** Whether the data model is ready. */
    public boolean hasContent() {
        return getDataModel().isAccelerationActive();
    }


    void handleEvent(Canvas canvas, SelectionItem selection) {
        if (canvas == null) {
            if (selection.isIdle()) {
                // A query selection that this group does not consume goes down to the children
                // after they are refreshed.
                if (!selection.tryHit(this)) {
                    refreshItems();
                    processEvent(canvas, selection);
                }
            } else if (view.intersects(measure((Canvas) null))) {
                dispatchHit(selection);

                if (isReady()) {
                    processEvent(canvas, selection);
                }
            }
        } else {
            drawIfNeeded(canvas);
            if (isReady() && view.intersects(measure((Canvas) null))) {
                processEvent(canvas, selection);
            }
        }
    }


    /** Passes the event to the layout manager. */
    void dispatchToLayout(Canvas canvas, SelectionItem selection) {
        layout.paintSeries(canvas, selection);
    }


    /** Hit tests the child items, or paints the overlays of their entries. */
    void dispatchToItems(Canvas canvas, SelectionItem selection) {
        if (canvas == null) {
            if (selection.isIdle()) {
                handleItemEvent(selection);
            } else {
                for (int i = 0, n = getItemCount(); i < n; i++) {
                    ChartContainer renderer = getItem(i);
                    if (renderer.isVisible()) {
                        renderer.hitTestItems(selection);
                    }
                }
            }
        } else {
            for (int i = 0, m = getItemCount(); i < m; i++) {
                ChartContainer renderer = getItem(i);
                if (renderer.isVisible()) {
                    for (int j = 0, n = ((ObjArray) renderer).count; j < n; j++) {
                        renderer.getLabelAt(j).drawLabelShape(canvas);
                    }
                }
            }
        }
    }


    /** Fully processes the hit; it may produce painted results. */
    public abstract void processEvent(Canvas canvas, SelectionItem selection);


    /** Hit tests the child items, or paints them. */
    void dispatchAll(Canvas canvas, SelectionItem selection) {
        if (canvas == null) {
            if (selection.isIdle()) {
                routeEvent(selection);
            } else {
                for (int i = 0, n = getItemCount(); i < n; i++) {
                    ChartContainer renderer = getItem(i);
                    if (renderer.isVisible()) {
                        renderer.onHitTest(selection);
                    }
                }
            }
        } else {
            for (int i = 0, m = getItemCount(); i < m; i++) {
                ChartContainer renderer = getItem(i);
                if (renderer.isVisible()) {
                    renderer.beginPaint(canvas);
                    renderer.paint(canvas);
                    renderer.endPaint(canvas);
                }
            }
        }
    }


    /** Index of the given child item. */
    int indexOf(ChartContainer item) {
        return items.indexOf(item);
    }


    /** Gets the item frame property bag. */
    ChartFormatBufferHolder getFrame() {
        return getDataModel().formatStore;
    }


    /** Gets the chart options model. */
    public ChartEngine getOptions() {
        return view.getModel();
    }


    /** Gets the chart type from the options model. */
    public short getOptionType() {
        return getOptions().getChartType();
    }


    /** Sums the sizes of all child items. */
    int sumItemSizes() {
        int total = 0;

        for (int i = getItemCount(); i-- > 0;) {
            total += getItem(i).count;
        }
        return total;
    }


    private HitRecord findHit(final SelectionItem selection) {
        int index = selection.getAnchorX();
        int subIndex = selection.getAnchorY();
        ChartContainer group = getItemOfSeries(index);

        // A single shared record is reused, so callers must not keep it across calls; an index
        // past the series' points gives a record holding null.
        if (lastHit == null) {
            lastHit = new HitRecord();
        }
        lastHit.set(group, subIndex);

        return lastHit;
    }


    ChartFormatBufferHolder getSettings() {
        return null;
    }


    ChartFrame getState() {
        return getDataModel().getStyle();
    }


    Rect computePreferredSize() {
        Rect bounds = null;

        // During a pending plot layout a stored hit canvas, when present, drives the measurement
        // and is cleared so it is used only once.
        if (view.layoutPlotPending) {
            SelectionState state = getHitState();

            if (state.prepareDC()) {
                bounds = measure(state.dc);
                state.releaseDC();
            }
        }
        if (bounds == null) {
            bounds = measure((Canvas) null);
        }

        return bounds;
    }


    /** Bounds of this group grown by its children; lays out first when a canvas is given. */
    private Rect measure(Canvas canvas) {
        // Returns a shared rectangle; its contents change on the next call. With a canvas and
        // auto-fit, children are laid out and added again after layout.
        bounds.copyFrom(super.computePreferredSize());
        accumulateSize(bounds);

        if (canvas != null && getOptions().isAutomaticLayout()) {
            drawIfNeeded(canvas);
            accumulateSize(bounds);
        }
        return bounds;
    }


    /** Gets the underlying data model. */
    public ChartModel2 getDataModel() {
        return view.getFormats();
    }


    Rect asBounds() {
        return this;
    }


    Rect resolveBounds(Series series) {
        return this;
    }


    public Format getFormat() {
        return getDataModel().getFormat();
    }


    public Object getValue() {
        return getDataModel();
    }


    public String getText() {
        return view.getString(8);
    }


    public short getKind() {
        return 3;
    }


    ChartContainer getItem(int index) {
        return (ChartContainer) (index >= items.count ? null : items.items[index]);
    }


    /** The child item of the series with the given index, wherever the series order places it. */
    ChartContainer getItemOfSeries(int seriesIndex) {
        for (int i = getItemCount(); i-- > 0;) {
            if (getItem(i).model.getIndex() == seriesIndex) return getItem(i);
        }
        return null;
    }


    public int getItemCount() {
        return items.count;
    }


    public SelectionState getHitState() {
        return view.getSelection();
    }


    /** Synchronizes the child items with the series of the model. */
    public void syncFromModel() {
        ChartModel2 plotModel = getDataModel();

        active = !plotModel.isHorizontal();
        layout.setGroup(plotModel.getDataLabelLines());

        final ObjArray certs = plotModel.getSeriesList(false);
        int listSize = certs.count;

        // Existing children are reused when they accept the series type; otherwise a new child of
        // that type replaces them.
        items.setSize(listSize, true);
        for (int i = 0; i < listSize; i++) {
            Series series = (Series) (i >= certs.count ? null : certs.items[i]);
            ChartContainer plotItem = getItem(i);
            // A series moved in the order takes its item along, and with it a selection on it.
            for (int j = i + 1; j < listSize; j++) {
                ChartContainer other = getItem(j);
                if (other != null && other.model == series) {
                    items.items[j] = plotItem;
                    items.items[i] = plotItem = other;
                }
            }

            short type = series.getSeriesType();

            // Every series must be non-null; a null entry throws here.
            if (plotItem == null || !plotItem.supportsType(type)) {
                plotItem = createItem(type);
                items.items[i] = plotItem;
            }
            plotItem.refresh(series);
        }
    }


    void markDirty() {
        needsRebuild = true;
    }


    /** Whether the group takes part in hit tests and painting. */
    abstract public boolean isReady();


    public boolean isDraggable() {
        return true;
    }


    /** Paints all child elements. */
    abstract public  void paintItems(Canvas canvas);


    /** Lays out the active child items. */
    void paintAll(Canvas canvas) {
        for (int i = 0, n = getItemCount(); i < n; i++) {
            ChartContainer item = getItem(i);
            if (item.isVisible()) {
                item.layout(canvas);
            }
        }
    }


    /** Takes the whole chart area as the group's bounds and moves them back by the margins. */
    void paintShifted(Canvas canvas) {
        // The margins are read first, and the bounds are then shrunk by the scroll offset plus
        // border.
        int totalScrollX = view.scrollX + view.borderLeft;
        int totalScrollY = view.scrollY + view.borderTop;

        copyFrom(view);

        inflate(-totalScrollX, -totalScrollY);
    }


    void paintOverlay(Canvas canvas) {
    }


    /** Selects the given child item and passes the selector to the selection. */
    void dispatchToItem(SelectionItem selection, ChartContainer item) {
        selector.setSource(item);
        selector.collectVisible();
        selection.setPendingTarget(selector);
    }


    /**
     * Highlighting the plot also expands it, and setExpanded routes here, so the two flags always
     * change together.
     */
    void setHighlighted(boolean zoom) {
        ChartFrame state = getState();

        state.setColorAuto(zoom);
        state.setPatternAuto(zoom);
    }


    void setExpanded(boolean show) {
        setHighlighted(show);
    }


    public void applyFormat(Format format) throws F1Exception {
        getDataModel().setFormat(format);
    }

}
