package com.zenvarix.util;

/**
 * Per-locale set of number-format and date-format code characters, keyed by the UI locale id.
 * Instances are shared through the group and through a process-wide cache.
 */
public class FormatTokens extends LocaleObj
{

  public CharSymbol m_zeroPlaceholder;
  
  public CharSymbol m_hashPlaceholder;
  
  public CharSymbol m_spacePlaceholder;
  
  public CharSymbol m_exponentCode;
  
  public CharSymbol m_percentCode;
  
  public CharSymbol m_slashCode;
  
  public CharSymbol m_quoteCode;
  
  public CharSymbol m_textCode;
  
  public CharSymbol m_repeatCode;
  
  public CharSymbol m_underscoreCode;
  
  public CharSymbol m_openBracketCode;
  
  public CharSymbol m_closeBracketCode;
  
  public CharSymbol m_yearCode;
  
  public CharSymbol m_monthCode;
  
  public CharSymbol m_dayCode;
  
  public CharSymbol m_hourCode;
  
  public CharSymbol m_minuteCode;
  
  public CharSymbol m_secondCode;
  
  public CharSymbol m_eraCode;
  
  public CharSymbol m_eCode;
  
  public CharSymbol m_amPmCode;
  
  public LocalizedText m_generalName;
  
  /**
   * Nine entries. In the built-in defaults, indices 0 to 7 are named colors and index 8 is the
   * generic "Color" word.
   */
  public LocalizedText m_colorNames[] = new LocalizedText[9];
  
  /**
   * Two-character operators come before '<', '=' and '>', so a scan that stops at the first match
   * takes "<=" rather than "<".
   */
  public LocalizedText m_comparisonOperators[] = new LocalizedText[6];
  
  public CharSymbol m_sectionSeparator;
  
  public BaseFormat m_shortFormatCodes;
  
  public BaseFormat m_longFormatCodes;
  
  public LocalizedText m_amPmText;
  
  public LocalizedText m_aPText;
  
  private static int ms_objType = LocaleObj.getNextObjType();
  
  /**
   * Shared by every group and guarded by synchronizing on the cache object itself.
   */
  private static LocaleObjCache ms_objCache = new LocaleObjCache(4);

  
  /**
   * Checks the group first, then the shared cache, and builds a new instance only if both miss. A
   * null group skips the group lookup and registration but still uses the shared cache. lcl_info
   * must be non-null.
   */
  public static FormatTokens getInstance(Group group, BasicLocaleInfo lcl_info)
  {
    Object obj = null;
    FormatTokens fmt_token;
    if(group == null)
      fmt_token = null;
    else
      fmt_token = (FormatTokens)group.getLocaleObj(ms_objType, 0, lcl_info.m_lcidUI);
    if(fmt_token == null)
    {
      // Holding the lock across lookup and add stops two threads from building two instances for
      // the same locale.
      synchronized(ms_objCache)
      {
        LocaleObj lcl_obj = ms_objCache.get(0, lcl_info.m_lcidUI);
        if(lcl_obj == null)
        {
          fmt_token = new FormatTokens(group, lcl_info);
          ms_objCache.add(fmt_token);
        } else
        {
    fmt_token = (FormatTokens)lcl_obj;
        }
      }
      if(group != null)
        group.addLocaleObj(fmt_token);

    }
    return fmt_token;
  }

  /**
   * Comparison operators and the AM/PM texts are always these literals. Only the symbols below
   * vary by locale.
   */
  protected FormatTokens(Group group, BasicLocaleInfo lcl_info)
  {
    super(ms_objType, 0, lcl_info.m_lcidUI);
    m_comparisonOperators[0] = new LocalizedText(group, "<=");
    m_comparisonOperators[1] = new LocalizedText(group, ">=");
    m_comparisonOperators[2] = new LocalizedText(group, "<>");
    m_comparisonOperators[3] = new LocalizedText(group, "<");
    m_comparisonOperators[4] = new LocalizedText(group, "=");
    m_comparisonOperators[5] = new LocalizedText(group, ">");
    m_amPmText = new LocalizedText(group, "AM/PM");
    m_aPText = new LocalizedText(group, "A/P");
    // Localized symbols come from resources; any failure falls back to the built-in defaults below.
    if((lcl_info.m_lcidUI & 0xf0000000) == 0 || 0 != 0)
      try
      {
        // Reached only when the top four bits of the UI locale id are clear. Otherwise the
        // built-in defaults below are used directly.
        RscBase r = com.f1j.util.pvt.Resources.getResources(group, lcl_info.m_lcidUI);
        m_zeroPlaceholder = r.getWeightedChar(group, 2);
        m_hashPlaceholder = r.getWeightedChar(group, 3);
        m_spacePlaceholder = r.getWeightedChar(group, 4);
        m_exponentCode = r.getWeightedChar(group, 5);
        m_percentCode = r.getWeightedChar(group, 6);
        m_slashCode = r.getWeightedChar(group, 7);
        m_quoteCode = r.getWeightedChar(group, 9);
        m_textCode = r.getWeightedChar(group, 10);
        m_repeatCode = r.getWeightedChar(group, 11);
        m_underscoreCode = r.getWeightedChar(group, 12);
        m_openBracketCode = r.getWeightedChar(group, 13);
        m_closeBracketCode = r.getWeightedChar(group, 14);
        m_yearCode = r.getWeightedChar(group, 15);
        m_monthCode = r.getWeightedChar(group, 16);
        m_dayCode = r.getWeightedChar(group, 17);
        m_hourCode = r.getWeightedChar(group, 18);
        m_minuteCode = r.getWeightedChar(group, 19);
        m_secondCode = r.getWeightedChar(group, 20);
        m_eraCode = r.getWeightedChar(group, 21);
        m_eCode = r.getWeightedChar(group, 22);
        m_amPmCode = r.getWeightedChar(group, 23);
        m_generalName = r.getWeightedString(group, 27);
        m_colorNames[0] = r.getWeightedString(group, 28);
        m_colorNames[1] = r.getWeightedString(group, 29);
        m_colorNames[2] = r.getWeightedString(group, 30);
        m_colorNames[3] = r.getWeightedString(group, 31);
        m_colorNames[4] = r.getWeightedString(group, 32);
        m_colorNames[5] = r.getWeightedString(group, 33);
        m_colorNames[6] = r.getWeightedString(group, 34);
        m_colorNames[7] = r.getWeightedString(group, 35);
        m_colorNames[8] = r.getWeightedString(group, 36);
        m_sectionSeparator = r.getWeightedChar(group, 37);
        // Returning here skips the defaults. If this call throws, every field is reassigned below
        // and the codes are rebuilt from scratch.
        buildFormatCodes(lcl_info);
        return;
      }
      catch(Throwable t) { }
      
      // These overwrite every symbol, so a resource load that failed halfway leaves no mix of
      // localized and default values.
      m_zeroPlaceholder = new CharSymbol(group, '0');
      m_hashPlaceholder = new CharSymbol(group, '#');
      m_spacePlaceholder = new CharSymbol(group, '?');
      m_exponentCode = new CharSymbol(group, 'E');
      m_percentCode = new CharSymbol(group, '%');
      m_slashCode = new CharSymbol(group, '/');
      m_quoteCode = new CharSymbol(group, '"');
      m_textCode = new CharSymbol(group, '@');
      m_repeatCode = new CharSymbol(group, '*');
      m_underscoreCode = new CharSymbol(group, '_');
      m_openBracketCode = new CharSymbol(group, '[');
      m_closeBracketCode = new CharSymbol(group, ']');
      m_yearCode = new CharSymbol(group, 'y');
      m_monthCode = new CharSymbol(group, 'm');
      m_dayCode = new CharSymbol(group, 'd');
      m_hourCode = new CharSymbol(group, 'h');
      // Month and minute share 'm' here, so the long codes then hold 'm' twice.
      m_minuteCode = new CharSymbol(group, 'm');
      m_secondCode = new CharSymbol(group, 's');
      m_eraCode = new CharSymbol(group, 'g');
      m_eCode = new CharSymbol(group, 'e');
      m_amPmCode = new CharSymbol(group, 'a');
      m_generalName = new LocalizedText(group, "General");
      m_colorNames[0] = new LocalizedText(group, "Black");
      m_colorNames[1] = new LocalizedText(group, "Blue");
      m_colorNames[2] = new LocalizedText(group, "Cyan");
      m_colorNames[3] = new LocalizedText(group, "Green");
      m_colorNames[4] = new LocalizedText(group, "Magenta");
      m_colorNames[5] = new LocalizedText(group, "Red");
      m_colorNames[6] = new LocalizedText(group, "White");
      m_colorNames[7] = new LocalizedText(group, "Yellow");
      m_colorNames[8] = new LocalizedText(group, "Color");
      m_sectionSeparator = new CharSymbol(group, ';');
      buildFormatCodes(lcl_info);
      return;
  }

  /**
   * The short set starts with seven shared codes. The long set copies those seven and adds the
   * date and time codes. Number codes are then appended to the short set only. With the defaults,
   * both sets end at 17 characters, and the long set can reach 20 if era, e and AM/PM are all
   * present. m_generalName, m_stAMPM and m_stCurrencySymbol must each have at least one character.
   */
  protected void buildFormatCodes(BasicLocaleInfo lcl_info)
  {
    m_shortFormatCodes = new BaseFormat();
    BaseFormat _tmp = m_shortFormatCodes;
    CharSymbol sym = m_openBracketCode;
    _tmp.ensureCapacity(1);
    _tmp.chars[_tmp.count++] = sym.ch;
    BaseFormat _tmp1 = m_shortFormatCodes;
    sym = m_quoteCode;
    _tmp1.ensureCapacity(1);
    _tmp1.chars[_tmp1.count++] = sym.ch;
    BaseFormat _tmp2 = m_shortFormatCodes;
    sym = m_repeatCode;
    _tmp2.ensureCapacity(1);
    _tmp2.chars[_tmp2.count++] = sym.ch;
    BaseFormat _tmp3 = m_shortFormatCodes;
    sym = m_underscoreCode;
    _tmp3.ensureCapacity(1);
    _tmp3.chars[_tmp3.count++] = sym.ch;
    BaseFormat _tmp4 = m_shortFormatCodes;
    sym = lcl_info.m_ctUserEscape;
    _tmp4.ensureCapacity(1);
    _tmp4.chars[_tmp4.count++] = sym.ch;
    BaseFormat _tmp5 = m_shortFormatCodes;
    // Only the first character of the general name is recorded.
    char c = m_generalName.chars[0];
    _tmp5.ensureCapacity(1);
    _tmp5.chars[_tmp5.count++] = c;
    BaseFormat _tmp6 = m_shortFormatCodes;
    sym = m_sectionSeparator;
    _tmp6.ensureCapacity(1);
    _tmp6.chars[_tmp6.count++] = sym.ch;
    // The copy is taken before the number placeholders are appended, so the long set never
    // contains them.
    m_longFormatCodes = new BaseFormat(m_shortFormatCodes);
    BaseFormat _tmp7 = m_longFormatCodes;
    sym = lcl_info.m_ctDateSeparator;
    _tmp7.ensureCapacity(1);
    _tmp7.chars[_tmp7.count++] = sym.ch;
    BaseFormat _tmp8 = m_longFormatCodes;
    sym = lcl_info.m_ctTimeSeparator;
    _tmp8.ensureCapacity(1);
    _tmp8.chars[_tmp8.count++] = sym.ch;
    BaseFormat _tmp9 = m_longFormatCodes;
    // Only the first character of each AM/PM text is recorded.
    c = lcl_info.m_stAMPM.chars[0];
    _tmp9.ensureCapacity(1);
    _tmp9.chars[_tmp9.count++] = c;
    BaseFormat _tmp10 = m_longFormatCodes;
    c = m_amPmText.chars[0];
    _tmp10.ensureCapacity(1);
    _tmp10.chars[_tmp10.count++] = c;
    BaseFormat _tmp11 = m_longFormatCodes;
    sym = m_hourCode;
    _tmp11.ensureCapacity(1);
    _tmp11.chars[_tmp11.count++] = sym.ch;
    BaseFormat _tmp12 = m_longFormatCodes;
    sym = m_minuteCode;
    _tmp12.ensureCapacity(1);
    _tmp12.chars[_tmp12.count++] = sym.ch;
    BaseFormat _tmp13 = m_longFormatCodes;
    sym = m_secondCode;
    _tmp13.ensureCapacity(1);
    _tmp13.chars[_tmp13.count++] = sym.ch;
    BaseFormat _tmp14 = m_longFormatCodes;
    sym = m_yearCode;
    _tmp14.ensureCapacity(1);
    _tmp14.chars[_tmp14.count++] = sym.ch;
    BaseFormat _tmp15 = m_longFormatCodes;
    sym = m_monthCode;
    _tmp15.ensureCapacity(1);
    _tmp15.chars[_tmp15.count++] = sym.ch;
    BaseFormat _tmp16 = m_longFormatCodes;
    sym = m_dayCode;
    _tmp16.ensureCapacity(1);
    _tmp16.chars[_tmp16.count++] = sym.ch;
    // U+FFFD marks a code that this locale does not use.
    if(m_eraCode.ch != '\uFFFD')
    {
      BaseFormat _tmp17 = m_longFormatCodes;
      sym = m_eraCode;
      _tmp17.ensureCapacity(1);
      _tmp17.chars[_tmp17.count++] = sym.ch;
    }
    if(m_eCode.ch != '\uFFFD')
    {
      BaseFormat _tmp18 = m_longFormatCodes;
      sym = m_eCode;
      _tmp18.ensureCapacity(1);
      _tmp18.chars[_tmp18.count++] = sym.ch;
    }
    if(m_amPmCode.ch != '\uFFFD')
    {
      BaseFormat _tmp19 = m_longFormatCodes;
      sym = m_amPmCode;
      _tmp19.ensureCapacity(1);
      _tmp19.chars[_tmp19.count++] = sym.ch;
    }
    // The number codes from here on go into the short set alone.
    BaseFormat _tmp20 = m_shortFormatCodes;
    sym = m_zeroPlaceholder;
    _tmp20.ensureCapacity(1);
    _tmp20.chars[_tmp20.count++] = sym.ch;
    BaseFormat _tmp21 = m_shortFormatCodes;
    sym = m_hashPlaceholder;
    _tmp21.ensureCapacity(1);
    _tmp21.chars[_tmp21.count++] = sym.ch;
    BaseFormat _tmp22 = m_shortFormatCodes;
    sym = m_spacePlaceholder;
    _tmp22.ensureCapacity(1);
    _tmp22.chars[_tmp22.count++] = sym.ch;
    BaseFormat _tmp23 = m_shortFormatCodes;
    sym = m_percentCode;
    _tmp23.ensureCapacity(1);
    _tmp23.chars[_tmp23.count++] = sym.ch;
    BaseFormat _tmp24 = m_shortFormatCodes;
    sym = m_exponentCode;
    _tmp24.ensureCapacity(1);
    _tmp24.chars[_tmp24.count++] = sym.ch;
    BaseFormat _tmp25 = m_shortFormatCodes;
    sym = m_slashCode;
    _tmp25.ensureCapacity(1);
    _tmp25.chars[_tmp25.count++] = sym.ch;
    BaseFormat _tmp26 = m_shortFormatCodes;
    sym = m_textCode;
    _tmp26.ensureCapacity(1);
    _tmp26.chars[_tmp26.count++] = sym.ch;
    BaseFormat _tmp27 = m_shortFormatCodes;
    sym = lcl_info.m_ctDecimalSeparator;
    _tmp27.ensureCapacity(1);
    _tmp27.chars[_tmp27.count++] = sym.ch;
    BaseFormat _tmp28 = m_shortFormatCodes;
    sym = lcl_info.m_ctThousandsSeparator;
    _tmp28.ensureCapacity(1);
    _tmp28.chars[_tmp28.count++] = sym.ch;
    BaseFormat _tmp29 = m_shortFormatCodes;
    // Only the first character of the currency symbol is recorded.
    c = lcl_info.m_stCurrencySymbol.chars[0];
    _tmp29.ensureCapacity(1);
    _tmp29.chars[_tmp29.count++] = c;
  }
}
