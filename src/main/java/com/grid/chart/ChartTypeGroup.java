/*
 * Lays out and paints a chart whose series share value axes split into bands. syncFromModel
 * resizes the SeriesGroup list to the model, and paintItems measures the bands and, once every
 * group has an extent, lays out the series and groups. paintOverlay collects each group's insets
 * and shrinks this rectangle by them. processEvent serves both painting and hit testing, depending
 * on whether a canvas is given, in a fixed layer order. maxExtent and minExtent hold a plot span
 * that starts at this rectangle's edges, can be narrowed by updateExtent, and is handed to every
 * group.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.Insets2;
import com.f1j.paint.Rect;
import com.zenvarix.util.ObjArray;

/**
 * Layout group for every chart kind except 6 and 7. Series live in super.items. seriesGroups holds one
 * SeriesGroup per model item, with model item 1 left out, and each SeriesGroup gets its own band
 * of this rectangle.
 */
class ChartTypeGroup extends ChartGroup {
    private ObjArray seriesGroups = new ObjArray();

    private int maxExtent;

    private int minExtent;

    ChartTypeGroup(ChartArea view) {
        super(view);
    }

    /**
     * Base sizing runs first, then each group adds its label bounds to the same rect.
     */
    public void accumulateSize(Rect rect) {
        super.accumulateSize(rect);
        int i = itemCount();
        while (i-- > 0)
            getSeriesGroup(i).addLabelBounds(rect);
    }

    /**
     * Only an empty group accepts a kind, and never kind 6 or 7.
     */
    public boolean acceptsType(short value) {
        return value != 6 &&
               value != 7 &&
               !hasContent();
    }

    /**
     * Keeps the largest start and the smallest end seen, so the span becomes the overlap of all
     * axis ranges passed in.
     */
    void updateExtent(AxisBase axis) {
        if (axis.isVertical) {
            maxExtent = Math.max(maxExtent, axis.bounds.top);
            minExtent = Math.min(minExtent, axis.bounds.bottom);
        } else {
            maxExtent = Math.max(maxExtent, axis.bounds.left);
            minExtent = Math.min(minExtent, axis.bounds.right);
        }
    }

    /**
     * Kinds 0 and 4 both map to BarSeries and 1 and 8 to LineSeries; any other kind gives null.
     */
    public ChartContainer createItem(final short kind) {
        switch (kind) {
        case 0:
        case 4:
            return new BarSeries(view);
        case 1:
        case 8:
            return new LineSeries(view);
        case 2:
            return new AreaSeries(view);
        case 3:
            return new StepAreaSeries(view);
        case 9:
            return new BubbleSeries(view);
        default:
            return null;
        }
    }

    /**
     * The call order sets the layering: axes first, then series backgrounds, markers, overlays and
     * selected items, with labels last on top.
     */
    public void processEvent(Canvas canvas, SelectionItem selection) {
        int i = itemCount();
        for (int j = 0; j < i; j++)
            getSeriesGroup(j).drawAxes(canvas, selection);
        paintSeriesBack(canvas, selection);
        dispatchAll(canvas, selection);
        for (int j = 0; j < i; j++)
            getSeriesGroup(j).drawMarkers(canvas, selection);
        paintContent(canvas, selection);
        paintSeriesFront(canvas, selection);
        dispatchToLayout(canvas, selection);
        dispatchToItems(canvas, selection);
        for (int j = 0; j < i; j++)
            getSeriesGroup(j).drawLabels(canvas, selection);
    }

    private void paintContent(Canvas canvas, SelectionItem selection) {
        // A null canvas means a hit test, which is skipped while the selection is idle; only
        // visible series paint or test.
        if (canvas != null) {
            int i = getItemCount();
            for (int j = 0; j < i; j++) {
                AbstractSeries series = getSeries(j);
                if (series.isVisible())
                    series.paintOverlay(canvas);
            }
        } else if (!selection.isIdle()) {
            int i = getItemCount();
            for (int j = 0; j < i; j++) {
                AbstractSeries series = getSeries(j);
                if (series.isVisible())
                    series.hitTest(selection);
            }
        }
    }

    private void paintSeriesBack(Canvas canvas, SelectionItem selection) {
        int i = getItemCount();
        for (int j = 0; j < i; j++) {
            AbstractSeries series = getSeries(j);
            series.paintSelected(canvas, selection);
        }
    }

    private void paintSeriesFront(Canvas canvas, SelectionItem selection) {
        int i = getItemCount();
        for (int j = 0; j < i; j++) {
            AbstractSeries series = getSeries(j);
            series.paintSelectedItems(canvas, selection);
        }
    }

    /**
     * An out-of-range index gives null rather than an exception.
     */
    SeriesGroup getSeriesGroup(int i) {
        return (SeriesGroup)(i >= seriesGroups.count ? null : seriesGroups.items[i]);
    }

    SeriesGroup getItemFor(Series series) {
        // Axis indexes 0 and 1 map to the first group, and index n maps to group n - 1.
        int i = series.getYAxisIndex();
        return i <= 1 ? getFirstItem() : getSeriesGroup(i - 1);
    }

    int itemCount() {
        return seriesGroups.count;
    }

    int indexOf(SeriesGroup group) {
        return seriesGroups.indexOf(group);
    }

    AbstractSeries getSeries(final int position) {
        ObjArray list = super.items;
        return (AbstractSeries)(position >= list.count ? null : list.items[position]);
    }

    VerticalAxis getTypedItem(Series series) {
        return (VerticalAxis)getSeriesFor(series);
    }

    SeriesGroup getFirstItem() {
        return getSeriesGroup(0);
    }

    /**
     * With one group its clip rectangle is used; otherwise the whole group rectangle.
     */
    Rect asBounds() {
        return itemCount() == 1 ? getFirstItem().clipBounds : this;
    }

    Rect resolveBounds(Series series) {
        // A null series maps to the first group.
        SeriesGroup group = series == null ? getFirstItem() : getItemFor(series);
        return group.clipBounds;
    }

    AxisBase getSeriesFor(Series series) {
        SeriesGroup group = getItemFor(series);
        return group.firstSeries;
    }

    // Sums the weights of all model entries except the one at index 1.
    private int computeTotalGap() {
        ChartModel2 model = getDataModel();
        int i = model.getYAxisCount();
        int j = 0;

        // Counts down over the entries; with weights 2, 5 and 1 the total is 3, because index 1 is
        // skipped.
        while (i-- > 0) {
            if (i != 1) {
                Axis source = model.getItemAt(i);
                j += source.getWeight();
            }
        }

        return j;
    }

    AxisBase getSeriesEntry(Series series) {
        SeriesGroup group = getItemFor(series);
        // Only axis index 1 uses optionalSeries. Every other index uses
        // secondSeries.
        if (series.getYAxisIndex() == 1)
            return group.optionalSeries;
        return group.secondSeries;
    }

    public void syncFromModel() {
        super.syncFromModel();
        ChartModel2 model = getDataModel();
        int level = model.getYAxisCount();
        // Model entry 1 has no group of its own, so three entries give two groups, with group 0
        // reading entry 0 and group 1 reading entry 2; with one or zero entries the counts match.
        int i = level > 1 ? level - 1 : level;
        int k = itemCount();
        if (k != i) {
            // Existing groups are kept, and only new slots get fresh groups.
            seriesGroups.setSize(i, true);
            for (int l = k; l < i; l++)
                seriesGroups.items[l] = new SeriesGroup(view);
        }
        boolean no = level > 1;
        // The first group gets the optional series only when entry 1 exists.
        getFirstItem().setOptionalSeries(no);
        for (int i1 = 0; i1 < i; i1++)
            getSeriesGroup(i1).update(model.getItemAt(i1 != 0 ? i1 + 1 : 0));
    }

    /**
     * False as soon as any group has no extent.
     */
    public boolean isReady() {
        int i = itemCount();
        for (int j = 0; j < i; j++)
            if (!getSeriesGroup(j).hasExtent())
                return false;

        return true;
    }

    public void paintItems(Canvas canvas) {
        measure(canvas);
        // Painting and group layout happen only when every group has an extent after measuring.
        if (isReady()) {
            paintAll(canvas);
            paintSeriesList(canvas);
            int i = itemCount();
            for (int j = 0; j < i; j++) {
                SeriesGroup group = getSeriesGroup(j);
                group.layout(canvas);
            }

        }
    }

    /**
     * Each band gets weight times size over the total weight, rounded to nearest: height 300 with
     * weights 1 and 2 gives 100 and 200. When active, bands stack downward from the top; otherwise
     * they run leftward from the right edge.
     */
    private void measure(Canvas canvas) {
        int i = computeTotalGap();
        int j = itemCount();
        maxExtent = super.active ? left : top;
        minExtent = super.active ? left + width : top + height;
        int offset = super.active ? top : left + width;
        for (int k = 0; k < j; k++) {
            SeriesGroup group = getSeriesGroup(k);
            int l = group.secondSeries.source.getWeight();
            int i1;
            if (super.active)
                i1 = (l * height + i / 2) / i;
            else
                i1 = (l * width + i / 2) / i;
            if (super.active) {
                group.setBounds(left, offset, width, i1);
                offset += i1;
            } else {
                offset -= i1;
                group.setBounds(offset, top, i1, height);
            }
            group.layoutAxes(canvas);
        }

        // Runs after every group's axes are laid out, so all groups get the same final span.
        for (int j1 = 0; j1 < j; j1++)
            getSeriesGroup(j1).setPlotBounds(maxExtent, minExtent);

    }

    private void paintSeriesList(Canvas canvas) {
        int i = getItemCount();
        for (int j = 0; j < i; j++) {
            AbstractSeries series = getSeries(j);
            series.layoutMarkers(canvas);
        }
    }

    /**
     * Each group adds to the view's scratch insets, and this rectangle is shrunk by the total.
     */
    public void paintOverlay(Canvas canvas) {
        refreshItems();
        Insets2 insets = view.getScratchRegion();
        int i = itemCount();
        for (int j = 0; j < i; j++) {
            SeriesGroup group = getSeriesGroup(j);
            group.applyInsets(canvas, insets);
        }

        deflate(insets);
    }
}
