/*
 * Holds a point marker's size, style, two colour indices and auto flag. The values can be copied,
 * compared, filled from ChartDefaults for series i, checked against those defaults, and moved to
 * or from a SeriesFormat.
 */
package com.grid.chart;

import com.zenvarix.util.Obj;

public class MarkerProperties extends Obj
{
    public boolean autoMarker;
    public int symbolIndex;
    public int colorIndex;
    public int size;
    public short style;

    public void copyFrom(MarkerProperties markerProperties)
    {
        size = markerProperties.size;
        style = markerProperties.style;
        symbolIndex = markerProperties.symbolIndex;
        colorIndex = markerProperties.colorIndex;
        autoMarker = markerProperties.autoMarker;
    }

    public boolean isSameAs(MarkerProperties markerProperties)
    {
        // All five fields must match; values are compared, not object identity.
        if(size != markerProperties.size)
            return false;
        if(style != markerProperties.style)
            return false;
        if(symbolIndex != markerProperties.symbolIndex)
            return false;
        if(colorIndex != markerProperties.colorIndex)
            return false;
        return autoMarker == markerProperties.autoMarker;
    }

    /**
     * symbolIndex goes to the background index and colorIndex to the foreground index; readFrom
     * maps them back the same way.
     */
    void applyTo(SeriesFormat seriesFormat)
    {
        seriesFormat.setMarkerAuto(autoMarker);
        seriesFormat.setMarkerBackgroundIndex(symbolIndex);
        seriesFormat.setMarkerForegroundIndex(colorIndex);
        seriesFormat.storeMarkerSize(size);
        seriesFormat.storeMarkerStyle(style);
    }

    /**
     * An automatic marker reports 100, the size applyDefaults sets, whatever size holds.
     */
    int getEffectiveSize()
    {
        if(autoMarker)
            return 100;
        else
            return size;
    }

    void applyDefaults(int i)
    {
        size = 100;
        style = ChartDefaults.defaultMarkerStyle(i);
        colorIndex = ChartDefaults.defaultColor(i, false);
        symbolIndex = ChartDefaults.defaultMarkerBorder(i);
        autoMarker = true;
    }

    boolean matchesDefault(int i)
    {
        // An automatic marker counts as default without checking the other fields; otherwise all
        // four must equal what applyDefaults sets for series i.
        if(autoMarker)
            return true;
        if(size != 100)
            return false;
        if(style != ChartDefaults.defaultMarkerStyle(i))
            return false;
        if(colorIndex != ChartDefaults.defaultColor(i, false))
            return false;
        return symbolIndex == ChartDefaults.defaultMarkerBorder(i);
    }

    public void set(int i, int j, int k, short markerStyle, boolean flag)
    {
        colorIndex = i;
        symbolIndex = j;
        size = k;
        style = markerStyle;
        autoMarker = flag;
    }

    void readFrom(SeriesFormat seriesFormat)
    {
        // Only fields whose attribute the format defines are overwritten, so the rest keep their
        // values, and a format without a marker changes nothing.
        if(!seriesFormat.hasMarker())
            return;
        if(seriesFormat.isDefined((short)504))
            symbolIndex = seriesFormat.getMarkerBackgroundIndex();
        if(seriesFormat.isDefined((short)503))
            colorIndex = seriesFormat.getMarkerForegroundIndex();
        if(seriesFormat.isDefined((short)505))
            size = seriesFormat.getMarkerSize();
        if(seriesFormat.isDefined((short)502))
            style = seriesFormat.getMarkerStyle();
        if(seriesFormat.isDefined((short)506))
            autoMarker = seriesFormat.isMarkerAuto();
    }

    public MarkerProperties()
    {
    }
}
