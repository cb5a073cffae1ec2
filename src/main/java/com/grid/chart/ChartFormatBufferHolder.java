/*
 * Declares a ChartFormatHolder that also exposes text styling, such as font, frame and alignment,
 * and can write its text format into a FormatBuffer it is given, returning one.
 */
package com.grid.chart;

import com.f1j.paint.AlignUtil;
import com.f1j.paint.FontSpec;
import com.zenvarix.util.FormatBuffer;

public interface ChartFormatBufferHolder extends ChartFormatHolder
{
    public FontSpec getFont();
    public int getFontColorIndex();
    public int getOrientation();
    public ChartFrame getFrame();
    public AlignUtil getAlignment();
    public boolean isAutoSize();
    public boolean isFillShadow();

    public FormatBuffer formatText(FormatBuffer fb);
}
