/*
 * Interface through which the chart engine reads and writes the plot: its settings, its ordered
 * list of series and its axes. Most settings come as getter and setter pairs, covering gap ratios,
 * start angle, bubble size, explosion, doughnut size, stacking, reversal, locking and empty-value
 * handling. DefaultChartEngine returns its ChartModel2 as this type from getPlot, after
 * ensureUpdated has run, so readers see rebuilt series. refresh is the step that rebuilds the plot
 * once the data source passes its size checks.
 */
package com.grid.chart;

import com.f1j.paint.Rect;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

/**
 * This is the plot model the engine reads series and items through. Indexes passed to
 * getSeriesAtIndex must lie below getSeriesTotal, and indexes passed to getItemAt below
 * getItemCount. The engine checks both ranges before calling. It treats a null from findSeries as
 * "not found" and turns it into error 2. isAccelerationEnabled decides the per-series point limit.
 */
public interface ChartSeriesModel {
    /**
     * DefaultChartEngine.hasData returns this value, and getMaxPoints then gives 4000 points per
     * series when it is true and 32000 when it is false.
     */
    public boolean isAccelerationEnabled();

    public int[] getSeriesOrder();

    public Rect getBounds();

    public ChartFormatHolder getLabels();

    public int getBarGapRatio();

    public int getBarGapRatioBetweenCategories();

    public Formattable getDropLines();

    public int getDoughnutPercent();

    public ChartFormatHolder getSecondaryLabels();

    public Formattable getDataLabelLines();

    public short getEmptyValuesType();

    public int getExplosion();

    public Format getFormat();

    public Formattable getSeriesLines();

    public Formattable getHighLowLines();

    public ChartFormatHolder getUpBars();

    public ChartFormatHolder getDownBars();

    public ChartFrame getStyle();

    public Series getSeriesAt(int index);

    public ObjArray getSeriesList(boolean forID);

    public Series getSeriesAtIndex(int index);

    public Series findSeries(String name);

    public int getSeriesTotal();

    public short getFormatType();

    public String[] getSeriesNames();

    public int getStartAngle();

    public ChartFormatHolder getLabelsModel();

    /**
     * DefaultChartEngine.getAxis returns this for axis type 0, which accepts only index 0.
     */
    public Axis getDefaultItem();

    public int getBubbleSize();

    /**
     * DefaultChartEngine.getAxis calls this for axis type 1 and bounds the index by getYAxisCount.
     */
    public Axis getItemAt(int index);

    public int getYAxisCount();

    /**
     * DefaultChartEngine.getAxis returns this for axis type 2, which accepts only index 0.
     */
    public Axis getLastItem();

    public boolean isAutoScale();

    public boolean isStacked();

    public boolean isReversed();

    public boolean isVisible();

    public void setVisible(boolean visible);

    public boolean isPercent();

    public boolean isVarySeriesColors();

    public boolean isLocked();

    public void setSeriesOrder(int[] indexes) throws Throwable;

    public void setBarGapRatio(int count);

    public void setBarGapRatioBetweenCategories(int count);

    public void setStartAngle(int angle);

    public void setBubbleSize(int size);

    public void setPercent(boolean percent);

    public void setVarySeriesColors(boolean vary);

    public void unexplode();

    public void setDoughnutPercent(int count);

    /**
     * applyChartType calls this with 3 and false before it reads series group 2, so the groups it
     * asks for exist by then.
     */
    public void setYAxisCount(int count, boolean clamp);

    public void setEmptyValuesType(short dataType);

    public void setExplosion(int offset);

    public void setFormat(Format fmt) throws F1Exception;

    public void setAutoScale(boolean autoScale);

    public void setStacked(boolean stacked);

    public void setReversed(boolean reverse);

    public void setLocked(boolean locked);

    /**
     * DefaultChartEngine.ensureUpdated calls this only after the series and point counts have
     * passed its limits.
     */
    public void refresh();

    public boolean needsRefresh();
}
