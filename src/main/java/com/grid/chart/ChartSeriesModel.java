package com.grid.chart;

import com.f1j.paint.Rect;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

/**
 * This is the plot model the engine reads series and items through. Indexes passed to
 * getSeriesAtIndex must lie below getSeriesTotal, and indexes passed to getItemAt below
 * getItemCount. The engine checks both ranges before calling. It treats a null from findSeries as
 * "not found" and turns it into error 2. isPlotEmpty decides the per-series point limit.
 */
public interface ChartSeriesModel {
    public boolean isPlotEmpty();

    public int[] getSeriesIndexes();

    public Rect getBounds();

    public ChartFormatHolder getLabels();

    public int getSeriesCount();

    public int getCategoryCount();

    public Formattable getPrimaryAxis();

    public int getPointCount();

    public ChartFormatHolder getSecondaryLabels();

    public Formattable getSecondaryAxis();

    public short getDataType();

    public int getSeriesOffset();

    public int getGroupCount();

    public Format getFormat();

    public Formattable getValueAxis();

    public ChartFrame getStyle();

    public Series getSeriesAt(int index);

    public ObjArray getSeriesList(boolean forID);

    public Series getSeriesAtIndex(int index);

    public Series findSeries(String name);

    public int getSeriesTotal();

    public short getFormatType();

    public Formattable getAxisModel();

    public String[] getSeriesNames();

    public int getPointTotal();

    public ChartFormatHolder getLabelsModel();

    public Axis getDefaultItem();

    public int getMaxSeries();

    public Axis getItemAt(int index);

    public int getItemCount();

    public Axis getLastItem();

    public boolean isAutoScale();

    public boolean isStacked();

    public boolean isReversed();

    public boolean isSmooth();

    public boolean isVisible();

    public boolean hasLegend();

    public boolean hasTitle();

    public boolean isLocked();

    public void setIndexes(int[] indexes) throws Throwable;

    public void setSeriesCount(int count);

    public void setPointCount(int count);

    public void setGroupCount(int count);

    public void setDataType(short dataType);

    public void setSeriesOffset(int offset);

    public void setFormat(Format fmt) throws F1Exception;

    public void setAutoScale(boolean autoScale);

    public void setStacked(boolean stacked);

    public void setReversed(boolean reverse);

    public void setSmooth(boolean smooth);

    public void setLabelCount(int count);

    public void setLocked(boolean locked);

    public void setLegendPosition(int position);

    public void setSeriesVisible(int index, boolean visible);

    public void refresh();

    public boolean isDirty();
}
