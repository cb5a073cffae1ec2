/*
 * Tick settings of one axis, checked when set: a label position mode, a style and a length. Each
 * change asks the owning plot's type state to update its layout. A new label position passes true;
 * a new style or length passes false.
 */
package com.grid.chart;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class TickSettings
  extends Obj
  implements TickSettingsView
{
  public int rotation;
  public short orientation;
  public short mode;
  private ChartPlot owner;
  
  TickSettings(ChartPlot placeStrategy)
  {
    this.owner = placeStrategy;
  }
  
  public void copyFrom(TickSettings src)
  {
    this.rotation = src.rotation;
    this.orientation = src.orientation;
    this.mode = src.mode;
  }
  
  public short getLabelPosition()
  {
    return this.mode;
  }
  
  public int getLength()
  {
    return this.rotation;
  }
  
  public short getStyle()
  {
    return this.orientation;
  }
  
  void setOrientationAndRotation(short orientation, int rotation)
  {
    // Sets both values without checks or a layout update, and forces mode 3.
    this.orientation = orientation;
    this.rotation = rotation;
    this.mode = 3;
  }
  
  void markDirty(boolean full)
  {
    this.owner.typeState.updateLayout(full);
  }
  
  public boolean isCustom()
  {
    // Custom needs a non-zero style and length. It always applies to the major ticks, and to other
    // ticks only when the owner is type one.
    return (this.orientation != 0) && (this.rotation != 0) && ((this == this.owner.majorTicks) || (this.owner.isTypeOne()));
  }
  
  public void setLabelPosition(short mode)
    throws F1Exception
  {
    // Accepts 0..3. The comparison runs before 1 and 2 are stored as 3, so setLabelPosition(1) while the
    // mode is 3 still invalidates.
    if ((mode < 0) || (mode > 3)) {
      throw new F1Exception((short)2);
    }
    if (this.mode != mode)
    {
      // any non-zero mode is stored as 3
      if (mode != 0) {
        mode = 3;
      }
      this.mode = mode;
      markDirty(true);
    }
  }
  
  public void setLength(int rotation)
    throws F1Exception
  {
    // The valid range is 0 to 1440 inclusive; anything else throws F1Exception code 2.
    if ((rotation < 0) || (rotation > 1440)) {
      throw new F1Exception((short)2);
    }
    if (this.rotation != rotation)
    {
      this.rotation = rotation;
      markDirty(false);
    }
  }
  
  public void setStyle(short orientation)
    throws F1Exception
  {
    if ((orientation < 0) || (orientation > 3)) {
      throw new F1Exception((short)2);
    }
    // Setting the same style again triggers no layout update.
    if (this.orientation != orientation)
    {
      this.orientation = orientation;
      markDirty(false);
    }
  }
}
