/*
 * Declares format, pen and visibility access for chart elements; setting a format may throw
 * F1Exception.
 */
package com.grid.chart;

import com.f1j.paint.Pen;
import com.zenvarix.util.F1Exception;

public interface Formattable {
    Format getFormat();

    void setFormat(Format format) throws F1Exception;

    Pen getPen();

    boolean isVisible();

    void setVisible(boolean visible);
}
