package com.grid.chart;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.DoubleList;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;

/**
 * Source of chart points plus axis scale settings. Many reads declare F1Exception, so callers must
 * handle failure even for getters.
 */
public abstract interface ChartPointSource {
  public abstract boolean isEmpty();
  
  public abstract FormatBuffer formatPoint(int index, FormatBuffer buffer);
  
  public abstract boolean isTextual();
  
  public abstract double getMinValue();
  
  public abstract double getMaxValue();
  
  public abstract double scaleValue(double value, boolean flag);
  
  public abstract CellValue getPoint(int index);
  
  public abstract int getPointCount();
  
  public abstract DoubleList getLabelFormat();
  
  public abstract int getRowCount();
  
  public abstract int getColumnCount();
  
  /**
   * getCount may throw, while getPointCount does not.
   */
  public abstract int getCount() throws F1Exception;
  
  public abstract void setCount(int count) throws F1Exception;
  
  public abstract int getLevel() throws F1Exception;
  
  public abstract void setLevel(int level) throws F1Exception;
  
  public abstract short getKind();
  
  public abstract void setKindAndIndex(short kind, int index) throws F1Exception;
  
  public abstract boolean isLinked() throws F1Exception;
  
  public abstract void setLinked(boolean linked) throws F1Exception;
  
  public abstract boolean isFixed();
  
  public abstract void setFixed(boolean fixed);
  
  public abstract int getFirstIndex() throws F1Exception;
  
  public abstract int getLastIndex();
  
  /**
   * setStart cannot fail, but setEnd and setStep declare F1Exception.
   */
  public abstract void setStart(int start);
  
  public abstract int getIndex() throws F1Exception;
  
  public abstract void setIndex(int index);
  
  public abstract int getStep() throws F1Exception;
  
  public abstract void setStep(int step) throws F1Exception;
  
  public abstract void setEnd(int end) throws F1Exception;
  
  public abstract double getSum() throws F1Exception;
  
  public abstract double getAverage() throws F1Exception;
  
  public abstract double getMinimum() throws F1Exception;
  
  public abstract void setMinimum(double minimum) throws F1Exception;
  
  public abstract double getMaximum() throws F1Exception;
  
  public abstract void setMaximum(double maximum) throws F1Exception;
  
  /**
   * Sets both bounds in one call instead of through setMinimum and setMaximum separately.
   */
  public abstract void setRange(double minimum, double maximum) throws F1Exception;
  
  public abstract boolean isDate();
  
  public abstract void setDate(boolean date);
  
  public abstract boolean isReversed() throws F1Exception;
  
  public abstract void setReversed(boolean reversed) throws F1Exception;
  
  public abstract boolean isAutoScale() throws F1Exception;
  
  public abstract void setAutoScale(boolean autoScale) throws F1Exception;
  
  public abstract boolean isLogScale() throws F1Exception;
  
  public abstract void setLogScale(boolean logScale) throws F1Exception;
  
  public abstract boolean isStacked() throws F1Exception;
  
  public abstract void setStacked(boolean stacked) throws F1Exception;
  
  public abstract boolean isPercent() throws F1Exception;
  
  public abstract void setPercent(boolean percent) throws F1Exception;
  
  public abstract boolean isHidden() throws F1Exception;
  
  public abstract void setHidden(boolean hidden) throws F1Exception;
  
  public abstract void reset();
  
  public abstract boolean isValid();
  
  public abstract short getDataType() throws F1Exception;
  
  public abstract void refresh();
  
  public abstract void setScaledValue(double value, boolean flag) throws F1Exception;
}
