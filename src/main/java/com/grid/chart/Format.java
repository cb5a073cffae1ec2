package com.grid.chart;

import com.zenvarix.util.F1Exception;

/**
 * The chart format record: the cell format attributes (lines, fills, fonts, alignment, value
 * format) plus the markers, data labels and fill shadow of chart elements. SeriesFormat
 * implements it; the chart format dialogs read and change it.
 */
public interface Format extends com.zenvarix.util.Format {
    /**
     * Position and type codes are shorts whose values the chart code defines. These setters, and
     * those for marker size and style, declare F1Exception; the colour, auto, shadow and link
     * setters do not.
     */
    short getDataLabelPosition();

    void setDataLabelPosition(short dataLabelPosition) throws F1Exception;

    short getDataLabelType();

    void setDataLabelType(short dataLabelType) throws F1Exception;

    int getMarkerSize();

    void setMarkerSize(int markerSize) throws F1Exception;

    short getMarkerStyle();

    void setMarkerStyle(short markerStyle) throws F1Exception;

    /**
     * The marker's fill colour, a palette index.
     */
    int getMarkerForegroundIndex();

    void setMarkerForegroundIndex(int markerForegroundIndex);

    /**
     * The marker's border colour, a palette index.
     */
    int getMarkerBackgroundIndex();

    void setMarkerBackgroundIndex(int markerBackgroundIndex);

    boolean isMarkerAuto();

    void setMarkerAuto(boolean markerAuto);

    boolean isFillShadow();

    void setFillShadow(boolean fillShadow);

    boolean isValueFormatLinkedToDataSource();

    void setValueFormatLinkedToDataSource(boolean valueFormatLinked);
}
