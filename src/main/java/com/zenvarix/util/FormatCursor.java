package com.zenvarix.util;

import com.f1j.paint.FontRuns;

/**
 * Holds an entry's text and font runs while the entry is being checked, so that the entry can be
 * taken up again with its runs when its text comes back unchanged.
 */
public class FormatCursor extends RichString {
  public FormatCursor(BaseFormat text, FontRuns runs) {
    super(text, runs);
  }

  /**
   * Takes the text as it is now and tells whether it is still the text the runs were made for.
   */
  public boolean runsMatch(BaseFormat text) {
    // The comparison comes first, since copyFrom overwrites the text that it would compare
    // against.
    boolean same = sameAs(text);
    copyFrom(text);
    return same;
  }
}
