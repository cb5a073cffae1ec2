/*
 * Declares what a chart scale exposes. This covers its points and their formatting, row and column
 * counts, tick and label frequencies, major and minor divisions and units, and the minimum,
 * maximum and crossing value. It also covers flags for automatic, logarithmic, reversed and
 * crossing-between scaling. The unit, division, frequency, range and automatic-scaling accessors
 * may throw F1Exception. Point access, reversal, crossing-at-maximum, counts and the scale type do
 * not. Callers holding only this interface can read and change a scale without knowing whether it
 * is a category, value or other scale.
 */
package com.grid.chart;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.DoubleList;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;

public abstract interface ChartPointSource {
  public abstract boolean isAutomaticIntersection();
  
  /**
   * Takes the caller's buffer and returns a buffer holding the formatted point.
   */
  public abstract FormatBuffer formatPoint(int index, FormatBuffer buffer);
  
  public abstract boolean isTextual();
  
  public abstract double getIntersection();
  
  public abstract double getMaxValue();
  
  /**
   * Takes a value and a flag and returns the scaled double.
   */
  public abstract double scaleValue(double value, boolean flag);
  
  public abstract CellValue getPoint(int index);
  
  public abstract int getPointCount();
  
  public abstract DoubleList getLabelFormat();
  
  public abstract int getRowCount();
  
  public abstract int getColumnCount();
  
  public abstract int getUnitInterval() throws F1Exception;
  
  /**
   * One of several setters that may throw F1Exception.
   */
  public abstract void setTickLabelFrequency(int count) throws F1Exception;
  
  public abstract int getTickFrequency() throws F1Exception;
  
  /**
   * Points between two tick marks: the tick frequency on a category scale, 1 on the others.
   */
  public abstract int getStep();
  
  public abstract void setTickFrequency(int level) throws F1Exception;
  
  public abstract short getScaleType();
  
  /**
   * Sets the unit kind and an index together in one call.
   */
  public abstract void setUnitAndInterval(short kind, int index) throws F1Exception;
  
  public abstract boolean isCrossBetween() throws F1Exception;
  
  public abstract void setCrossBetween(boolean linked) throws F1Exception;
  
  public abstract boolean isCrossMax();
  
  public abstract void setCrossMax(boolean fixed);
  
  public abstract int getMajorDivisions() throws F1Exception;
  
  public abstract int getLastIndex();
  
  public abstract void setStart(int start);
  
  public abstract int getTickLabelFrequency() throws F1Exception;
  
  public abstract void setIndex(int index);
  
  public abstract int getMinorDivisions() throws F1Exception;
  
  public abstract void setMinorDivisions(int step) throws F1Exception;
  
  public abstract void setMajorDivisions(int end) throws F1Exception;
  
  public abstract double getMinorUnit() throws F1Exception;
  
  public abstract double getMinimum() throws F1Exception;
  
  public abstract double getMajorUnit() throws F1Exception;
  
  public abstract void setMajorUnit(double minimum) throws F1Exception;
  
  public abstract double getMaximum() throws F1Exception;
  
  public abstract void setMinorUnit(double maximum) throws F1Exception;
  
  /**
   * Sets both ends of the range in one call, so they are never applied one at a time.
   */
  public abstract void setValueRange(double minimum, double maximum) throws F1Exception;
  
  public abstract boolean isReversed();
  
  public abstract void setReversed(boolean date);
  
  public abstract boolean isAutoMaximum() throws F1Exception;
  
  public abstract void setAutoMaximum(boolean reversed) throws F1Exception;
  
  public abstract boolean isLogarithmic() throws F1Exception;
  
  public abstract void setLogarithmic(boolean autoScale) throws F1Exception;
  
  public abstract boolean isAutoMinimum() throws F1Exception;
  
  public abstract void setAutoMinimum(boolean logScale) throws F1Exception;
  
  public abstract boolean isAutoMajorUnit() throws F1Exception;
  
  public abstract void setAutoMajorUnit(boolean stacked) throws F1Exception;
  
  public abstract boolean isAutomatic() throws F1Exception;
  
  public abstract void setAutomatic(boolean percent) throws F1Exception;
  
  public abstract boolean isAutoMinorUnit() throws F1Exception;
  
  public abstract void setAutoMinorUnit(boolean hidden) throws F1Exception;
  
  public abstract void reset();
  
  public abstract boolean isValid();
  
  public abstract short getUnit() throws F1Exception;
  
  public abstract void refresh();
  
  /**
   * Takes the crossing value together with a flag and may throw F1Exception.
   */
  public abstract void setIntersection(double value, boolean flag) throws F1Exception;
}
