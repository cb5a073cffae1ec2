/*
 * Resolves locale ids to cached locale objects and fills new ones with neutral settings. Each
 * getter replaces a zero id with the JVM default and looks in the group's cache, or in this
 * factory's own cache when there is no group. On a miss it builds the object, fills it and stores
 * it where it looked. Basic infos go through initBasicLocaleInfo; extended infos add
 * initExtendedLocaleInfo, which takes month and day names from the JVM and then builds the
 * built-in value formats and the sorted token and input format tables. The protected init hooks
 * can be overridden, and any Throwable they throw drops back to the neutral defaults.
 */
package com.zenvarix.util;

import java.text.DateFormatSymbols;

/**
 * The default locale info factory. It gives the settings of the internal locales (API, file and
 * init locales): the neutral formats, with '.' decimals, ',' thousands, month/day/year dates and
 * AM/PM times. LocaleInfoFactoryImpl_2 reads a regional locale's settings from the JVM and falls
 * back on these where it fails. Locale infos are cached by the group and, for calls without a
 * group, here.
 */
public class LocaleInfoFactoryImpl implements LocaleInfoFactory {
  /** The code pages this factory converts through java.nio.charset. */
  private static final short[] s_codePages = {
    Locale.eCodePageWinThai, Locale.eCodePageWinJapanese, Locale.eCodePageWinChineseSimplified,
    Locale.eCodePageWinKorean, Locale.eCodePageWinChineseTraditional, Locale.eCodePageUTF16LE,
    Locale.eCodePageUTF16BE, Locale.eCodePageWinCentralEurope, Locale.eCodePageWinCyrillic,
    Locale.eCodePageWinWestern, Locale.eCodePageWinGreek, Locale.eCodePageWinTurkish,
    Locale.eCodePageWinHebrew, Locale.eCodePageWinArabic, Locale.eCodePageWinBaltic,
    Locale.eCodePageWinVietnamese, Locale.eCodePageWinJohab, Locale.eCodePageUTF8
  };

  /** Number of built-in value formats; user formats take the indices from here on. */
  private static final int kValueFormatCount = 164;

  /** The built-in formats whose text depends on the locale, so files carry them. */
  private static final byte[] s_valueFormatsToWrite = {5, 6, 7, 8, 42, 41, 44, 43};

  /**
   * Used only for calls made without a group; a group keeps its own locale objects.
   */
  private final LocaleObjCache m_cache = new LocaleObjCache(8);
  /**
   * Zero means not yet worked out; getDefault fills it on first use.
   */
  private int m_nDefault;

  /** The JVM's default locale as a locale id. */
  public int getDefault() {
    // Computed once and kept, so later changes to the JVM default locale are not seen.
    if (m_nDefault == 0) {
      java.util.Locale locale = java.util.Locale.getDefault();
      // A JVM locale whose language code has fewer than two letters gives 0 here.
      int lcid = locale.getLanguage().length() >= 2 ? Locale.makeLocaleID(locale.getLanguage(), locale.getCountry(), (short) 0) : 0;
      // Any id without language bits, including the 0 above, becomes English USA.
      m_nDefault = (lcid & Locale.kLocaleLanguageMask) == 0 ? Locale.lcidEnglishUSA : lcid;
    }
    return m_nDefault;
  }

  /**
   * Zero for either id means the JVM default, so a call with (0, 0) and a call with both default
   * ids share one cached object.
   */
  public BasicLocaleInfo getBasicLocaleInfo(Group group, int formatLcid, int uiLcid) {
    if (formatLcid == 0) {
      formatLcid = getDefault();
    }
    if (uiLcid == 0) {
      uiLcid = getDefault();
    }
    int type = BasicLocaleInfo.getObjType();
    BasicLocaleInfo info = (BasicLocaleInfo) findLocaleObj(group, type, formatLcid, uiLcid);
    if (info == null) {
      info = new BasicLocaleInfo(formatLcid, uiLcid);
      // The weight table comes from the UI locale, not the format locale, so every CharSymbol and
      // LocalizedText in the info is weighted for the UI language.
      initBasicLocaleInfo(WeightTable.forLocale(group, uiLcid), info);
      addLocaleObj(group, type, info);
    }
    return info;
  }

  public ExtendedLocaleInfo getExtendedLocaleInfo(Group group, int formatLcid, int uiLcid) {
    if (formatLcid == 0) {
      formatLcid = getDefault();
    }
    if (uiLcid == 0) {
      uiLcid = getDefault();
    }
    int type = ExtendedLocaleInfo.getObjType();
    // Cached under its own type, so a basic and an extended info for the same ids are separate
    // objects, each initialised by itself.
    ExtendedLocaleInfo info = (ExtendedLocaleInfo) findLocaleObj(group, type, formatLcid, uiLcid);
    if (info == null) {
      info = new ExtendedLocaleInfo(formatLcid, uiLcid);
      WeightTable table = WeightTable.forLocale(group, uiLcid);
      // Basic settings must come first: initExtendedLocaleInfo reads the date order, separators,
      // currency and AM/PM texts they set.
      initBasicLocaleInfo(table, info);
      initExtendedLocaleInfo(table, info);
      addLocaleObj(group, type, info);
    }
    return info;
  }

  public StringComparator getStringComparator(Group group, int comparatorLcid, int textLcid) {
    if (comparatorLcid == 0) {
      comparatorLcid = getDefault();
    }
    if (textLcid == 0) {
      textLcid = getDefault();
    }
    int type = StringComparator.getObjType();
    StringComparator comparator = (StringComparator) findLocaleObj(group, type, comparatorLcid, textLcid);
    if (comparator == null) {
      comparator = StringComparator.getStringComparator(group, comparatorLcid, textLcid);
      addLocaleObj(group, type, comparator);
    }
    return comparator;
  }

  public TextConverter getTextConverter(short codePage) {
    TextConverter converter;
    try {
      // Any Throwable from the localized lookup falls back to the base converter; either way the
      // converter is initialised with the normalized code page.
      converter = (TextConverter) Locale.createLocalizedInstance(TextConverter.class, codePage);
    } catch (Throwable t) {
      converter = new TextConverter();
    }
    converter.init(Locale.normalizeCodePage(codePage));
    return converter;
  }

  public short[] getInstalledCodePages() {
    // A copy, so callers cannot change the shared table.
    return s_codePages.clone();
  }

  public String getUIFont(int lcid) {
    // The same Java logical font name for every lcid; the two document font getters below likewise
    // ignore lcid.
    return "Dialog";
  }

  public String getDocFontSerif(int lcid) {
    return "Serif";
  }

  public String getDocFontSansSerif(int lcid) {
    return "SansSerif";
  }

  private LocaleObj findLocaleObj(Group group, int type, int formatLcid, int uiLcid) {
    // With a group, only the group's cache is searched, and a miss there returns null without
    // trying this factory's cache.
    LocaleObj obj = group == null ? null : group.getLocaleObj(type, formatLcid, uiLcid);
    if (obj == null && group == null) {
      obj = m_cache.get(type, formatLcid, uiLcid);
    }
    return obj;
  }

  private void addLocaleObj(Group group, int type, LocaleObj obj) {
    if (group != null) {
      group.addLocaleObj(obj);
    } else {
      m_cache.add(obj);
    }
  }

  /**
   * Fills the date, number and time settings through the init methods, each falling back on the
   * internal settings when it fails, then the separators and paper settings.
   */
  protected void initBasicLocaleInfo(WeightTable table, BasicLocaleInfo info) {
    try {
      // Each step is wrapped separately, so a failing override of one hook leaves the other two to
      // run and only that part falls back to the neutral values.
      initDateFormat(table, info, 0);
    } catch (Throwable t) {
      setDefaultDateFormat(table, info);
    }
    // Allocated before initNumberFormat so an override can write into them; the default path
    // allocates them again.
    info.m_currencySymbolOnRight = new boolean[2];
    info.m_currencySymbolSeparated = new boolean[2];
    try {
      initNumberFormat(table, info, 0);
    } catch (Throwable t) {
      setDefaultNumberFormat(table, info);
    }
    try {
      initTimeFormat(table, info, 0);
    } catch (Throwable t) {
      setDefaultTimeFormat(table, info);
    }
    // Must follow the number step, which sets the decimal separator. With a ',' decimal, lists use
    // ';', array columns '.' and rows ';'; with '.', lists and columns use ','.
    boolean comma = info.m_ctDecimalSeparator.ch == ',';
    info.m_ctUserEscape = new CharSymbol(table, '\\');
    info.m_ctAutoFillSeparator = new CharSymbol(table, ',');
    info.m_ctListSeparator = new CharSymbol(table, comma ? ';' : ',');
    info.m_ctArrayColSeparator = new CharSymbol(table, comma ? '.' : ',');
    info.m_ctArrayRowSeparator = new CharSymbol(table, ';');
    int country = info.m_lcidFormat & Locale.kLocaleCountryMask;
    boolean regional = (info.m_lcidFormat & Locale.kLocaleTypeMask) == Locale.kRegionalLocale;
    // Letter paper and non-metric units for the internal locales, for regional ids with no
    // country, and for the United States and Canada; every other regional locale gets A4 and
    // metric. For example, a regional id for Germany gives A4 and metric.
    boolean usLetter = !regional || country == 0 || country == Locale._lcidUnitedStates || Locale.getCountry(info.m_lcidFormat).equals("CA");
    info.m_bA4Paper = !usLetter;
    info.m_bMetric = !usLetter;
  }

  /**
   * Overridable hooks; the flags argument is not read by these defaults.
   */
  protected void initDateFormat(WeightTable table, BasicLocaleInfo info, int flags) throws Throwable {
    setDefaultDateFormat(table, info);
  }

  protected void initNumberFormat(WeightTable table, BasicLocaleInfo info, int flags) throws Throwable {
    setDefaultNumberFormat(table, info);
  }

  protected void initTimeFormat(WeightTable table, BasicLocaleInfo info, int flags) throws Throwable {
    setDefaultTimeFormat(table, info);
  }

  protected void initTimeFormatEx(WeightTable table, ExtendedLocaleInfo info, int flags) throws Throwable {
    // Neutral time style: one hour digit and AM/PM shown, after the time.
    info.m_nHourDigits = 1;
    info.m_bWantAMPM = true;
    info.m_bLeftAMPM = false;
  }

  private static void setDefaultDateFormat(WeightTable table, BasicLocaleInfo info) {
    info.m_eDateOrder = BasicLocaleInfo.eDateOrderMdy;
    info.m_ctDateSeparator = new CharSymbol(table, '/');
  }

  private static void setDefaultNumberFormat(WeightTable table, BasicLocaleInfo info) {
    info.m_ctThousandsSeparator = new CharSymbol(table, ',');
    info.m_ctDecimalSeparator = new CharSymbol(table, '.');
    info.m_stCurrencySymbol = new LocalizedText(table, "$");
    info.m_nCurrencyDecimalPlaces = 2;
    info.m_currencySymbolOnRight = new boolean[2];
    info.m_currencySymbolSeparated = new boolean[2];
    info.m_bCurrencySymbolOutsideNegative = false;
    info.m_bNegativeOnRight = false;
    info.m_bNegativeParentheses = true;
  }

  private static void setDefaultTimeFormat(WeightTable table, BasicLocaleInfo info) {
    info.m_ctTimeSeparator = new CharSymbol(table, ':');
    info.m_stAM = new LocalizedText(table, "AM");
    info.m_stPM = new LocalizedText(table, "PM");
    info.m_stAMPM = new LocalizedText(table, "AM/PM");
  }

  /**
   * The JVM locale of a locale id: the US one for the internal locales and the JVM default where
   * the id has no language.
   */
  private java.util.Locale javaLocaleOf(int lcid) {
    // Any id that is not regional maps to the US locale, so internal locales get English month and
    // day names.
    if ((lcid & Locale.kLocaleTypeMask) != Locale.kRegionalLocale) {
      return java.util.Locale.US;
    }
    String language = Locale.getLanguage(lcid);
    if (language == null || language.length() < 2) {
      return java.util.Locale.getDefault();
    }
    // Only the first two characters of the language are used, with the id's country.
    return new java.util.Locale(language.substring(0, 2), Locale.getCountry(lcid));
  }

  protected void initExtendedLocaleInfo(WeightTable table, ExtendedLocaleInfo info) {
    try {
      initTimeFormatEx(table, info, 0);
    } catch (Throwable t) {
      info.m_nHourDigits = 1;
      info.m_bWantAMPM = true;
      info.m_bLeftAMPM = false;
    }
    // Fixed digit counts here, whatever the time hook did.
    info.m_nMonthDigits = 1;
    info.m_nDayDigits = 1;
    info.m_nYearDigits = 2;

    DateFormatSymbols symbols = new DateFormatSymbols(javaLocaleOf(info.m_lcidFormat));
    // getMonths can carry a thirteenth empty entry, so only twelve are taken from index 0;
    // getWeekdays leaves index 0 empty with Sunday at 1, so day names are read from index 1.
    info.m_longMonthNames = texts(table, symbols.getMonths(), 0, 12);
    info.m_shortMonthNames = texts(table, symbols.getShortMonths(), 0, 12);
    info.m_longDayNames = texts(table, symbols.getWeekdays(), 1, 7);
    info.m_shortDayNames = texts(table, symbols.getShortWeekdays(), 1, 7);
    // The alternate names share the same arrays rather than copies.
    info.m_altLongDayNames = info.m_longDayNames;
    info.m_altShortDayNames = info.m_shortDayNames;

    // Order matters: the value formats need the separators, date order and currency settings, and
    // the input tables need the month names above and the AM/PM texts from the basic step.
    initValueFormats(info);
    initInputFormats(table, info);
  }

  private static LocalizedText[] texts(WeightTable table, String[] names, int first, int count) {
    LocalizedText[] result = new LocalizedText[count];
    for (int i = 0; i < count; i++) {
      result[i] = new LocalizedText(table, names[first + i]);
    }
    return result;
  }

  /**
   * The built-in value formats, indexed as the workbook file format numbers them. The currency and
   * accounting formats and the short date follow the locale's settings. The texts are written in
   * the init locale, in which the book parses them: its currency symbol stands for the locale's.
   */
  private void initValueFormats(ExtendedLocaleInfo info) {
    // Formats built from money show the init locale's currency symbol; those built from info
    // directly pass false for the currency and so carry no symbol.
    BasicLocaleInfo money = info.cloneCurrency(getBasicLocaleInfo(null, Locale.kInitLocale, Locale.kInitLocale).m_stCurrencySymbol,
        info.m_nCurrencyDecimalPlaces, info.m_currencySymbolSeparated[0], info.m_currencySymbolSeparated[1], -1);
    String[] formats = new String[kValueFormatCount];
    boolean[] hidden = new boolean[kValueFormatCount];
    boolean[] currency = new boolean[kValueFormatCount];
    // Every index starts as an empty, hidden format; setFormat clears the hidden flag, so only the
    // entries set through it are visible.
    for (int i = 0; i < kValueFormatCount; i++) {
      formats[i] = "";
      hidden[i] = true;
    }
    char sep = info.m_ctDateSeparator.ch;
    String date;
    // For example, day-month-year order with a '.' separator gives "d.m.yy"; any order other than
    // the two named cases takes month-day-year.
    switch (info.m_eDateOrder) {
    case BasicLocaleInfo.eDateOrderDmy: date = "d" + sep + "m" + sep + "yy"; break;
    case BasicLocaleInfo.eDateOrderYmd: date = "yy" + sep + "m" + sep + "d"; break;
    default: date = "m" + sep + "d" + sep + "yy"; break;
    }
    String d0 = "#,##0";
    String d2 = "#,##0." + info.getCurrencyDigitsStr().toString();
    // With zero or negative currency places, the two-decimal formats fall back to the integer
    // form.
    if (info.m_nCurrencyDecimalPlaces <= 0) {
      d2 = d0;
    }
    setFormat(formats, hidden, 0, "General");
    setFormat(formats, hidden, 1, "0");
    setFormat(formats, hidden, 2, "0.00");
    setFormat(formats, hidden, 3, "#,##0");
    setFormat(formats, hidden, 4, "#,##0.00");
    setFormat(formats, hidden, 5, currencyFormat(money, true, d0, false));
    setFormat(formats, hidden, 6, currencyFormat(money, true, d0, true));
    setFormat(formats, hidden, 7, currencyFormat(money, true, d2, false));
    setFormat(formats, hidden, 8, currencyFormat(money, true, d2, true));
    setFormat(formats, hidden, 9, "0%");
    setFormat(formats, hidden, 10, "0.00%");
    setFormat(formats, hidden, 11, "0.00E+00");
    setFormat(formats, hidden, 12, "# ?/?");
    setFormat(formats, hidden, 13, "# ??/??");
    setFormat(formats, hidden, 14, date);
    setFormat(formats, hidden, 15, "d-mmm-yy");
    setFormat(formats, hidden, 16, "d-mmm");
    setFormat(formats, hidden, 17, "mmm-yy");
    setFormat(formats, hidden, 18, "h:mm AM/PM");
    setFormat(formats, hidden, 19, "h:mm:ss AM/PM");
    setFormat(formats, hidden, 20, "h:mm");
    setFormat(formats, hidden, 21, "h:mm:ss");
    setFormat(formats, hidden, 22, date + " h:mm");
    // Fixed texts assigned directly, so they stay hidden; 23 to 26 are still marked as currency
    // below.
    formats[23] = "\"$\"#,##0_);\\(\"$\"#,##0\\)";
    formats[24] = "\"$\"#,##0_);[Red]\\(\"$\"#,##0\\)";
    formats[25] = "\"$\"#,##0.00_);\\(\"$\"#,##0.00\\)";
    formats[26] = "\"$\"#,##0.00_);[Red]\\(\"$\"#,##0.00\\)";
    formats[30] = "m/d/yy";
    formats[31] = "yyyy/m/d";
    formats[32] = "h:mm";
    formats[33] = "h:mm:ss";
    setFormat(formats, hidden, 37, currencyFormat(info, false, d0, false));
    setFormat(formats, hidden, 38, currencyFormat(info, false, d0, true));
    setFormat(formats, hidden, 39, currencyFormat(info, false, d2, false));
    setFormat(formats, hidden, 40, currencyFormat(info, false, d2, true));
    setFormat(formats, hidden, 41, accountingFormat(info, false, d0, ""));
    setFormat(formats, hidden, 42, accountingFormat(money, true, d0, ""));
    setFormat(formats, hidden, 43, accountingFormat(info, false, d2, "??"));
    setFormat(formats, hidden, 44, accountingFormat(money, true, d2, "??"));
    setFormat(formats, hidden, 45, "mm:ss");
    setFormat(formats, hidden, 46, "[h]:mm:ss");
    setFormat(formats, hidden, 47, "mm:ss.0");
    setFormat(formats, hidden, 48, "##0.0E+0");
    setFormat(formats, hidden, 49, "@");
    // Currency flags go to the formats built with a currency symbol and to the fixed dollar
    // formats.
    for (int i = 5; i <= 8; i++) {
      currency[i] = true;
    }
    for (int i = 23; i <= 26; i++) {
      currency[i] = true;
    }
    currency[42] = true;
    currency[44] = true;
    info.m_valueFormats = formats;
    info.m_valueFormatHidden = hidden;
    info.m_valueFormatIsCurrency = currency;
    // The shared static array is stored, not a copy.
    info.m_valueFormatsToWrite = s_valueFormatsToWrite;
  }

  private static void setFormat(String[] formats, boolean[] hidden, int index, String format) {
    formats[index] = format;
    hidden[index] = false;
  }

  /**
   * Two sections, positive;negative, with the negative one shown in red when red is true.
   */
  private static String currencyFormat(BasicLocaleInfo info, boolean withCurrency, String digits, boolean red) {
    return info.getPosPrefix(false, withCurrency).toString() + digits + info.getPosSuffix(false, withCurrency).toString()
      + ";" + (red ? "[Red]" : "")
      + info.getNegPrefix(false, withCurrency).toString() + digits + info.getNegSuffix(false, withCurrency).toString();
  }

  /**
   * Four sections: positive, negative, zero, and text. The zero section shows a quoted dash
   * followed by zeroDigits, and the text section is padded with "_x" space codes. These pad with
   * the widths of the parentheses when negatives use them, otherwise with the width of '-'.
   */
  private static String accountingFormat(BasicLocaleInfo info, boolean withCurrency, String digits, String zeroDigits) {
    String open = info.m_bNegativeParentheses ? "_(" : "_-";
    String close = info.m_bNegativeParentheses ? "_)" : "_-";
    return info.getPosPrefix(true, withCurrency).toString() + digits + info.getPosSuffix(true, withCurrency).toString()
      + ";" + info.getNegPrefix(true, withCurrency).toString() + digits + info.getNegSuffix(true, withCurrency).toString()
      + ";" + info.getPosPrefix(true, withCurrency).toString() + "\"-\"" + zeroDigits + info.getPosSuffix(true, withCurrency).toString()
      + ";" + open + "@" + close;
  }

  /**
   * The word tokens (month names and the AM and PM texts) and the input formats that
   * DateTime.stringToDateTime reads dates and times by. Both tables are sorted, the tokens by their
   * weights and the formats by the kinds of their elements, and each entry starts with the length
   * of the part it shares with the entry before, so a search can stop at the first entry that
   * sorts after the input.
   */
  private static void initInputFormats(WeightTable table, ExtendedLocaleInfo info) {
    // Each token is {weights, {shared length, type, value}}; months carry values 1 to 12, AM 0 and
    // PM 1.
    java.util.List<Object[]> tokens = new java.util.ArrayList<Object[]>();
    for (int i = 0; i < 12; i++) {
      addToken(tokens, info.m_longMonthNames[i], ExtendedLocaleInfo.eInputMonthName, i + 1);
      addToken(tokens, info.m_shortMonthNames[i], ExtendedLocaleInfo.eInputMonthName, i + 1);
    }
    addToken(tokens, info.m_stAM, ExtendedLocaleInfo.eInputAMPM, 0);
    addToken(tokens, info.m_stPM, ExtendedLocaleInfo.eInputAMPM, 1);
    // Weight arrays are compared element by element, and a prefix sorts before any longer array
    // that starts with it.
    java.util.Collections.sort(tokens, new java.util.Comparator<Object[]>() {
      public int compare(Object[] a, Object[] b) {
        short[] wa = (short[]) a[0];
        short[] wb = (short[]) b[0];
        int n = sharedLength(wa, wb);
        if (n < wa.length && n < wb.length) {
          return wa[n] - wb[n];
        }
        return wa.length - wb.length;
      }
    });
    int count = tokens.size();
    info.m_inputTokenData = new char[count][];
    info.m_inputTokenWeights = new short[count][];
    // Marks each slot empty before the first matching index is recorded.
    for (int i = 0; i < info.m_inputTokenIndexLatin1.length; i++) {
      info.m_inputTokenIndexLatin1[i] = -1;
    }
    short[] previous = new short[0];
    for (int index = 0; index < count; index++) {
      short[] weights = (short[]) tokens.get(index)[0];
      char[] data = (char[]) tokens.get(index)[1];
      // The first entry shares 0 with the empty start array.
      data[0] = (char) sharedLength(previous, weights);
      info.m_inputTokenData[index] = data;
      info.m_inputTokenWeights[index] = weights;
      // The slot is the first weight when it lies in 0..255, otherwise slot 256, so the index
      // array must hold at least 257 entries. Because the tokens are sorted, the first index
      // stored for a slot starts its run.
      int slot = weights[0] >= 0 && weights[0] < 256 ? weights[0] : 256;
      if (info.m_inputTokenIndexLatin1[slot] < 0) {
        info.m_inputTokenIndexLatin1[slot] = index;
      }
      previous = weights;
    }

    // Single-letter aliases for the element codes; sorting and sharing below compare only each
    // code's high byte.
    final char D = ExtendedLocaleInfo.eInputDayNumber;
    final char M = ExtendedLocaleInfo.eInputMonthNumber;
    final char Y = ExtendedLocaleInfo.eInputYearNumber;
    final char N = ExtendedLocaleInfo.eInputMonthName;
    final char S = ExtendedLocaleInfo.eInputDateSeparator;
    final char C = ExtendedLocaleInfo.eInputComma;
    final char H = ExtendedLocaleInfo.eInputHourNumber;
    final char I = ExtendedLocaleInfo.eInputMinuteNumber;
    final char E = ExtendedLocaleInfo.eInputSecondNumber;
    final char T = ExtendedLocaleInfo.eInputTimeSeparator;
    final char A = ExtendedLocaleInfo.eInputAMPM;
    java.util.List<char[]> formats = new java.util.ArrayList<char[]>();
    // The locale's own date orders are added first, followed by the orders accepted for every
    // locale.
    switch (info.m_eDateOrder) {
    case BasicLocaleInfo.eDateOrderDmy:
      addFormat(formats, 14, true, D, S, M, S, Y);
      addFormat(formats, 16, true, D, S, M);
      break;
    case BasicLocaleInfo.eDateOrderYmd:
      addFormat(formats, 14, true, Y, S, M, S, D);
      addFormat(formats, 16, true, M, S, D);
      break;
    default:
      addFormat(formats, 14, true, M, S, D, S, Y);
      addFormat(formats, 16, true, M, S, D);
      break;
    }
    addFormat(formats, 14, true, Y, S, M, S, D);
    addFormat(formats, 15, true, D, S, N, S, Y);
    addFormat(formats, 16, true, D, S, N);
    addFormat(formats, 17, true, N, S, Y);
    addFormat(formats, 15, true, N, D, C, Y);
    addFormat(formats, 16, true, N, D);
    addFormat(formats, 17, true, N, Y);
    addFormat(formats, 15, true, D, N, Y);
    addFormat(formats, 16, true, D, N);
    // Time formats pass false, so their result code has no 0x8000 date bit. The codes match the
    // built-in format indices, for example 21 for h:mm:ss.
    addFormat(formats, 20, false, H, T, I);
    addFormat(formats, 21, false, H, T, I, T, E);
    addFormat(formats, 18, false, H, T, I, A);
    addFormat(formats, 19, false, H, T, I, T, E, A);
    addFormat(formats, 18, false, H, A);
    addFormat(formats, 18, false, A, H, T, I);
    addFormat(formats, 19, false, A, H, T, I, T, E);
    // Compares element kinds from index 2 until one differs, or until a's closing 0 with equal
    // kinds gives 0. Collections.sort is stable, so formats that compare equal keep the order in
    // which they were added.
    java.util.Collections.sort(formats, new java.util.Comparator<char[]>() {
      public int compare(char[] a, char[] b) {
        for (int i = 2; ; i++) {
          int ka = a[i] & 0xff00;
          int kb = b[i] & 0xff00;
          if (ka != kb) {
            return ka - kb;
          }
          if (a[i] == 0) {
            return 0;
          }
        }
      }
    });
    info.m_inputFormats = new char[formats.size()][];
    char[] before = null;
    for (int i = 0; i < formats.size(); i++) {
      char[] format = formats.get(i);
      int shared = 0;
      // Counts the leading elements whose kind matches the previous format's, stopping at this
      // format's closing 0.
      while (before != null && format[shared + 2] != 0 && (format[shared + 2] & 0xff00) == (before[shared + 2] & 0xff00)) {
        shared++;
      }
      format[0] = (char) shared;
      info.m_inputFormats[i] = format;
      before = format;
    }
  }

  /** Adds a token unless it is empty or its weights are already there. */
  private static void addToken(java.util.List<Object[]> tokens, LocalizedText text, char type, int value) {
    short[] weights = text.weights;
    // Empty texts are skipped, and duplicate weights keep the first token added. So a long month
    // name beats an identical short one, and months beat AM and PM.
    if (weights.length == 0) {
      return;
    }
    for (int i = 0; i < tokens.size(); i++) {
      if (java.util.Arrays.equals((short[]) tokens.get(i)[0], weights)) {
        return;
      }
    }
    tokens.add(new Object[] {weights, new char[] {0, type, (char) value}});
  }

  private static int sharedLength(short[] a, short[] b) {
    int n = 0;
    // For example, weights {3,5,9} and {3,5,2} share 2.
    while (n < a.length && n < b.length && a[n] == b[n]) {
      n++;
    }
    return n;
  }

  /** A format: shared length, result code (0x8000 marks a date), its elements and a closing 0. */
  private static void addFormat(java.util.List<char[]> formats, int code, boolean date, char... elements) {
    // The layout is [shared length, code, elements..., 0], so the array is three longer than the
    // element count; index 0 is filled later by initInputFormats.
    char[] format = new char[elements.length + 3];
    format[1] = (char) (code | (date ? 0x8000 : 0));
    System.arraycopy(elements, 0, format, 2, elements.length);
    formats.add(format);
  }
}
