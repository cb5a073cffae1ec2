/*
 * Axis that is never visible or updatable, reporting axis type 2 and index 0. It gets a new
 * CountScale type state unless it already has one and is type three.
 */
package com.grid.chart;

public class DefaultAxis
  extends ChartPlot
{
  DefaultAxis(ChartModel2 model)
  {
    super(model);
  }
  
  public short getAxisType()
  {
    return 2;
  }
  
  public boolean isUpdatable()
  {
    return false;
  }
  
  public boolean isVisible()
  {
    return false;
  }
  
  public void resetChartType()
  {
    if ((this.typeState == null) || (!isTypeThree())) {
      this.typeState = new CountScale(this);
    }
  }
  
  public int getAxisIndex()
  {
    return 0;
  }
}
