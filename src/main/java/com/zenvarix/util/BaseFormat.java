package com.zenvarix.util;

import com.f1j.paint.FontRuns;

/**
 * A growable run of chars: the text buffer that formatting, parsing, formulas and the file formats
 * share. chars holds the text and length tells how much of it is used; callers often write
 * chars[length++] directly after ensureCapacity.
 */
public class BaseFormat extends Obj {
  /**
   * Any growth may replace chars with a larger array, so a reference held across an append can go
   * stale.
   */
  public char[] chars;
  public int length;

  public BaseFormat() {
    chars = new char[16];
  }

  public BaseFormat(int capacity) {
    chars = new char[capacity < 1 ? 1 : capacity];
  }

  public BaseFormat(char ch) {
    chars = new char[] {ch};
    length = 1;
  }

  public BaseFormat(String text) {
    chars = new char[0];
    setText(text);
  }

  public BaseFormat(BaseFormat text) {
    chars = new char[0];
    copyFrom(text);
  }

  public BaseFormat(char[] text, int offset, int count) {
    // Copies the chars, so later changes to text do not show here.
    chars = new char[count];
    System.arraycopy(text, offset, chars, 0, count);
    length = count;
  }

  public void clear() {
    length = 0;
  }

  /**
   * Makes room for more chars after the used ones.
   */
  public void ensureCapacity(int more) {
    int need = length + more;
    // A null array gets at least 16 chars.
    if (chars == null) {
      chars = new char[need < 16 ? 16 : need];
    } else if (need > chars.length) {
      // Growth at least doubles. Length 10 in 16 chars plus 20 more needs 30 and gets 32; plus 40
      // needs 50 and gets 50. Only the used chars move, and anything written past length is lost.
      int size = chars.length * 2;
      char[] grown = new char[need > size ? need : size];
      System.arraycopy(chars, 0, grown, 0, length);
      chars = grown;
    }
  }

  public void setText(String text) {
    length = 0;
    append(text);
  }

  /**
   * Makes this a copy of the used chars of text; null empties it.
   */
  public void copyFrom(BaseFormat text) {
    length = 0;
    if (text != null) {
      ensureCapacity(text.length);
      System.arraycopy(text.chars, 0, chars, 0, text.length);
      length = text.length;
    }
  }

  /**
   * Copies count chars of text from srcPos to dstPos here, which then ends after them.
   */
  public void copyFrom(BaseFormat text, int srcPos, int dstPos, int count) {
    // Drops everything after dstPos first. dstPos must not pass the current array, because
    // ensureCapacity copies dstPos chars from it.
    length = dstPos;
    ensureCapacity(count);
    System.arraycopy(text.chars, srcPos, chars, dstPos, count);
    length = dstPos + count;
  }

  public void append(char ch) {
    ensureCapacity(1);
    chars[length++] = ch;
  }

  /**
   * A null string appends nothing.
   */
  public BaseFormat append(String text) {
    if (text != null) {
      int n = text.length();
      ensureCapacity(n);
      text.getChars(0, n, chars, length);
      length += n;
    }
    return this;
  }

  public void append(BaseFormat text) {
    if (text != null) {
      append(text.chars, 0, text.length);
    }
  }

  public void append(char[] text, int offset, int count) {
    ensureCapacity(count);
    System.arraycopy(text, offset, chars, length, count);
    length += count;
  }

  /**
   * Appends each byte as the char of the same code (0 to 255).
   */
  public void append(byte[] bytes, int offset, int count) {
    ensureCapacity(count);
    for (int i = 0; i < count; i++) {
      // The & 0xFF keeps a negative byte from widening with its sign: byte -1 becomes 255, not
      // 65535.
      chars[length++] = (char) (bytes[offset + i] & 0xFF);
    }
  }

  public void appendInt(int value) {
    append(Integer.toString(value));
  }

  /**
   * Appends the value in upper-case hex digits, as many as it needs.
   */
  public void appendHex(int value) {
    append(Integer.toHexString(value).toUpperCase());
  }

  /**
   * Appends the value in upper-case hex, padded with zeros to at least digits digits.
   */
  public void appendHex(int value, int digits) {
    // Negative values give their two's-complement digits, so -1 becomes FFFFFFFF. 10 with 4 digits
    // gives 000A, and longer values are not cut.
    String hex = Integer.toHexString(value).toUpperCase();
    for (int i = hex.length(); i < digits; i++) {
      append('0');
    }
    append(hex);
  }

  /**
   * Appends text; inside quotes (quote true) each single quote is doubled, as in a quoted sheet or
   * book name.
   */
  public void appendQuoted(WeightTable table, String text, boolean quote) {
    if (!quote) {
      append(text);
      return;
    }
    // Only doubles the quotes and adds no surrounding ones: it's becomes it''s. text must be
    // non-null here.
    int n = text.length();
    for (int i = 0; i < n; i++) {
      char ch = text.charAt(i);
      if (ch == '\'') {
        append('\'');
      }
      append(ch);
    }
  }

  /**
   * Appends the next count chars of the parser and moves it past them.
   */
  public void appendFrom(FormatParser parser, int count) {
    append(parser.chars, parser.pos, count);
    parser.pos += count;
  }

  public void insert(char ch, int pos) {
    fill(ch, pos, 1);
  }

  /**
   * Inserts count chars of text, from offset on, at pos.
   */
  public void insert(char[] text, int offset, int pos, int count) {
    ensureCapacity(count);
    // pos must lie between 0 and length. arraycopy handles the overlap, so the tail moves up
    // before text goes in.
    System.arraycopy(chars, pos, chars, pos + count, length - pos);
    System.arraycopy(text, offset, chars, pos, count);
    length += count;
  }

  /**
   * Inserts count copies of ch at pos, moving the chars after pos up.
   */
  public void fill(char ch, int pos, int count) {
    if (count <= 0) {
      return;
    }
    ensureCapacity(count);
    // Room first, then the tail moves up by count, then the gap is filled.
    System.arraycopy(chars, pos, chars, pos + count, length - pos);
    for (int i = 0; i < count; i++) {
      chars[pos + i] = ch;
    }
    length += count;
  }

  /**
   * Removes count chars at pos, moving the later ones down.
   */
  public void delete(int pos, int count) {
    // count is cut to what lies after pos; if nothing is left, the text does not change.
    if (count > length - pos) {
      count = length - pos;
    }
    if (count <= 0) {
      return;
    }
    System.arraycopy(chars, pos + count, chars, pos, length - pos - count);
    length -= count;
  }

  /**
   * Appends a copy of the count chars that start at pos.
   */
  public void replicate(int pos, int count) {
    ensureCapacity(count);
    // Reads from the array as it stands after growing. pos + count must not pass length.
    System.arraycopy(chars, pos, chars, length, count);
    length += count;
  }

  /**
   * Replaces count chars at pos (as far as there are any) with text; a pos past the end appends.
   */
  public void replaceText(int pos, int count, BaseFormat text) {
    if (pos > length) {
      pos = length;
    }
    // abcdef with pos 1, count 2 and text XYZ gives aXYZdef, length 7. grow is negative when text
    // is shorter.
    if (count > length - pos) {
      count = length - pos;
    }
    int grow = text.length - count;
    if (grow > 0) {
      ensureCapacity(grow);
    }
    // The tail must move before text is copied in; the other order would overwrite chars not yet
    // moved.
    System.arraycopy(chars, pos + count, chars, pos + text.length, length - pos - count);
    System.arraycopy(text.chars, 0, chars, pos, text.length);
    length += grow;
  }

  /**
   * Keeps only the count chars that start at pos (fewer at the end, none past it).
   */
  public void setCodeAt(int pos, int count) {
    // abcdef with pos 2 and count 10 keeps cdef.
    if (pos >= length) {
      length = 0;
      return;
    }
    if (count > length - pos) {
      count = length - pos;
    }
    System.arraycopy(chars, pos, chars, 0, count);
    length = count;
  }

  /**
   * Sets the text to the decimal digits of value.
   */
  public void setLong(long value) {
    setText(Long.toString(value));
  }

  /**
   * First letter of each word upper case, the other letters lower case.
   */
  public void capitalize() {
    // A word starts after any char that is not a letter: 3rd becomes 3Rd, and o'neil becomes
    // O'Neil.
    boolean inWord = false;
    for (int i = 0; i < length; i++) {
      char ch = chars[i];
      chars[i] = inWord ? Character.toLowerCase(ch) : Character.toUpperCase(ch);
      inWord = Character.isLetter(ch);
    }
  }

  public void lower() {
    for (int i = 0; i < length; i++) {
      chars[i] = Character.toLowerCase(chars[i]);
    }
  }

  public void upper() {
    for (int i = 0; i < length; i++) {
      chars[i] = Character.toUpperCase(chars[i]);
    }
  }

  /**
   * Removes the control chars (codes below 32).
   */
  public void clean() {
    int to = 0;
    for (int i = 0; i < length; i++) {
      // Tabs and line breaks go too; chars from 32 up stay.
      if (chars[i] >= ' ') {
        chars[to++] = chars[i];
      }
    }
    length = to;
  }

  /**
   * Removes leading and trailing spaces and leaves single spaces between words.
   */
  public void trim() {
    int to = 0;
    for (int i = 0; i < length; i++) {
      char ch = chars[i];
      // A space is kept only right after a kept char that is not a space, and a trailing one is
      // dropped: "  a  b " becomes "a b". Only the space char counts.
      if (ch != ' ' || (to > 0 && chars[to - 1] != ' ')) {
        chars[to++] = ch;
      }
    }
    if (to > 0 && chars[to - 1] == ' ') {
      to--;
    }
    length = to;
  }

  public boolean sameAs(BaseFormat other) {
    // A null other gives false.
    return other != null && directCompare(chars, length, other.chars, other.length) == 0;
  }

  public boolean sameAs(String text) {
    // text must not be null.
    int n = text.length();
    if (n != length) {
      return false;
    }
    for (int i = 0; i < n; i++) {
      if (chars[i] != text.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Orders by char codes.
   */
  public int compare(Obj other) {
    BaseFormat text = (BaseFormat) other;
    return directCompare(chars, length, text.chars, text.length);
  }

  public int compareText(Group group, BaseFormat other) {
    return compareText(group, other, true);
  }

  /**
   * Compares in the sort order of the group's locale; ignoreCase skips the case pass. Without a
   * group the char codes decide.
   */
  public int compareText(Group group, BaseFormat other, boolean ignoreCase) {
    StringComparator comparator = group == null ? null : group.getStringComparator();
    // Without a comparator, ignoreCase has no effect.
    if (comparator == null) {
      return directCompare(chars, length, other.chars, other.length);
    }
    return comparator.compare(chars, length, other.chars, other.length, ignoreCase);
  }

  /**
   * Compares one pass of the locale sort order: 0 primary, 1 secondary, 2 case.
   */
  public int compareTextAt(int pass, Group group, BaseFormat other, boolean ignoreCase) {
    StringComparator comparator = group == null ? null : group.getStringComparator();
    if (comparator == null) {
      // Without a comparator, only pass 0 can tell texts apart.
      return pass == 0 ? directCompare(chars, length, other.chars, other.length) : 0;
    }
    return comparator.multiPassCompare(pass, chars, length, other.chars, other.length, ignoreCase);
  }

  /**
   * The last used char, or 0 when empty.
   */
  public char lastChar() {
    return length > 0 ? chars[length - 1] : '\0';
  }

  public char[] toChars() {
    char[] copy = new char[length];
    System.arraycopy(chars, 0, copy, 0, length);
    return copy;
  }

  public int indexOf(int ch) {
    return indexOf(0, (char) ch);
  }

  /**
   * The first place at or after from that holds ch, or -1.
   */
  public int indexOf(int from, char ch) {
    for (int i = from < 0 ? 0 : from; i < length; i++) {
      if (chars[i] == ch) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Finds pattern, from patternStart on, in this text at or after offset. ignoreCase and
   * ignoreWidth make upper and lower case, and full and half width forms, match each other.
   * Returns where the match starts, with its end in matchEnd[0], or -1.
   */
  public int search(WeightTable table, int offset, BaseFormat pattern, int patternStart,
      boolean ignoreCase, boolean ignoreWidth, int[] matchEnd) {
    // An empty pattern matches at offset while offset is within the text. matchEnd needs at least
    // one element.
    int n = pattern.length - patternStart;
    for (int start = offset < 0 ? 0 : offset; start + n <= length; start++) {
      int i = 0;
      while (i < n && foldChar(chars[start + i], ignoreCase, ignoreWidth)
          == foldChar(pattern.chars[patternStart + i], ignoreCase, ignoreWidth)) {
        i++;
      }
      if (i == n) {
        matchEnd[0] = start + n;
        return start;
      }
    }
    return -1;
  }

  private static char foldChar(char ch, boolean ignoreCase, boolean ignoreWidth) {
    if (ignoreWidth) {
      if (ch >= '\uFF01' && ch <= '\uFF5E') {
        ch = (char) (ch - 0xFEE0);
      } else if (ch == '\u3000') {
        ch = ' ';
      }
    }
    return ignoreCase ? Character.toUpperCase(ch) : ch;
  }

  /**
   * Makes the text a set of bits 0 to count - 1, all clear, sixteen bits to a char.
   */
  public void clearBits(int count) {
    // Rounds up to whole chars: 20 bits need 2 chars, 16 bits need 1.
    int n = (count + 15) >> 4;
    length = 0;
    ensureCapacity(n);
    for (int i = 0; i < n; i++) {
      chars[i] = 0;
    }
    length = n;
  }

  public void setBit(int bit, boolean value) {
    // Bit 17 lives in chars[1] under mask 1 << 1. There is no check against length, so clearBits
    // must cover the bit first.
    int index = bit >> 4;
    if (value) {
      chars[index] |= (char) (1 << (bit & 15));
    } else {
      chars[index] &= (char) ~(1 << (bit & 15));
    }
  }

  /**
   * Reads the used chars as a bit set, sixteen bits to a char.
   */
  public boolean isBitSet(int bit) {
    int index = bit >> 4;
    // Bits past the used chars read as clear.
    return index < length && (chars[index] & (1 << (bit & 15))) != 0;
  }

  /**
   * True when a char needs more than one byte (code above 255).
   */
  public boolean isWide() {
    for (int i = 0; i < length; i++) {
      if (chars[i] > 0xFF) {
        return true;
      }
    }
    return false;
  }

  /**
   * The font runs of rich text; plain text has none.
   */
  public FontRuns getRuns() {
    return null;
  }

  /**
   * Plain text keeps no runs.
   */
  public void setRuns(FontRuns runs) {
  }

  public boolean equals(Object other) {
    return other instanceof BaseFormat && sameAs((BaseFormat) other);
  }

  public int hashCode() {
    int hash = 0;
    for (int i = 0; i < length; i++) {
      // Same formula as String.hashCode over the used chars, so spare chars never change the hash.
      hash = 31 * hash + chars[i];
    }
    return hash;
  }

  public String toString() {
    return new String(chars, 0, length);
  }
}
