/*
 * Declares read access to a chart element's pen, brush and Format, plus setFormat, which may throw
 * F1Exception.
 */
package com.grid.chart;

import com.f1j.paint.Brush;
import com.f1j.paint.Pen;
import com.zenvarix.util.F1Exception;

public interface ChartFormatHolder
{
    public Pen getPen();
    public Format getFormat();
    public Brush getBrush();

    public void setFormat(Format format) throws F1Exception;
}
