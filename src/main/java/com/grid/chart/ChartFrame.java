/*
 * A rectangle that also records whether its colour and pattern are automatic, plus an optional
 * offset point. setOrigin clears the colour flag and setSize clears the pattern flag, so isAuto
 * holds only until a position or size is set directly. setDefault restores both flags and zero
 * bounds.
 */
package com.grid.chart;

import com.f1j.paint.Point2;
import com.f1j.paint.Rect;

public class ChartFrame
  extends Rect
{
  private boolean hasColor;
  private boolean hasPattern;
  private Point2 offset;
  
  public ChartFrame()
  {
    // Starts with no offset, zero bounds and both auto flags set.
    setDefault(false);
  }
  
  public void copyFrom(ChartFrame other)
  {
    super.copyFrom(other);
    this.hasColor = other.hasColor;
    this.hasPattern = other.hasPattern;
    Point2 otherOffset = other.offset;
    // A null offset on the source is copied as null. Otherwise this frame gets its own point with
    // the same coordinates.
    if (otherOffset != null) {
      setOffset(otherOffset.x, otherOffset.y);
    } else {
      this.offset = null;
    }
  }
  
  public Point2 getOffset()
  {
    return this.offset;
  }
  
  public void setDefault(boolean withOffset)
  {
    if (withOffset) {
      setOffset(0, 0);
    } else {
      this.offset = null;
    }
    // The flags are set after the bounds, so they end up true whatever the bounds call does.
    setBounds(0, 0, 0, 0);
    this.hasPattern = true;
    this.hasColor = true;
  }
  
  boolean isAuto()
  {
    return (this.hasColor) && (this.hasPattern);
  }
  
  public boolean isColorAuto()
  {
    return this.hasColor;
  }
  
  public boolean isPatternAuto()
  {
    return this.hasPattern;
  }
  
  public boolean hasOffset()
  {
    return this.offset != null;
  }
  
  void setAutoFlags(boolean auto)
  {
    this.hasPattern = auto;
    this.hasColor = auto;
  }
  
  public void setColorAuto(boolean auto)
  {
    this.hasColor = auto;
  }
  
  public void setPatternAuto(boolean auto)
  {
    this.hasPattern = auto;
  }
  
  public void setOrigin(int x, int y)
  {
    super.setOrigin(x, y);
    this.hasColor = false;
  }
  
  public void setOffset(int x, int y)
  {
    // The point is created the first time an offset is set and reused after that.
    if (this.offset == null) {
      this.offset = new Point2();
    }
    this.offset.set(x, y);
  }
  
  public void setSize(int width, int height)
  {
    super.setSize(width, height);
    this.hasPattern = false;
  }
  
  public String toString()
  {
    return super.toString();
  }
}
