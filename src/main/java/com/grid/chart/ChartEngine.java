/*
 * Declares the chart engine as a Model: it hands out axes, series, data points, trend lines,
 * legend, titles, plot and print settings, and it exposes the chart type, bounds and many state
 * tests. It reads its values through a DataSource that setDataSource can replace. Listeners are
 * added and removed here and can be walked by index through getListenerCount and getListener.
 */
package com.grid.chart;

import com.grid.mvc.Command;
import com.grid.mvc.Model;
import com.f1j.paint.Rect;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;

public interface ChartEngine extends Model {
   void addChartListener(ChartListener listener);

   void applyChartType(int type) throws F1Exception;

   void copyFrom(ChartEngine source) throws F1Exception;

   Format createFormat();

   Command createElement(String name) throws F1Exception;

   /**
    * Axes are chosen by a kind and an index, and this call may throw F1Exception, like the series
    * and data point lookups.
    */
   Axis getAxis(short kind, int index) throws F1Exception;

   ChartListener getListener(int index);

   int getListenerCount();

   /**
    * Indexes are series then trend line; lookup may throw F1Exception.
    */
   TimeAxisOptions getTrendLine(int series, int index) throws F1Exception;

   DataSource getDataSource();

   Format getFormat();

   ChartFormatBufferHolder getTitles();

   ItemCollection getLegend();

   ItemCollection getLegendUpdated();

   ChartModel2 getPlotData();

   ChartSeriesModel getPlot();

   ChartStyle2 getPrintSettings();

   /**
    * A series can be found by its position or by its name, and either lookup may fail with
    * F1Exception.
    */
   Series getSeries(int index) throws F1Exception;

   Series getSeriesByName(String name) throws F1Exception;

   TextLabelSource getTitle();

   TextLabelSource getTitleUpdated();

   DataPoint getDataPoint(int series, int point) throws F1Exception;

   Rect getBounds();

   short getChartType();

   String[] getLocalizedLabels(int kind, BasicLocaleInfo locale);

   void reset(boolean flag);

   void invalidate(boolean flag);

   void invalidateData();

   boolean isAutomaticLayout();

   void removeChartListener(ChartListener listener);

   void setAutomaticLayout(boolean enabled);

   void setDataSource(DataSource source);

   void setFormat(Format format) throws F1Exception;

   void setType(short type, boolean flag);

   boolean isFrozen();

   boolean isStandardType();

   boolean isDrawable();

   boolean canEditSeries();

   boolean hasOptionsBoth();

   boolean isSpecialState();

   boolean isLabelType();

   boolean hasSingleSeries();

   boolean isEditableState();

   boolean isFinalState();

   boolean isMultiSeries();

   boolean ensureUpdated();
}
