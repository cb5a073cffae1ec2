/*
 * Holds one cell value whose kind is in type, with number holding a numeric value, a boolean as 0
 * or 1, or an error index, and text holding the chars of a text value. compareWithOptions orders
 * values: numbers with a relative tolerance, text by the group's locale, and mixed kinds by a
 * fixed type order. toNumber and numberValue turn text into numbers through parseNumber, which
 * tries plain numbers, true and false texts, error texts, mixed fractions and then dates. formatTo
 * turns any value back into text for the group's locale. Errors are stored as small indices, which
 * codeToIndex and indexToCode map to and from external codes.
 */
package com.zenvarix.util;

import com.f1j.math.DecimalMath;

import java.io.Serializable;

public class CellValue extends Obj implements ParseConstants, Serializable {
  /**
   * A shared zero number; the constructor leaves it empty, so the static block sets it to 0.
   */
  public static final CellValue zero = new CellValue();
  // 0 = empty, 1 = number, 2 = text, 3 = boolean, 4 = error
  public byte type;
  /**
   * Read only when type is 2, but setEmpty and setErrorCode leave it in place so a later text
   * value can reuse its buffer; only clear drops it.
   */
  public BaseFormat text;
  /**
   * The number for type 1, 0 or 1 for a boolean, the error index for type 4, and 0 after clear or
   * setEmpty.
   */
  public double number;

  static {
    zero.setZero();
  }

  public void clear() {
    text = null;
    type = 0;
    number = 0.0;
  }

  public int compare(Obj ci) {
    return compareWith(null, (CellValue) ci);
  }

  public int compareNoGroup(CellValue ci) {
    // Orders without a group, so two texts compare by char codes, case included.
    return compareWithOptions(null, ci, false, true);
  }

  public int compareWith(Group group, CellValue ci) {
    return compareWithOptions(group, ci, false, true);
  }

  public int compareWithOptions(
      Group group,
      CellValue ci,
      boolean emptySortFirst,
      boolean textContent) {
    if (type == 1) {
      if (ci.type == 1) {
        double myNumber = number;
        double otherNumber = ci.number;
        // numbers closer than the relative tolerance count as equal
        if (myNumber < otherNumber) {
          double epsilon;
          if (myNumber < -3.9999999999999956E14 || myNumber > 3.9999999999999956E14) {
            epsilon = -0.0999999999999999;
            if (myNumber > -3.9999999999999956E14) {
              epsilon = myNumber <= 3.9999999999999956E14 ? myNumber * 2.5e-16 : 0.0999999999999999;
            }
          } else {
            epsilon = myNumber * 2.5e-16;
          }
          if (otherNumber - myNumber > (epsilon < 0.0 ? -epsilon : epsilon)) {
            return -1;
          }
        } else if (myNumber > otherNumber) {
          double epsilon;
          if (myNumber < -3.9999999999999956E14 || myNumber > 3.9999999999999956E14) {
            epsilon = -0.0999999999999999;
            if (myNumber > -3.9999999999999956E14) {
              epsilon = myNumber <= 3.9999999999999956E14 ? myNumber * 2.5e-16 : 0.0999999999999999;
            }
          } else {
            epsilon = myNumber * 2.5e-16;
          }
          if (myNumber - otherNumber > (epsilon < 0.0 ? -epsilon : epsilon)) {
            return 1;
          }
        }
        return 0;
      }
      // Against an empty cell, which counts as 0, the sign of this number decides; with
      // emptySortFirst set, the empty cell compares greater than anything.
      if (ci.type == 0) {
        if (emptySortFirst) {
          return -1;
        }
        double myNumber = number;
        if (myNumber < 0.0) {
          double epsilon;
          if (myNumber < -3.9999999999999956E14 || myNumber > 3.9999999999999956E14) {
            epsilon = -0.0999999999999999;
            if (myNumber > -3.9999999999999956E14) {
              epsilon = myNumber <= 3.9999999999999956E14 ? myNumber * 2.5e-16 : 0.0999999999999999;
            }
          } else {
            epsilon = myNumber * 2.5e-16;
          }
          if (0.0 - myNumber > (epsilon < 0.0 ? -epsilon : epsilon)) {
            return -1;
          }
        } else if (myNumber > 0.0) {
          double epsilon;
          if (myNumber < -3.9999999999999956E14 || myNumber > 3.9999999999999956E14) {
            epsilon = -0.0999999999999999;
            if (myNumber > -3.9999999999999956E14) {
              epsilon = myNumber <= 3.9999999999999956E14 ? myNumber * 2.5e-16 : 0.0999999999999999;
            }
          } else {
            epsilon = myNumber * 2.5e-16;
          }
          if (myNumber - 0.0 > (epsilon < 0.0 ? -epsilon : epsilon)) {
            return 1;
          }
        }
        return 0;
      }
    } else if (ci.type == 1) {
      if (type == 0) {
        if (emptySortFirst) {
          return 1;
        }
        double other = ci.number;
        if (other > 0.0) {
          if (other - 0.0 > 0.0) {
            return -1;
          }
        } else if (other < 0.0 && 0.0 - other > 0.0) {
          return 1;
        }
        return 0;
      }
    } else if (type == 2) {
      if (ci.type == 2) {
        // textContent goes to compareText as its ignoreCase flag.
        return text.compareText(group, ci.text, textContent);
      }
      if (ci.type == 0) {
        if (emptySortFirst) {
          return -1;
        }
        if (text.length > 0) {
          return 1;
        }
        return 0;
      }
    } else if (ci.type == 2) {
      if (type == 0) {
        if (emptySortFirst) {
          return 1;
        }
        if (ci.text.length > 0) {
          return -1;
        }
        return 0;
      }
    } else if ((type == 3 && ci.type == 3)
        || (type == 4 && ci.type == 4)) {
      if (number < ci.number) {
        return -1;
      }
      if (number > ci.number) {
        return 1;
      }
      return 0;
    } else if (emptySortFirst) {
      if (type == 0) {
        if (ci.type == 0) {
          return 0;
        }
        return 1;
      }
      if (ci.type == 0) {
        return -1;
      }
    }
    // Kinds not handled above order empty, number, text, boolean, error; a number is therefore
    // below any text.
    if (type < ci.type) {
      return -1;
    }
    if (type > ci.type) {
      return 1;
    }
    return 0;
  }

  /**
   * Maps the codes 0, 7, 15, 23, 29 and 36 to the indices 1 to 6, and every other code to 7.
   */
  public static short codeToIndex(int code) {
    byte idx;
    switch (code) {
      case 0:
        idx = 1;
        break;
      case 7:
        idx = 2;
        break;
      case 15:
        idx = 3;
        break;
      case 23:
        idx = 4;
        break;
      case 29:
        idx = 5;
        break;
      case 36:
        idx = 6;
        break;
      default:
        idx = 7;
        break;
    }
    return idx;
  }

  /**
   * Only the value is taken; copyInfo is not used here.
   */
  public void copy(Obj oFrom, CopyInfo copyInfo) throws F1Exception {
    assign((CellValue) oFrom);
  }

  /**
   * Takes the value of ci; a kind of cell that keeps more than its value overrides this.
   */
  public void assign(CellValue ci) {
    setValue(ci);
  }

  /**
   * Makes this value a copy of ci's type, number and text.
   */
  public void setValue(CellValue ci) {
    type = ci.type;
    // For a non-text source, text keeps its buffer. For a text source, the existing buffer is
    // overwritten rather than shared with ci.
    if (type != 2) {
      number = ci.number;
    } else {
      if (text != null) {
        text.copyFrom(ci.text);
      } else {
        text = new BaseFormat(ci.text);
      }
    }
  }

  /**
   * The reverse of codeToIndex; any index outside 1 to 6 gives 42, which codeToIndex turns back
   * into 7.
   */
  public static short indexToCode(short idx) {
    short code;
    switch (idx) {
      case 1:
        code = 0;
        break;
      case 2:
        code = 7;
        break;
      case 3:
        code = 15;
        break;
      case 4:
        code = 23;
        break;
      case 5:
        code = 29;
        break;
      case 6:
        code = 36;
        break;
      default:
        code = 42;
        break;
    }
    return code;
  }

  public double numberValue(Group group) {
    // Converts a copy in the group's scratch value, so this value keeps its type. A failed
    // conversion gives 0.
    CellValue tmp = group.tmpValue;
    tmp.assign(this);
    return tmp.toNumber(group) ? tmp.number : 0.0;
  }

  public boolean equalsValue(CellValue ci) {
    if (type != ci.type) {
      return false;
    }
    // Exact equality, with none of the tolerance that compareWithOptions applies to numbers.
    if (type == 2) {
      return text.sameAs(ci.text);
    }
    if (number != ci.number) {
      return false;
    }
    return true;
  }

  public void writeNumberBytes(byte[] data, int offset) {
    DecimalMath.putDouble(number, data, offset);
  }

  public BaseFormat toTextBuffer(Group group) {
    // A text value returns its own buffer, not a copy. Any other kind is formatted into the stored
    // buffer when one exists, otherwise into a new one.
    BaseFormat buf = text;
    if (buf == null) {
      buf = new BaseFormat();
    }
    if (type != 2) {
      formatInto(buf, group);
    }
    return buf;
  }

  public short shortValue() {
    // Truncates toward zero, as the int cast does.
    return (short) (int) number;
  }

  // tries each localized error text in turn and stores the first that matches
  public boolean matchErrorText(FormatParser fp) {
    // Index 8 is tried as well, unlike in parseNumber's error match.
    for (short idx = 1; idx < 9; idx++) {
      if (fp.matchText(getLocalizedString(idx, null, fp.weightTable.m_lcidUI).weights)) {
        setErrorCode(idx);
        return true;
      }
    }
    return false;
  }

  public final boolean isEmpty() {
    if (type != 0) {
      return false;
    }
    return true;
  }

  public boolean isFormatted() {
    return false;
  }

  public final boolean isLogical() {
    if (type != 3) {
      return false;
    }
    return true;
  }

  public final boolean isNumber() {
    if (type != 1) {
      return false;
    }
    return true;
  }

  public final boolean isText() {
    if (type != 2) {
      return false;
    }
    return true;
  }

  /**
   * Numbers and booleans are true when nonzero. Text is true only when it equals the group's true
   * text, ignoring case. Empty and error values are false.
   */
  public final boolean isTrueValue(Group group, boolean exact) {
    if (type != 3 && type != 1) {
      if (type == 2 && text.compareText(group, group.m_stTrue, true) == 0) {
        return true;
      }
      return false;
    }
    if (number == 0.0) {
      return false;
    }
    return true;
  }

  /**
   * size is used only when a new buffer is made; an existing one is emptied and reused.
   */
  public BaseFormat allocateText(int size) {
    if (text == null) {
      text = new BaseFormat(size);
    } else {
      text.clear();
    }
    type = 2;
    return text;
  }

  public boolean toNumber(Group group) {
    // Empty and boolean values become numbers and keep their number: 0 for empty, 0 or 1 for a
    // boolean. Text that does not parse becomes error index 3, an error stays as it was, and both
    // return false. Text that reads as a true or false text becomes a boolean.
    if (type != 1) {
      if (type != 3 && type != 0) {
        if (type != 2 || !parseText(group, text, null)) {
          if (type != 4) {
            setErrorCode((short) 3);
          }
          return false;
        }
        return true;
      }
      type = 1;
    }
    return true;
  }

  public int compareAt(int position, Group group, CellValue ci, boolean emptySortFirst, boolean textContent) {
    if (type != 2 || ci.type != 2) {
      // Only texts have later passes; any other pair is decided on pass 0 and ties on the later
      // passes.
      if (position == 0) {
        return compareWithOptions(group, ci, emptySortFirst, textContent);
      }
      return 0;
    }
    return text.compareTextAt(position, group, ci.text, textContent);
  }

  public final double getNumber() {
    return number;
  }

  public double asNumber(Group group) {
    return type == 1 ? number : numberValue(group);
  }

  public boolean encodeAsInts(int[] ints) {
    if (type == 1) {
      // When the low 34 bits of the double are zero, the high word alone holds the value with its
      // two low bits clear, as for 5.0, which gives 0x40140000.
      long intValue = Double.doubleToLongBits(number);
      if ((intValue & 0x3ffffffffL) == 0L) {
        ints[0] = (int) (intValue >>> 32);
        return true;
      }
      // Otherwise an integer that fits in 30 bits is shifted left by 2 and tagged with 2, keeping
      // the sign bit. For example, 123456789 gives 493827158, and shifting that back gives
      // 123456789 again. 0.1 fails this check and the method returns false.
      int xmlSpacePreserve = (int) number;
      int attribute = xmlSpacePreserve & 0x80000000 | xmlSpacePreserve << 2 | 2;
      if (attribute >> 2 == number) {
        ints[0] = attribute;
        return true;
      }
    }
    return false;
  }

  public short getErrorCode() {
    return indexToCode((short) (int) number);
  }

  public boolean formatWith(FormatBuffer buffer, Group group) {
    // getFormat returns null here, so plain formatting is used unless a kind of cell supplies
    // options.
    FormatOptions fopt = getFormat();
    if (fopt != null) {
      return fopt.format(group, this, buffer);
    }
    formatInto((BaseFormat) buffer, group);
    return true;
  }

  public boolean isTruthy(Group group) {
    // Other kinds go through numberValue: text "0" and text that does not parse are false, and an
    // error converts to 0, so it is false too.
    if (type != 3 && type != 1) {
      if (numberValue(group) == 0.0) {
        return false;
      }
      return true;
    }
    if (number == 0.0) {
      return false;
    }
    return true;
  }

  public void formatInto(BaseFormat buffer, Group group) {
    // formatTo appends, so the buffer is emptied first.
    buffer.clear();
    formatTo(buffer, group, group.getBasicLocaleInfo());
  }

  public FormatOptions getFormat() {
    return null;
  }

  public void formatTo(BaseFormat buffer, Group group, BasicLocaleInfo localeInfo) {
    switch (type) {
      case 1:
        group.append(number, buffer, localeInfo.m_ctDecimalSeparator);
        break;
      case 2:
        BaseFormat t = text;
        char[] s = t.chars;
        int len = t.length;
        buffer.ensureCapacity(len);
        arraycopy(s, 0, buffer.chars, buffer.length, len);
        buffer.length += len;
        break;
      case 3:
        // Any nonzero number counts as true.
        boolean b = number == 0.0 ? false : true;
        if (!isFormatted()) {
          buffer.append(b ? group.m_stTrue : group.m_stFalse);
        } else {
          buffer.append(b ? "1" : "0");
        }
        break;
      case 4:
        buffer.append(getLocalizedString((short)(int) number, group, localeInfo.m_lcidUI));
        break;
    }
  }

  /**
   * Works on char weights, with a 0 weight marking the end. Values 43, 45 and 40 are '+', '-' and
   * '(', and 48 to 57 are the digits. errorCode[0] gets a code chosen by the shape of the input: 6
   * for currency, 11 for an exponent, 9 or 10 for a percent, and so on.
   */
  private boolean parseNumber(Group group, FormatParser fp, short[] errorCode) {
    BasicLocaleInfo info = group.getBasicLocaleInfo();
    LocaleObj locale = fp.weightTable;
    short decimal = info.m_ctDecimalSeparator.weight;
    short grouping = info.m_ctThousandsSeparator.weight;
    short sign = 0;
    short er = 0;
    int start = fp.pos;
    fp.skipSpaces();
    short c = fp.weights[fp.pos++];
    if (c == 43 || c == 45 || c == 40) {
      sign = c;
      c = fp.weights[fp.pos++];
    }
    // A currency symbol may stand before the digits, with the sign before or after it.
    if (c > 57 || c < 48) {
      if (fp.skipAndMatch(info.m_stCurrencySymbol, -1)) {
        er = 6;
        c = fp.weights[fp.pos++];
        if (sign == 0 && (c == 43 || c == 45 || c == 40)) {
          sign = c;
          c = fp.weights[fp.pos++];
        }
      }
    }
    // Steps back so that readNumber starts at the first digit.
    fp.pos--;
    if (fp.readNumber(grouping, decimal)) {
      if (sign == 45 || sign == 40) {
        fp.value = -fp.value;
      }
      if (fp.hasExponent) {
        er = 11;
      }
      c = fp.weights[fp.pos++];
      if (c != 0) {
        // A leading '(' must be closed by ')', after which the value stays negative; for example,
        // "(1,234)" gives -1234 with grouping code 3.
        if (sign != 0 && sign == 40 && c == 41) {
          sign = 0;
          c = fp.weights[fp.pos++];
        }
        // A percent divides by 100, so "50%" gives 0.5. A percent together with a currency symbol
        // fails the whole parse at once, without trying the other forms.
        if (c == 37) {
          if (er != 0) {
            return false;
          }
          er = fp.hasDot ? (short) 10 : (short) 9;
          c = fp.weights[fp.pos++];
          fp.value /= 100.0;
        } else if (fp.skipAndMatch(info.m_stCurrencySymbol, -1)) {
          if (er != 0) {
            return false;
          }
          er = 6;
          c = fp.weights[fp.pos++];
        }
        if (sign == 40) {
          if (c != 41) {
            return false;
          }
          c = fp.weights[fp.pos++];
        }
        fp.pos--;
        fp.skipSpaces();
      }
      // The number must be followed by the end of the text, after optional spaces.
      if (c == 0 || fp.weights[fp.pos++] == 0) {
        if (fp.hasDot && er == 6) {
          er = 8;
        } else if (fp.groupSeen && er == 0) {
          er = fp.hasDot ? (byte) 4 : (byte) 3;
        }
        if (er != 0 && errorCode != null) {
          errorCode[0] = er;
        }
        double d = fp.value;
        type = 1;
        number = d;
        return true;
      }
    }
    // Not a plain number: the same text is tried again, from its start, as a true or false text.
    fp.pos = start;
    if (fp.matchExact(group.m_stTrue.weights)) {
      type = 3;
      number = 1.0;
      return true;
    }
    if (fp.matchExact(group.m_stFalse.weights)) {
      type = 3;
      number = 0.0;
      return true;
    }
    // Only text starting with '#' is matched against the error texts for indices 1 to 7.
    if (fp.weights[fp.pos] == 35) {
      for (int i = 1; i < 9; i++) {
        if (i != 8 && fp.matchExact(getLocalizedString((short) i, group, locale.m_lcidUI).weights)) {
          setErrorCode((short) i);
          return true;
        }
      }
    }
    // mixed fraction: a minus sign, digits, blank, digits, '/', digits
    fp.skipSpaces();
    int off = fp.pos;
    c = fp.weights[fp.pos];
    if (c == 45) {
      c = fp.weights[++fp.pos]; // readNumber takes the sign from off
    }
    if (c <= 57 && c >= 48) {
      do {
        c = fp.weights[++fp.pos];
        if (c > 57 || c < 48) {
          // A plain or ideographic space must follow the whole part.
          char nextChar = fp.pos < fp.length ? fp.chars[fp.pos++] : 0;
          if (nextChar != ' ' && nextChar != 12288) {
            break;
          }
          fp.skipSpaces();
          int off2 = fp.pos;
          c = fp.weights[fp.pos];
          if (c > 57 || c < 48) {
            break;
          }
          do {
            c = fp.weights[++fp.pos];
            if (c > 57 || c < 48) {
              break;
            }
          } while (true);
          fp.skipSpaces();
          if (fp.weights[fp.pos++] != 47) {
            break;
          }
          fp.skipSpaces();
          int off3 = fp.pos;
          c = fp.weights[fp.pos];
          if (c > 57 || c < 48) {
            break;
          }
          do {
            c = fp.weights[++fp.pos];
            if (c > 57 || c < 48) {
              break;
            }
          } while (true);
          fp.skipSpaces();
          if (fp.weights[fp.pos++] != 0) {
            break;
          }
          // All three parts are read again from their start offsets, without grouping. For
          // example, "-1 1/2" gives -1 - 0.5 = -1.5, with code 12 since the denominator is below
          // 10. A zero denominator falls through to the date attempt.
          fp.pos = off;
          if (fp.readNumber((short) 48, decimal)) {
            double intPart = fp.value;
            fp.pos = off2;
            if (fp.readNumber((short) 48, decimal)) {
              double numerator = fp.value;
              fp.pos = off3;
              if (fp.readNumber((short) 48, decimal)) {
                if (fp.value != 0.0) {
                  double fraction = numerator / fp.value;
                  if (intPart < 0.0) {
                    intPart -= fraction;
                  } else {
                    intPart += fraction;
                  }
                  type = 1;
                  number = intPart;
                  if (errorCode != null) {
                    errorCode[0] = fp.value < 10.0 ? (short) 12 : (short) 13;
                  }
                  return true;
                }
              }
            }
          }
          break;
        }
      } while (true);
    }
    fp.pos = start;
    // As a last try the text is read as a date or time in the group's locale, and its serial
    // number is stored.
    DateTime tmpDate = group.tmpDateTime;
    if (tmpDate.stringToDateTime(group, fp, errorCode)) {
      tmpDate.dateTimeToNumber();
      double numValue = tmpDate.m_nNumber;
      type = 1;
      number = numValue;
      return true;
    }
    return false;
  }

  public final void setEmpty() {
    // text is kept for reuse.
    type = 0;
    number = 0.0;
  }

  /**
   * Takes an index, like setErrorCode; setErrorFromCode converts a code first.
   */
  public void setError(int code) {
    type = 4;
    number = code;
  }

  public void setErrorCode(short code) {
    type = 4;
    number = code;
  }

  public void setErrorFromCode(int error) {
    setErrorCode(codeToIndex(error));
  }

  public void setText(String text) {
    if (this.text == null) {
      this.text = new BaseFormat(text);
    } else {
      this.text.setText(text);
    }
    type = 2;
  }

  public void setChar(char ch) {
    if (this.text == null) {
      this.text = new BaseFormat(ch);
    } else {
      BaseFormat txt = this.text;
      txt.length = 1;
      // An existing buffer is reused; it is replaced only when its array is empty.
      if (1 > txt.chars.length) {
        txt.chars = new char[1];
      }
      txt.chars[0] = ch;
    }
    type = 2;
  }

  public void setNumber(int value) {
    type = 1;
    number = value;
  }

  public void setText(BaseFormat buf) {
    if (text == null) {
      text = new BaseFormat(buf);
    } else {
      text.copyFrom(buf);
    }
    type = 2;
  }

  /**
   * Takes the rest of the parser's chars, from pos to its end.
   */
  public void setTextFromParser(FormatParser fp) {
    if (text == null) {
      text = new BaseFormat(fp.chars, fp.pos, fp.length - fp.pos);
    } else {
      BaseFormat txt = text;
      char[] chars = fp.chars;
      int from = fp.pos;
      int len = fp.length - fp.pos;
      txt.length = len;
      if (len > txt.chars.length) {
        txt.chars = new char[len];
      }
      if (len != 0) {
        arraycopy(chars, from, txt.chars, 0, len);
      }
    }
    type = 2;
  }

  public void setTextOrError(String text) {
    // A buffer that is absent or too short is made through setText, and any Throwable there turns
    // the value into error index 7. A large enough buffer is overwritten in place.
    if (this.text == null || this.text.length < (text.length())) {
      try {
        setText(text);
      } catch (Throwable anyT) {
        setErrorCode((short) 7);
      }
    } else {
      this.text.setText(text);
      type = 2;
    }
  }

  public void setZero() {
    type = 1;
    number = 0.0;
  }

  public boolean parseText(Group group, BaseFormat text, short[] errorCode) {
    // The parser is borrowed from the group and given back after the parse.
    FormatParser fp = group.getStringParser(text);
    boolean result = parseNumber(group, fp, errorCode);
    group.release(fp);
    return result;
  }

  public boolean parseWithParser(Group group, FormatParser fp, short[] errorCode) {
    FormatParser copy = group.getStringParser(fp);
    boolean result = parseNumber(group, copy, errorCode);
    group.release(copy);
    return result;
  }

  /**
   * Indices 1 to 7 read entries 40 to 46 of the pvt Resources table. Index 8 reads entry 164 and
   * any other index reads entry 165 of this package's Resources.
   */
  public static LocalizedText getLocalizedString(short errorCode, Group group, int locale) {
    WeightTable wt = WeightTable.forLocale(group, locale);
    int id;
    switch(errorCode) {
      case 1:
        id = 40;
        break;
      case 2:
        id = 41;
        break;
      case 3:
        id = 42;
        break;
      case 4:
        id = 43;
        break;
      case 5:
        id = 44;
        break;
      case 6:
        id = 45;
        break;
      case 7:
        id = 46;
        break;
      case 8:
        return Resources.getResources(group, locale).getWeightedString(wt, 164);
      default:
        return Resources.getResources(group, locale).getWeightedString(wt, 165);
    }
    return com.zenvarix.util.pvt.Resources.getResources(group, locale).getWeightedString(wt, id);
  }

  public String toString() {
    return super.toString();
  }
}
