package com.zenvarix.util;

/**
 * A text of a locale (a name, a symbol, a keyword) together with the parse weight of each of its
 * characters, so parsers can match it. A null text is taken as empty.
 */
public class LocalizedText extends BaseFormat {
  public String text;
  public short[] weights;

  public LocalizedText(WeightTableBase table, String s) {
    super(s == null ? "" : s);
    text = s == null ? "" : s;
    // Weights are worked out once, here, from the chars the superclass holds. Changing text later
    // leaves them unchanged.
    weights = table.getParseWeights(chars);
  }

  public LocalizedText(Group group, String s) {
    // A null group passes locale id 0 to WeightTable.forLocale.
    this(WeightTable.forLocale(group, group == null ? 0 : group.getUILocale()), s);
  }

  public LocalizedText(Group group, int lcid, String s) {
    this(WeightTable.forLocale(group, lcid), s);
  }
}
