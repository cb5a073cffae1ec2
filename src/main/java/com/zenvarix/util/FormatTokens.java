/*
 * forLocale first looks in the group, then in a static cache used by all threads, and builds a new
 * instance only when both miss. The constructor fills each symbol from locale resources, or from
 * built-in defaults when those are skipped or fail. buildFormatCodes then collects the symbols
 * into numberChars and dateChars.
 */
package com.zenvarix.util;

/**
 * Per-locale set of number-format and date-format code characters, keyed by the format and UI
 * locale ids.
 * Instances are shared through the group and through a process-wide cache.
 */
public class FormatTokens extends LocaleObj
{

  public CharSymbol digitZero;
  
  public CharSymbol digitOptional;
  
  public CharSymbol digitSpace;
  
  public CharSymbol exponent;
  
  public CharSymbol percent;
  
  public CharSymbol slash;
  
  public CharSymbol quote;
  
  public CharSymbol textMarker;
  
  public CharSymbol fill;
  
  public CharSymbol skip;
  
  public CharSymbol openBracket;
  
  public CharSymbol closeBracket;
  
  public CharSymbol year;
  
  public CharSymbol month;
  
  public CharSymbol day;
  
  public CharSymbol hour;
  
  public CharSymbol minute;
  
  public CharSymbol second;
  
  public CharSymbol era;
  
  public CharSymbol eraYear;
  
  public CharSymbol altDay;
  
  public LocalizedText general;
  
  /**
   * Nine entries; with the defaults, eight color names followed by the word Color.
   */
  public LocalizedText colorNames[] = new LocalizedText[9];
  
  /**
   * Filled in the constructor with the two-character operators first, then <, = and >.
   */
  public LocalizedText conditionOps[] = new LocalizedText[6];
  
  public CharSymbol sectionSeparator;
  
  public BaseFormat numberChars;
  
  public BaseFormat dateChars;
  
  public LocalizedText amPmLong;
  
  public LocalizedText amPmShort;
  
  /**
   * Type id this class registers under, used with the two locale ids as the lookup key in the
   * group.
   */
  private static int ms_objType = LocaleObj.getNextObjType();
  
  /**
   * Shared by every group and every thread, so forLocale only reads or adds to it while
   * synchronized on it, with the lookup and the add in one locked block.
   */
  private static LocaleObjCache ms_objCache = new LocaleObjCache(4);

  
  public static FormatTokens forLocale(Group group, BasicLocaleInfo lcl_info)
  {
    Object obj = null;
    FormatTokens fmt_token;
    // With a null group the cache is the only lookup, and a new instance is cached but registered
    // nowhere else.
    if(group == null)
      fmt_token = null;
    else
      fmt_token = (FormatTokens)group.getLocaleObj(ms_objType, lcl_info.m_lcidFormat, lcl_info.m_lcidUI);
    if(fmt_token == null)
    {
      synchronized(ms_objCache)
      {
        LocaleObj lcl_obj = ms_objCache.get(lcl_info.m_lcidFormat, lcl_info.m_lcidUI);
        if(lcl_obj == null)
        {
          fmt_token = new FormatTokens(group, lcl_info);
          ms_objCache.add(fmt_token);
        } else
        {
    fmt_token = (FormatTokens)lcl_obj;
        }
      }
      // Registering happens outside the lock; a cache hit is stored in this group too, so later
      // calls for these ids find it here, even though its texts were built with the group that
      // first asked for it.
      if(group != null)
        group.addLocaleObj(fmt_token);

    }
    return fmt_token;
  }

  protected FormatTokens(Group group, BasicLocaleInfo lcl_info)
  {
    // The condition operators and AM/PM words are set before the resource attempt, and neither the
    // resource path nor the defaults assign them again.
    super(ms_objType, lcl_info.m_lcidFormat, lcl_info.m_lcidUI);
    conditionOps[0] = new LocalizedText(group, "<=");
    conditionOps[1] = new LocalizedText(group, ">=");
    conditionOps[2] = new LocalizedText(group, "<>");
    conditionOps[3] = new LocalizedText(group, "<");
    conditionOps[4] = new LocalizedText(group, "=");
    conditionOps[5] = new LocalizedText(group, ">");
    amPmLong = new LocalizedText(group, "AM/PM");
    amPmShort = new LocalizedText(group, "A/P");
    // Localized symbols come from resources; any failure falls back to the built-in defaults below.
    if((lcl_info.m_lcidUI & 0xf0000000) == 0 || 0 != 0)
      try
      {
        // Reached only when the top four bits of the UI id are zero, since the 0 != 0 term is
        // always false; otherwise the defaults below are used directly.
        RscBase r = com.zenvarix.util.pvt.Resources.getResources(group, lcl_info.m_lcidUI);
        digitZero = r.getWeightedChar(group, 2);
        digitOptional = r.getWeightedChar(group, 3);
        digitSpace = r.getWeightedChar(group, 4);
        exponent = r.getWeightedChar(group, 5);
        percent = r.getWeightedChar(group, 6);
        slash = r.getWeightedChar(group, 7);
        quote = r.getWeightedChar(group, 9);
        textMarker = r.getWeightedChar(group, 10);
        fill = r.getWeightedChar(group, 11);
        skip = r.getWeightedChar(group, 12);
        openBracket = r.getWeightedChar(group, 13);
        closeBracket = r.getWeightedChar(group, 14);
        year = r.getWeightedChar(group, 15);
        month = r.getWeightedChar(group, 16);
        day = r.getWeightedChar(group, 17);
        hour = r.getWeightedChar(group, 18);
        minute = r.getWeightedChar(group, 19);
        second = r.getWeightedChar(group, 20);
        era = r.getWeightedChar(group, 21);
        eraYear = r.getWeightedChar(group, 22);
        altDay = r.getWeightedChar(group, 23);
        general = r.getWeightedString(group, 27);
        colorNames[0] = r.getWeightedString(group, 28);
        colorNames[1] = r.getWeightedString(group, 29);
        colorNames[2] = r.getWeightedString(group, 30);
        colorNames[3] = r.getWeightedString(group, 31);
        colorNames[4] = r.getWeightedString(group, 32);
        colorNames[5] = r.getWeightedString(group, 33);
        colorNames[6] = r.getWeightedString(group, 34);
        colorNames[7] = r.getWeightedString(group, 35);
        colorNames[8] = r.getWeightedString(group, 36);
        sectionSeparator = r.getWeightedChar(group, 37);
        // buildFormatCodes runs inside the try, so a failure there also drops to the defaults,
        // which then run it again.
        buildFormatCodes(lcl_info);
        return;
      }
      catch(Throwable t) { }
      
      // Every field the resource block assigns is assigned again here, so a load that failed
      // partway leaves no mix of resource and default symbols.
      digitZero = new CharSymbol(group, '0');
      digitOptional = new CharSymbol(group, '#');
      digitSpace = new CharSymbol(group, '?');
      exponent = new CharSymbol(group, 'E');
      percent = new CharSymbol(group, '%');
      slash = new CharSymbol(group, '/');
      quote = new CharSymbol(group, '"');
      textMarker = new CharSymbol(group, '@');
      fill = new CharSymbol(group, '*');
      skip = new CharSymbol(group, '_');
      openBracket = new CharSymbol(group, '[');
      closeBracket = new CharSymbol(group, ']');
      year = new CharSymbol(group, 'y');
      month = new CharSymbol(group, 'm');
      day = new CharSymbol(group, 'd');
      hour = new CharSymbol(group, 'h');
      // month and minute share 'm' in the defaults, so dateChars gets that character twice.
      minute = new CharSymbol(group, 'm');
      second = new CharSymbol(group, 's');
      era = new CharSymbol(group, 'g');
      eraYear = new CharSymbol(group, 'e');
      altDay = new CharSymbol(group, 'a');
      general = new LocalizedText(group, "General");
      colorNames[0] = new LocalizedText(group, "Black");
      colorNames[1] = new LocalizedText(group, "Blue");
      colorNames[2] = new LocalizedText(group, "Cyan");
      colorNames[3] = new LocalizedText(group, "Green");
      colorNames[4] = new LocalizedText(group, "Magenta");
      colorNames[5] = new LocalizedText(group, "Red");
      colorNames[6] = new LocalizedText(group, "White");
      colorNames[7] = new LocalizedText(group, "Yellow");
      colorNames[8] = new LocalizedText(group, "Color");
      sectionSeparator = new CharSymbol(group, ';');
      buildFormatCodes(lcl_info);
      return;
  }

  /**
   * The short set starts with seven shared codes. The long set copies those seven and adds the
   * date and time codes. Number codes are then appended to the short set only. With the defaults,
   * both sets end at 17 characters, and the long set can reach 20 if era, e and AM/PM are all
   * present. general, m_stAMPM and m_stCurrencySymbol must each have at least one character.
   */
  protected void buildFormatCodes(BasicLocaleInfo lcl_info)
  {
    // Each append calls ensureCapacity(1) before storing at index length and then bumps length;
    // every symbol adds exactly one character.
    numberChars = new BaseFormat();
    BaseFormat _tmp = numberChars;
    CharSymbol sym = openBracket;
    _tmp.ensureCapacity(1);
    _tmp.chars[_tmp.length++] = sym.ch;
    BaseFormat _tmp1 = numberChars;
    sym = quote;
    _tmp1.ensureCapacity(1);
    _tmp1.chars[_tmp1.length++] = sym.ch;
    BaseFormat _tmp2 = numberChars;
    sym = fill;
    _tmp2.ensureCapacity(1);
    _tmp2.chars[_tmp2.length++] = sym.ch;
    BaseFormat _tmp3 = numberChars;
    sym = skip;
    _tmp3.ensureCapacity(1);
    _tmp3.chars[_tmp3.length++] = sym.ch;
    BaseFormat _tmp4 = numberChars;
    // The escape, the date and time separators, the locale AM/PM text, the decimal and thousands
    // separators and the currency symbol come from the locale info rather than from this object's
    // fields.
    sym = lcl_info.m_ctUserEscape;
    _tmp4.ensureCapacity(1);
    _tmp4.chars[_tmp4.length++] = sym.ch;
    BaseFormat _tmp5 = numberChars;
    // Only the first character of the general word is added, for example G from the default
    // General.
    char c = general.chars[0];
    _tmp5.ensureCapacity(1);
    _tmp5.chars[_tmp5.length++] = c;
    BaseFormat _tmp6 = numberChars;
    sym = sectionSeparator;
    _tmp6.ensureCapacity(1);
    _tmp6.chars[_tmp6.length++] = sym.ch;
    // The copy must come after the seven shared codes and before the number codes at the end;
    // moving it later would give dateChars the number codes too.
    dateChars = new BaseFormat(numberChars);
    BaseFormat _tmp7 = dateChars;
    sym = lcl_info.m_ctDateSeparator;
    _tmp7.ensureCapacity(1);
    _tmp7.chars[_tmp7.length++] = sym.ch;
    BaseFormat _tmp8 = dateChars;
    sym = lcl_info.m_ctTimeSeparator;
    _tmp8.ensureCapacity(1);
    _tmp8.chars[_tmp8.length++] = sym.ch;
    BaseFormat _tmp9 = dateChars;
    // First character of the locale's AM/PM string, followed by the first character of this
    // object's long AM/PM word, A for the default.
    c = lcl_info.m_stAMPM.chars[0];
    _tmp9.ensureCapacity(1);
    _tmp9.chars[_tmp9.length++] = c;
    BaseFormat _tmp10 = dateChars;
    c = amPmLong.chars[0];
    _tmp10.ensureCapacity(1);
    _tmp10.chars[_tmp10.length++] = c;
    BaseFormat _tmp11 = dateChars;
    sym = hour;
    _tmp11.ensureCapacity(1);
    _tmp11.chars[_tmp11.length++] = sym.ch;
    BaseFormat _tmp12 = dateChars;
    sym = minute;
    _tmp12.ensureCapacity(1);
    _tmp12.chars[_tmp12.length++] = sym.ch;
    BaseFormat _tmp13 = dateChars;
    sym = second;
    _tmp13.ensureCapacity(1);
    _tmp13.chars[_tmp13.length++] = sym.ch;
    BaseFormat _tmp14 = dateChars;
    sym = year;
    _tmp14.ensureCapacity(1);
    _tmp14.chars[_tmp14.length++] = sym.ch;
    BaseFormat _tmp15 = dateChars;
    sym = month;
    _tmp15.ensureCapacity(1);
    _tmp15.chars[_tmp15.length++] = sym.ch;
    BaseFormat _tmp16 = dateChars;
    sym = day;
    _tmp16.ensureCapacity(1);
    _tmp16.chars[_tmp16.length++] = sym.ch;
    // U+FFFD marks a code that this locale does not use.
    if(era.ch != '\uFFFD')
    {
      // The defaults g, e and a are not U+FFFD, so with defaults all three follow the ten date and
      // time codes, giving dateChars 20 characters.
      BaseFormat _tmp17 = dateChars;
      sym = era;
      _tmp17.ensureCapacity(1);
      _tmp17.chars[_tmp17.length++] = sym.ch;
    }
    if(eraYear.ch != '\uFFFD')
    {
      BaseFormat _tmp18 = dateChars;
      sym = eraYear;
      _tmp18.ensureCapacity(1);
      _tmp18.chars[_tmp18.length++] = sym.ch;
    }
    if(altDay.ch != '\uFFFD')
    {
      BaseFormat _tmp19 = dateChars;
      sym = altDay;
      _tmp19.ensureCapacity(1);
      _tmp19.chars[_tmp19.length++] = sym.ch;
    }
    // Ten number codes follow, giving numberChars 17 characters: the seven shared codes plus the
    // digit codes, percent, exponent, slash, text marker and the locale's separators and currency
    // sign.
    BaseFormat _tmp20 = numberChars;
    sym = digitZero;
    _tmp20.ensureCapacity(1);
    _tmp20.chars[_tmp20.length++] = sym.ch;
    BaseFormat _tmp21 = numberChars;
    sym = digitOptional;
    _tmp21.ensureCapacity(1);
    _tmp21.chars[_tmp21.length++] = sym.ch;
    BaseFormat _tmp22 = numberChars;
    sym = digitSpace;
    _tmp22.ensureCapacity(1);
    _tmp22.chars[_tmp22.length++] = sym.ch;
    BaseFormat _tmp23 = numberChars;
    sym = percent;
    _tmp23.ensureCapacity(1);
    _tmp23.chars[_tmp23.length++] = sym.ch;
    BaseFormat _tmp24 = numberChars;
    sym = exponent;
    _tmp24.ensureCapacity(1);
    _tmp24.chars[_tmp24.length++] = sym.ch;
    BaseFormat _tmp25 = numberChars;
    sym = slash;
    _tmp25.ensureCapacity(1);
    _tmp25.chars[_tmp25.length++] = sym.ch;
    BaseFormat _tmp26 = numberChars;
    sym = textMarker;
    _tmp26.ensureCapacity(1);
    _tmp26.chars[_tmp26.length++] = sym.ch;
    BaseFormat _tmp27 = numberChars;
    sym = lcl_info.m_ctDecimalSeparator;
    _tmp27.ensureCapacity(1);
    _tmp27.chars[_tmp27.length++] = sym.ch;
    BaseFormat _tmp28 = numberChars;
    sym = lcl_info.m_ctThousandsSeparator;
    _tmp28.ensureCapacity(1);
    _tmp28.chars[_tmp28.length++] = sym.ch;
    BaseFormat _tmp29 = numberChars;
    c = lcl_info.m_stCurrencySymbol.chars[0];
    _tmp29.ensureCapacity(1);
    _tmp29.chars[_tmp29.length++] = c;
  }
}
