/*
 * Chart element tied to a ChartModel2. Its changes make the model refresh its flags, passing
 * false.
 */
package com.grid.chart;

public class SheetChartFormat
  extends ChartElement
{
  private ChartModel2 owner;
  
  SheetChartFormat(ChartModel2 owner)
  {
    super(owner.host);
    this.owner = owner;
  }
  
  void notifyChanged()
  {
    this.owner.refreshFlags(false);
  }
}
