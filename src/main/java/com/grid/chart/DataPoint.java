package com.grid.chart;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;

/**
 * One plotted value of a series.
 */
public interface DataPoint
{
    boolean isExploded();

    int getLabelCount();

    Format getNumberFormat();

    void setNumberFormat(Format format)
        throws F1Exception;

    ChartFormatHolder getBorder();

    MarkerProperties getMarkerInfo();

    int getPrecision();

    short getType();

    int getSeriesOrder();

    void setSeriesOrder(int i);

    int getLevel();

    int getCount();

    void setIndex(int i);

    int getColumnIndex();

    int getRowIndex();

    boolean isInverted();

    boolean isShown();

    /**
     * Zero-based index. Callers add 1 for display.
     */
    int getPointIndex();

    void setVisible(boolean flag);

    boolean isHighlighted();

    DataLabel getData();

    /**
     * Both formatters return a buffer, which callers turn into a String at once.
     */
    FormatBuffer formatValue(FormatBuffer fmtbuf);

    FormatBuffer formatLabel(FormatBuffer fmtbuf);
}
