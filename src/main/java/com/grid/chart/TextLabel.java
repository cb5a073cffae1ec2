/*
 * Label that holds a CellValue and formats it through the chart's shared format buffer. getText
 * gives null when no value is set, and isEnabled is true only for non-empty formatted text.
 */
package com.grid.chart;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatBuffer;

public class TextLabel
  extends DataLabels
  implements TextLabelSource
{
  CellValue text;
  
  TextLabel(DefaultChartEngine chart)
  {
    super(chart);
  }
  
  public String getText()
  {
    return this.text == null ? null : formatText(this.chart.getFormatBuffer()).toString();
  }
  
  void notifyChanged()
  {
    this.chart.fireTitleChanged(1536);
  }
  
  public boolean isEnabled()
  {
    return this.text == null ? false : (((BaseFormat)formatText(this.chart.getFormatBuffer())).length > 0);
  }
  
  void initText()
  {
    // Starts from the data source's default value item.
    this.text = getResolver().getDefaultValueItem();
  }
  
  public FormatBuffer formatText(FormatBuffer buffer)
  {
    return this.chart.formatValue(this.text, null, buffer);
  }
}
