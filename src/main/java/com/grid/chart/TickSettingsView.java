/*
 * Read and write view of an axis's tick settings. Each setter may throw F1Exception, as
 * TickSettings does for out-of-range values.
 */
package com.grid.chart;

import com.zenvarix.util.F1Exception;

public abstract interface TickSettingsView
{
  public abstract short getLabelPosition();
  
  public abstract int getLength();
  
  public abstract short getStyle();
  
  public abstract boolean isCustom();
  
  public abstract void setLabelPosition(short mode)
    throws F1Exception;
  
  public abstract void setLength(int rotation)
    throws F1Exception;
  
  public abstract void setStyle(short orientation)
    throws F1Exception;
}
