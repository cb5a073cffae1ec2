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
     * Returns the JVM default locale when the top four bits of m_lcidFormat are 0x2, 0x4 or 0x6,
     * or when the id equals getDefault(). Otherwise it builds the locale from the first two
     * letters of the language and the country, so a language shorter than two characters throws.
     */
    protected java.util.Locale getJavaLocale(BasicLocaleInfo basiclocaleinfo)
    {
        java.util.Locale locale;
        if((basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x20000000 || (basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x40000000 || (basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x60000000 || 0 != 0 || basiclocaleinfo.m_lcidFormat == getDefault())
            locale = java.util.Locale.getDefault();
        else
            locale = new java.util.Locale(Locale.getLanguage(basiclocaleinfo.m_lcidFormat).substring(0, 2), Locale.getCountry(basiclocaleinfo.m_lcidFormat));
        return locale;
    }

    /**
     * Reads the SHORT date pattern for the locale. Throws IllegalArgumentException when it lacks
     * any of M, d or y.
     */
    protected void initDateFormat(WeightTable weighttable, BasicLocaleInfo basiclocaleinfo, int flags)
        throws Throwable
    {
        if((basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x20000000 || (basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x40000000 || (basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x60000000 || 0 != 0)
        {
            super.initDateFormat(weighttable, basiclocaleinfo, flags);
            return;
        }
        SimpleDateFormat simpledateformat = (SimpleDateFormat)DateFormat.getDateInstance(3, getJavaLocale(basiclocaleinfo));
        String s = simpledateformat.toPattern();
        int i = s.indexOf("M");
        int j = s.indexOf("d");
        int k = s.indexOf("y");
        if(i == -1 || j == -1 || k == -1)
        {
            throw new IllegalArgumentException();
        }
        else
        {
            // Only the first letter of each field counts. "dd.MM.yy" gives 1, "yy/MM/dd" gives 2
            // and "M/d/yy" gives 0.
            if(j < i && i < k)
                basiclocaleinfo.m_eDateOrder = 1;
            else
            if(k < i && i < j)
                basiclocaleinfo.m_eDateOrder = 2;
            else
                basiclocaleinfo.m_eDateOrder = 0;
            // The separator is the character right after whichever of month or day comes first.
            // For "yy/MM/dd" that is '/' after MM. A pattern ending in that field throws
            // StringIndexOutOfBoundsException.
            int l = i >= j ? j : i;
            char c = i >= j ? 'd' : 'M';
            // skip the leading month/day field to reach the separator
            for(; s.charAt(l) == c; l++);
            basiclocaleinfo.m_ctDateSeparator = new CharSymbol(weighttable, s.charAt(l));
            return;
        }
    }

    protected void initNumberFormat(WeightTable weighttable, BasicLocaleInfo basiclocaleinfo, int flags)
        throws Throwable
    {
        if((basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x20000000 || (basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x40000000 || (basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x60000000 || 0 != 0)
        {
            super.initNumberFormat(weighttable, basiclocaleinfo, flags);
            return;
        }
        DecimalFormatSymbols decimalformatsymbols = new DecimalFormatSymbols(getJavaLocale(basiclocaleinfo));
        basiclocaleinfo.m_ctThousandsSeparator = new CharSymbol(weighttable, decimalformatsymbols.getGroupingSeparator());
        basiclocaleinfo.m_ctDecimalSeparator = new CharSymbol(weighttable, decimalformatsymbols.getDecimalSeparator());
        basiclocaleinfo.m_stCurrencySymbol = new LocalizedText(weighttable, decimalformatsymbols.getCurrencySymbol());
        DecimalFormat decimalformat = (DecimalFormat)NumberFormat.getCurrencyInstance(getJavaLocale(basiclocaleinfo));
        basiclocaleinfo.m_nCurrencyDecimalPlaces = decimalformat.getMinimumFractionDigits();
        // Pass 0 reads the positive currency affixes and pass 1 the negative ones. If the symbol
        // is found in neither affix, both flags stay false.
        for(int i = 0; i <= 1; i++)
        {
            String s = i != 1 ? decimalformat.getPositivePrefix() : decimalformat.getNegativePrefix();
            String s1 = i != 1 ? decimalformat.getPositiveSuffix() : decimalformat.getNegativeSuffix();
            int j = s1.indexOf(new String(basiclocaleinfo.m_stCurrencySymbol.chars));
            basiclocaleinfo.m_currencySymbolOnRight[i] = j != -1;
            if(basiclocaleinfo.m_currencySymbolOnRight[i])
                basiclocaleinfo.m_currencySymbolSeparated[i] = j > 0 && s1.charAt(j - 1) == ' ';
            else
            {
                j = s.indexOf(new String(basiclocaleinfo.m_stCurrencySymbol.chars));
                int k = basiclocaleinfo.m_stCurrencySymbol.chars.length;
                // The symbol counts as separated only if a space follows it inside the prefix. "$"
                // gives j=0 with length 1, so it is not separated. "€ " is separated.
                basiclocaleinfo.m_currencySymbolSeparated[i] = j >= 0 && j < s.length() - k && s.charAt(j + k) == ' ';
            }
            if(i == 1)
            {
                int l = s.indexOf('(');
                int i1 = s1.indexOf(')');
                basiclocaleinfo.m_bNegativeParentheses = l != -1 && i1 != -1;
                if(!basiclocaleinfo.m_bNegativeParentheses)
                {
                    // The suffix is searched for '-' only when the prefix has none, so at most one
                    // of l and i1 marks a minus.
                    l = s.indexOf('-');
                    i1 = l == -1 ? s1.indexOf('-') : -1;
                }
                basiclocaleinfo.m_bNegativeOnRight = l == -1 && i1 != -1;
                // On the right, the symbol is outside when it follows the minus or ')' in the
                // suffix.
                if(basiclocaleinfo.m_currencySymbolOnRight[i])
                    basiclocaleinfo.m_bCurrencySymbolOutsideNegative = i1 != -1 && j > i1;
                else
                    basiclocaleinfo.m_bCurrencySymbolOutsideNegative = j != -1 && j < l;
            }
        }

    }

    /**
     * The time separator is the character after the hour run, so "h:mm a" gives ':'.
     */
    protected void initTimeFormat(WeightTable weighttable, BasicLocaleInfo basiclocaleinfo, int flags)
        throws Throwable
    {
        if((basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x20000000 || (basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x40000000 || (basiclocaleinfo.m_lcidFormat & 0xf0000000) == 0x60000000 || 0 != 0)
        {
            super.initTimeFormat(weighttable, basiclocaleinfo, flags);
            return;
        }
        SimpleDateFormat simpledateformat = (SimpleDateFormat)DateFormat.getTimeInstance(3, getJavaLocale(basiclocaleinfo));
        String s = simpledateformat.toPattern();
        // 104 is 'h' for 12-hour clocks, and 72 is 'H' for 24-hour clocks.
        byte hourChar = 104;
        int i = s.indexOf("h");
        if(i == -1)
        {
            hourChar = 72;
            i = s.indexOf("H");
            if(i == -1)
                throw new IllegalArgumentException();
        }
        // skip the hour field to reach the separator
        for(; s.charAt(i) == hourChar; i++);
        basiclocaleinfo.m_ctTimeSeparator = new CharSymbol(weighttable, s.charAt(i));
        DateFormatSymbols dateformatsymbols = new DateFormatSymbols(getJavaLocale(basiclocaleinfo));
        String amPmStrings[] = dateformatsymbols.getAmPmStrings();
        String s1 = amPmStrings[0] + "/" + amPmStrings[1];
        // When both AM and PM strings are empty, the joined text is "/", and the English AM/PM
        // texts are used instead.
        boolean flag = s1.equals("/");
        basiclocaleinfo.m_stAM = new LocalizedText(weighttable, flag ? "AM" : amPmStrings[0]);
        basiclocaleinfo.m_stPM = new LocalizedText(weighttable, flag ? "PM" : amPmStrings[1]);
        basiclocaleinfo.m_stAMPM = new LocalizedText(weighttable, flag ? "AM/PM" : s1);
    }

    /**
     * This method has no fallback to the superclass, so every locale id uses the JVM pattern. For
     * "a h:mm", the result is one hour digit with AM/PM on the left.
     */
    protected void initTimeFormatEx(WeightTable weighttable, ExtendedLocaleInfo extendedlocaleinfo, int flags)
        throws Throwable
    {
        SimpleDateFormat simpledateformat = (SimpleDateFormat)DateFormat.getTimeInstance(3, getJavaLocale(extendedlocaleinfo));
        String s = simpledateformat.toPattern();
        extendedlocaleinfo.m_nHourDigits = s.indexOf("hh") != -1 || s.indexOf("HH") != -1 ? 2 : 1;
        int i = s.indexOf("h");
        if(i == -1)
        {
            i = s.indexOf("H");
            if(i == -1)
                throw new IllegalArgumentException();
        }
        int j = s.indexOf("a");
        extendedlocaleinfo.m_bWantAMPM = j != -1;
        extendedlocaleinfo.m_bLeftAMPM = extendedlocaleinfo.m_bWantAMPM ? j < i : false;
    }

}
