package com.grid.chart;

import com.zenvarix.util.F1Exception;

/**
 * Shared view of a chart axis; implementations may throw F1Exception for operations they do not
 * support.
 */
public interface Axis extends Formattable {
   int getAxisIndex();

   ChartFormatBufferHolder getAreaFormat();

   int getLengthRatio() throws F1Exception;

   int getWeight();

   /**
    * True for an axis drawn up the plot: the value axis, or the category axis of horizontal bars.
    */
   boolean isVertical();

   Formattable getMajorGrid();

   TickSettingsView getMajorTicks();

   Formattable getMinorGrid();

   TickSettingsView getMinorTicks();

   ChartPointSource getScale();

   TextLabelSource getTitle();

   short getAxisType();

   boolean isXAxisModeSet();

   boolean isAdjacentVisible() throws F1Exception;

   boolean isAvailable();

   boolean isTypeOne();

   boolean isUpdatable();

   void setLengthRatio(int offset) throws F1Exception;

   /**
    * ChartPlot rejects this with code 37; ChartTypeSelector accepts only kinds 0 and 2.
    */
   void setScaleType(short type) throws F1Exception;

   void setAdjacentVisible(boolean reversed) throws F1Exception;
}
