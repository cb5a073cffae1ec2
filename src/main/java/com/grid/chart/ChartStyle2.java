package com.grid.chart;

import com.f1j.paint.PageSetup;
import com.zenvarix.util.BasicLocaleInfo;

public class ChartStyle2
  extends PageSetup
{
  public short style;
  
  public short getSize()
  {
    return this.style;
  }
  
  public void initDefaults(BasicLocaleInfo info)
  {
    super.initDefaults(info);
    // Applied after the base defaults so that these two values win.
    this.landscape = true;
    this.style = 3;
  }
  
  public void refresh() {}
  
  public void setSize(short style)
  {
    // refresh runs only when the style actually changes.
    if (this.style != style)
    {
      this.style = style;
      refresh();
    }
  }
}
