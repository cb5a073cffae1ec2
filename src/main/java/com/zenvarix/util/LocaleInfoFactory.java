package com.zenvarix.util;

/**
 * Gives the locale dependent objects: locale infos, string comparators, text converters and
 * fonts. Locale.s_localeInfoFactory holds the one in use.
 */
public interface LocaleInfoFactory {
  /**
   * The locale id that a 0 format, UI, comparator or text locale id is taken to mean by
   * LocaleInfoFactoryImpl.
   */
  int getDefault();

  BasicLocaleInfo getBasicLocaleInfo(Group group, int formatLcid, int uiLcid);

  ExtendedLocaleInfo getExtendedLocaleInfo(Group group, int formatLcid, int uiLcid);

  StringComparator getStringComparator(Group group, int comparatorLcid, int textLcid);

  /**
   * LocaleInfoFactoryImpl makes a new converter on each call and caches none.
   */
  TextConverter getTextConverter(short codePage);

  short[] getInstalledCodePages();

  String getUIFont(int lcid);

  String getDocFontSerif(int lcid);

  String getDocFontSansSerif(int lcid);
}
