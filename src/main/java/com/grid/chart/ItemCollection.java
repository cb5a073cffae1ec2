/*
 * A list of chart items, each a ChartSeriesModel2, with placement, active and visible flags, the
 * names of all items, and a call to rebuild the list.
 */
package com.grid.chart;

public interface ItemCollection
  extends ChartFormatBufferHolder
{
  public abstract short getPlacement();
  
  public abstract void setPlacement(short type);
  
  public abstract int getItemCount();
  
  public abstract ChartSeriesModel2 getItem(int index);
  
  public abstract boolean hasLabels();
  
  public abstract boolean isActive();
  
  public abstract void setActive(boolean active);
  
  public abstract boolean isVisible();
  public abstract void setVisible(boolean selected);
  
  public abstract String[] getNames();
  
  public abstract void rebuildItems();
}
