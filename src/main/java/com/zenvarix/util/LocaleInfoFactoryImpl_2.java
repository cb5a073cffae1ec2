/*
 * Fills the date, number and time settings of a locale info record from the JDK's java.text locale
 * data. Every init method except initTimeFormatEx first tests the top four bits of m_lcidFormat
 * and defers to the superclass for 0x2, 0x4 or 0x6. Otherwise getJavaLocale turns the format id
 * into a java.util.Locale, and the SHORT date or time pattern and the currency format are parsed
 * for field order, separators, currency placement and AM/PM texts. A pattern missing a needed
 * field raises IllegalArgumentException.
 */
package com.zenvarix.util;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class LocaleInfoFactoryImpl_2 extends LocaleInfoFactoryImpl
{
    /**
     * Uses the JVM default locale for the same three top-nibble values, or when the id equals
     * getDefault(). Otherwise the language, cut to two letters, and the country come from the
     * package's Locale helper. A language string shorter than two characters makes substring
     * throw.
     */
    protected java.util.Locale getJavaLocale(BasicLocaleInfo info)
    {
        java.util.Locale locale;
        if((info.m_lcidFormat & 0xf0000000) == 0x20000000 || (info.m_lcidFormat & 0xf0000000) == 0x40000000 || (info.m_lcidFormat & 0xf0000000) == 0x60000000 || 0 != 0 || info.m_lcidFormat == getDefault())
            locale = java.util.Locale.getDefault();
        else
            locale = new java.util.Locale(Locale.getLanguage(info.m_lcidFormat).substring(0, 2), Locale.getCountry(info.m_lcidFormat));
        return locale;
    }

    protected void initDateFormat(WeightTable table, BasicLocaleInfo info, int flags)
        throws Throwable
    {
        if((info.m_lcidFormat & 0xf0000000) == 0x20000000 || (info.m_lcidFormat & 0xf0000000) == 0x40000000 || (info.m_lcidFormat & 0xf0000000) == 0x60000000 || 0 != 0)
        {
            super.initDateFormat(table, info, flags);
            return;
        }
        // Style 3 is DateFormat.SHORT, and the cast assumes the locale yields a SimpleDateFormat.
        SimpleDateFormat format = (SimpleDateFormat)DateFormat.getDateInstance(3, getJavaLocale(info));
        String pattern = format.toPattern();
        int monthPos = pattern.indexOf("M");
        int dayPos = pattern.indexOf("d");
        int yearPos = pattern.indexOf("y");
        if(monthPos == -1 || dayPos == -1 || yearPos == -1)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            // Order comes from the first index of each letter: "dd/MM/yyyy" gives d=0, M=3, y=6,
            // so 1; "yyyy-MM-dd" gives 2; any other order, such as "M/d/yy", gives 0.
            if(dayPos < monthPos && monthPos < yearPos)
                info.m_eDateOrder = 1;
            else
            if(yearPos < monthPos && monthPos < dayPos)
                info.m_eDateOrder = 2;
            else
                info.m_eDateOrder = 0;
            // Starts at whichever of the month and day fields comes first, so in "dd.MM.yy" the
            // run "dd" is skipped and '.' becomes the separator. If that field ended the pattern,
            // charAt would throw.
            int pos = monthPos >= dayPos ? dayPos : monthPos;
            char leadChar = monthPos >= dayPos ? 'd' : 'M';
            // skip the leading month/day field to reach the separator
            for(; pattern.charAt(pos) == leadChar; pos++);
            info.m_ctDateSeparator = new CharSymbol(table, pattern.charAt(pos));
            return;
        }
    }

    protected void initNumberFormat(WeightTable table, BasicLocaleInfo info, int flags)
        throws Throwable
    {
        if((info.m_lcidFormat & 0xf0000000) == 0x20000000 || (info.m_lcidFormat & 0xf0000000) == 0x40000000 || (info.m_lcidFormat & 0xf0000000) == 0x60000000 || 0 != 0)
        {
            super.initNumberFormat(table, info, flags);
            return;
        }
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(getJavaLocale(info));
        info.m_ctThousandsSeparator = new CharSymbol(table, symbols.getGroupingSeparator());
        info.m_ctDecimalSeparator = new CharSymbol(table, symbols.getDecimalSeparator());
        info.m_stCurrencySymbol = new LocalizedText(table, symbols.getCurrencySymbol());
        DecimalFormat currencyFormat = (DecimalFormat)NumberFormat.getCurrencyInstance(getJavaLocale(info));
        info.m_nCurrencyDecimalPlaces = currencyFormat.getMinimumFractionDigits();
        // Pass 0 reads the positive affixes and pass 1 the negative ones, and the pass also
        // indexes the two placement arrays.
        for(int pass = 0; pass <= 1; pass++)
        {
            String prefix = pass != 1 ? currencyFormat.getPositivePrefix() : currencyFormat.getNegativePrefix();
            String suffix = pass != 1 ? currencyFormat.getPositiveSuffix() : currencyFormat.getNegativeSuffix();
            // The symbol counts as on the right whenever it appears in the suffix, and it is
            // separated only if a space comes directly before it there.
            int symbolPos = suffix.indexOf(new String(info.m_stCurrencySymbol.chars));
            info.m_currencySymbolOnRight[pass] = symbolPos != -1;
            if(info.m_currencySymbolOnRight[pass])
                info.m_currencySymbolSeparated[pass] = symbolPos > 0 && suffix.charAt(symbolPos - 1) == ' ';
            else
            {
                // From here symbolPos is an index into the prefix, and the sign checks below
                // compare it with prefixMark.
                symbolPos = prefix.indexOf(new String(info.m_stCurrencySymbol.chars));
                int symbolLength = info.m_stCurrencySymbol.chars.length;
                // The symbol counts as separated only if a space follows it inside the prefix. "$"
                // gives symbolPos=0 with length 1, so it is not separated. "€ " is separated.
                info.m_currencySymbolSeparated[pass] = symbolPos >= 0 && symbolPos < prefix.length() - symbolLength && prefix.charAt(symbolPos + symbolLength) == ' ';
            }
            if(pass == 1)
            {
                // Parentheses count only when '(' is in the prefix and ')' is in the suffix, and
                // then the two marks point at those characters instead of at a minus.
                int prefixMark = prefix.indexOf('(');
                int suffixMark = suffix.indexOf(')');
                info.m_bNegativeParentheses = prefixMark != -1 && suffixMark != -1;
                if(!info.m_bNegativeParentheses)
                {
                    // The suffix is searched for '-' only when the prefix has none, so at most one
                    // of prefixMark and suffixMark marks a minus.
                    prefixMark = prefix.indexOf('-');
                    suffixMark = prefixMark == -1 ? suffix.indexOf('-') : -1;
                }
                info.m_bNegativeOnRight = prefixMark == -1 && suffixMark != -1;
                // The symbol is outside the negative when it lies after a suffix mark or before
                // the prefix mark. For prefix "$-", symbolPos 0 < prefixMark 1 gives true, while
                // "-$" gives false.
                if(info.m_currencySymbolOnRight[pass])
                    info.m_bCurrencySymbolOutsideNegative = suffixMark != -1 && symbolPos > suffixMark;
                else
                    info.m_bCurrencySymbolOutsideNegative = symbolPos != -1 && symbolPos < prefixMark;
            }
        }

    }

    protected void initTimeFormat(WeightTable table, BasicLocaleInfo info, int flags)
        throws Throwable
    {
        if((info.m_lcidFormat & 0xf0000000) == 0x20000000 || (info.m_lcidFormat & 0xf0000000) == 0x40000000 || (info.m_lcidFormat & 0xf0000000) == 0x60000000 || 0 != 0)
        {
            super.initTimeFormat(table, info, flags);
            return;
        }
        // Parses the SHORT time pattern, such as "h:mm a", and prefers the 12-hour letter 'h'
        // (104) over 'H' (72).
        SimpleDateFormat format = (SimpleDateFormat)DateFormat.getTimeInstance(3, getJavaLocale(info));
        String pattern = format.toPattern();
        byte hourChar = 104;
        int pos = pattern.indexOf("h");
        if(pos == -1)
        {
            hourChar = 72;
            pos = pattern.indexOf("H");
            if(pos == -1)
                throw new IllegalArgumentException();
        }
        // skip the hour field to reach the separator
        for(; pattern.charAt(pos) == hourChar; pos++);
        info.m_ctTimeSeparator = new CharSymbol(table, pattern.charAt(pos));
        DateFormatSymbols symbols = new DateFormatSymbols(getJavaLocale(info));
        String amPmStrings[] = symbols.getAmPmStrings();
        // When the locale gives two empty AM/PM strings, the joined text is just "/", and the
        // English AM, PM and AM/PM are used instead.
        String amPm = amPmStrings[0] + "/" + amPmStrings[1];
        boolean blankAmPm = amPm.equals("/");
        info.m_stAM = new LocalizedText(table, blankAmPm ? "AM" : amPmStrings[0]);
        info.m_stPM = new LocalizedText(table, blankAmPm ? "PM" : amPmStrings[1]);
        info.m_stAMPM = new LocalizedText(table, blankAmPm ? "AM/PM" : amPm);
    }

    /**
     * Runs for every format id, with no superclass fallback. Two hour digits are set when "hh" or
     * "HH" appears, and m_bLeftAMPM is true only when 'a' comes before the first hour letter, as
     * in "a h:mm".
     */
    protected void initTimeFormatEx(WeightTable table, ExtendedLocaleInfo info, int flags)
        throws Throwable
    {
        SimpleDateFormat format = (SimpleDateFormat)DateFormat.getTimeInstance(3, getJavaLocale(info));
        String pattern = format.toPattern();
        info.m_nHourDigits = pattern.indexOf("hh") != -1 || pattern.indexOf("HH") != -1 ? 2 : 1;
        int hourPos = pattern.indexOf("h");
        if(hourPos == -1)
        {
            hourPos = pattern.indexOf("H");
            if(hourPos == -1)
                throw new IllegalArgumentException();
        }
        int amPmPos = pattern.indexOf("a");
        info.m_bWantAMPM = amPmPos != -1;
        info.m_bLeftAMPM = info.m_bWantAMPM ? amPmPos < hourPos : false;
    }

}
