package com.grid.chart;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

/**
 * Series model read by ChartContainer and SeriesElement. Setters that can reject their input
 * declare F1Exception.
 */
public interface Series
{
    short getMarkerType();

    void setMarkerType(short markerType);

    ChartFormatHolder getLineStyle();

    DataLabel getDataSource();

    /**
     * ChartContainer.setModel reads this collection's items as DataPoint and sizes its elements to
     * match.
     */
    ObjArray getCollection();

    TimeAxisOptions getItemAt(int i);

    int getLastIndex();

    int getRowCount();

    int getColumnCount();

    void setColumnCount(int i)
        throws F1Exception;

    int getLevelCount();

    void setLevel(int i)
        throws F1Exception;

    int getDataCount();

    void setPointCount(int i)
        throws F1Exception;

    PieSliceList getFontStyle();

    boolean isPercent();

    boolean isStacked();

    boolean isReversed();

    double getRatio();

    void setSmooth(boolean flag);

    boolean supportsType(short type);

    int getSeriesFlags();

    void setVisible(boolean flag);

    int getChartType();

    /**
     * SeriesElement.attach uses this to fetch the point at its own index.
     */
    DataPoint getSeriesAt(int i);

    int getSeriesCount()
        throws F1Exception;

    String getTitle();

    Format getFormat();

    void setFormat(Format format)
        throws F1Exception;

    String[] getLabels();
}
