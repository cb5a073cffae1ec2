/*
 * Holds a chart's series, their display order, one options object per Y axis group, the two axes
 * and the shared format parts, and reports changes to the owning engine. The class is itself the
 * array of series in storage order (items and count), while seriesList holds the same series in
 * display order; setSeriesTotal and copy size seriesList to count. Setters change a field only
 * when the value differs and then fire plot-change events through setFlags, which adds the 0x800
 * bit on request; structural changes also invalidate the host legend and repaint. Extreme, maximum
 * and total queries walk every series and its points or trend lines, and give 0 when nothing was
 * found. The constructor leaves no series group; resetDefaults creates the first one.
 */
package com.grid.chart;

import com.f1j.paint.Brush;
import com.f1j.paint.Pen;
import com.f1j.paint.Rect;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Mapper;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

/**
 * Chart model holding the series, axes and format state of a chart.
 */

public class ChartModel2 extends ObjArray implements ChartSeriesModel
{
    /**
     * Owning engine: chart type, state checks, data source, legend and change events all come from
     * it.
     */
    DefaultChartEngine host;

    /**
     * Returned by getStyle; its auto flag is the first test in isTransparent.
     */
    public ChartFrame layout;    
    /**
     * getBounds returns this same Rect, so callers share it rather than get a copy.
     */
    public Rect paintState;

    /**
     * Returned by getLabelsModel; getFormat and setFormat move settings between it and a
     * SeriesFormat, and its pen and brush are what applyDefaultFormat writes and hasDefaultFormat
     * tests.
     */
    public DataLabels formatStore;

    /**
     * Returned by getLabels and getSecondaryLabels respectively.
     */
    public SheetChartFormat labelFormat;
    public SheetChartFormat valueFormat;

    /**
     * Returned by getDropLines, getSeriesLines, getDataLabelLines and getHighLowLines, in field
     * order; isCategoryVisible tests categoryFormat.
     */
    public ChartBinding categoryFormat;
    public ChartBinding seriesFormat;
    public ChartBinding dataLabelFormat;
    public ChartBinding legendFormat;

    /**
     * Holds the autoScale flag behind isAutoScale and setAutoScale.
     */
    public ChartStyle gridLines;

    /**
     * Returned by getUpBars and getDownBars.
     */
    public ChartRefresher upBars;
    public ChartRefresher dropBars;

    /**
     * primaryAxis answers getDefaultItem and getPlot group 0, secondaryAxis answers getLastItem
     * and any group other than 0 or 1; invalidatePrimary and invalidateSecondary update their
     * typeState.
     */
    public ChartTypeSelector primaryAxis;
    public DefaultAxis secondaryAxis;
    
    /**
     * One options object per Y axis group; its count is getYAxisCount and each series names its
     * group through axisGroup.
     */
    ObjArray seriesGroups;

    /**
     * The same series as the model's own items, but ordered by display position while items are
     * indexed by series index; getSeriesAt2, getSeriesOrder and setSeriesOrder work on this list.
     */
    ObjArray seriesList;

    /**
     * formatType backs getFormatType; dataType backs getEmptyValuesType and setEmptyValuesType.
     */
    public short formatType;
    public short dataType;
    /**
     * reversed backs isReversed, visible isVisible, hasTitle isVarySeriesColors, smooth isStacked
     * and hasLegend isPercent, each with its setter below.
     */
    public boolean reversed;
    public boolean visible;
    public boolean hasTitle;
    public boolean smooth;
    public boolean hasLegend;
    /**
     * Requested acceleration; it takes effect only while the host is frozen, see
     * isAccelerationActive.
     */
    private boolean accelerated;
    /**
     * Stored by setLocked and returned by isLocked.
     */
    private boolean locked;

    /**
     * Backing values, in field order, for getBubbleSize, getBarGapRatio,
     * getBarGapRatioBetweenCategories, getStartAngle, getDoughnutPercent and getExplosion; each
     * matching setter fires refreshFlags(false), and only when the value changes.
     */
    public int maxSeries;
    public int seriesCount;
    public int categoryCount;
    public int pointTotal;
    public int pointCount;
    public int seriesOffset;

    /**
     * Builds every part bound to this model, with formatStore bound to the host instead; numeric
     * fields start at 0, flags at false, and there are no series or series groups yet.
     */
    ChartModel2(DefaultChartEngine host)
    {
        this.host = host;

        layout = new ChartFrame();
        paintState = new Rect();

        formatStore = new DataLabels(this.host);

        labelFormat = new SheetChartFormat(this);
        valueFormat = new SheetChartFormat(this);

        categoryFormat = new ChartBinding(this);
        seriesFormat = new ChartBinding(this);
        dataLabelFormat = new ChartBinding(this);
        legendFormat = new ChartBinding(this);

        gridLines = new ChartStyle(this);
        
        upBars = new ChartRefresher(this);
        dropBars = new ChartRefresher(this);

        primaryAxis = new ChartTypeSelector(this);
        secondaryAxis = new DefaultAxis(this);

        seriesGroups = new ObjArray();

        seriesList = new ObjArray();
    }

    /**
     * Sets the chart type of every odd-indexed series to 2 when transposed and 1 otherwise,
     * leaving even ones alone; with four series, indices 1 and 3 change. The loop stays below
     * count, so getSeries creates nothing here.
     */
    void setAltStyle(boolean transposed)
    {
        int kind = transposed ? 2 : 1;
        
        for (int i = 0; i < count; i++)
        {
            if ((i & 0x1) != 0)
                getSeries(i).chartType = (short)kind;
        }
    }

    /**
     * Enables or disables acceleration.
     * @param accelerated true if acceleration is to be enabled, false if disabled.
     * @return true if this feature is available, false otherwise.
     */
    public boolean enableAcceleration(boolean accelerated)
    {
        // Stored first so that a failed lookup below can clear it again.
        this.accelerated = accelerated;
        
        if (accelerated)
        {
            try
            {
                // Loading the class named by this mapped entry is the availability test; a missing
                // class turns acceleration off and returns false. Disabling returns true without
                // any lookup.
                Class.forName(Mapper.m_strMap[59]);
            }
            catch (ClassNotFoundException e)
            {
                this.accelerated = false;
                return false;
            }
        }
        return true;
    }

    public void copy(Obj pSource, CopyInfo copyInfo) throws F1Exception
    {
        super.copy(pSource, copyInfo);
        for (int i = 0; i < count; i++) // series of its own, bound to this model (ChartSeries.clone)
            items[i] = items[i].clone(copyInfo);

        ChartModel2 source = (ChartModel2)pSource;

        // Axes, groups and formats are copied into the objects this model already holds; none of
        // these fields is reassigned.
        primaryAxis.copy(source.primaryAxis, copyInfo);

        seriesGroups.copy(source.seriesGroups, copyInfo);
        for (int i = 0; i < seriesGroups.count; i++) // groups of its own, bound to this model (BarSeriesOptions.clone)
            seriesGroups.items[i] = seriesGroups.items[i].clone(copyInfo);

        secondaryAxis.copy(source.secondaryAxis, copyInfo);

        categoryFormat.copyFrom(source.categoryFormat);
        seriesFormat.copyFrom(source.seriesFormat);
        dataLabelFormat.copyFrom(source.dataLabelFormat);
        legendFormat.copyFrom(source.legendFormat);

        labelFormat.copyFrom(source.labelFormat);
        valueFormat.copyFrom(source.valueFormat);

        formatStore.copyFrom(source.formatStore);
        layout.copyFrom(source.layout);

        paintState.copyFrom(source.paintState);

        gridLines.copy(source.gridLines, copyInfo);
        
        upBars.copyFrom(source.upBars);
        dropBars.copyFrom(source.dropBars);

        accelerated = source.accelerated;
        
        hasLegend = source.hasLegend;
        smooth = source.smooth;
        reversed = source.reversed;
        visible = source.visible;
        hasTitle = source.hasTitle;

        maxSeries = source.maxSeries;
        seriesCount = source.seriesCount;
        categoryCount = source.categoryCount;
        pointTotal = source.pointTotal;
        pointCount = source.pointCount;
        seriesOffset = source.seriesOffset;

        formatType = source.formatType;
        dataType = source.dataType;

        // Rebuilt last, once items hold this model's clones: each position takes this model's
        // series with the series index found at the same position in the source's list. If the
        // source order is [2, 0, 1], seriesList becomes [getSeries(2), getSeries(0), getSeries(1)]
        // of this model.
        seriesList.setSize(count, true);
        for (int i = 0; i < count; i++)
            seriesList.items[i] = getSeries(
                source.getSeriesAt2(i).getSeriesIndex());        
    }

    public ChartSeries createSeries(int index)
    {
        // Every new series gets resetStyle before it is returned; setSeriesTotal creates its
        // series through here.
        ChartSeries series = new ChartSeries(this, index);
        series.resetStyle();
        
        return series;
    }

    public BarSeriesOptions createSeriesGroup()
    {
        BarSeriesOptions options = new BarSeriesOptions(this);

        // Each new group gets setRed before it is returned; resetDefaults and setItemCount create
        // their groups through here.
        options.setRed();

        return options;
    }

    public void removeNullSeries()
    {
        // Removes empty slots and renumbers the rest so each series index equals its position; i--
        // rechecks the slot that the removal shifted down. Slots [a, null, b] become [a, b] with
        // indices 0 and 1. seriesList is left as it is.
        for (int i = 0; i < count; i++)
        {
            ChartSeries series = getSeries(i);

            if (series == null)
                remove(i--, 1);
            else
                series.setSeriesIndex(i);
        }
    }

    public boolean isAccelerationActive()
    {
        // Enabling alone is not enough: the host must also report isFrozen.
        if (accelerated && host.isFrozen())
            return true;

        return false;
    }

    public boolean isStackedActive()
    {
        if (smooth && host.isLabelType())
            return true;

        return false;
    }

    public boolean needsRefresh()
    {
        // True only when hasLegend or smooth is set and the host reports isLabelType;
        // isStackedActive is the same test with smooth alone.
        if ( !(hasLegend || smooth) || !host.isLabelType())
            return false;

        return true;
    }

    public boolean isLabelActive()
    {
        if (hasTitle && host.isMultiSeries())
            return true;

        return false;
    }

    void resetLabels()
    {
        // Refreshes formats on both axes and every group, then resets each series' labels; count
        // bounds the loop, so getSeries creates nothing.
        primaryAxis.refreshFormats();
        secondaryAxis.refreshFormats();

        for (int i = 0; i < seriesGroups.count; i++)
            getSeriesGroup(i).refreshFormats();

        for (int i = 0; i < count; i++)
            getSeries(i).resetLabels();
    }

    public int[] getSeriesOrder()
    {
        // Entry i is the series index of the series at display position i; an empty model gives an
        // empty array.
        int[] s = new int[count];

        for (int i = 0; i < count; i++)
            s[i] = getSeriesAt2(i).getSeriesIndex();

        return s;
    }

    // Splits the given series into one list per axis group.
    private ObjArray groupSeries(ObjArray source)
    {
        // Builds one list per Y axis group, each keeping the source order; a series whose
        // getYAxisIndex is outside 0 to groupCount - 1 lands in no list. With two groups and axis
        // indices [0, 1, 0], the result is [[s0, s2], [s1]].
        int groupCount = getYAxisCount();
        int seriesCount = source.count;
        ObjArray groupList = new ObjArray();
        groupList.setSize(groupCount, true);

        for (int i = 0; i < groupCount; i++)
        {
            ObjArray seriesList = new ObjArray();

            groupList.items[i] = seriesList;

            for (int j = 0; j < seriesCount; j++)
            {
                ChartSeries series = (ChartSeries)(j >= source.count ? null : source.items[j]);

                if (series.getYAxisIndex() == i)
                    seriesList.add(series);
            }
        }

        return groupList;
    }

    public ChartPlot getPlot(short group, int index)
    {
        // Group 0 picks the primary axis, 1 picks the series group at index (null past the last
        // group), and any other value picks the secondary axis.
        switch (group)
        {
            case 0:
                return primaryAxis;

            case 1:
                return getSeriesGroup(index);

            default:
                return secondaryAxis;
        }
    }

    public Rect getBounds()
    {
        return paintState;
    }

    public ChartFormatHolder getLabelsModel()
    {
        return formatStore;
    }

    public int getBarGapRatio()
    {
        return seriesCount;
    }

    public int getBarGapRatioBetweenCategories()
    {
        return categoryCount;
    }

    public ChartBinding getDropLines()
    {
        return categoryFormat;
    }

    DataSource getDataSource()
    {
        return host.getDataSource();
    }

    public int getDoughnutPercent()
    {
        return pointCount;
    }

    public ChartFormatHolder getSecondaryLabels()
    {
        return valueFormat;
    }

    public ChartBinding getDataLabelLines()
    {
        return dataLabelFormat;
    }

    public short getEmptyValuesType()
    {
        return dataType;
    }

    public int getExplosion()
    {
        return seriesOffset;
    }

    public int getClampedSeriesOffset()
    {
        // Clamps to 0..1000 without changing the stored value: -5 gives 0, 1500 gives 1000, and
        // 300 stays 300.
        int offset = seriesOffset;

        if (seriesOffset < 0)
            offset = 0;
        else if (seriesOffset > 1000)
            offset = 1000;

        return offset;
    }

    public Format getFormat()
    {
        // A fresh SeriesFormat is filled from formatStore and from the series; indexes2Values runs
        // last, after every setting is stored, and setFormat reverses it with values2Indexes
        // before reading.
        SeriesFormat format = new SeriesFormat(host);

        formatStore.applyTo(format);

        // The label type comes from the first point of the first series, when there is one.
        if (count > 0 && getSeries(0).getDataPointCount() > 0)
        {
            SeriesPoint point = getSeries(0).getPointAt(0);

            format.storeDataLabelType(point.markerFormat.labelType);
        }

        // Stays true only while no series reports varying labels for 500 and each series has the
        // same data label type as the one before it. The first failure ends the scan; a varying
        // type leaves 500 used but undefined.
        boolean varyStyle = true;

        for (int i = 0; i < count; i++)
        {
            ChartSeries series = getSeries(i);

            if (series.hasVaryingLabels((short)500))
            {
                varyStyle = false;
                break;
            }

            if (i > 0)
            {
                ChartSeries previous = getSeries(i - 1);

                if (series.dataLabel.labelType != previous.dataLabel.labelType)
                {
                    varyStyle = false;
                    break;
                }
            }
        }

        format.setDefinedAndUsed((short)500, varyStyle);

        format.indexes2Values();

        return format;
    }

    public ChartBinding getSeriesLines()
    {
        return seriesFormat;
    }

    public ChartFrame getStyle()
    {
        return layout;
    }

    public Series getSeriesAt(int index)
    {
        return getSeriesAt2(index);
    }

    public ObjArray getSeriesList(boolean sorted)
    {
        // The default result is seriesList itself, not a copy, so a caller that edits it changes
        // the display order; a new list is built only in the two cases below, and only with at
        // least two series.
        ObjArray list = seriesList;

        if (count > 1)
        {
            // Regrouping applies for chart type 5 without active acceleration, or with more than
            // one Y axis group. Output runs kind bucket by kind bucket and, inside each, axis
            // group by axis group; sorted reverses only the order within an axis group. Display
            // order [s0, s1, s2] with series types [2, 0, 2] on one axis gives s0, s2, s1 unsorted
            // and s2, s0, s1 sorted.
            if ((host.getChartType() == 5 && !isAccelerationActive()) || 
                getYAxisCount() > 1)
            {
                list = new ObjArray();

                ObjArray groupList = groupSeriesByKind();

                int ic = groupList.count;

                for (int i = 0; i < ic; i++)
                {
                    ObjArray seriesList = groupSeries((ObjArray)(i >= groupList.count ? null : groupList.items[i]));

                    int jc = seriesList.count;

                    for (int j = 0; j < jc; j++)
                    {
                        ObjArray items = (ObjArray)(j >= seriesList.count ? null : seriesList.items[j]);

                        int kc = items.count;

                        if (sorted)
                        {
                            for (int k = kc; k-- > 0; )
                                list.add(k >= items.count ? null : items.items[k]);
                        }
                        else
                        {
                            for (int k = 0; k < kc; k++)
                                list.add(k >= items.count ? null : items.items[k]);
                        }
                    }
                }

                return list;
            }
            else if (sorted)
            {
                // Plain reverse of the display order, so [a, b, c] becomes [c, b, a]; the local
                // count shadows the field, which is why the loop starts from this.count.
                list = new ObjArray();

                list.setSize(count, true);

                int count = 0;

                for (int i = this.count; i-- > 0; )
                {
                    int index = count++;
                    Obj item = i >= seriesList.count ? 
                                  null : 
                                  seriesList.items[i];

                    list.items[index] = item;
                }
            }
        }

        return list;
    }

    public ChartSeries getSeriesAt2(int index)
    {
        // Looks up by display position; past the end of the list it returns null and, unlike
        // getSeries, never creates series.
        return (ChartSeries)(index >= seriesList.count ? null : seriesList.items[index]);
    }

    public Series getSeriesAtIndex(int i)
    {
        return getSeries(i);
    }

    public Series findSeries(String string)
    {
        // Returns the first series in storage order whose label text equals the argument exactly
        // (case-sensitive String.equals), or null.
        for (int i = 0; i < count; i++)
        {
            ChartSeries series = getSeries(i);

            if (series.getLabelText().equals(string))
                return series;
        }

        return null;
    }

    public int getSeriesTotal()
    {
        return count;
    }  

    private ObjArray groupSeriesByKind()
    {
        ObjArray list;

        // For chart type 5, series are bucketed by getSeriesType in the bucket order 3, 2, 0, 1,
        // keeping display order inside each bucket; empty buckets are left out, and a series of
        // any other type lands in no bucket. Any other chart type yields a single bucket that is
        // seriesList itself.
        if (host.getChartType() == 5)
        {
            ObjArray lineList = null,
                     barList = null,
                     areaList = null,
                     xyList = null;

            for (int i = 0; i < count; i++)
            {
                ChartSeries series = getSeriesAt2(i);

                switch (series.getSeriesType())
                {
                    case 0:

                        if (lineList == null)
                            lineList = new ObjArray();

                        lineList.add(series);

                        break;

                    case 2:

                        if (barList == null)
                            barList = new ObjArray();

                        barList.add(series);

                        break;

                    case 3:

                        if (areaList == null)
                            areaList = new ObjArray();

                        areaList.add(series);

                        break;
        
                    case 1:

                        if (xyList == null)
                            xyList = new ObjArray();

                        xyList.add(series);
                }
            }

            list = new ObjArray();

            if (areaList != null)
                list.add(areaList);

            if (barList != null)
                list.add(barList);

            if (lineList != null)
                list.add(lineList);

            if (xyList != null)
                list.add(xyList);
        }
        else
        {
            list = new ObjArray();

            list.add(seriesList);
        }

        return list;
    }

    public short getFormatType()
    {
        return formatType;
    }

    public ChartSeries getSeries(int index)
    {
        // Growing access: an index at or past count extends the model through setSeriesTotal,
        // creating every missing series. With three series, getSeries(5) adds series 3, 4 and 5
        // and returns the last. Loops that stay below count never trigger this.
        if (index >= count)
            setSeriesTotal(index + 1);

        return (ChartSeries)(index >= count ? null : items[index]);
    }

    public ChartFormatHolder getUpBars()
    {
        return upBars;
    }

    public ChartFormatHolder getDownBars()
    {
        return dropBars;
    }

    public ChartBinding getHighLowLines()
    {
        return legendFormat;
    }

    public String[] getSeriesNames()
    {
        // Names come in storage order, not display order.
        String[] labels = new String[count];

        for (int i = 0; i < count; i++)
            labels[i] = getSeries(i).getLabelText();

        return labels;
    }

    double getMaxValue()
    {
        // Starts at negative infinity so that any finite value wins; with no points it stays
        // infinite and the method returns 0.
        double ymax = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < count; i++)
        {
            ChartSeries series = getSeries(i);

            int pointCount = series.getDataPointCount();

            for (int j = 0; j < pointCount; j++)
            {
                SeriesPoint point = series.getPointAt(j);

                double y = point.getGroupedValue(true);

                ymax = Math.max(y, ymax);
            }
        }

        if (Double.isInfinite(ymax)) 
            ymax = 0d;

        return ymax;
    }

    public int getStartAngle()
    {
        return pointTotal;
    }

    public int getTotalPoints()
    {
        int c = 0;

        // Sums getTrendLineCount over every series.
        for (int i = count; i-- > 0; )
            c += getSeries(i).getTrendLineCount();

        return c;
    }

    double getMaxExtent(boolean xAxis)
    {
        // Starts at 0, so the result is never negative even when every extension is.
        double maximum = 0d;

        for (int i = count; i-- > 0; )
        {
            ChartSeries series = getSeries(i);

            int count = series.getTrendLineCount();

            for (int j = 0; j < count; j++)
            {
                TrendLine point = series.getTrendLineAt(j);

                maximum = Math.max(maximum, point.getExtension(xAxis));
            }
        }

        return maximum;
    }

    public ChartFormatHolder getLabels()
    {
        return labelFormat;
    }

    public int getCountedPoints()
    {
        // 0 unless the host is in its final state, as in ChartSeries.getVisibleCount.
        if (host.isFinalState())
            return getTotalPoints();

        return 0;
    }

    public Axis getDefaultItem()
    {
        return primaryAxis;
    }

    AbstractChartSeries getPrimarySeries()
    {
        return primaryAxis.typeState;
    }

    public int getBubbleSize()
    {
        return maxSeries;
    }

    double getXExtreme(boolean min)
    {
        // Combines each series' own computeExtreme with the start of every slice in each trend
        // line's getLabel(20) list; a trend line without a list adds nothing. If nothing finite
        // was seen, the result is 0.
        double minmax = min ? Double.POSITIVE_INFINITY : 
                              Double.NEGATIVE_INFINITY;
        for (int i = 0; i < count; i++)
        {
            ChartSeries series = getSeries(i);

            double extreme = series.computeExtreme(min);

            minmax = min ? Math.min(extreme, minmax) :
                           Math.max(extreme, minmax);

            int pointCount = series.getTrendLineCount();
            
            for (int j = 0; j < pointCount; j++)
            {
                TrendLine point = series.getTrendLineAt(j);

                PieSliceList sliceList = point.getLabel(20);

                if (sliceList != null)
                {
                    int sliceCount = sliceList.count;

                    for (int k = 0; k < sliceCount; k++)
                    {
                        PieSlice slice = sliceList.getSlice(k);

                        double value = slice.getStart();

                        minmax = min ? Math.min(value, minmax) :
                                       Math.max(value, minmax);
                    }
                }
            }
        }
        
        if (Double.isInfinite(minmax))
            minmax = 0d;

        return minmax;
    }

    public Axis getItemAt(int i)
    {
        return getSeriesGroup(i);
    }

    public int getYAxisCount()
    {
        return seriesGroups.count;
    }

    public BarSeriesOptions getSeriesGroup(int index)
    {
        return (BarSeriesOptions)(index >= seriesGroups.count ? 
                                      null : 
                                      seriesGroups.items[index]);
    }

    double getYExtreme(int group, boolean min)
    {
        // Same walk as getXExtreme, but limited to series whose axisGroup equals group, and using
        // point grouped values and slice getValue instead of getStart. A group with no matching
        // series yields 0.
        double minmax = min ? Double.POSITIVE_INFINITY : 
                              Double.NEGATIVE_INFINITY;
        
        for (int j = 0; j < count; j++)
        {
            ChartSeries series = getSeries(j);

            if (series.axisGroup != group)
                continue;

            int pointCount = series.getDataPointCount();

            for (int k = 0; k < pointCount; k++)
            {
                SeriesPoint point = series.getPointAt(k);

                double y = point.getGroupedValue(true);

                minmax = min ? Math.min(y, minmax) : 
                               Math.max(y, minmax);
            }

            int pointTotal = series.getTrendLineCount();

            for (int k = 0; k < pointTotal; k++)
            {
                TrendLine point = series.getTrendLineAt(k);

                PieSliceList sliceList = point.getLabel(20);

                if (sliceList != null)
                {
                    int sliceCount = sliceList.count;

                    for (int m = 0; m < sliceCount; m++)
                    {
                        PieSlice slice = sliceList.getSlice(m);

                        double value = slice.getValue();

                        minmax = min ? Math.min(value, minmax) : 
                                       Math.max(value, minmax);
                    }
                }
            }
        }
        
        if (Double.isInfinite(minmax))
            minmax = 0d;

        return minmax;
    }

    public Axis getLastItem()
    {
        return secondaryAxis;
    }

    AbstractChartSeries getSecondarySeries()
    {
        return secondaryAxis.typeState;
    }

    void resetDefaults()
    {
        maxSeries = 100;
        pointTotal = 0;
        seriesCount = 0;
        
        categoryCount = 100;
        
        pointCount = 50;
        
        seriesOffset = 0;

        formatType = 0;
        
        dataType = 0;

        accelerated = false;
        visible = false;
        hasTitle = false;
        reversed = false;
        smooth = false;
        hasLegend = false;

        // Removes every series and empties the display list, so count is 0 afterwards.
        clear();

        seriesList.clear();

        primaryAxis.setRed();
        secondaryAxis.setRed();
        // Leaves exactly one newly created series group, dropping any others.
        seriesGroups.setSize(1, true);
        seriesGroups.items[0] = createSeriesGroup();

        formatStore.reset(true);
        layout.setDefault(false);

        layout.setBounds(100, 100, 3800, 3800);

        categoryFormat.setRed();
        seriesFormat.setRed();
        dataLabelFormat.setRed();
        legendFormat.setRed();

        labelFormat.reset(false);
        valueFormat.reset(false);

        gridLines.reset();

        upBars.reset(false);
        dropBars.reset(false);
    }

    void setFlags(int mask, boolean attach)
    {
        // refreshFlags(true) therefore fires 3 | 0x800 = 2051, and refreshAll(true) fires 1536 |
        // 0x800 = 3584.
        if (attach)
            mask |= 0x800;

        host.firePlotChanged(mask);
    }

    void refreshFlags(boolean source)
    {
        setFlags(3, source);
    }

    void refreshAll(boolean source)
    {
        // 1536 is 0x600, which includes the 0x400 bit that repaintChart fires on its own.
        setFlags(1536, source);
    }

    /**
     * True if acceleration is enabled, false otherwise.
     */
    public boolean isAccelerationEnabled()
    {
        return accelerated;
    }

    public boolean hasOffsets()
    {
        // A positive model offset, or any point with an index above 0, counts; unexplode sets both
        // back so this returns false for those points.
        if (seriesOffset > 0)
            return true;

        for (int i = 0; i < count; i++)
        {
            ChartSeries series = getSeries(i);

            int k = series.getDataPointCount();

            for (int j = 0; j < k; j++)
            {
                SeriesPoint point = series.getPointAt(j);

                if (point.index > 0)
                    return true;
            }
        }

        return false;
    }

    public boolean hasSeriesOfType(int type)
    {
        // Compares the argument with each series' getYAxisIndex; an empty model gives false.
        for (int i = 0; i < count; i++)
        {
            ChartSeries series = getSeries(i);

            if (series.getYAxisIndex() == type)
                return true;
        }

        return false;
    }

    boolean isTransparent()
    {
        // For non-standard hosts only the layout's auto flag decides. Otherwise both axis titles
        // and every group's title must also have auto fill, and the first one that does not ends
        // the check with false. setOutside sets these same flags.
        boolean transparent = layout.isAuto();

        if (transparent && host.isStandardType())
        {
            ChartPlot plot = (ChartPlot)primaryAxis;

            transparent = plot.title.fillFormat.isAuto();

            if (transparent)
            {
                plot = (ChartPlot)secondaryAxis;

                transparent = plot.title.fillFormat.isAuto();

                if (transparent)
                {
                    int ic = getYAxisCount();

                    for (int i = 0; i < ic; i++)
                    {
                        plot = (ChartPlot)getSeriesGroup(i);

                        transparent = plot.title.fillFormat.isAuto();

                        if (!transparent)
                            break;
                    }
                }
            }
        }

        return transparent;
    }

    boolean hasDefaultFormat()
    {
        Pen linePen = formatStore.lineFormat;
        Brush areaBrush = formatStore.areaFormat;

        int penStyle = linePen.getStyle();
        int penColor = linePen.getColor();
        int penWeight = linePen.getWeight();
        boolean penAuto = linePen.isAuto();

        int brushStyle = areaBrush.getStyle();
        int brushColor = areaBrush.getColor();
        int brushPattern = areaBrush.getPattern();
        boolean brushAuto = areaBrush.isAuto();

        // Tests the same numbers that applyDefaultFormat passes, under the same branch condition,
        // so the two must change together; one differing value, or an auto pen or brush, gives
        // false.
        if (host.isStandardType() && ! isAccelerationActive())
        {
            if ((penStyle == 1) && (penColor == 22) && (penWeight == 0) &&
                 !penAuto &&
                (brushStyle == 1) && (brushColor == 23) && (brushPattern == 0) &&
                 !brushAuto)
                return true;
            else
                return false;
        }
        else
        {
            if ((penStyle == 0) && (penColor == 1) && (penWeight == 0) && !penAuto &&
                (brushStyle == 255) && (brushColor == 0) && (brushPattern == 0) && !brushAuto)
                return true;
            else
                return false;
        }
    }

    public boolean isReversed()
    {
        return reversed;
    }

    /**
     * True for a horizontal bar chart (type 4, as the loader sets it from the bar record's
     * transpose bit), whose categories run down the vertical axis.
     */
    public boolean isHorizontal()
    {
        return host.getChartType() == 4;
    }

    /**
     * True while the chart type keeps the plot's scales fixed (pie and doughnut charts).
     */
    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    /**
     * Whether the 3-D view scales itself to the plot; the setting is held by the view settings.
     */
    public boolean isAutoScale()
    {
        return gridLines.autoScale;
    }

    public void setAutoScale(boolean autoScale)
    {
        gridLines.autoScale = autoScale;
    }

    public boolean isStacked()
    {
        return smooth;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isPercent()
    {
        return hasLegend;
    }

    public boolean isVarySeriesColors()
    {
        return hasTitle;
    }

    public boolean hasAxes()
    {
        // Only pie and doughnut charts (types 6 and 7) have no axes.
        if (!host.isStandardType())
            return false;

        return true;
    }

    void refreshProperties(boolean source)
    {
        // Same event as refreshFlags but with mask 1 instead of 3: 1, or 0x801 when source is set.
        int attached = 1;
        
        if (source)
            attached |= 0x800;
        
        host.firePlotChanged(attached);
    }

    /**
     * Changes the series order.
     * @see #getSeriesAt
     */
    public void setSeriesOrder(int[] order) throws Throwable
    {
        // order needs at least count entries, and nothing checks that it is a permutation, so a
        // repeated index shows one series at two positions. An entry at or past count makes
        // getSeries create series. Events fire only when some position actually changed.
        boolean changed = false;

        for (int i = 0; i < count; i++)
        {
            ChartSeries series = getSeries(order[i]);

            if ((i >= seriesList.count ? null : 
                                     (ChartSeries)seriesList.items[i]) != series)
            {
                seriesList.items[i] = series;
                changed = true;
            }
        }

        if (changed)
        {
            host.legend.invalidateItems(); // the legend lists the series in their order
            repaintChart();
            refreshAll(true);
        }
    }

    void setOutside(boolean outside)
    {
        // Sets the auto flags that isTransparent reads: the layout's, both axis titles' and each
        // group title's.
        layout.setAutoFlags(outside);

        ChartPlot plot = (ChartPlot)primaryAxis;

        plot.title.fillFormat.setAutoFlags(outside);

        plot = (ChartPlot)secondaryAxis;

        plot.title.fillFormat.setAutoFlags(outside);

        int itemCount = getYAxisCount();

        for (int i = 0; i < itemCount; i++)
        {
            plot = (ChartPlot)getSeriesGroup(i);

            plot.title.fillFormat.setAutoFlags(outside);
        }
    }

    public void setBarGapRatio(int count)
    {
        if (seriesCount != count)
        {
            seriesCount = count;
            refreshFlags(false);
        }
    }

    public void setBarGapRatioBetweenCategories(int categoryCount)
    {
        if (this.categoryCount != categoryCount)
        {
            this.categoryCount = categoryCount;
            refreshFlags(false);
        }
    }

    void applyDefaultFormat()
    {
        // Standard hosts without active acceleration get the first pen and brush settings, and
        // every other case gets the second; hasDefaultFormat checks against the same pairs.
        if (host.isStandardType() && ! isAccelerationActive())
        {
            formatStore.lineFormat.set(1, 22, 0, false);
            formatStore.areaFormat.set(1, 23, 0, false);
        }
        else
        {
            formatStore.lineFormat.set(0, 1, 0, false);
            formatStore.areaFormat.set(255, 0, 0, false);
        }
    }

    public void setDoughnutPercent(int count)
    {
        if (pointCount != count)
        {
            pointCount = count;
            refreshFlags(false);
        }
    }

    public void setEmptyValuesType(short dataType)
    {
        if (this.dataType != dataType)
        {
            this.dataType = dataType;
            // This setter and setReversed call refreshFlags(true), so their event carries 0x800;
            // the other numeric setters pass false.
            refreshFlags(true);
        }
    }

    public void setExplosion(int seriesOffset)
    {
        if (this.seriesOffset != seriesOffset)
        {
            this.seriesOffset = seriesOffset;
            refreshFlags(false);
        }
    }

    void resetFormats()
    {
        primaryAxis.clearFormats();
        secondaryAxis.clearFormats();

        for (int i = 0; i < seriesGroups.count; i++)
            getSeriesGroup(i).clearFormats();

        for (int i = 0; i < count; i++)
            getSeries(i).resetFormats();
    }

    public void setFormat(Format format) throws F1Exception
    {
        SeriesFormat sf = (SeriesFormat)format;

        // Converts values back to indexes before anything reads the format, the reverse of
        // getFormat; a Format that is not a SeriesFormat fails the cast with ClassCastException.
        sf.values2Indexes();

        formatStore.readFlags(sf);
        applyAll(sf);

        // Fires with source false, so the 0x800 bit is not set.
        refreshAll(false);
    }

    void applyLabels(SeriesFormat sf)
    {
        // Visits series from the last index down; count bounds the loop, so none are created.
        for (int i = count; i-- > 0; )
        {
            ChartSeries series = getSeries(i);

            series.applyLabels(sf);
        }
    }

    public void setReversed(boolean reversed)
    {
        if (this.reversed != reversed)
        {
            this.reversed = reversed;
            refreshFlags(true);
        }
    }

    public void setSeriesAt(ChartSeries series, int seriesIndex)
    {
        // Grows only seriesList, not the series items, so the list can end up longer than count.
        if (seriesIndex >= seriesList.count)
            seriesList.setSize(seriesIndex + 1, true);

        seriesList.items[seriesIndex] = series;
    }

    public void setStacked(boolean smooth)
    {
        if (this.smooth != smooth)
        {
            this.smooth = smooth;
            host.legend.invalidateItems(); // the legend's order follows stacking (needsRefresh)

            updateGroupBoxes();
            repaintChart();

            refreshAll(true);
        }
    }

    public void setVisible(boolean visible)
    {
        if (this.visible != visible)
        {
            this.visible = visible;
            refreshFlags(false);
        }
    }

    public void putSeries(ChartSeries series, int index)
    {
        // Index past the end: grow to index + 1, leaving any slots in between null
        // (removeNullSeries drops them later), and store the series there. Empty slot: fill it.
        // Occupied slot: append at count instead; with three series and slot 1 taken, the series
        // goes to index 3. seriesList is not updated in any of these cases.
        if (index >= count)
        {
            setSize(index + 1, true);            
            items[index] = series;
        }
        else if (getSeries(index) == null)
        {
            items[index] = series;
        }
        else
        {
            putSeries(series, count);
        }
    }

    void applyFormat(SeriesFormat sf) throws F1Exception
    {
        for (int i = count; i-- > 0; )
        {
            ChartSeries series = getSeries(i);

            series.applyFormat(sf);
        }
    }

    public void setSeriesTotal(int count)
    {
        // Resizes items and seriesList together. Each new position gets a fresh series stored at
        // the same index in both, so new series appear in display order at their storage
        // positions. Shrinking just truncates both arrays.
        int oldSize = this.count;

        if (oldSize != count)
        {
            setSize(count, true);       // series array
            seriesList.setSize(count, true);    // series list array

            for (int i = oldSize; i < count; i++)
            {
                ChartSeries series = createSeries(i);

                items[i] = series;
                seriesList.items[i] = series;
            }
        }
    }

    void applyAll(SeriesFormat sf)
    {
        for (int i = count; i-- > 0; )
        {
            ChartSeries series = getSeries(i);

            series.applyAll(sf);
        }
    }

    public void setPercent(boolean legend)
    {
        if (hasLegend != legend)
        {
            hasLegend = legend;
            host.legend.invalidateItems(); // the legend's order follows stacking (needsRefresh)

            updateGroupBoxes();
            repaintChart();
            refreshAll(true);
        }
    }

    public void setStartAngle(int total)
    {
        if (pointTotal != total)
        {
            pointTotal = total;
            refreshFlags(false);
        }
    }

    public void setVarySeriesColors(boolean title)
    {
        if (hasTitle != title)
        {
            hasTitle = title;
            host.legend.invalidateItems(); // the legend lists the points, or the series again

            repaintChart();
            refreshAll(true);
        }
    }

    public void setBubbleSize(int seriesCount)
    {
        if (this.maxSeries != seriesCount)
        {
            this.maxSeries = seriesCount;
            refreshFlags(false);
        }
    }

    public void setItemCount(int groupCount)
    {
        // Shrinking truncates and growing fills the new slots through createSeriesGroup; series
        // still pointing at dropped groups are moved by setYAxisCount, not here.
        int count = seriesGroups.count;
           
        if (count != groupCount)
        {
            seriesGroups.setSize(groupCount, true);

            for (int i = count; i < groupCount; i++)
                seriesGroups.items[i] = createSeriesGroup();
        }
    }

    public void setYAxisCount(int groupCount, boolean clamp)
    {
        int oldGroupCount = getYAxisCount();

        if (oldGroupCount != groupCount)
        {
            // With clamp set, the count stays unchanged while acceleration is active;
            // resetAcceleration passes false, so its change to one group still goes through.
            if (clamp && isAccelerationActive())
                return;

            if (groupCount < oldGroupCount)
            {
                int seriesCount = count;

                // move series of removed groups back to the first group
                for (int i = 0; i < seriesCount; i++)
                {
                    ChartSeries series = getSeries(i);

                    if (series.axisGroup >= groupCount)
                        series.axisGroup = 0;
                }
            }

            setItemCount(groupCount);

            // Group 0 is the template for new groups; index 1 is skipped and keeps the state
            // createSeriesGroup gave it. Going from 1 to 3 groups, only group 2 copies gridlines
            // and ticks.
            ChartPlot primary = getSeriesGroup(0);        

            for (int i = oldGroupCount; i < groupCount; i++)
            {
                if (i == 1)
                    continue;

                ChartPlot axis = getSeriesGroup(i);

                axis.majorGridlines.copyFrom(primary.majorGridlines);
                axis.majorTicks.copyFrom(primary.majorTicks);
                axis.minorGridlines.copyFrom(primary.minorGridlines);
                axis.minorTicks.copyFrom(primary.minorTicks);
            }

            // Events fire only with clamp; calls with false change the groups without notifying
            // the host.
            if (clamp)
            {
                repaintChart();
                updateGroupBoxes();

                refreshAll(true);
            }
        }
    }

    public void unexplode()
    {
        // Resets the model offset and sets every point's index to -1, which hasOffsets treats as
        // no offset.
        seriesOffset = 0;

        for (int i = 0; i < count; i++)
        {
            ChartSeries series = getSeries(i);

            int n = series.getDataPointCount();            

            for (int j = 0; j < n; j++)
            {
                SeriesPoint point = series.getPointAt(j);

                point.index = -1;                
            }
        }

        refreshFlags(false);
    }

    void resetAcceleration()
    {
        // Points and host buffers are cleared only while acceleration is active; afterwards one Y
        // axis group remains, and no event is fired.
        if (isAccelerationActive())
        {
            for (int i = count; i-- > 0; )
            {
                ChartSeries series = getSeries(i);

                series.points.clear();
            }

            host.releaseBuffers();

            setYAxisCount(1, false);
        }
    }

    void normalize()
    {
        resetAcceleration();

        primaryAxis.applyDefaultType();
        secondaryAxis.applyDefaultType();

        for (int i = count; i-- > 0; )
            getSeries(i).normalizeKind();
    }

    void invalidatePrimary()
    {
        // The primary series is invalidated here only when it is not a value scale. updateGroupBoxes
        // covers the shared case.
        if ( ! primaryAxis.isTypeOne())
            getPrimarySeries().updateBounds();
    }

    public void refresh()
    {
        // Resizes to the data source's series count first, so the reload loop below covers exactly
        // those series; new series come from createSeries.
        DataSource source = getDataSource();
        
        setSeriesTotal(source.getSeriesCount());

        int count = this.count;
        
        for (int i = count; i-- > 0; )
            getSeries(i).reloadFormat();

        // Bounds are refreshed after the formats, first primary, then secondary, then every group,
        // before the titles re-read their text and the chart repaints.
        invalidatePrimary();

        invalidateSecondary();
        updateGroupBoxes();

        ChartPlot plot = (ChartPlot)primaryAxis;

        plot.title.initText();

        plot = (ChartPlot)secondaryAxis;

        plot.title.initText();

        int itemCount = getYAxisCount();

        for (int i = 0; i < itemCount; i++)
        {
            plot = (ChartPlot)getSeriesGroup(i);

            plot.title.initText();
        }

        repaintChart();
    }

    void repaintChart()
    {
        // Bit 10, value 1024, is the data-change mask used for every repaint here.
        host.fireDataChanged(1 << 10);
    }

    void repaintIfSingle()
    {
        if (getSeriesTotal() == 1)
            repaintChart();
    }

    void invalidateSecondary()
    {
        if (host.isStandardType() && isAccelerationActive())
            getSecondarySeries().updateBounds();
    }

    void updateGroupBoxes()
    {
        if (host.isStandardType())
        {
            int itemCount = getYAxisCount();

            for (int i = 0; i < itemCount; i++)
                getSeriesGroup(i).typeState.updateBounds();

            if (primaryAxis.isTypeOne())
                getPrimarySeries().updateBounds();
        }
    }

    public boolean isCategoryVisible()
    {
        if (categoryFormat.isVisible() && host.isEditableState())
            return true;

        return false;
    }
}
