package com.grid.chart;

import com.zenvarix.util.F1Exception;

/**
 * Tick label settings. Setters throw F1Exception for values outside their ranges.
 */
public abstract interface TickSettingsView
{
  public abstract short getMode();
  
  public abstract int getRotation();
  
  public abstract short getOrientation();
  
  public abstract boolean isCustom();
  
  public abstract void setMode(short mode)
    throws F1Exception;
  
  public abstract void setRotation(int rotation)
    throws F1Exception;
  
  public abstract void setOrientation(short orientation)
    throws F1Exception;
}
