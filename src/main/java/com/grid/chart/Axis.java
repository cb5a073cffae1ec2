package com.grid.chart;

import com.zenvarix.util.F1Exception;

/**
 * Shared view of a chart axis; implementations may throw F1Exception for operations they do not
 * support.
 */
public interface Axis extends Formattable {
   int getAxisIndex();

   ChartFormatBufferHolder getAreaFormat();

   int getOffset() throws F1Exception;

   int getInterval();

   Formattable getXTitleFormat();

   TickSettingsView getXAxisFormat();

   Formattable getYTitleFormat();

   TickSettingsView getYAxisFormat();

   ChartPointSource getScale();

   TextLabelSource getTitle();

   short getDisplayMode();

   boolean isXAxisModeSet();

   boolean isReversed() throws F1Exception;

   boolean isAvailable();

   boolean isTypeOne();

   boolean isUpdatable();

   void setOffset(int offset) throws F1Exception;

   /**
    * ChartPlot rejects this with code 37; ChartTypeSelector accepts only kinds 0 and 2.
    */
   void setChartType(short type) throws F1Exception;

   void setReversed(boolean reversed) throws F1Exception;
}
