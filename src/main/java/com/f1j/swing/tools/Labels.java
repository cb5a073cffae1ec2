package com.f1j.swing.tools;

import com.zenvarix.util.RscBase;

/**
 * The texts of control labels.
 */
public class Labels {
  private Labels() {
  }

  /**
   * The text of a label resource, without the '&' that marks its mnemonic.
   */
  public static String getLabel(RscBase resources, int id) {
    String text = resources.getString(id);
    int amp = text.indexOf('&');
    // Only the first '&' is dropped, and only when a character follows it: "Save &" stays as it
    // is, and "&&File" gives "&File".
    return amp >= 0 && amp + 1 < text.length() ? text.substring(0, amp) + text.substring(amp + 1) : text;
  }
}
