package com.f1j.paint;

import com.zenvarix.util.Obj;

/**
 * One run of a FontRuns list: the font used from the start index up to the next run.
 */
public class RangeSegment extends Obj {
  public int start;
  public FontSpec font;

  public RangeSegment() {
  }

  /**
   * The font is kept as given and shared with the caller.
   */
  public RangeSegment(int start, FontSpec font) {
    this.start = start;
    this.font = font;
  }
}
