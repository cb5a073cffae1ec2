package com.zenvarix.util;

import com.f1j.paint.FontRuns;

/**
 * Text with its font runs, as a cell with rich text holds it.
 */
public class RichString extends BaseFormat {
  /**
   * Public, and setRuns keeps the given object itself, so a change made to the runs elsewhere
   * shows in this text.
   */
  public FontRuns runs;

  public RichString() {
  }

  public RichString(int capacity) {
    super(capacity);
  }

  public RichString(BaseFormat text, FontRuns runs) {
    super(text);
    this.runs = runs;
  }

  public FontRuns getRuns() {
    return runs;
  }

  public void setRuns(FontRuns runs) {
    this.runs = runs;
  }
}
