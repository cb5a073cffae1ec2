package com.grid.chart;

public class DefaultAxis
  extends ChartPlot
{
  DefaultAxis(ChartModel2 model)
  {
    super(model);
  }
  
  public short getKind()
  {
    return 2;
  }
  
  public boolean isLinked()
  {
    return false;
  }
  
  public boolean isVisible()
  {
    return false;
  }
  
  public void ensureRenderer()
  {
    // Keeps an existing type-three state. Otherwise it is replaced by a new CountScale.
    if ((this.typeState == null) || (!isTypeThree())) {
      this.typeState = new CountScale(this);
    }
  }
  
  public int getDefaultIndex()
  {
    return 0;
  }
}
