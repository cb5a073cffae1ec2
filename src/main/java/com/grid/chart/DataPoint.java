/*
 * Defines what chart painting and selection read from one point: its format, indices, flags and
 * DataLabel. SeriesElement binds to one and builds its titles and tracking-group text from
 * formatValue and formatLabel, which write into a buffer the caller supplies.
 */
package com.grid.chart;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;

public interface DataPoint
{

    int getLabelCount();

    Format getFormat();

    void setFormat(Format format)
        throws F1Exception;

    ChartFormatHolder getBorder();

    MarkerProperties getMarker();

    int getPrecision();

    short getSeriesType();

    int getSeriesOrder();

    void setExplosion(int i);

    int getSeriesIndex();

    int getCount();

    void setIndex(int i);

    int getExplosion();

    int getRowIndex();

    boolean isInverted();
    /**
     * True for a point drawn as a line, whose hairline border is drawn one pixel wide.
     */
    boolean isLineStyle();

    boolean isActive();

    int getPointIndex();

    boolean isInvertNegative();

    void setInvertNegative(boolean flag);

    boolean isHighlighted();

    DataLabel getDataLabel();

    FormatBuffer formatValue(FormatBuffer fmtbuf);

    FormatBuffer formatLabel(FormatBuffer fmtbuf);
}
