/*
 * Holds one locale's date, time, number, currency and separator settings, and turns the currency
 * and sign settings into text around a formatted number. There are two output styles. The append*
 * methods write literal characters into a caller's buffer. The get* methods build
 * spreadsheet-style format codes, where literals are quoted or backslash-escaped and '_' reserves
 * a character's width. Prefix and suffix builders read the same flags, indexed 0 for positive and
 * 1 for negative values, so both ends of a number agree. cloneCurrency derives a copy with another
 * currency symbol.
 */
package com.zenvarix.util;

public class BasicLocaleInfo extends LocaleObj {
   public short m_eDateOrder;
   public CharSymbol m_ctDateSeparator;
   public short m_eDateTimeType;
   public boolean m_bDateSeparatorMismatch;
   public LocalizedText m_stAM;
   public LocalizedText m_stPM;
   public LocalizedText m_stAMPM;
   public CharSymbol m_ctTimeSeparator;
   public LocalizedText m_stCurrencySymbol;
   public CharSymbol m_ctDecimalSeparator;
   public CharSymbol m_ctThousandsSeparator;
   public int m_nCurrencyDecimalPlaces;
   /**
    * This array and the next are indexed by sign, 0 for positive and 1 for negative values, so
    * each needs at least two entries because the negative builders read index 1.
    */
   public boolean[] m_currencySymbolOnRight;
   public boolean[] m_currencySymbolSeparated;
   /**
    * When true the currency symbol sits outside the minus sign or parentheses, e.g. "$-5" rather
    * than "-$5".
    */
   public boolean m_bCurrencySymbolOutsideNegative;
   public boolean m_bNegativeOnRight;
   public boolean m_bNegativeParentheses;
   /**
    * With -1, finalizeCurrencySymbol quotes the symbol. With 0 or more it emits a bracketed
    * "[$...]" tag, and the number is appended only when it is positive.
    */
   protected int m_nCurrencyLocale = -1;
   public CharSymbol m_ctUserEscape;
   public CharSymbol m_ctAutoFillSeparator;
   public CharSymbol m_ctListSeparator;
   public CharSymbol m_ctArrayColSeparator;
   public CharSymbol m_ctArrayRowSeparator;
   public boolean m_bA4Paper;
   public boolean m_bMetric;
   /**
    * Type id drawn once when the class loads and passed to LocaleObj by the public constructor;
    * subclasses use the protected constructor to pass their own id.
    */
   private static int s_nObjType = LocaleObj.getNextObjType();
   public static final short eDateOrderMdy = 0;
   public static final short eDateOrderDmy = 1;
   public static final short eDateOrderYmd = 2;
   public static final short eDateTimeTypeDefault = 0;
   public static final short eDateTimeTypeGerman = 1;
   public static final short eDateTimeTypeHungarian = 2;
   public static final short eDateTimeTypeAlbanian = 3;
   public static final short eDateTimeTypeBulgarian = 4;
   public static final short eDateTimeTypePRC = 5;
   public static final short eDateTimeTypeTaiwan = 6;
   public static final short eDateTimeTypeCzech = 7;
   public static final short eDateTimeTypeJapanese = 8;
   public static final short eDateTimeTypeKorean = 9;
   public static final short eDateTimeTypeLatvian = 10;
   public static final short eDateTimeTypeSlovak = 11;

   public BasicLocaleInfo(int lcidFormat, int lcidUI) {
      super(s_nObjType, lcidFormat, lcidUI);
   }

   protected BasicLocaleInfo(int objType, int lcidFormat, int lcidUI) {
      super(objType, lcidFormat, lcidUI);
   }

   /**
    * Writes the literal symbol, plus one space when separated, only if the symbol goes left of the
    * number for this sign index; otherwise the buffer comes back unchanged.
    */
   public final BaseFormat appendCurrencyPrefix(BaseFormat buffer, int signIndex) {
      if (!this.m_currencySymbolOnRight[signIndex]) {
         buffer.append(this.m_stCurrencySymbol);
         if (this.m_currencySymbolSeparated[signIndex]) {
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = ' ';
         }
      }

      return buffer;
   }

   /**
    * Mirror of appendCurrencyPrefix: the space comes before the symbol, and only a right-side
    * symbol is written.
    */
   public final BaseFormat appendCurrencySuffix(BaseFormat buffer, int signIndex) {
      if (this.m_currencySymbolOnRight[signIndex]) {
         if (this.m_currencySymbolSeparated[signIndex]) {
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = ' ';
         }

         buffer.append(this.m_stCurrencySymbol);
      }

      return buffer;
   }

   /**
    * The symbol is written before or after the sign, never both, because the two currency branches
    * test opposite values of m_bCurrencySymbolOutsideNegative. With a left, unseparated "$",
    * outside gives "$-" and inside gives "-$". With parentheses the sign is "(", and a right-side
    * minus writes nothing here.
    */
   public final BaseFormat appendNegPrefix(BaseFormat buffer, boolean withCurrency) {
      if (withCurrency && this.m_bCurrencySymbolOutsideNegative && !this.m_currencySymbolOnRight[1]) {
         buffer.append(this.m_stCurrencySymbol);
         if (this.m_currencySymbolSeparated[1]) {
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = ' ';
         }
      }

      if (this.m_bNegativeParentheses) {
         buffer.ensureCapacity(1);
         buffer.chars[buffer.length++] = '(';
      } else if (!this.m_bNegativeOnRight) {
         buffer.ensureCapacity(1);
         buffer.chars[buffer.length++] = '-';
      }

      if (withCurrency && !this.m_bCurrencySymbolOutsideNegative && !this.m_currencySymbolOnRight[1]) {
         buffer.append(this.m_stCurrencySymbol);
         if (this.m_currencySymbolSeparated[1]) {
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = ' ';
         }
      }

      return buffer;
   }

   /**
    * Closes what appendNegPrefix opened: a right-side symbol inside the sign comes before ")" or
    * "-", and one outside comes after. With parentheses and an outside, separated, right-side "€",
    * the result is ") €".
    */
   public final BaseFormat appendNegSuffix(BaseFormat buffer, boolean withCurrency) {
      if (withCurrency && !this.m_bCurrencySymbolOutsideNegative && this.m_currencySymbolOnRight[1]) {
         if (this.m_currencySymbolSeparated[1]) {
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = ' ';
         }

         buffer.append(this.m_stCurrencySymbol);
      }

      if (this.m_bNegativeParentheses) {
         buffer.ensureCapacity(1);
         buffer.chars[buffer.length++] = ')';
      } else if (this.m_bNegativeOnRight) {
         buffer.ensureCapacity(1);
         buffer.chars[buffer.length++] = '-';
      }

      if (withCurrency && this.m_bCurrencySymbolOutsideNegative && this.m_currencySymbolOnRight[1]) {
         if (this.m_currencySymbolSeparated[1]) {
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = ' ';
         }

         buffer.append(this.m_stCurrencySymbol);
      }

      return buffer;
   }

   /**
    * Builds a new instance for the same locale ids. It carries over the AM/PM text, time
    * separator, number, list and paper settings, and replaces the currency symbol, decimal places,
    * separation flags and currency locale. The on-right array is the same object as this
    * instance's, while the separation array is new, ordered positive then negative.
    */
   public final BasicLocaleInfo cloneCurrency(LocalizedText currencySymbol, int currencyDecimalPlaces, boolean positiveSeparated, boolean negativeSeparated, int currencyLocale) {
      BasicLocaleInfo info = new BasicLocaleInfo(this.m_lcidFormat, this.m_lcidUI);
      info.m_stAMPM = this.m_stAMPM;
      info.m_ctTimeSeparator = this.m_ctTimeSeparator;
      info.m_stCurrencySymbol = currencySymbol;
      info.m_ctDecimalSeparator = this.m_ctDecimalSeparator;
      info.m_ctThousandsSeparator = this.m_ctThousandsSeparator;
      info.m_nCurrencyDecimalPlaces = currencyDecimalPlaces;
      info.m_currencySymbolOnRight = this.m_currencySymbolOnRight;
      info.m_currencySymbolSeparated = new boolean[2];
      info.m_currencySymbolSeparated[0] = positiveSeparated;
      info.m_currencySymbolSeparated[1] = negativeSeparated;
      info.m_bCurrencySymbolOutsideNegative = this.m_bCurrencySymbolOutsideNegative;
      info.m_bNegativeOnRight = this.m_bNegativeOnRight;
      info.m_bNegativeParentheses = this.m_bNegativeParentheses;
      info.m_nCurrencyLocale = currencyLocale;
      // the escape character must not collide with the new currency symbol
      if (this.m_ctUserEscape.weight == currencySymbol.weights[0]) {
         // When the current escape's weight is 92 the replacement is '!', otherwise '\\'; the new
         // CharSymbol is built with the UI locale's weight table.
         WeightTable table = WeightTable.forLocale(null, this.m_lcidUI);
         info.m_ctUserEscape = new CharSymbol(table, this.m_ctUserEscape.weight == 92 ? '!' : '\\');
      } else {
         info.m_ctUserEscape = this.m_ctUserEscape;
      }

      info.m_ctAutoFillSeparator = this.m_ctAutoFillSeparator;
      info.m_ctListSeparator = this.m_ctListSeparator;
      info.m_ctArrayColSeparator = this.m_ctArrayColSeparator;
      info.m_ctArrayRowSeparator = this.m_ctArrayRowSeparator;
      info.m_bA4Paper = this.m_bA4Paper;
      info.m_bMetric = this.m_bMetric;
      return info;
   }

   /**
    * Writes the symbol in format-code form. For "$", m_nCurrencyLocale -1 gives "\"$\"" as a
    * quoted literal, 0 gives "[$$]" and 42 gives "[$$-42]".
    */
   protected final void finalizeCurrencySymbol(BaseFormat buffer) {
      if (this.m_nCurrencyLocale < 0) {
         buffer.ensureCapacity(1);
         buffer.chars[buffer.length++] = '"';
      } else {
         buffer.append("[$");
      }

      buffer.append(this.m_stCurrencySymbol);
      if (this.m_nCurrencyLocale < 0) {
         buffer.ensureCapacity(1);
         buffer.chars[buffer.length++] = '"';
      } else {
         if (this.m_nCurrencyLocale > 0) {
            buffer.ensureCapacity(1);
            buffer.chars[buffer.length++] = '-';
            buffer.appendInt(this.m_nCurrencyLocale);
         }

         buffer.ensureCapacity(1);
         buffer.chars[buffer.length++] = ']';
      }

   }

   /**
    * Accounting codes reserve the width of the sign character ahead of "* ": "(" when negatives
    * use parentheses and "-" otherwise, so positive and negative amounts line up.
    */
   public final BaseFormat getAccountingAlignPrefix() {
      return new BaseFormat(this.m_bNegativeParentheses ? "_(* " : "_-* ");
   }

   public final BaseFormat getAccountingAlignSuffix() {
      return new BaseFormat(this.m_bNegativeParentheses ? "_)" : "_-");
   }

   /**
    * Yields one '0' per currency decimal place, e.g. 2 gives "00"; 0 gives an empty result because
    * the loop test fails at once.
    */
   public final BaseFormat getCurrencyDigitsStr() {
      BaseFormat result = new BaseFormat();
      int remaining = this.m_nCurrencyDecimalPlaces;

      for(result.ensureCapacity(remaining); remaining-- > 0; result.chars[result.length++] = '0') {
      }

      return result;
   }

   /**
    * Format-code counterpart of appendCurrencyPrefix. The separating space is emitted as a
    * backslash-escaped space so that it reads as literal text.
    */
   public final BaseFormat getCurrencyPrefix(int signIndex) {
      BaseFormat result = new BaseFormat();
      if (!this.m_currencySymbolOnRight[signIndex]) {
         this.finalizeCurrencySymbol(result);
         if (this.m_currencySymbolSeparated[signIndex]) {
            result.append("\\ ");
         }
      }

      return result;
   }

   /**
    * With asSpacers the symbol is replaced by toSpacers output, so its width is kept but nothing
    * is shown. The escaped separating space is written in both modes, e.g. a separated right-side
    * "kr" as spacers gives backslash-space then "_k_r".
    */
   public final BaseFormat getCurrencySuffix(int signIndex, boolean asSpacers) {
      BaseFormat result = new BaseFormat();
      if (this.m_currencySymbolOnRight[signIndex]) {
         if (this.m_currencySymbolSeparated[signIndex]) {
            result.append("\\ ");
         }

         if (asSpacers) {
            BaseFormat spacers = this.toSpacers(this.m_stCurrencySymbol);
            char[] chars = spacers.chars;
            int count = spacers.length;
            result.ensureCapacity(count);
            Obj.arraycopy(chars, 0, result.chars, result.length, count);
            result.length += count;
         } else {
            this.finalizeCurrencySymbol(result);
         }
      }

      return result;
   }

   /**
    * The two currency blocks are exclusive: accounting or an outside symbol puts the symbol before
    * "* " and the sign, otherwise it follows the sign. Accounting always writes a left sign and
    * ignores m_bNegativeOnRight. Accounting with parentheses and a quoted left "$" gives _("$"* \(
    * .
    */
   public final BaseFormat getNegPrefix(boolean accounting, boolean withCurrency) {
      BaseFormat result = new BaseFormat();
      if (accounting) {
         result.append(this.m_bNegativeParentheses ? "_(" : "_-");
      }

      BaseFormat part;
      char[] chars;
      int count;
      if (withCurrency && (accounting || this.m_bCurrencySymbolOutsideNegative)) {
         part = this.getCurrencyPrefix(1);
         chars = part.chars;
         count = part.length;
         result.ensureCapacity(count);
         Obj.arraycopy(chars, 0, result.chars, result.length, count);
         result.length += count;
      }

      if (accounting) {
         result.append("* ");
      }

      if (this.m_bNegativeParentheses) {
         result.append("\\(");
      } else if (accounting || !this.m_bNegativeOnRight) {
         result.append("\\-");
      }

      if (withCurrency && !accounting && !this.m_bCurrencySymbolOutsideNegative) {
         part = this.getCurrencyPrefix(1);
         chars = part.chars;
         count = part.length;
         result.ensureCapacity(count);
         Obj.arraycopy(chars, 0, result.chars, result.length, count);
         result.length += count;
      }

      return result;
   }

   /**
    * Exactly one currency-suffix block runs, since the two conditions are complements. Without
    * currency they still add spacers for a right-side symbol, so widths match the currency form.
    * Accounting without parentheses ends in "_-", the same reservation getPosSuffix adds.
    */
   public final BaseFormat getNegSuffix(boolean accounting, boolean withCurrency) {
      BaseFormat result = new BaseFormat();
      BaseFormat part;
      char[] chars;
      int count;
      if (accounting || !this.m_bCurrencySymbolOutsideNegative) {
         part = this.getCurrencySuffix(1, !withCurrency);
         chars = part.chars;
         count = part.length;
         result.ensureCapacity(count);
         Obj.arraycopy(chars, 0, result.chars, result.length, count);
         result.length += count;
      }

      if (this.m_bNegativeParentheses) {
         result.append("\\)");
      } else if (accounting) {
         result.append("_-");
      } else if (this.m_bNegativeOnRight) {
         result.append("\\-");
      }

      if (this.m_bCurrencySymbolOutsideNegative && !accounting) {
         part = this.getCurrencySuffix(1, !withCurrency);
         chars = part.chars;
         count = part.length;
         result.ensureCapacity(count);
         Obj.arraycopy(chars, 0, result.chars, result.length, count);
         result.length += count;
      }

      return result;
   }

   public static int getObjType() {
      return s_nObjType;
   }

   /**
    * Positive counterpart of getNegPrefix, using index 0 and no sign; accounting keeps the "_(" or
    * "_-" reservation so positives align with negatives.
    */
   public final BaseFormat getPosPrefix(boolean accounting, boolean withCurrency) {
      BaseFormat result = new BaseFormat();
      if (accounting) {
         result.append(this.m_bNegativeParentheses ? "_(" : "_-");
      }

      BaseFormat part;
      char[] chars;
      int count;
      if (withCurrency) {
         part = this.getCurrencyPrefix(0);
         chars = part.chars;
         count = part.length;
         result.ensureCapacity(count);
         Obj.arraycopy(chars, 0, result.chars, result.length, count);
         result.length += count;
      }

      if (accounting) {
         result.append("* ");
      }

      return result;
   }

   /**
    * Where a negative would end in ")" or a right-side "-", positives reserve that width with "_)"
    * or "_-", and accounting always reserves one. As in getNegSuffix, exactly one currency-suffix
    * block runs.
    */
   public final BaseFormat getPosSuffix(boolean accounting, boolean withCurrency) {
      BaseFormat result = new BaseFormat();
      BaseFormat part;
      char[] chars;
      int count;
      if (accounting || !this.m_bCurrencySymbolOutsideNegative) {
         part = this.getCurrencySuffix(0, !withCurrency);
         chars = part.chars;
         count = part.length;
         result.ensureCapacity(count);
         Obj.arraycopy(chars, 0, result.chars, result.length, count);
         result.length += count;
      }

      if (this.m_bNegativeParentheses) {
         result.append("_)");
      } else if (accounting || this.m_bNegativeOnRight) {
         result.append("_-");
      }

      if (this.m_bCurrencySymbolOutsideNegative && !accounting) {
         part = this.getCurrencySuffix(0, !withCurrency);
         chars = part.chars;
         count = part.length;
         result.ensureCapacity(count);
         Obj.arraycopy(chars, 0, result.chars, result.length, count);
         result.length += count;
      }

      return result;
   }

   // Each character is prefixed with '_' so that it only reserves its width.
   protected final BaseFormat toSpacers(LocalizedText text) {
      // Each source character yields two output characters, so "kr" becomes "_k_r" and empty text
      // gives an empty result.
      BaseFormat result = new BaseFormat();

      for(int index = 0; index < text.chars.length; ++index) {
         result.ensureCapacity(1);
         result.chars[result.length++] = '_';
         char c = text.chars[index];
         result.ensureCapacity(1);
         result.chars[result.length++] = c;
      }

      return result;
   }
}
