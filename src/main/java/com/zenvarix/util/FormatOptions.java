package com.zenvarix.util;

/**
 * A value format: its format string parsed into up to four sections (positive, negative, zero and
 * text), used to format values and to parse typed input.
 */
public class FormatOptions extends Obj {
  public int id;
  public boolean hidden;
  public boolean currency;
  public boolean written;
  public BaseFormat text;

  public FormatOptions() {
  }

  public FormatOptions(int id, boolean hidden) {
    this.id = id;
    this.hidden = hidden;
  }
}
