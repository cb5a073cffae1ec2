/*
 * Gives the helper access to its plot's chart model and, on any change, asks the plot's type state
 * to update its layout, passing false.
 */
package com.grid.chart;

public class AxisChartHelper
  extends FormattableBase
{
  private ChartPlot owner;
  
  AxisChartHelper(ChartPlot owner)
  {
    this.owner = owner;
  }
  
  DefaultChartEngine getChartModel()
  {
    return this.owner.getChartModel();
  }
  
  void onChanged()
  {
    this.owner.typeState.updateLayout(false);
  }
}
