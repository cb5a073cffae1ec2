/*
 * Holds a line pen, an area brush and a shadow flag, and converts them to and from a SeriesFormat.
 * getFormat copies all three into a new SeriesFormat, then turns its indexes into values.
 * setFormat does the reverse: it converts values to indexes, reads back only the line and fill
 * parts that the format carries, and then calls notifyChanged. notifyChanged does nothing here and
 * is overridden by the subclasses DataLabels, ItemList, TextLabel and SheetChartFormat.
 */
package com.grid.chart;

import com.f1j.paint.Brush;
import com.f1j.paint.Pen;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class ChartElement extends Obj implements ChartFormatHolder {
  public Pen lineFormat;
  
  public Brush areaFormat;
  
  public boolean fillShadow;
  
  DefaultChartEngine chart;
  
  ChartElement(DefaultChartEngine chart) {
    this.chart = chart;
    this.lineFormat = new Pen();
    this.areaFormat = new Brush();
  }
  
  public void copyFrom(ChartElement caller) {
    // Copies into this element's existing pen and brush instead of taking the caller's references.
    this.areaFormat.copyFrom(caller.areaFormat);
    this.lineFormat.copyFrom(caller.lineFormat);
    this.fillShadow = caller.fillShadow;
  }
  
  public boolean equalsBase(ChartElement caller) {
    return (this.areaFormat.isEqual(caller.areaFormat) && this.lineFormat.isEqual(caller.lineFormat) && this.fillShadow == caller.fillShadow);
  }
  
  public Pen getPen() {
    return this.lineFormat;
  }
  
  public Format getFormat() {
    SeriesFormat seriesFormat = new SeriesFormat(this.chart);
    applyTo(seriesFormat);
    seriesFormat.indexes2Values();
    return seriesFormat;
  }
  
  void applyTo(SeriesFormat format) {
    format.readFillRecord(this.areaFormat);
    format.readLineRecord(this.lineFormat);
    format.setFillShadow(this.fillShadow);
  }
  
  public Brush getBrush() {
    return this.areaFormat;
  }
  
  public void setFormat(Format format) throws F1Exception {
    SeriesFormat seriesFormat = (SeriesFormat)format;
    seriesFormat.values2Indexes();
    readFlags(seriesFormat);
    notifyChanged();
  }
  
  void readFlags(SeriesFormat format) {
    if (format.hasLine()) {
      // The default state is read before the line record overwrites the pen.
      boolean wasDefault = this.lineFormat.isDefault();
      format.writeLineRecord(this.lineFormat);
      // An automatic line set again stays the default line (a bar's black border).
      this.lineFormat.setDefaults(wasDefault && this.lineFormat.isAuto());
    }
    if (format.hasPattern()) {
      format.writeFillRecord(this.areaFormat);
      // The shadow flag is taken only when the format marks id 508 as defined; otherwise the
      // current flag stays.
      if (format.isDefined((short)508))
        this.fillShadow = format.isFillShadow(); 
    } 
  }
  
  public void reset(boolean ifDefined) {
    this.areaFormat.setDefaults(true);
    this.lineFormat.setDefaults(true);
    // With ifDefined, the defaults are followed by fixed colour indexes: 255 for the area and 0
    // for the line.
    if (ifDefined) {
      this.areaFormat.setColor(255);
      this.lineFormat.setColor(0);
    } 
    this.fillShadow = false;
  }
  
  void notifyChanged() {}
  
  public boolean isDefaultState(boolean areaFormat) {
    // A shadow makes the element non-default in both modes. With areaFormat true, only default
    // colours are checked; otherwise the full default state of brush and pen is checked.
    if (this.fillShadow)
      return false; 
    if (areaFormat)
      return (this.areaFormat.isDefaultColored() && this.lineFormat.isDefaultColored()); 
    return (this.areaFormat.isDefault() && this.lineFormat.isDefault());
  }
  
  public boolean isFillShadow() {
    return this.fillShadow;
  }
  
  ChartModel2 getChart() {
    return this.chart.plotData;
  }
}
