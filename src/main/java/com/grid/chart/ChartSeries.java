/*
 * Models one chart data series whose own array items are its SeriesPoint objects, with a second
 * array, `points`, holding its TrendLine objects. Data points are made on demand: getPointAt grows
 * the array through ensurePoints, so reading past the end adds default points. Setters update
 * fields, then call notifyChanged or notifyStructure on the owning ChartModel2 and fire an engine
 * event through markChanged or markDirty, which both go through setFlag. Formats leave through
 * getFormat, which layers the label, series format and marker into a new SeriesFormat, and come
 * back through setFormat, which pushes one SeriesFormat onto the series and every point. Layout
 * helpers reuse buffers owned by the engine (getCacheBuffer, getTempList, getPointDataList)
 * instead of allocating their own.
 */
package com.grid.chart;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.f1j.paint.AlignUtil;
import com.f1j.paint.Brush;
import com.f1j.paint.Pen;

public class ChartSeries extends ObjArray implements Series, Formattable, ChartSeriesModel2 {
    /**
     * Line and fill of the series: getPen returns its lineFormat, getBrush its areaFormat, and
     * getLineStyle returns the whole element.
     */
    public ChartElement seriesFormat;
    public DataLabelImpl dataLabel;
    /**
     * Marker settings returned by getMarker; their defaults depend on the series index, through
     * applyDefaults and matchesDefault.
     */
    public MarkerProperties trendLine;
    /**
     * Backs isInvertNegative and setInvertNegative; the setter also copies the value into every
     * point's selected flag.
     */
    public boolean hidden;
    public boolean flagged;
    /** The smoothed-line flag of the series-format record, kept as read. */
    public boolean smooth;
    /**
     * Value-axis group of the series, kept in 0..99 by setYAxisIndex; totalForPoint adds up only
     * the series that share this group.
     */
    public int axisGroup;
    /**
     * resetStyle sets this to 100 with scaleType 4, and isDefault in read-only mode checks for
     * exactly that pair.
     */
    public int scale;
    public int scaleType;
    ChartModel2 chart;
    /**
     * Holds TrendLine objects only; the data points are the items of this array itself.
     */
    ObjArray points;
    /**
     * Cell value loaded by reloadFormat for the series' index and formatted by formatLabel.
     */
    private CellValue formatRef;
    private int seriesIndex;
    /**
     * Series kind code: 0 and 4 count as plain, 1 and 8 as typed, and 0, 2, 3 and 4 as stacked.
     */
    short chartType;

    /**
     * Builds empty format objects and an empty trend-line list; no data point exists until
     * ensurePoints or getPointAt runs.
     */
    ChartSeries(ChartModel2 chart, int seriesIndex) {
        this.chart = chart;
        this.seriesIndex = seriesIndex;
        // chart has to be assigned first, because getChart reads chart.host.
        seriesFormat = new ChartElement(getChart());
        dataLabel = new DataLabelImpl(this);
        points = new ObjArray();
        trendLine = new MarkerProperties();
    }

    /**
     * Returns -1 without adding anything while the chart is read-only. Allows at most 255 trend
     * lines, so a 256th throws F1Exception code 1. Otherwise it returns the new line's index.
     */
    public int addTrendLine() throws F1Exception {
        if (isReadOnly()) {
            return -1;
        }
        if (getTrendLineCount() >= 255) throw new F1Exception((short) 1);
        return appendTrendLine();
    }

    /**
     * Skips the read-only and limit checks of addTrendLine. It returns the index of the appended
     * line, so with two lines already present it returns 2.
     */
    public int appendTrendLine() {
        TrendLine point = new TrendLine(this);
        point.setRed();
        points.add(point);
        points.shrink();
        chart.host.legend.invalidateItems(); // the legend lists the trend lines
        notifyChanged();
        markDirty(true);
        return getTrendLineCount() - 1;
    }

    /**
     * Checks against the chart's series count, not this series' point count: with three series
     * only 0, 1 and 2 pass. setDisplayOrder relies on this.
     */
    public boolean isValidIndex(int idx) {
        if (idx < 0 || idx >= ((ObjArray) chart).count) {
            return false;
        }
        return true;
    }

    /**
     * Kinds 0 to 3 are accepted only when the chart type is 5; under any other chart type every
     * kind is refused, so setSeriesType then does nothing.
     */
    public boolean supportsSeriesType(short type) {
        if (getChart().getChartType() == 5 && (type == 0 || type == 1 || type == 2 || type == 3)) {
            return true;
        }
        return false;
    }

    /**
     * Compares each point's label with the one before it. var 500 tests type and then position,
     * 501 tests position only, and any other value yields false. A series with zero or one point
     * returns false. Positions 10, 10, 2 under 501 return true at the third point.
     */
    boolean hasVaryingLabels(short var) {
        short labelType = 0;
        short labelPos = 0;

        for (int i = 0; i < super.count; i++) {
            DataLabelImpl label = getPointAt(i).markerFormat;
            short thisType = label.labelType;
            short thisPos = label.getDisplayType();

            if (i != 0) {
                switch (var) {
                    case 500:
                        if (thisType != labelType) {
                            return true;
                        }
                        // falls through: differing positions also count for the type check
                    case 501:
                        if (thisPos != labelPos) {
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
            labelType = thisType;
            labelPos = thisPos;
        }
        return false;
    }

    /**
     * The copy is built on the target chart's plotData with index 0; copy then overwrites the
     * index with the source's.
     */
    public Obj clone(CopyInfo copyInfo) throws F1Exception {
        ChartSeries packedSeriesCopy = new ChartSeries(((ChartCopyInfo) copyInfo).chart.plotData, 0);
        packedSeriesCopy.copy(this, copyInfo);
        return packedSeriesCopy;
    }

    /**
     * dataSeries must point at this series before the loops below, because the clones of points
     * and trend lines read it to find their owner.
     */
    public void copy(Obj obj, CopyInfo copyInfo) throws F1Exception {
        ChartSeries copySeries = (ChartSeries) obj;
        ChartCopyInfo pcopy = (ChartCopyInfo) copyInfo;
        pcopy.dataSeries = this;
        // super.copy fills this array from the source, and the loop that follows replaces each
        // copied item with its clone.
        super.copy(obj, copyInfo);
        for (int i = 0; i < count; i++) // points of its own, bound to this series (SeriesPoint.clone)
            items[i] = items[i].clone(copyInfo);
        points.copy(copySeries.points, copyInfo);
        for (int i = 0; i < points.count; i++) // trend lines of its own, bound to this series (TrendLine.clone)
            points.items[i] = points.items[i].clone(copyInfo);
        dataLabel.copyFrom(copySeries.dataLabel);
        seriesFormat.copyFrom(copySeries.seriesFormat);
        trendLine.copyFrom(copySeries.trendLine);
        scale = copySeries.scale;
        scaleType = copySeries.scaleType;
        axisGroup = copySeries.axisGroup;
        seriesIndex = copySeries.seriesIndex;
        chartType = copySeries.chartType;
        flagged = copySeries.flagged;
        hidden = copySeries.hidden;
    }

    /**
     * Makes a point at the given index and resets it to defaults; ensurePoints uses it for each
     * new slot.
     */
    public SeriesPoint createPoint(int index) {
        SeriesPoint point = new SeriesPoint(this, index);
        point.reset();
        return point;
    }

    /**
     * Read-only while chart acceleration is active. addTrendLine and setYAxisIndex then do
     * nothing, and the outcome of isDisplayable, isLineStyle and isActive changes with it.
     */
    public boolean isReadOnly() {
        return chart.isAccelerationActive();
    }

    void resetLabels() {
        dataLabel.reset();
        int i = 0;
        while (i < super.count) {
            SeriesPoint p = getPointAt(i);
            p.markerFormat.reset();
            i++;
        }
    }

    /**
     * Adds the absolute values at position pos across every series in this series' axis group,
     * this one included. Values 3 and -2 in group 0 and 5 in group 1 give 5 for a group-0 series.
     * Through getPointAt, a series shorter than pos gets points created up to it.
     */
    public double totalForPoint(int pos) {
        double total = 0.0;
        int s = ((ObjArray) chart).count;
        for (; s-- > 0;) {
            ChartSeries s2 = chart.getSeries(s);
            if (axisGroup == s2.axisGroup) {
                SeriesPoint p = s2.getPointAt(pos);
                total += p.getAbsoluteValue();
            }
        }
        return total;
    }

    /**
     * Sum of absolute point values; buildChartData divides each pie point's absolute value by it.
     */
    public double total() {
        double total = 0.0;
        for (int i = super.count; i-- > 0;) {
            total += getPointAt(i).getAbsoluteValue();
        }
        return total;
    }

    public int getBaseIndex() {
        return 0;
    }

    public int getIndex() {
        return getSeriesIndex();
    }

    public int getLabelCount() {
        return ChartDefaults.defaultColor(getSeriesIndex(), isDisplayable());
    }

    /**
     * The legend entry's marker index: the series index.
     */
    public int getCount() {
        return getSeriesIndex();
    }

    public int getPrecision() {
        return 0;
    }

    public ChartElement getLineStyle() {
        return seriesFormat;
    }

    public Pen getPen() {
        return seriesFormat.lineFormat;
    }

    public DataLabel getDataLabel() {
        return dataLabel;
    }

    public DataPoint getDataPoint(int idx) {
        return getPointAt(idx);
    }

    public int getDataPointCount() {
        return super.count;
    }

    /**
     * The series' own list of points, one SeriesPoint per data point.
     */
    public ObjArray getCollection() {
        return this;
    }

    /**
     * The points as slices for the pie and bubble renderers: slot 0 the value, 1 the x value and
     * 2 the bubble size as a share of the chart's largest, which BubbleSeries sizes against the
     * plot. The engine shares the buffer, so it holds only the series read last.
     */
    public PieSliceList getFontStyle() {
        PieSliceList slices = getChart().getCacheBuffer();
        slices.setSpacing(3);
        slices.setSize(super.count, true);
        double largest = 0.0;
        // Every point of every series is scanned, so slot 2 is relative to the whole chart: with a
        // largest size of 8, a point of size 2 gets 0.25.
        for (int s = ((ObjArray) chart).count; s-- > 0;) {
            for (int i = chart.getSeries(s).count; i-- > 0;) {
                largest = Math.max(largest, chart.getSeries(s).getPointAt(i).getValue2());
            }
        }
        for (int i = 0; i < super.count; i++) {
            SeriesPoint p = getPointAt(i);
            PieSlice slice = slices.getSlice(i);
            slice.setValue(p.getGroupedValue(true));
            slice.setStart(p.getBaseValue());
            slice.setSweep(p.getValue2() / largest);
        }
        return slices;
    }

    /**
     * For any index at or past the end, the array grows to index + 1 first, so every non-negative
     * index yields a point.
     */
    public SeriesPoint getPointAt(int index) {
        if (index >= super.count) ensurePoints(index + 1);
        return (SeriesPoint) (index >= super.count ? null : super.items[index]);
    }

    /**
     * One entry per point, in point order, taken from each point's getText.
     */
    public String[] getPointNames() {
        String[] tickLabels = new String[super.count];
        for (int i = 0; i < super.count; i++) {
            SeriesPoint p = getPointAt(i);
            tickLabels[i] = p.getText();
        }
        return tickLabels;
    }

    DataSource getFormatRef() {
        return getChart().getDataSource();
    }

    /**
     * The fields are written as indexes and converted to values at the end; setFormat does the
     * reverse with values2Indexes before reading.
     */
    public Format getFormat() {
        SeriesFormat format = new SeriesFormat(getChart());
        // The label's frame goes in first so that the series' own fill and line win.
        dataLabel.applyTo(format);
        seriesFormat.applyTo(format);
        trendLine.applyTo(format);
        format.indexes2Values();
        return format;
    }

    public int getSeriesIndex() {
        return seriesIndex;
    }

    ChartFormatBufferHolder getChartSettings() {
        return getChart().titles;
    }

    public FormatBuffer formatText(FormatBuffer fbuf) {
        return formatLabel(fbuf);
    }

    public AlignUtil getTextFormat() {
        return getChartSettings().getAlignment();
    }

    public MarkerProperties getMarker() {
        return trendLine;
    }

    /**
     * Writes into the engine's shared format buffer and copies the result to a String.
     */
    public String getLabelText() {
        return formatLabel(getChart().getFormatBuffer()).toString();
    }

    public Brush getBrush() {
        return seriesFormat.areaFormat;
    }

    /**
     * Position of this series in the chart's seriesList, which setDisplayOrder rearranges.
     */
    public int getDisplayOrder() {
        return chart.seriesList.indexOf(this);
    }

    /**
     * Fills the engine's PointDataList from the visible points. An engine of special type gets 2
     * dimensions when the chart is neither pie nor stacked and 3 otherwise, and any other engine
     * gets 1. Pie points get their share of the series total as base: 3 out of 12 gives 0.25.
     * Stacked points get either their own bottom or the axis intersection as base. Other kinds
     * leave the base unset.
     */
    public PointDataList buildChartData() {
        DefaultChartEngine chartImpl = getChart();
        ObjArray points = collectVisiblePoints();
        PointDataList seriesData = chartImpl.getPointDataList();

        boolean is3D = chartImpl.isSpecialType();
        boolean isPie = !chartImpl.isStandardType();
        boolean isStacked = isStackedKind();
        // Stack bottoms are worked out only when the chart reports needsRefresh; otherwise every
        // stacked point uses the axis intersection as its base.
        boolean hasStackTops = isStacked ? chart.needsRefresh() : false;
        double vAxisMax = isStacked ? getAxisScale().getIntersection() : 0.0;
        double totalSum = isPie ? total() : 0.0;

        int count = points.count;
        seriesData.setDimensions(is3D ? !isPie && !isStacked ? 2 : 3 : 1);
        seriesData.setCount(count, true);

        for (int i = count; i-- > 0;) {
            PointData pointData = seriesData.getPoint(i);
            SeriesPoint point = (SeriesPoint) (i >= points.count ? null : points.items[i]);

            if (is3D) {
                pointData.setX(point.getBaseValue());
                pointData.setY(point.getGroupedValue(true));
            } else {
                pointData.setY(point.getGroupedValue(true));
            }

            if (isPie) {
                // The base is the point's share of the whole series, for example 3 of 12 gives
                // 0.25.
                pointData.setBase(point.getAbsoluteValue() / totalSum);
            } else if (isStacked) {
                if (hasStackTops) {
                    double thisTop = point.getGroupedValue(false);
                    if (chart.hasLegend) {
                        thisTop /= totalForPoint(i);
                    }
                    // Bottom equals the top minus the point's own height: a top of 10 and a height
                    // of 4 give a base of 6. With a legend the height is first divided by the
                    // axis-group total at this position.
                    double base = pointData.getY() - thisTop;
                    pointData.setBase(base);
                } else {
                    pointData.setBase(vAxisMax);
                }
            }
        }

        // The list is reduced only when acceleration is enabled and the engine is also frozen.
        if (getDisplayOptions().isAccelerationEnabled()) {
            if (chartImpl.isFrozen()) {
                seriesData.reduce();
            }
        }
        return seriesData;
    }

    /**
     * Reuses the engine's temporary list, emptied first. A point is kept only if the primary
     * series of its group shows that index, so positions in the result can differ from point
     * indexes.
     */
    public ObjArray collectVisiblePoints() {
        ObjArray points = getChart().getTempList();
        points.setSize(0, false);
        for (int i = 0; i < super.count; i++) {
            SeriesPoint point = getPointAt(i);
            // every point the primary series shows; layout reads them by index
            if (point.getChartGroup().getPrimarySeries().isPointVisible(i)) {
                points.add(point);
            }
        }
        return points;
    }

    public TimeAxisOptions getTrendLine(int idx) {
        return getTrendLineAt(idx);
    }

    public int getTrendLineCount() {
        return points.count;
    }

    public TrendLine getTrendLineAt(int idx) {
        ObjArray list = points;
        return (TrendLine) (idx >= list.count ? null : list.items[idx]);
    }

    public short getSeriesType() {
        return chartType;
    }

    /**
     * Reports the trend-line count only once the engine is in its final state, and 0 before that.
     */
    public int getVisibleCount() {
        if (getChart().isFinalState()) {
            return getTrendLineCount();
        }
        return 0;
    }

    ChartModel2 getDisplayOptions() {
        return chart;
    }

    AbstractChartSeries getDataSource() {
        return chart.getPrimarySeries();
    }

    /**
     * Min or max of the points' base values. An empty series gives positive infinity for min and
     * negative infinity for max.
     */
    double computeExtreme(boolean min) {
        double extrema = min ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        for (int i = 0; i < super.count; i++) {
            double v = getPointAt(i).getBaseValue();
            if (min) {
                extrema = Math.min(v, extrema);
            } else {
                extrema = Math.max(v, extrema);
            }
        }
        return extrema;
    }

    ChartPlot getAxisInfo() {
        return chart.getSeriesGroup(axisGroup);
    }

    public int getYAxisIndex() {
        return axisGroup;
    }

    AxisScale getAxisScale() {
        return getAxisInfo().getAxisScale();
    }

    /**
     * Returns the series to default style and drops all trend lines. normalizeKind runs last so
     * the kind matches the chart type before the points update their positions.
     */
    void resetStyle() {
        axisGroup = 0;
        scale = 100;
        scaleType = 4;
        flagged = false;
        hidden = false;
        points.setSize(0, true);
        trendLine.applyDefaults(seriesIndex);
        seriesFormat.reset(false);
        dataLabel.reset();
        normalizeKind();
    }

    /**
     * propagate adds bit 0x800: markDirty(true) fires 1536 | 2048 = 3584, and markChanged(true)
     * fires 48 | 2048 = 2096.
     */
    void setFlag(int flag, boolean propagate) {
        if (propagate) flag |= 0x800;
        getChart().fireSeriesChanged(flag, seriesIndex);
    }

    void markChanged(boolean propagate) {
        setFlag(48, propagate);
    }

    void markDirty(boolean propagate) {
        setFlag(1536, propagate);
    }

    /**
     * False only for the typed kinds 1 and 8 outside read-only mode; isLineStyle always returns
     * the opposite.
     */
    public boolean isDisplayable() {
        return !isTypedKind() || isReadOnly();
    }

    public boolean isDrawBarsAsLines() {
        return flagged;
    }

    public boolean isPlainKind() {
        return chartType == 0 || chartType == 4;
    }

    /**
     * True only for a plain kind in read-only mode whose scaleType differs from the default 4.
     */
    public boolean isActive() {
        return scaleType != 4 && isPlainKind() && isReadOnly();
    }

    /**
     * Format, marker, label and flags must all be at their defaults. In read-only mode, scale and
     * scaleType must also be at theirs. Finally the engine must be of special type, or the chart's
     * formatType must be 0.
     */
    public boolean isDefault() {
        boolean series = seriesFormat.isDefaultState(false) && trendLine.matchesDefault(seriesIndex) && dataLabel.labelType == 0 && !flagged && !hidden;
        if (isReadOnly()) {
            series = series && scaleType == 4 && scale == 100;
        }
        return series && (getChart().isSpecialType() || chart.formatType == 0);
    }

    public boolean isInvertNegative() {
        return hidden;
    }

    public boolean isLineStyle() {
        return isTypedKind() && !isReadOnly();
    }

    public boolean hasMarker() {
        return isLineStyle() && !getBrush().isEmpty();
    }

    public boolean isTypedKind() {
        return chartType == 1 || chartType == 8;
    }

    /**
     * An index outside the trend-line list throws F1Exception code 2. After removal the axis and
     * data-source bounds are recomputed before listeners are told.
     */
    public void removeTrendLine(int idx) throws F1Exception {
        if (idx < 0 || idx >= getTrendLineCount()) {
            throw new F1Exception((short) 2);
        }

        points.remove(idx, 1);
        points.shrink();
        // Once the chart has no trend lines left, the engine drops their work buffers.
        if (chart.getTotalPoints() == 0) {
            getChart().releaseBuffers();
        }
        invalidateScales();
        chart.host.legend.invalidateItems(); // the legend lists the trend lines
        notifyChanged();
        markDirty(true);
    }

    /**
     * The flags go into the series format and into each point's textFormat.
     */
    void applyFormat(SeriesFormat format) {
        seriesFormat.readFlags(format);
        for (int i = super.count; i-- > 0;) {
            SeriesPoint point = getPointAt(i);
            point.textFormat.readFlags(format);
        }
    }

    public void setDrawBarsAsLines(boolean value) {
        if (flagged != value) {
            flagged = value;
            markChanged(false);
        }
    }

    /**
     * Sets the point count to exactly n, so a smaller n drops points. Growing from 2 to 5 creates
     * points 2, 3 and 4.
     */
    public void ensurePoints(int n) {
        int pt = super.count;
        if (pt != n) {
            setSize(n, true);
            for (int j = pt; j < n; j++) {
                SeriesPoint point = createPoint(j);
                super.items[j] = point;
            }
        }
    }

    void resetFormats() {
        dataLabel.updateFromParent();
        int i = 0;
        while (i < super.count) {
            SeriesPoint p = getPointAt(i);
            p.markerFormat.updateFromParent();
            i++;
        }
    }

    /**
     * The format is turned into indexes first, and then three passes apply fills and lines,
     * markers and labels. notifyStructure is used here rather than notifyChanged.
     */
    public void setFormat(Format format) throws F1Exception {
        SeriesFormat format2 = (SeriesFormat) format;
        format2.values2Indexes();

        applyFormat(format2);
        applyLabels(format2);
        applyAll(format2);

        notifyStructure();
        markDirty(true);
    }

    void setSeriesIndex(int idx) {
        seriesIndex = idx;
    }

    /**
     * Unlike setDrawBarsAsLines, this fires a change even when the value is the same.
     */
    public void setInvertNegative(boolean value) {
        hidden = value;
        for (int i = super.count; i-- > 0;) {
            getPointAt(i).selected = value;
        }
        markChanged(false);
    }

    // Applies the trend line settings to the series and every point
    void applyLabels(SeriesFormat format) {
        trendLine.readFrom(format);
        for (int i = super.count; i-- > 0;) {
            getPointAt(i).fillFormat.readFrom(format);
        }
    }

    /**
     * idx must be a valid series index, otherwise F1Exception code 2 is thrown. The series is
     * removed and reinserted at idx, so moving A to 2 in A, B, C gives B, C, A.
     */
    public void setDisplayOrder(int idx) throws F1Exception {
        if (!isValidIndex(idx)) {
            throw new F1Exception((short) 2);
        }
        if (getDisplayOrder() != idx) {
            chart.seriesList.remove(this);
            chart.seriesList.insertSlots(idx, 1);
            chart.seriesList.items[idx] = this;
            chart.seriesList.shrink();
            notifyChanged();
            markDirty(true);
        }
    }

    // Applies the data label settings to the series label and every point label
    void applyAll(SeriesFormat format) {
        dataLabel.applyTextFrom(format);
        for (int i = super.count; i-- > 0;) {
            SeriesPoint point = getPointAt(i);
            point.markerFormat.applyTextFrom(format);
        }
    }

    /**
     * A kind the chart type does not accept is ignored without error.
     */
    public void setSeriesType(short type) {
        if (!supportsSeriesType(type)) {
            return;
        }

        short oldType = chartType;
        if (oldType != type) {
            chartType = type;
            notifyChanged();
            markDirty(true);
        }
    }

    /**
     * n outside 0..99 throws F1Exception code 2, and the same index or read-only mode changes
     * nothing. The chart's y-axis count grows when needed: n = 3 with two axes makes four.
     */
    public void setYAxisIndex(int n) throws F1Exception {
        if (n < 0 || n >= 100) {
            throw new F1Exception((short) 2);
        } else if (axisGroup == n || isReadOnly()) {
            return;
        }
        axisGroup = n;
        if (n >= chart.getYAxisCount()) {
            chart.setYAxisCount(n + 1, false);
        }
        chart.host.legend.invalidateItems(); // the legend lists the series by axis group
        notifyChanged();
        chart.updateGroupBoxes();
        markDirty(true);
    }

    /**
     * Resets the series kind when it no longer fits the chart type, then
     * updates every point.
     */
    void normalizeKind() {
        // Under chart type 5, kinds outside 0 to 3 become 0. Under any other chart type the series
        // simply takes the chart's type.
        short chartKind = getChart().getChartType();
        if (chartKind == 5) {
            boolean supportedKind = chartType == 0 || chartType == 1 ||
                    chartType == 2 || chartType == 3;
            if (!supportedKind && !false) {
                chartType = 0;
            }
        } else {
            chartType = chartKind;
        }
        int i = super.count;
        while (i-- > 0) {
            SeriesPoint p = getPointAt(i);
            p.updatePosition();
        }
    }

    /**
     * Recomputes the bounds of this series' axis scale and of the chart's primary series.
     */
    void invalidateScales() {
        getAxisScale().updateBounds();
        getDataSource().updateBounds();
    }

    /**
     * Reloads the cell value, resizes the points to the data source's count for this series (which
     * may drop points), then refreshes every point and every trend-line label.
     */
    void reloadFormat() {
        DataSource format = getFormatRef();
        formatRef = format.getSeriesValue(seriesIndex);
        ensurePoints(format.getPointCount(seriesIndex));
        for (int i = super.count; i-- > 0;) {
            getPointAt(i).refreshPoints();
        }
        for (int i = getTrendLineCount(); i-- > 0;) {
            TrendLine point = getTrendLineAt(i);
            point.refreshLabel();
        }
    }

    /**
     * Light refresh for changes to values or membership; notifyStructure does a full refresh
     * instead.
     */
    void notifyChanged() {
        chart.refreshFlags(true);
    }

    void notifyStructure() {
        chart.refreshAll(true);
    }

    /**
     * Kinds 0, 2, 3 and 4 are treated as stacked by buildChartData.
     */
    private boolean isStackedKind() {
        return chartType == 2 || chartType == 3 ||
                chartType == 4 || chartType == 0;

    }

    public boolean isVisible() {
        return true;
    }

    /**
     * A series is always shown, so this changes nothing.
     */
    public void setVisible(boolean visible) {
    }

    /**
     * Formats formatRef with no explicit number format into fbuf.
     */
    public FormatBuffer formatLabel(FormatBuffer fbuf) {
        return getChart().formatValue(formatRef, null, fbuf);
    }

    DefaultChartEngine getChart() {
        return chart.host;
    }
}
