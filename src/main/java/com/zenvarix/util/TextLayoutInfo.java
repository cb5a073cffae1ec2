package com.zenvarix.util;

/**
 * Classifies each character of a text for line breaking and cluster drawing. Bits of an entry:
 * 0x10000 no line break after this character, 0x20000 no line break before it, 0x80000 a space,
 * 0x100000 joined to the character before it (a combining mark or the second half of a pair).
 */
public class TextLayoutInfo extends Obj {

  /**
   * Returns one entry per character of the text, reusing the given array when it is long enough.
   */
  public int[] compute(int[] info, BaseFormat text) {
    int length = text.length;
    // A new array has at least 16 entries: a length of 5 gives 16. In a reused array, entries past
    // length keep their old values.
    if (info == null || info.length < length)
      info = new int[Math.max(length, 16)];
    for (int i = 0; i < length; i++)
      info[i] = classify(text.chars[i]);
    return info;
  }

  private static int classify(char c) {
    // Checked first because isWhitespace is false for U+00A0; without this it would fall to the
    // default and not count as a space.
    if (c == '\u00a0')
      return 0x10000 | 0x20000 | 0x80000;
    if (Character.isWhitespace(c))
      return 0x20000 | 0x80000;
    // The low half comes second in a pair, so it joins the high half and no break is allowed on
    // either side.
    if (Character.isLowSurrogate(c))
      return 0x100000 | 0x10000 | 0x20000;
    if (Character.isHighSurrogate(c))
      return 0x10000;
    switch (Character.getType(c)) {
      case Character.NON_SPACING_MARK:
      case Character.ENCLOSING_MARK:
      case Character.COMBINING_SPACING_MARK:
        return 0x100000 | 0x10000 | 0x20000;
      case Character.END_PUNCTUATION:
      case Character.FINAL_QUOTE_PUNCTUATION:
      case Character.OTHER_PUNCTUATION:
        return 0x10000 | 0x20000;
      case Character.DASH_PUNCTUATION:
        return 0;
      default:
        break;
    }
    // Ideographs take no flags, so text without spaces can break between any two of them.
    if (Character.isIdeographic(c))
      return 0;
    return 0x10000;
  }
}
