/*
 * Text element that adds a font, font colour, number format, alignment and frame to ChartElement.
 * A null font or colour index -1 means the value comes from the chart's titles element.
 * updateFromParent gives the titles element itself the data source's default font and colour 0.
 * applyTo and readFlags extend the base SeriesFormat conversion with the font, alignment and
 * value-format fields.
 */
package com.grid.chart;

import com.f1j.paint.AlignUtil;
import com.f1j.paint.FontSpec;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.FormatOptions;

public class DataLabels
  extends ChartElement
  implements ChartFormatBufferHolder
{
  public AlignUtil textFormat;
  public ChartFrame fillFormat;
  public FormatOptions numberFormat;
  public boolean valueFormatLinked;
  private FontSpec font;
  private int fontColorIndex;
  
  public DataLabels(DefaultChartEngine chart)
  {
    super(chart);
    this.fillFormat = new ChartFrame();
    this.textFormat = new AlignUtil();
  }
  
  public void copyFrom(DataLabels other)
  {
    super.copyFrom(other);
    this.fillFormat.copyFrom(other.fillFormat);
    // Font and number format pass through the data source's resolve methods. If that throws, the
    // other element's object is used unchanged.
    this.font = resolveFont(other.font);
    this.numberFormat = resolveNumberFormat(other.numberFormat);
    this.valueFormatLinked = other.valueFormatLinked;
    this.fontColorIndex = other.fontColorIndex;
    this.textFormat.copyFrom(other.textFormat);
  }
  
  private FontSpec resolveFont(FontSpec fontSpec)
  {
    // Every Throwable is swallowed, so a failing or absent data source returns the input font
    // unchanged. A null font is never passed on.
    try
    {
      DataSource dataSource = getResolver();
      if ((fontSpec != null) && (dataSource != null)) {
        fontSpec = dataSource.resolveFont(fontSpec);
      }
    }
    catch (Throwable ignored) {}
    return fontSpec;
  }
  
  private FormatOptions resolveNumberFormat(FormatOptions format)
  {
    try
    {
      DataSource dataSource = getResolver();
      // Unlike resolveFont, this passes a null format on to the data source as well.
      if (dataSource != null) {
        format = dataSource.resolveNumberFormat(format);
      }
    }
    catch (Throwable ignored) {}
    return format;
  }
  
  public boolean equalsFormat(DataLabels other)
  {
    // Font and number format are compared by reference, so two distinct but equal-looking objects
    // count as different.
    return (super.equalsBase(other)) && (this.font == other.font) && (this.numberFormat == other.numberFormat) && (this.valueFormatLinked == other.valueFormatLinked) && (this.fontColorIndex == other.fontColorIndex) && (this.textFormat.sameAs(other.textFormat));
  }
  
  void updateFromParent()
  {
    // The titles element gets the default font and colour index 0. Any other element gets null and
    // -1, which means inherit from titles.
    this.font = (this == this.chart.titles ? getResolver().getDefaultFont() : null);
    this.fontColorIndex = (this == this.chart.titles ? 0 : -1);
  }
  
  DataSource getResolver()
  {
    return this.chart.getDataSource();
  }
  
  public FontSpec getFont()
  {
    return this.font == null ? this.chart.titles.getFont() : this.font;
  }
  
  public int getFontColorIndex()
  {
    return this.fontColorIndex == -1 ? this.chart.titles.getFontColorIndex() : this.fontColorIndex;
  }
  
  void applyTo(SeriesFormat format)
  {
    super.applyTo(format);
    format.applyFont(getFont());
    format.setFontColorIndex(getFontColorIndex());
    try
    {
      // Id 6 is marked defined but not used. An exception here is ignored, so alignment and number
      // format are still applied.
      format.setDefinedAndUsed((short)6, false);
    }
    catch (Throwable ignored) {}
    format.readAlignRecord(this.textFormat);
    applyNumberFormat(format);
  }
  
  public ChartFrame getFrame()
  {
    return this.fillFormat;
  }
  
  public boolean isAutoSize()
  {
    return this.fillFormat.isPatternAuto();
  }
  
  public int getOrientation()
  {
    return this.textFormat.getRotation();
  }
  
  void applyNumberFormat(SeriesFormat format)
  {
    format.setValueFormatObject(this.numberFormat);
    format.setValueFormatLinkedToDataSource(this.valueFormatLinked);
  }
  
  public AlignUtil getAlignment()
  {
    return this.textFormat;
  }
  
  public void reset(boolean resetColors, boolean withOffset)
  {
    super.reset(resetColors);
    // These are the values isDefault checks for: horizontal alignment 2, indent 1, rotation 0, a
    // linked value format and the data source's number format.
    this.fillFormat.setDefault(withOffset);
    updateFromParent();
    this.numberFormat = getResolver().getNumberFormat();
    this.valueFormatLinked = true;
    this.textFormat.setHAlign(2);
    this.textFormat.setIndent(1);
    this.textFormat.setBorderTop(false);
    this.textFormat.setRotation(0);
  }
  
  void notifyChanged() {}
  
  boolean isDefault()
  {
    // Checks the values reset sets. Colours only need to be default, via isDefaultState(true), and
    // the font colour index must be -1.
    return (super.isDefaultState(true)) && (this.font == (this == this.chart.titles ? getResolver().getDefaultFont() : null)) && (this.numberFormat == getResolver().getNumberFormat()) && (this.valueFormatLinked) && (this.fontColorIndex == -1) && (this.textFormat.getHAlignBits() == 2) && (this.textFormat.getIndentBits() == 1) && (this.textFormat.getRotation() == 0);
  }
  
  public boolean isEnabled()
  {
    return true;
  }
  
  public void setFont(FontSpec font)
  {
    this.font = font;
  }
  
  public void setFontColorIndex(int fontColorIndex)
  {
    this.fontColorIndex = fontColorIndex;
  }
  
  void readFlags(SeriesFormat format)
  {
    super.readFlags(format);
    // After the base pen and fill, the format writes its font and alignment fields into this
    // element, and then the value format is read.
    format.applyTo(this);
    readValueFormatFlags(format);
  }
  
  void readValueFormatFlags(SeriesFormat format)
  {
    if (format.hasValueFormat())
    {
      // The number format and the linked flag are taken only if the format marks them defined, ids
      // 16 and 507. A partial format leaves the other one unchanged.
      if (format.isDefined((short)16)) {
        this.numberFormat = format.getValueFormatObject();
      }
      if (format.isDefined((short)507)) {
        this.valueFormatLinked = format.isValueFormatLinkedToDataSource();
      }
    }
  }
  
  public FormatBuffer formatText(FormatBuffer buffer)
  {
    // Returns the buffer unchanged; TextLabel overrides this to format its text.
    return buffer;
  }
}
