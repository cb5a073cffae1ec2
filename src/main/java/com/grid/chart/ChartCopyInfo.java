/*
 * Copy context that holds the chart; its axis and series fields start null.
 */
package com.grid.chart;

import com.zenvarix.util.CopyInfo;

public class ChartCopyInfo
  extends CopyInfo
{
  DefaultChartEngine chart;
  ChartPlot axis;
  ChartSeries dataSeries;
  
  public ChartCopyInfo(DefaultChartEngine chart)
  {
    this.chart = chart;
  }
}
