package com.zenvarix.util;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * The text of a formatted cell value together with what the format asks of the painter: a color,
 * space left the width of a char ("_x"), a fill char repeated to the cell width ("*x"), and, for a
 * number in the general format, where its digits stand so that they can be shortened to fit.
 */
public class FormatBuffer extends BaseFormat {
  /**
   * Space the width of character, left at position in the text. The painter fills in offset and
   * width when it measures the text.
   */
  public static class SpaceChar {
    public int position;
    public char character;
    public int offset;
    public int width;
  }

  public boolean m_bIsColorIndex;
  public int m_iColor;
  /**
   * Only the first m_nSpaceChars entries are in use; later ones stay allocated for addSpaceChar to
   * reuse.
   */
  public SpaceChar[] m_spaceChars = new SpaceChar[0];
  public int m_nSpaceChars;
  public char m_cFillChar;
  public int m_nFillPos;
  public boolean m_bIsGeneral;
  public double m_nGeneralValue;
  public int m_nGeneralPrecision;
  /**
   * The general number's digits are chars from m_nGeneralStart up to, but not including,
   * m_nGeneralEnd.
   */
  public int m_nGeneralStart;
  public int m_nGeneralEnd;
  public boolean m_bAllYearsYYYY;

  /**
   * Empties the text and drops the color, spaces, fill and general-number marks (the four-digit
   * year setting stays).
   */
  public void clear() {
    length = 0;
    m_bIsColorIndex = false;
    m_iColor = 0;
    // The SpaceChar objects stay in the array; m_bIsGeneral being false makes the general fields
    // unused.
    m_nSpaceChars = 0;
    m_cFillChar = '\0';
    m_nFillPos = 0;
    m_bIsGeneral = false;
  }

  public void setAllYearsYYYY() {
    m_bAllYearsYYYY = true;
  }

  public void addSpaceChar(char character, int position) {
    if (m_nSpaceChars == m_spaceChars.length) {
      // From empty the array grows to 4, then 12, then 28 slots.
      SpaceChar[] grown = new SpaceChar[m_nSpaceChars * 2 + 4];
      System.arraycopy(m_spaceChars, 0, grown, 0, m_nSpaceChars);
      m_spaceChars = grown;
    }
    SpaceChar space = m_spaceChars[m_nSpaceChars];
    if (space == null) {
      space = m_spaceChars[m_nSpaceChars] = new SpaceChar();
    }
    space.character = character;
    space.position = position;
    // A reused entry may still hold an old measurement.
    space.offset = 0;
    space.width = 0;
    m_nSpaceChars++;
  }

  /**
   * Appends value in decimal, with leading zeros up to width digits.
   */
  public void appendPadded(int value, int width) {
    // For example, 7 at width 2 gives "07"; 123 at width 2 stays "123", since nothing is cut.
    String digits = Integer.toString(value);
    for (int i = digits.length(); i < width; i++) {
      append('0');
    }
    append(digits);
  }

  /**
   * Inserts count fill chars where the format put its fill, moving the later spaces along; the
   * fill is then used up.
   */
  public void insertFillChar(int count) {
    fill(m_cFillChar, m_nFillPos, count);
    for (int i = 0; i < m_nSpaceChars; i++) {
      // A space at the fill position itself moves too, so it stays after the fill.
      if (m_spaceChars[i].position >= m_nFillPos) {
        m_spaceChars[i].position += count;
      }
    }
    // The digits move only when they start at or after the fill.
    if (m_bIsGeneral && m_nGeneralStart >= m_nFillPos) {
      m_nGeneralStart += count;
      m_nGeneralEnd += count;
    }
    m_cFillChar = '\0';
  }

  public void deleteLast() {
    if (length > 0) {
      length--;
    }
  }

  /**
   * Writes the general-format number again with one significant digit less, switching to the
   * exponent form as the general format does. Returns false when it can't be shortened.
   */
  public boolean shrinkGeneralFormattedString() {
    // At one significant digit there is nothing left to drop.
    if (!m_bIsGeneral || m_nGeneralPrecision <= 1) {
      return false;
    }
    int precision = --m_nGeneralPrecision;
    char separator = '.';
    // The separator is the first char in the digits that is not a digit, E or sign; "12345" has
    // none and keeps '.'.
    for (int i = m_nGeneralStart; i < m_nGeneralEnd; i++) {
      char ch = chars[i];
      if ((ch < '0' || ch > '9') && ch != 'E' && ch != '+' && ch != '-') {
        separator = ch;
        break;
      }
    }
    String text = generalText(m_nGeneralValue, precision, separator);
    BaseFormat digits = new BaseFormat(text);
    replaceText(m_nGeneralStart, m_nGeneralEnd - m_nGeneralStart, digits);
    // The new text can be longer than the old, as the exponent form adds chars.
    m_nGeneralEnd = m_nGeneralStart + digits.length;
    return true;
  }

  /**
   * A positive value with precision significant digits: fixed while it has no more than
   * precision integer digits and fewer than precision - 1 leading zeros, else as 1.2E+05.
   */
  private static String generalText(double value, int precision, char separator) {
    // Zero, NaN and infinity are all written "0".
    if (value == 0.0 || Double.isNaN(value) || Double.isInfinite(value)) {
      return "0";
    }
    // The exact binary value of the double is rounded half up.
    BigDecimal rounded = new BigDecimal(value).round(new MathContext(precision, RoundingMode.HALF_UP));
    // For example, 123.45 at precision 4 rounds to 123.5, which has 4 digits and scale 1, so 3
    // integer digits; 0.00123 at precision 3 has 3 digits and scale 5, so -2.
    int intDigits = rounded.precision() - rounded.scale();
    // At precision 3, 0.0123 (-1) stays fixed but 0.00123 (-2) becomes 1.23E-03; at precision 2,
    // 123456 (6) becomes 1.2E+05.
    if (intDigits > precision || intDigits <= -(precision - 1)) {
      String digits = rounded.unscaledValue().toString();
      int end = digits.length();
      // Trailing zeros go, but the first digit always stays.
      while (end > 1 && digits.charAt(end - 1) == '0') {
        end--;
      }
      StringBuilder out = new StringBuilder();
      out.append(digits.charAt(0));
      if (end > 1) {
        out.append(separator).append(digits, 1, end);
      }
      int exponent = intDigits - 1;
      out.append('E').append(exponent < 0 ? '-' : '+');
      exponent = Math.abs(exponent);
      // The exponent has at least two digits.
      if (exponent < 10) {
        out.append('0');
      }
      return out.append(exponent).toString();
    }
    return rounded.stripTrailingZeros().toPlainString().replace('.', separator);
  }
}
