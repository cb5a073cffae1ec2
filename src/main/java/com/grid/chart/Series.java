/*
 * Defines one chart series as the painters use it. ChartContainer.refresh reads its point
 * collection to size and bind one SeriesElement per DataPoint, and the painters read text, format,
 * font style and index through this interface. Trend lines, display order, axis index and format
 * may be changed, and some of those changes can throw F1Exception.
 */
package com.grid.chart;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

public interface Series
{
    int addTrendLine() throws F1Exception;

    void removeTrendLine(int index) throws F1Exception;

    int getTrendLineCount();

    TimeAxisOptions getTrendLine(int index);

    int getDataPointCount();

    DataPoint getDataPoint(int index);

    DataLabel getDataLabel();

    int getDisplayOrder();

    void setDisplayOrder(int order) throws F1Exception;

    short getSeriesType();

    void setSeriesType(short type);

    boolean supportsSeriesType(short type);

    int getYAxisIndex();

    void setYAxisIndex(int index) throws F1Exception;

    boolean isInvertNegative();

    void setInvertNegative(boolean invert);

    boolean isDrawBarsAsLines();

    void setDrawBarsAsLines(boolean lines);

    int getIndex();
    /**
     * The series' automatic colour index.
     */
    int getLabelCount();

    double total();

    boolean isVisible();

    String[] getPointNames();

    ChartFormatHolder getLineStyle();

    /**
     * ChartContainer.refresh casts every item of this collection to DataPoint.
     */
    ObjArray getCollection();

    PieSliceList getFontStyle();

    String getLabelText();

    Format getFormat();

    void setFormat(Format format)
        throws F1Exception;

}
