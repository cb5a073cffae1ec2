/*
 * Supplies what ChartLabelBox reads from a series: its formatted text, text style, pen, brush,
 * marker and counts, and whether it is drawn as a line with an optional marker or as a filled box.
 */
package com.grid.chart;

import com.f1j.paint.AlignUtil;
import com.f1j.paint.Brush;
import com.f1j.paint.Pen;
import com.zenvarix.util.FormatBuffer;

public interface ChartSeriesModel2 
{
    public int getPrecision();

    public int getCount();

    public int getLabelCount();

    public Pen getPen();

    public FormatBuffer formatText(FormatBuffer buffer);

    public AlignUtil getTextFormat();

    public MarkerProperties getMarker();

    public Brush getBrush();

    public boolean isLineStyle();

    public boolean isActive();

    public boolean hasMarker();
}
