package com.zenvarix.util;

/**
 * A character of a locale's formats and syntax (a separator, a format code) together with its
 * parse weight, so parsers can match it against their weights.
 */
public class CharSymbol {
  public char ch;
  public short weight;

  public CharSymbol(WeightTableBase table, char c) {
    ch = c;
    weight = table.getParseWeight(c);
  }

  public CharSymbol(Group group, char c) {
    // Without a group the weight comes from the table of locale 0; with one, from its user
    // interface locale.
    this(WeightTable.forLocale(group, group == null ? 0 : group.getUILocale()), c);
  }

  public CharSymbol(Group group, int lcid, char c) {
    this(WeightTable.forLocale(group, lcid), c);
  }
}
