/*
 * Page setup for a chart. Its defaults switch to landscape with print size 3, and setSize calls
 * the empty, overridable refresh hook.
 */
package com.grid.chart;

import com.f1j.paint.PageSetup;
import com.zenvarix.util.BasicLocaleInfo;

public class ChartStyle2
  extends PageSetup
{
  public short printSize;
  
  public short getSize()
  {
    return this.printSize;
  }
  
  public void initDefaults(BasicLocaleInfo info)
  {
    super.initDefaults(info);
    this.landscape = true;
    this.printSize = 3;
  }
  
  public void refresh() {}
  
  public void setSize(short printSize)
  {
    // refresh runs only when the print size actually changes.
    if (this.printSize != printSize)
    {
      this.printSize = printSize;
      refresh();
    }
  }
}
