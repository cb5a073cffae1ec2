package com.zenvarix.util;

public class ExtendedLocaleInfo extends BasicLocaleInfo {
    public final static short kLocalFmtGeneral = 0;
    public final static short kLocalFmtFixedNoT0 = 1;
    public final static short kLocalFmtFixedNoT2 = 2;
    public final static short kLocalFmtFixed0 = 3;
    public final static short kLocalFmtFixed2 = 4;
    public final static short kLocalFmtCurrency0 = 5;
    public final static short kLocalFmtCurrencyRed0 = 6;
    public final static short kLocalFmtCurrency2 = 7;
    public final static short kLocalFmtCurrencyRed2 = 8;
    public final static short kLocalFmtPercent0 = 9;
    public final static short kLocalFmtPercent2 = 10;
    public final static short kLocalFmtScientific2 = 11;
    public final static short kLocalFmtFraction1 = 12;
    public final static short kLocalFmtFraction2 = 13;
    public final static short kLocalFmtDate = 14;
    public final static short kLocalFmtDmmmyy = 15;
    public final static short kLocalFmtDmmm = 16;
    public final static short kLocalFmtMmmyy = 17;
    public final static short kLocalFmtHmmampm = 18;
    public final static short kLocalFmtHmmssampm = 19;
    public final static short kLocalFmtHmm = 20;
    public final static short kLocalFmtHmmss = 21;
    public final static short kLocalFmtDateTime = 22;
    public final static short kLocalFmtUSCurrency0 = 23;
    public final static short kLocalFmtUSCurrencyRed0 = 24;
    public final static short kLocalFmtUSCurrency2 = 25;
    public final static short kLocalFmtUSCurrencyRed2 = 26;
    public final static short kLocalFmtAlwaysMdyy = 30;
    public final static short kLocalFmtFeYyyymd = 31;
    public final static short kLocalFmtFeHmm = 32;
    public final static short kLocalFmtFeHmmss = 33;
    public final static short kLocalFmtCurrencyNoSym0 = 37;
    public final static short kLocalFmtCurrencyNoSymRed0 = 38;
    public final static short kLocalFmtCurrencyNoSym2 = 39;
    public final static short kLocalFmtCurrencyNoSymRed2 = 40;
    public final static short kLocalFmtAccountingNoSym0 = 41;
    public final static short kLocalFmtAccounting0 = 42;
    public final static short kLocalFmtAccountingNoSym2 = 43;
    public final static short kLocalFmtAccounting2 = 44;
    public final static short kLocalFmtMmss = 45;
    public final static short kLocalFmt_H_mmss = 46;
    public final static short kLocalFmtMmss0 = 47;
    public final static short kLocalFmtScientific1 = 48;
    public final static short kLocalFmtText = 49;
    public final static short kLocalFmtJaYyyym = 55;
    public final static short kLocalFmtJaMd = 56;
    public final static short kLocalFmtJaGemd = 57;
    public final static short kLocalFmtJaGggemd = 58;
    public final static short kLocalFmtKoYyyym = 55;
    public final static short kLocalFmtKoMd = 56;
    public final static short kLocalFmtTwAmpmhmm = 55;
    public final static short kLocalFmtTwAmpmhmmss = 56;
    public final static short kLocalFmtTwEmd = 57;
    public final static short kLocalFmtTwLongEmd = 58;
    public final static short kLocalFmtCnAmpmhmm = 55;
    public final static short kLocalFmtCnAmpmhmmss = 56;
    public final static short kLocalFmtCnYyyym = 57;
    public final static short kLocalFmtCnMd = 58;
    public String[] m_valueFormats;
    public boolean[] m_valueFormatHidden;
    public int[] m_valueFormatMapping;
    public boolean[] m_valueFormatIsCurrency;
    public byte[] m_valueFormatsToWrite;
    public LocalizedText[] m_longMonthNames;
    public LocalizedText[] m_shortMonthNames;
    public LocalizedText[] m_longDayNames;
    public LocalizedText[] m_shortDayNames;
    public LocalizedText[] m_altLongDayNames;
    public LocalizedText[] m_altShortDayNames;
    public String m_strLeftDateField;
    public String m_strMiddleDateField;
    public String m_strRightDateField;
    public String m_strLeftShortEraDateField;
    public String m_strMiddleShortEraDateField;
    public String m_strRightShortEraDateField;
    public String m_strLeftLongEraDateField;
    public String m_strMiddleLongEraDateField;
    public String m_strRightLongEraDateField;
    public String m_strLeftFeLongDateField;
    public String m_strMiddleFeLongDateField;
    public String m_strRightFeLongDateField;
    public int m_nMonthDigits;
    public int m_nDayDigits;
    public int m_nYearDigits;
    public String m_strLeftDateFieldDesc;
    public String m_strMiddleDateFieldDesc;
    public String m_strRightDateFieldDesc;
    public int m_nHourDigits;
    public boolean m_bWantAMPM;
    public boolean m_bLeftAMPM;
    public final static short eTimeScaleYears = 0;
    public final static short eTimeScaleMonths = 1;
    public final static short eTimeScaleDays = 2;
    public final static short eTimeScaleHours = 3;
    public final static short eTimeScaleMinutes = 4;
    public final static short eTimeScaleSeconds = 5;
    public final static char eInputUndefined = '\u0000';
    public final static char eInputUnknownNumber = '\u0100';
    public final static char eInputDayNumber = '\u0101';
    public final static char eInputMonthNumber = '\u0102';
    public final static char eInputYearNumber = '\u0103';
    public final static char eInputEraYearNumber = '\u0104';
    public final static char eInputHourNumber = '\u0105';
    public final static char eInputMinuteNumber = '\u0106';
    public final static char eInputSecondNumber = '\u0107';
    public final static char eInputMonthName = '\u0200';
    public final static char eInputEraName = '\u0300';
    public final static char eInputMonthLabel = '\u0400';
    public final static char eInputDayLabel = '\u0500';
    public final static char eInputYearLabel = '\u0600';
    public final static char eInputDateSeparator = '\u0700';
    public final static char eInputComma = '\u0800';
    public final static char eInputPeriod = '\u0900';
    public final static char eInputAMPM = '\u0a00';
    public final static char eInputTimeSeparator = '\u0b00';
    public final static char eInputHourLabel = '\u0c00';
    public final static char eInputMinuteLabel = '\u0d00';
    public final static char eInputSecondLabel = '\u0e00';
    public final static int kInputTypeMask = 65280;
    public char[][] m_inputFormats;
    public char[][] m_inputTokenData;
    public short[][] m_inputTokenWeights;
    public int[] m_inputTokenIndexLatin1 = new int[257];
    private static int s_nObjType;

    public ExtendedLocaleInfo(int formatLcid, int uiLcid) {
        super(s_nObjType, formatLcid, uiLcid);
    }

    public final LocalizedText getAltLongDayName(int i) {
        return m_altLongDayNames[i - 1];
    }

    public final LocalizedText getAltShortDayName(int i) {
        return m_altShortDayNames[i - 1];
    }

    public final LocalizedText getLongDayName(int i) {
        return m_longDayNames[i - 1];
    }

    public final LocalizedText getLongMonthName(int i) {
        return m_longMonthNames[i - 1];
    }

    public static int getObjType() {
        return s_nObjType;
    }

    public final short getPreferredTimeFormatIndex(boolean withSeconds) {
        if (withSeconds)
            return m_bWantAMPM ? (short) 19 : (short) 21;
        return m_bWantAMPM ? (short) 18 : (short) 20;
    }

    public final LocalizedText getShortDayName(int i) {
        return m_shortDayNames[i - 1];
    }

    public final LocalizedText getShortMonthName(int i) {
        return m_shortMonthNames[i - 1];
    }

    public final String getTimeScaleFormat(short i) {
        switch (i) {
            default:
                return m_valueFormats[0];
            case 0:
                switch (m_eDateTimeType) {
                    default:
                        if (m_nYearDigits == 4)
                            return "yyyy";
                        return "yy";
                    case 9:
                        if (m_nYearDigits == 4)
                            return "yyyy\"\uB144\"";
                        return "yy\"\uB144\"";
                    case 5:
                    case 6:
                    case 8:
                        if (m_nYearDigits == 4)
                            return "yyyy\"\u5E74\"";
                        return "yy\"\u5E74\"";
                }
            case 1:
                switch (m_eDateTimeType) {
                    case 5:
                        i = (short) 57;
                        break;
                    default:
                        i = (short) 17;
                        break;
                    case 9:
                        i = (short) 55;
                        break;
                    case 6:
                        if (m_nYearDigits == 4)
                            return "yyyy\"\u5E74\"m\"\u6708\"";
                        return "yy\"\u5E74\"m\"\u6708\"";
                    case 8:
                        i = (short) 55;
                        break;
                }
                break;
            case 2:
                switch (m_eDateTimeType) {
                    default:
                        i = (short) 14;
                        break;
                    case 9:
                    case 5:
                    case 6:
                    case 8:
                        i = (short) 31;
                        break;
                }
                break;
            case 3:
                switch (m_eDateTimeType) {
                    case 3:
                        if (m_bWantAMPM) {
                            StringBuffer stringbuffer = new StringBuffer("h\\.");
                            LocalizedText localizedtext = m_stAMPM;
                            return stringbuffer.append(
                                    new String(localizedtext.chars)).toString();
                        }
                        break;
                    case 6:
                        if (m_bWantAMPM) {
                            LocalizedText localizedtext = m_stAMPM;
                            return (new StringBuffer(
                                    String.valueOf(new String(localizedtext.chars)))
                                            .append("h\"\u6642\"").toString());
                        }
                    //$FALL-THROUGH$
                    case 5:
                    case 8:
                        return "h\"\u6642\"";
                    case 9:
                        return "h\"\uC2DC\"";
                }
                if (m_bWantAMPM) {
                    if (m_bLeftAMPM) {
                        LocalizedText localizedtext = m_stAMPM;
                        return (new StringBuffer(
                                String.valueOf(new String(localizedtext.chars)))
                                        .append("\\ h").toString());
                    }
                    return new StringBuffer("h\\ ").append(m_stAMPM).toString();
                }
                return "h";
            case 4:
                switch (m_eDateTimeType) {
                    default:
                        i = m_bWantAMPM ? (short) 18 : (short) 20;
                        break;
                    case 9:
                    case 5:
                    case 8:
                        i = (short) 32;
                        break;
                    case 6:
                        if (m_bWantAMPM)
                            i = (short) 55;
                        else
                            i = (short) 32;
                        break;
                }
                break;
            case 5:
                switch (m_eDateTimeType) {
                    default:
                        i = m_bWantAMPM ? (short) 19 : (short) 21;
                        break;
                    case 9:
                    case 5:
                    case 8:
                        i = (short) 33;
                        break;
                    case 6:
                        if (m_bWantAMPM)
                            i = (short) 56;
                        else
                            i = (short) 33;
                        break;
                }
                break;
        }
        return m_valueFormats[i];
    }

    static {
        s_nObjType = LocaleObj.getNextObjType();
    }
}
