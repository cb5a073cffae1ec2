/*
 * Packs and unpacks 32-bit locale IDs. The top four bits give the kind: regional, code page, API,
 * file or init, and bit 31 marks an unknown Windows locale. The lower bits hold the letters of the
 * language and country, a sort order, a code page, or file format versions. The static helpers
 * turn strings, code pages and sort orders into these IDs and back, and map IDs to code pages,
 * script families, country codes, resource names and localized classes through string-packed
 * tables. Every method that reads s_localeInfoFactory needs setDefaultLocaleInfoFactory or
 * setLocaleInfoFactory to have run first.
 */
package com.zenvarix.util;

/**
 * Holds only static members and is never instantiated here; it shares its simple name with
 * java.util.Locale, which the code below therefore always names in full.
 */
public abstract class Locale {


/*
 *	CONSTANTS:
 */

public static final int	kRegionalLocale		= 0x00000000;
public static final int	kCodePageLocale		= 0x10000000;


public static final int	kAPILocale		= 0x20000000;
public static final int	kFileLocale		= 0x40000000;
public static final int	kInitLocale		= 0x60000000;


public static final int	kLocaleUnknownWindowsMask= 0x80000000;
/**
 * The type nibble is compared whole, never bit by bit. kInitLocale (0x6) has the same bits as
 * kAPILocale | kFileLocale, yet an init ID counts as neither API nor file. Any ID with bit 31 set
 * has a nibble of 8 or more, so it can never equal kRegionalLocale.
 */
public static final int	kLocaleTypeMask		= 0xf0000000;
public static final int	kLocaleSortOrderMask	= 0x03c00000;




/**
 * A regional ID uses bits 0-4 for the second language letter, 5-9 for the first, 10 for
 * kNonIsoLanguage, 11-15 for the second country letter, 16-20 for the first and 21 for
 * kNonIsoCountry. Each letter is stored as its alphabet position from 1 to 26.
 */
public static final int	kLocaleCountryMask	= 0x003ff800;
public static final int	kLocaleLanguageMask	= 0x000007ff;
/**
 * File locale IDs reuse the low bits in another way: bits 0-4 for the file type, 5-9 for the BIFF
 * version and 10-14 for the F1 version. These masks overlap the regional ones, so only the type
 * nibble tells which reading applies.
 */
public static final int	kLocaleF1VersionMask	= 0x00007c00;
public static final int	kLocaleBiffVersionMask	= 0x000003e0;
public static final int	kLocaleFileTypeMask	= 0x0000001f;
/**
 * A code page locale keeps the code page as an unsigned 16-bit value here; getCodePage casts it
 * back to short.
 */
public static final int	kLocaleCodePageMask	= 0x0000ffff;

public static final int	kLocaleLanguageCountryMask = 0x003fffff;
public static final int	kLocaleWindowsDataMask	= 0x000fffff;

public static final int	kLocaleLanguageShift	= 0;
public static final int	kLocaleCountryShift	= 11;

public static final int	kJavaAPI		= 0;// kAPILocale | 0
public static final int	kXmlAPI			= 1;// kAPILocale | 1

public static final int	kF1File			= 0;// kFileLocale | 0
public static final int	kExcelFile		= 1;// kFileLocale | 1
/**
 * Bit 15 lies above the file type, BIFF and F1 version masks, so it can be combined with any of
 * them, as lcidExcel97And5File does.
 */
public static final int	kDoubleStreamFile	= 0x8000;

public static final int	kBiffVersionShift	= 5;
/**
 * Each BIFF value sits inside kLocaleBiffVersionMask; for example kBIFF8 is 8 << 5 = 256.
 */
public static final int	kBIFF5			= (5 << kBiffVersionShift);
public static final int	kBIFF7			= (7 << kBiffVersionShift);
public static final int	kBIFF8			= (8 << kBiffVersionShift);
public static final int	kBIFF9			= (9 << kBiffVersionShift);
public static final int	kBIFF10			= (10 << kBiffVersionShift);

public static final int	kF1VersionShift		= 10;
/**
 * kF1File is 0, so each kF1x value is just its version shifted by 10; for example kF13 = 3 << 10 =
 * 3072.
 */
public static final int	kF13			= kF1File | (3 << kF1VersionShift);
public static final int	kF14			= kF1File | (4 << kF1VersionShift);
public static final int	kF15			= kF1File | (5 << kF1VersionShift);
public static final int	kF16			= kF1File | (6 << kF1VersionShift);
public static final int	kF17			= kF1File | (7 << kF1VersionShift);
public static final int	kF18			= kF1File | (8 << kF1VersionShift);
public static final int	kF19			= kF1File | (9 << kF1VersionShift);

/**
 * These bits are set when a language or country string has more than two characters. getLanguage
 * and getCountry then append a suffix after the two letters.
 */
public static final int kNonIsoCountry		= 0x00200000;
public static final int kNonIsoLanguage		= 0x00000400;


public static final short eSortOrderDefault	= 0;

/* Country parts of regional locale IDs */
public static final int _lcidAustria		= 106496;
public static final int _lcidBelgium		= 141312;
public static final int _lcidBrazil		= 167936;
public static final int _lcidCroatia		= 561152;
public static final int _lcidChina		= 225280;
public static final int _lcidCzechRepublic	= 249856;
public static final int _lcidDenmark		= 284672;
public static final int _lcidEstonia		= 337920;
public static final int _lcidFinland		= 411648;
public static final int _lcidFrance		= 430080;
public static final int _lcidGermany		= 272384;
public static final int _lcidGreece		= 495616;
public static final int _lcidHongKong		= 546816;
public static final int _lcidHungary		= 567296;
public static final int _lcidIreland		= 600064;
public static final int _lcidIsrael		= 614400;
public static final int _lcidItaly		= 630784;
public static final int _lcidJapan		= 688128;
public static final int _lcidLatvia		= 831488;
public static final int _lcidLithuania		= 827392;
public static final int _lcidLuxembourg         = 829440;
public static final int _lcidMacau		= 882688;
public static final int _lcidNetherlands	= 942080;
public static final int _lcidNorway		= 948224;
public static final int _lcidPoland		= 1073152;
public static final int _lcidPortugal		= 1089536;
public static final int _lcidRomania		= 1210368;
public static final int _lcidRussia		= 1222656;
public static final int _lcidSaudiArabia        = 1247232;
public static final int _lcidSlovakia		= 1267712;
public static final int _lcidSlovenia		= 1263616;
public static final int _lcidSouthKorea		= 757760;
public static final int _lcidSpain		= 366592;
public static final int _lcidSweden		= 1255424;
public static final int _lcidSwitzerland	= 212992;
public static final int _lcidTaiwan		= 1357824;
public static final int _lcidThailand		= 1327104;
public static final int _lcidTurkey		= 1347584;
/**
 * Built as country2LocaleID builds it: U is 21 and S is 19, so 21 << 16 | 19 << 11 = 1376256 +
 * 38912 = 1415168. isEuroCountry and makeLocaleID compare masked IDs against these values.
 */
public static final int _lcidUnitedStates	= 1415168;
public static final int _lcidYugoslavia         = 1681408;


/**
 * A code page of 0 is taken by many methods below as "use the code page of the factory's default
 * locale".
 */
public static final short eCodePageDefaultANSI		=    0;
public static final short eCodePageWinThai		=  874;
public static final short eCodePageWinJapanese		=  932;
public static final short eCodePageWinChineseSimplified	=  936;
public static final short eCodePageWinKorean		=  949;
public static final short eCodePageWinChineseTraditional=  950;
public static final short eCodePageUTF16LE		= 1200;
public static final short eCodePageUTF16BE		= 1201;
public static final short eCodePageWinCentralEurope	= 1250;
public static final short eCodePageWinCyrillic		= 1251;
public static final short eCodePageWinWestern		= 1252;
public static final short eCodePageWinGreek		= 1253;
public static final short eCodePageWinTurkish		= 1254;
public static final short eCodePageWinHebrew		= 1255;
public static final short eCodePageWinArabic		= 1256;
public static final short eCodePageWinBaltic		= 1257;
public static final short eCodePageWinVietnamese	= 1258;
public static final short eCodePageWinJohab		= 1361;
/**
 * As a short, 0xfde9 (65001) wraps to 65001 - 65536 = -535. Masking with 0xffff restores 65001
 * inside a locale ID.
 */
public static final short eCodePageUTF8			= -535; // 0xfde9;


/**
 * getFamily returns these values from s_familyTable, or eFamilyNone when a code page has no entry.
 */
public static final short eFamilyFarEastern	= 3;
public static final short eFamilyIndic		= 5;
public static final short eFamilyMiddleEastern	= 4;
public static final short eFamilyPanEuropean	= 2;
public static final short eFamilyThai		= 6;
public static final short eFamilyUnicode	= 7;
public static final short eFamilyWestern	= 1;
public static final short eFamilyNone		= 0;

/* Pairs of (code page, family) */
protected static final String s_familyTable = "";

/* Entries of five chars: three letter abbreviation, language, country */
protected static final String s_windowsAbbrTable = "";

/* Pairs of (country part, country code) */
protected static final String s_countryCodeTable = "";

/* Pairs of (language part, code page) */
protected static final String s_codePageTable = "";

/* Language parts of regional locale IDs */
public static final int _lcidAlbanian			= 625;
public static final int _lcidArabic			= 50;
public static final int _lcidBasque			= 181;
public static final int _lcidBulgarian			= 71;
public static final int _lcidChineseSimplified		= 840;
public static final int _lcidChineseTraditional		= 1864;
public static final int _lcidCroatian			= 274;
public static final int _lcidCzech			= 115;
public static final int _lcidDanish			= 129;
public static final int _lcidDutch			= 460;
/**
 * Two-letter codes pack as first << 5 | second; "en" gives 5 << 5 | 14 = 174.
 */
public static final int _lcidEnglish			= 174;
public static final int _lcidEstonian			= 180;
public static final int _lcidFaroese			= 207;
public static final int _lcidFinnish			= 201;
public static final int _lcidFrench			= 210;
public static final int _lcidGerman			= 133;
public static final int _lcidGreek			= 172;
public static final int _lcidHebrew			= 261;
public static final int _lcidHebrewObsolete		= 311;
public static final int _lcidHungarian			= 277;
public static final int _lcidIcelandic			= 307;
public static final int _lcidIndonesian			= 292;
public static final int _lcidIndonesianObsolete		= 302;
public static final int _lcidItalian			= 308;
public static final int _lcidJapanese			= 321;
public static final int _lcidKorean			= 367;
public static final int _lcidLatvian			= 406;
public static final int _lcidLithuanian			= 404;
public static final int _lcidNorwegianBokmal		= 463;
public static final int _lcidNorwegianNynorsk		= 1487;
public static final int _lcidPolish			= 524;
public static final int _lcidPortugueseBrazilian	= 532;
public static final int _lcidPortugueseIberian		= 1556;
public static final int _lcidRomanian			= 591;
public static final int _lcidRussian			= 597;
public static final int _lcidSerbianCyrillic		= 626;
public static final int _lcidSerbianLatin		= 616;
public static final int _lcidSlovak			= 619;
public static final int _lcidSlovenian			= 620;
public static final int _lcidSpanish			= 179;
/**
 * 1203 is _lcidSpanish (179) plus kNonIsoLanguage (1024), and _lcidNorwegianNynorsk is Bokmal plus
 * 1024 in the same way. getBaseLanguage maps both variants back.
 */
public static final int _lcidSpanishTraditional		= 1203;
public static final int _lcidSwedish			= 630;
public static final int _lcidThai			= 648;
public static final int _lcidTurkish			= 658;
public static final int _lcidYiddish			= 809;
public static final int _lcidYiddishObsolete		= 329;

/* Full regional locale IDs (language and country) */
public static final int lcidArabic			= 1247282;
public static final int lcidBasque			= 366773;
public static final int lcidChineseSimplified		= 226120;
public static final int lcidChineseTraditional		= 1359688;
public static final int lcidCroatian			= 561426;
public static final int lcidCzech			= 249971;
public static final int lcidDanish			= 284801;
public static final int lcidDutch			= 942540;
/**
 * Each full ID is the country part OR the language part; lcidEnglish = _lcidUnitedStates 1415168 +
 * _lcidEnglish 174 = 1415342, the same value as lcidEnglishUSA.
 */
public static final int lcidEnglish			= 1415342;
public static final int lcidEstonian			= 338100;
public static final int lcidFinnish			= 411849;
public static final int lcidFrench			= 430290;
public static final int lcidGerman			= 272517;
public static final int lcidGreek			= 495788;
public static final int lcidHebrew			= 614661;
public static final int lcidHungarian			= 567573;
public static final int lcidItalian			= 631092;
public static final int lcidJapanese			= 688449;
public static final int lcidKorean			= 758127;
public static final int lcidLatvian			= 831894;
public static final int lcidLithuanian			= 827796;
public static final int lcidNorwegian			= 948687;
public static final int lcidPolish			= 1073676;
public static final int lcidPortugueseBrazilian		= 168468;
public static final int lcidPortugueseIberian		= 1091092;
public static final int lcidRomanian			= 1210959;
public static final int lcidRussian			= 1223253;
public static final int lcidSerbian			= 1682034;
public static final int lcidSlovak			= 1268331;
public static final int lcidSlovenian			= 1264236;
public static final int lcidSpanish			= 366771;
public static final int lcidSwedish			= 1256054;
public static final int lcidThai			= 1327752;
public static final int lcidTurkish			= 1348242;

/**
 * getLanguageNames treats these as parallel arrays: the index j of a supported language also
 * indexes its resource IDs in the installed and enabled arrays. They must therefore be at least as
 * long as s_supportedLanguages.
 */
public static final int[] s_supportedLanguages	= {};
public static final int[] s_installedLanguages	= {};
public static final int[] s_enabledLanguages	= {};

public static final int _lcidDefaultSort	= 0;

/**
 * getDefaultBasicLocaleInfo and getDefaultExtendedLocaleInfo pass this value for both the data and
 * the UI locale.
 */
public static final int lcidDefault		= 0;
public static final int lcidEnglishUSA		= 1415342;
/**
 * These IDs are combinations of the constants above: lcidAPI is kAPILocale | kJavaAPI, lcidXmlFile
 * is kAPILocale | kXmlAPI, lcidInit is kInitLocale, lcidExcelFile is kFileLocale | kExcelFile, and
 * lcidUnicodeCodePage is kCodePageLocale | 1200.
 */
public static final int lcidAPI			= 536870912;
public static final int lcidInit		= 1610612736;
public static final int lcidXmlFile		= 536870913;
/**
 * lcidExcel5File is kFileLocale | kBIFF7 | kExcelFile (224 + 1), lcidExcel97File is kFileLocale |
 * kBIFF9 | kExcelFile (288 + 1), and lcidExcel97And5File adds kDoubleStreamFile. The F1 IDs pair
 * kF13 with kBIFF7, and kF16 or kF17 with kBIFF9.
 */
public static final int lcidExcel5File		= 1073742049;
public static final int lcidExcel97File		= 1073742113;
public static final int lcidExcel97And5File	= 1073774881;
public static final int lcidFormulaOne3File	= 1073745120;
public static final int lcidFormulaOne6File	= 1073748256;
public static final int lcidFormulaOne7File	= 1073749280;
public static final int lcidUnicodeCodePage	= 268436656;
public static final int lcidExcelFile		= 1073741825;
public static final int lcidF1File		= 1073741824;




/*
 *	PUBLIC CLASS AND HELPERS:
 */


/**
 *	Obtain the language code for the language part of a LCID.
 */
public static final String getLanguage ( int lcid )
{
	// Only the language bits are read, so the type, country and sort order are ignored; a zero
	// language part gives null.
	switch( lcid & kLocaleLanguageMask )
	{
	  case 0:	return null;
	  case _lcidPortugueseBrazilian:	return "";
	  case _lcidChineseSimplified:	return "";
	  case _lcidPortugueseIberian:	return "";
	  case _lcidChineseTraditional:	return "";
	  default:	break;
	}

	StringBuffer temp = new StringBuffer();

	// Each five-bit field becomes a lowercase letter; for 174, (174 & 0x3e0) >> 5 = 5 gives 'e'
	// and 174 & 0x1f = 14 gives 'n', so the result is "en".
	temp.append( ( char ) ( ( ( lcid & 0x03e0 ) >> 5 ) + 'a' - 1 ) );
	temp.append( ( char ) ( ( lcid & 0x001f ) + 'a' - 1 ) );

	/* If NON_ISO */
	if( ( lcid & kNonIsoLanguage ) != 0 )
	{
		// A language with the non-ISO bit set gets a suffix after its two letters;
		// windowsAbbr2JavaLocale cuts the result back to two characters.
		temp.append( "" );
	}

	return temp.toString();
}

/**
 * Obtain the code page best fitting the language.
 */
public static final short getCodePage ( int lcid )
{
	/* If Force Code Page */
	if( ( lcid & kLocaleTypeMask ) == kCodePageLocale )
	{
		// Forced code pages come back directly, for example 0x100004e4 gives 1252. For UTF-8 the
		// stored 0xfde9 casts back to -535.
		return ( short ) ( lcid & kLocaleCodePageMask );
	}

	/* Get Language */
	char lang = ( char ) ( lcid & kLocaleLanguageMask );
	// The table is read as (language part, code page) pairs at even indexes, and the first match
	// wins; the 11-bit language part fits in a char without loss.
	for( int i = 0; i < s_codePageTable.length(); i+=2 )
	{
		if( lang == s_codePageTable.charAt( i ) )
		{
			return (short) s_codePageTable.charAt( i + 1 );
		}
	}
	/* The table is hidden: where it is blank, the file formats' default code page */
	return s_codePageTable.length() == 0 ? eCodePageWinWestern : eCodePageUTF16LE;
}
/**
 Language to best default CCLID.
 */
public static final int language2LocaleID ( String localeInfo )
{
	// The string must be non-null and have at least two characters, since charAt(1) is read below.
	// Characters after the second only set the non-ISO bit.
	if(localeInfo.length() > 2)
	{
		if(localeInfo.equals(""))
			return _lcidChineseSimplified;
		if(localeInfo.equals(""))
			return _lcidChineseTraditional;
		if(localeInfo.equals(""))
			return _lcidPortugueseBrazilian;
		if(localeInfo.equals(""))
			return _lcidPortugueseIberian;
	}

	// alpha2Number ignores case, so "en" and "EN" both give 174; a character that is not a letter
	// contributes 0.
	int lcid = (alpha2Number(localeInfo.charAt(0)) << 5)
		| alpha2Number(localeInfo.charAt(1))
		| (localeInfo.length() > 2 ? kNonIsoLanguage : 0 )
		 ;
	// Withdrawn codes are replaced by their current ones; for example "in" packs to 9 << 5 | 14 =
	// 302, which becomes _lcidIndonesian (292, "id").
	switch(lcid)
	{
	  case _lcidIndonesianObsolete:	return _lcidIndonesian;
	  case _lcidHebrewObsolete:	return _lcidHebrew;
	  case _lcidYiddishObsolete:	return _lcidYiddish;
	}
	return lcid;
}

/**
 Country to best default CCLID.
 */
public static final int country2LocaleID ( String localeInfo )
{
	// Null or empty gives 0, meaning no country; a one-character string throws at charAt(1).
	if(localeInfo == null || localeInfo.length() == 0) return 0;
	// For "US" this gives 21 << 16 | 19 << 11 = 1415168, which is _lcidUnitedStates.
	return ((alpha2Number(localeInfo.charAt(0))) << 16)
		| ((alpha2Number(localeInfo.charAt(1))) << kLocaleCountryShift)
		| ((localeInfo.length() > 2 ? kNonIsoCountry : 0 ))
		 ;
}

/**
 Code page to code page locale ID; 0 stands for the default code page.
 */
public static final int codePage2LocaleID ( short localeInfo )
{
	// Resolving 0 reads the factory, so s_localeInfoFactory must already be set.
	if(localeInfo == 0) localeInfo = getCodePage( s_localeInfoFactory.getDefault() );

	// The mask keeps a negative short within 16 bits: -535 becomes 0xfde9, giving 0x1000fde9.
	return kCodePageLocale | ( localeInfo & 0xffff );
}

/**
 Letter to its position in the alphabet (1 to 26), 0 for any other char.
 */
protected static final int alpha2Number ( char c )
{
	// Letters map to 1 through 26 ('c' and 'C' both give 3); digits, punctuation and anything
	// above 'z' give 0.
	if(c <= 'z') {
		if(c >= 'a') return c - 97 + 1;
		if(c >= 'A' && c <= 'Z') return c - 65 + 1;
	}
	return 0;
}

/**
 Sort order to its locale ID part.
 */
public static final int sortOrder2LocaleID ( short sortOrder )
{
	// Only sort orders from 0 to 15 fit in the four bits of kLocaleSortOrderMask; the shift does
	// not mask, so larger or negative values reach the type bits.
	return (sortOrder << 22);
}

/**
 Language, country and sort order to a regional locale ID.
 */
public static final int makeLocaleID ( String language, String country, short sortOrder )
{
	// The language rules of language2LocaleID apply: it must be non-null and at least two
	// characters long. The country may be null or empty.
	int result = language2LocaleID( language );
	int countryID = (country != null && country.length() > 0) ? country2LocaleID( country ) : 0;
	int sortID = sortOrder << 22;

	// Some languages have their variant chosen by the country; every other language part is kept
	// as language2LocaleID gave it.
	switch(result)
	{
		case _lcidChineseSimplified:
			switch(countryID)
			{
				// For example "zh" (840) with "TW" (1357824) becomes 1864 | 1357824 = 1359688,
				// which is lcidChineseTraditional.
				case _lcidHongKong:
				case _lcidMacau:
				case _lcidTaiwan:
					result = _lcidChineseTraditional;
			}
			break;

		case _lcidPortugueseIberian:
			// The Iberian part carries the non-ISO bit (1556 = 1024 + 532), and it becomes the
			// plain Brazilian part when the country is Brazil.
			if(countryID == _lcidBrazil) result = _lcidPortugueseBrazilian;
			break;
	}
	// The type nibble stays 0, so the result is always a regional ID.
	return result | countryID | sortID;
}

/**
 Three letter Windows abbreviation to locale ID, 0 if unknown.
 */
public static final int windowsAbbr2LocaleID ( String localeInfo )
{
	// Entries are five characters long, so the loop steps by 5. The three letters are compared
	// exactly, with case, unlike alpha2Number.
	if(localeInfo.length() == 3)
	{
		char c = localeInfo.charAt( 0 );

		for( int i = 0, j = s_windowsAbbrTable.length(); i < j; i+=5 )
		{
			// On a match, the low 8 bits of the fourth character become the language part and the
			// low 8 bits of the fifth, shifted by 11, become the country part. No type or sort
			// bits are set, so the ID is regional.
			if(s_windowsAbbrTable.charAt( i ) == c
			   && localeInfo.charAt( 1 ) == s_windowsAbbrTable.charAt( i + 1 )
			   && localeInfo.charAt( 2 ) == s_windowsAbbrTable.charAt( i + 2 ))
			   return (s_windowsAbbrTable.charAt( i + 3 ) & 0xff)
			          | ((s_windowsAbbrTable.charAt( i + 4 ) & 0xff) << kLocaleCountryShift);
		}
	}
	return 0;
}

/**
 Three letter Windows abbreviation to Java locale; the default one if unknown.
 */
public static final java.util.Locale windowsAbbr2JavaLocale ( String localeInfo )
{
	int lcid = windowsAbbr2LocaleID( localeInfo );
	// An unknown abbreviation gives 0, whose language part is 0, so the default Java locale is
	// used. Otherwise the first two letters of the language are kept and the country may be "".
	if((lcid & kLocaleTypeMask) == kRegionalLocale && (lcid & kLocaleLanguageMask) != 0)
		return new java.util.Locale( getLanguage( lcid ).substring( 0, 2 ), getCountry( lcid ) );
	return java.util.Locale.getDefault();
}

/**
 Country code letters of a locale ID, "" if it has no country.
 */
public static final String getCountry ( int lcid )
{
	// Any country bit, including the non-ISO bit alone, yields letters.
	if((lcid & kLocaleCountryMask) == 0) return "";

	StringBuffer b = new StringBuffer();

	// For 1415168, (0x150000 >> 16) = 21 gives 'U' and (0x9800 >> 11) = 19 gives 'S', so the
	// result is "US".
	b.append((char) (((lcid & 0x1f0000) >> 16) + 'A' - 1));
	b.append((char) (((lcid & 0xf800) >> kLocaleCountryShift) + 'A' - 1));
	if((lcid & kNonIsoCountry) != 0) b.append("");

	return b.toString();
}

/**
 Telephone style country code of a locale ID.
 */
public static final int getCountryCode ( int lcid )
{
	// Known non-regional kinds (code page, API, file, init) always give 1.
	if((lcid & kLocaleUnknownWindowsMask) == 0 && (lcid & kLocaleTypeMask) != kRegionalLocale)
	 	return 1;
	if((lcid & kLocaleTypeMask) == kRegionalLocale) {
		// The lookup key is the whole 11-bit country part including the non-ISO bit; for the
		// United States it is 1415168 >> 11 = 691. Unknown Windows IDs and unmatched countries
		// give 0.
		short code = (short) ((lcid & kLocaleCountryMask) >> kLocaleCountryShift);
		int i, limit;
		for(i = 0, limit = s_countryCodeTable.length(); i < limit; i+=2 )
		{
			if(code == (short) s_countryCodeTable.charAt(i))
				return s_countryCodeTable.charAt(i+1);
		}
	}
	return 0;
}

public static short[] getSupportedCodePages ()
{
	return new short[]{};
}

public static short[] getInstalledCodePages ()
{
	return s_localeInfoFactory.getInstalledCodePages();
}

public static String getCodePageName ( Group group, short cp )
{
	// A code page of 0 is resolved through the factory's default locale before the mapping.
	if(cp == 0) cp = Locale.getCodePage( s_localeInfoFactory.getDefault());

	int resource = -1;
	switch(cp)
	{
	default: break;
	case eCodePageUTF8:			resource = 87;	break;
	case eCodePageWinThai:			resource = 82;	break;
	case eCodePageWinJapanese:		resource = 83;	break;
	case eCodePageWinChineseSimplified:	resource = 84;	break;
	case eCodePageWinKorean:		resource = 85;	break;
	case eCodePageWinChineseTraditional:	resource = 86;	break;
	case eCodePageUTF16LE:			resource = 88;	break;
	case eCodePageUTF16BE:			resource = 89;	break;
	case eCodePageWinCentralEurope:		resource = 72;	break;
	case eCodePageWinCyrillic:		resource = 73;	break;
	case eCodePageWinWestern:		resource = 74;	break;
	case eCodePageWinGreek:			resource = 75;	break;
	case eCodePageWinTurkish:		resource = 76;	break;
	case eCodePageWinHebrew:		resource = 77;	break;
	case eCodePageWinArabic:		resource = 78;	break;
	case eCodePageWinBaltic:		resource = 79;	break;
	case eCodePageWinVietnamese:		resource = 80;	break;
	case eCodePageWinJohab:			resource = 81;	break;
	}
	// Code pages without a case give null. Resources are picked by the group's UI locale, or by 0
	// when there is no group.
	return resource < 0 ? null : Resources.getResources( group, (group == null ? 0 : group.getUILocale()) ).getString( resource );
}

public static String getCodePageNetworkName ( short cp )
{
	// A code page of 0 is resolved through the factory's default locale before the switch.
	if(cp == 0) cp = Locale.getCodePage( s_localeInfoFactory.getDefault());

	switch(cp)
	{
	case eCodePageUTF8:			return "";
	case eCodePageWinThai:
	case eCodePageWinCentralEurope:
	case eCodePageWinCyrillic:
	case eCodePageWinWestern:
	case eCodePageWinGreek:
	case eCodePageWinTurkish:
	case eCodePageWinHebrew:
	case eCodePageWinArabic:
	case eCodePageWinBaltic:
	case eCodePageWinVietnamese:

		// The listed single-byte pages share one form, a fixed prefix plus the unsigned decimal
		// number; for example 1252 ends in "1252". UTF-16LE, Johab and unlisted pages return null.
		return ""+Integer.toString(cp & 0xffff);
	case eCodePageWinJapanese:		return "";
	case eCodePageWinChineseSimplified:	return "";
	case eCodePageWinKorean:		return "";
	case eCodePageWinChineseTraditional:	return "";
	case eCodePageUTF16BE:			return "";
	}
	return null;
}

public static String getFixedCharWidthFont ( int lcid )
{
	return  "";
}



public static String getUIFont ( int localeInfo )
{
	// Font lookups pass the ID unchanged to the factory and fail if none has been set.
	return s_localeInfoFactory.getUIFont( localeInfo );
}




public static String getDocFontSerif ( int localeInfo )
{
	return s_localeInfoFactory.getDocFontSerif(localeInfo);
}




public static String getDocFontSansSerif ( int localeInfo )
{
	return s_localeInfoFactory.getDocFontSansSerif(localeInfo);
}





/**
 Script family of the code page best fitting the locale.
 */
public static final short getFamily ( int localeInfo )
{
	// Java picks the overload by static type: an int argument comes here and is mapped to a code
	// page first, while a short constant such as eCodePageWinWestern goes straight to
	// getFamily(short).
	return getFamily( getCodePage( localeInfo ) );
}

/**
 Script family of a code page; 0 stands for the default code page.
 */
public static final short getFamily ( short localeInfo )
{
	// A code page of 0 is resolved through the factory's default locale before the lookup.
	if(localeInfo == 0) localeInfo = getCodePage( s_localeInfoFactory.getDefault() );

	// The table is read as (code page, family) pairs; each code page is compared as a 16-bit
	// short, so -535 matches a stored 0xfde9.
	for( int i = 0; i < s_familyTable.length(); i+=2 )
	{
		if(localeInfo == (short) s_familyTable.charAt( i ))
		   return (short) s_familyTable.charAt( i + 1 );
	}
	return eFamilyNone;
}

/**
 Replaces a language variant of a regional locale ID by its base language.
 */
public static final int getBaseLanguage ( int lcid )
{
	// Only regional IDs are changed, and only their language bits; the country and sort order stay
	// as they were. For example, 1203 with any country becomes 179 with that country.
	if((lcid & kLocaleTypeMask) == kRegionalLocale)
	{
		switch(lcid & kLocaleLanguageMask)
		{
			case _lcidSpanishTraditional:	return (lcid & ~ kLocaleLanguageMask) | _lcidSpanish;
			case _lcidNorwegianNynorsk:	return (lcid & ~ kLocaleLanguageMask) | _lcidNorwegianBokmal;
		}
	}
	return lcid;
}

/**
 Tells whether both locale IDs have the same base language.
 */
public static final boolean areSameLanguage ( int lcid1, int lcid2 )
{
	// Masking first discards the country, sort order and type, and the masked value is always
	// regional, so getBaseLanguage applies. lcidSpanish and 1203 therefore compare equal.
	if(getBaseLanguage( lcid1 & kLocaleLanguageMask ) != getBaseLanguage( lcid2 & kLocaleLanguageMask)) return false;
	return true;
}

/**
 Tells whether user interface resources exist for the language.
 */
public static final boolean isAvailableUILocale ( int lcid )
{
	// English needs no class; every other language counts as available only if a class named after
	// its language code loads.
	if( (lcid & kLocaleLanguageMask) == _lcidEnglish) return true;

	try
	{
		// A failure of any kind while loading, including a missing class or a linkage error, is
		// caught and yields false.
		if(Class.forName(""+getLanguage( lcid )) == null) return false;
		return true;
	}
	catch(Throwable t) {}
	return false;
}

public static final int getCodePageOptimizationRange ( int lcid )
{
	short codePage;
	// Any other kind of ID is treated as the Western code page 1252.
	if((lcid & kLocaleTypeMask) == kCodePageLocale || (lcid & kLocaleTypeMask) == kRegionalLocale)
		codePage = getCodePage(lcid);
	else
		codePage = (short)1252; /* eCodePageWinWestern */

	// Code pages that share a group return the same fixed value; unlisted pages such as UTF-8 and
	// UTF-16 give 0.
	switch(codePage)
	{
	case eCodePageWinThai: return 234884735;
	case eCodePageWinJapanese:
	case eCodePageWinChineseSimplified:
	case eCodePageWinKorean:
	case eCodePageWinChineseTraditional:
	case eCodePageWinJohab: return -16711697;
	case eCodePageWinCentralEurope:
	case eCodePageWinWestern:
	case eCodePageWinTurkish:
	case eCodePageWinBaltic: return 16777807;
	case eCodePageWinCyrillic: return 67110143;
	case eCodePageWinGreek: return 57672703;
	case eCodePageWinHebrew: return 93324799;
	case eCodePageWinArabic: return 100665087;
	case eCodePageWinVietnamese: return 16778095;
	}
	return 0;
}

/**
 Tells whether the country of the locale ID uses the euro.
 */
public static final boolean isEuroCountry ( int lcid )
{
	// The mask keeps the non-ISO country bit and drops language and sort order; for example
	// lcidGerman (272517) masks to _lcidGermany (272384), which gives true.
	switch(lcid & kLocaleCountryMask) {
	case _lcidAustria:
	case _lcidBelgium:
	case _lcidGermany:
	case _lcidSpain:
	case _lcidFinland:
	case _lcidFrance:
	case _lcidIreland:
	case _lcidItaly:
	case _lcidLuxembourg:
	case _lcidNetherlands:
	case _lcidPortugal:
		return true;
	}
	return false;
}

/**
 Create a localized instance of a given class (or subclass)
 for a particular code page.
 @param baseClass The (instrinic/default language) class or subclass to be
 	instantiated.
 @param codePage The code page; 0 stands for the default code page.
 @return A suitable new instance for the desired locale.
 */
public static Object createLocalizedInstance ( Class baseClass, short codePage )
	throws ClassNotFoundException, InstantiationException, IllegalAccessException
{
	// The code page becomes a code page locale ID, with 0 resolved through the factory's default
	// locale and the value cut to 16 bits.
	return createLocalizedInstance(baseClass, Locale.kCodePageLocale | (((codePage == 0) ? getCodePage(s_localeInfoFactory.getDefault()) : codePage) & Locale.kLocaleCodePageMask) );
}

public static Object createLocalizedInstance ( Class baseClass, int locale )
	throws ClassNotFoundException, InstantiationException, IllegalAccessException
{
	// Only regional and code page IDs consult a Directory; API, file, init and unknown Windows IDs
	// go straight to the base class.
	if( ( ( locale & kLocaleTypeMask ) == kRegionalLocale )
	    || ( ( locale & kLocaleTypeMask ) == kCodePageLocale ) )
	{
		Directory directory = Directory.getDirectory(locale);
		if(directory != null)
		{
			Class clazz = directory.findLocalizedClass( baseClass.getName() );
			// The localized class must have an accessible no-argument constructor; instantiation
			// errors propagate to the caller.
			if(clazz != null) return clazz.newInstance();
		}
	}

	// This is reached when there is no directory for the locale or no localized class for the
	// name.
	return baseClass.newInstance();
}

/**
 *	Maps a parse mode to a locale ID.
 */
public static final int parseModeToLCID ( Group context, int mode )
{
	// Modes 256 and 768 both map to the API locale and 512 to the init locale. The two methods
	// below repeat this mapping, so all three must change together.
	switch(mode)
	{
	case 256: return kAPILocale;
	case 512: return kInitLocale;
	case 768: return kAPILocale;
	default: break;
	}
	return s_localeInfoFactory.getDefault();
}



/**
 *	Maps a parse mode to the extended locale info of its locale ID.
 *	@see com.zenvarix.util.Resources
 */
public static final ExtendedLocaleInfo parseModeToExtendedLocaleInfo ( Group context, int mode )
{
	int i;

	switch(mode)
	{
	case 256: i = kAPILocale; break;
	case 512: i = kInitLocale; break;
	case 768: i = kAPILocale; break;
	default: i = s_localeInfoFactory.getDefault(); break;
	}

	// The same ID is passed as both the data and the UI locale.
	return s_localeInfoFactory.getExtendedLocaleInfo( context, i, i );
}

/**
 *	Maps a parse mode to the basic locale info of its locale ID.
 *	@see com.zenvarix.util.Resources
 */
public static final BasicLocaleInfo parseModeToBasicLocaleInfo ( Group context, int mode )
{
	int i;

	switch(mode)
	{
	case 256: i = kAPILocale; break;
	case 512: i = kInitLocale; break;
	case 768: i = kAPILocale; break;
	default: i = s_localeInfoFactory.getDefault(); break;
	}

	return s_localeInfoFactory.getBasicLocaleInfo( context, i, i );
}

public static StringComparator getDefaultStringComparator()
{
	// The default comparator is requested with no group and 0 as both locales.
	return s_localeInfoFactory.getStringComparator( null, 0, 0 );
}

public static final int[] getInstalledLanguages()
{
	return getInstalledLanguages(true);
}

public static final int[] getInstalledLanguages( boolean prefix )
{
	// These flags are parallel to s_supportedLanguages; a first pass marks and counts the
	// available languages.
	boolean languageAvailable[] = new boolean[s_supportedLanguages.length];
	int numOfSupportedLanguages = 0;
	// The flag picks which of two prefixes goes in front of the language code when the class name
	// is built.
	String prefixString = prefix?"":"";

	for( int i = 0; i < languageAvailable.length; i++)
	{
		// US English is counted as installed without loading any class.
		languageAvailable[i] = ( s_supportedLanguages[i] == lcidEnglishUSA);
		if(languageAvailable[i])
		{
			numOfSupportedLanguages++;
			continue;
		}
		try
		{
			// Any failure to load the class leaves the language unmarked.
			if(Class.forName(prefixString+getLanguage( s_supportedLanguages[i] )) != null)
			{
				numOfSupportedLanguages++;
				languageAvailable[i] = true;
			}
		}
		catch(Throwable t) {}
	}

	// A second pass copies the marked IDs into an array sized to the count, keeping their order in
	// s_supportedLanguages.
	int[] result = new int[numOfSupportedLanguages];
	for( int i = 0, j = 0; i < languageAvailable.length; i++)
	{
		if(languageAvailable[i]) result[j++] = s_supportedLanguages[i];
	}
	return result;
}

public static final String[] getLanguageNames( int[] locales, int uiLocale )
{
	// Names are read from the resources of uiLocale with no group.
	RscBase resources = Resources.getResources( null, uiLocale );
	String[] names = new String[ locales.length ];

	for( int i = 0; i < locales.length; i++)
	{
		int id = -1;
		for( int j = 0; j < s_supportedLanguages.length; j++)
		{
			if(s_supportedLanguages[j] == locales[i])
			{
				// US English always uses its installed-name resource; other languages use it only
				// when their class loads, and otherwise fall back to the enabled-name resource.
				if(s_supportedLanguages[j] == lcidEnglishUSA)
					id = s_installedLanguages[j];
				else
				{
					try
					{
						if(Class.forName(""+getLanguage( locales[i])) != null)
						{
							id = s_installedLanguages[j];
						}
					}
					catch(Throwable t) {}
					if(id < 0) id = s_enabledLanguages[j];
				}
				break;
			}
		}
		// A locale that is not in s_supportedLanguages gets a name made from its decimal ID.
		if(id < 0) names[i] = (("" + locales[i]) + "");
		else names[i] = resources.getString( id );
	}
	return names;
}

public static final short getSortOrder( int lcid )
{
	// This undoes sortOrder2LocaleID: 3 << 22 gives 3. The masked value is never negative, so the
	// shift is exact.
	return (short) ((lcid & kLocaleSortOrderMask) >> 22);
}

public static final boolean isKnownRegionalLocale( int lcid )
{
	// An unknown Windows ID has bit 31 set, which makes its nibble at least 8, so it is never a
	// known regional ID, though isKindOfRegionalLocale accepts it.
	return (lcid & kLocaleTypeMask) == kRegionalLocale;
}

public static final boolean isUnknownWindowsLocale( int lcid )
{
	return (lcid & kLocaleUnknownWindowsMask) != 0;
}

public static final boolean isKindOfAPILocale( int lcid )
{
	return (lcid & kLocaleTypeMask) == kAPILocale;
}

public static final boolean isKindOfRegionalLocale( int lcid )
{
	return (lcid & kLocaleUnknownWindowsMask) != 0 || (lcid & kLocaleTypeMask) == kRegionalLocale;
}

public static final boolean isAnyInternalLocale( int lcid )
{
	// Each kind is matched on the whole nibble, so an ID with bit 31 set fails all three.
	return (lcid & kLocaleTypeMask) == kAPILocale
		|| (lcid & kLocaleTypeMask) == kFileLocale
		|| (lcid & kLocaleTypeMask) == kInitLocale
		;
}

public static final boolean isKindOfInitLocale( int lcid )
{
	return (lcid & kLocaleTypeMask) == kInitLocale;
}

public static final boolean isKindOfFileLocale( int lcid )
{
	return (lcid & kLocaleTypeMask) == kFileLocale;
}

public static final boolean isCodePageLocale ( int lcid )
{
	return (lcid & kLocaleTypeMask) == kCodePageLocale;
}

/**
 Tells whether particular is a regional locale ID with the language of
 general and with its sort order and country where general sets them.
 */
public static final boolean isParticularOf( int general, int particular )
{
	// A zero sort order or country in general acts as a wildcard, while the language must match
	// exactly and general's type is not checked. For example, general 174 (English) accepts
	// lcidEnglishUSA, but general lcidEnglishUSA rejects English with the German country.
	return (particular & kLocaleTypeMask) == kRegionalLocale
		&& ((general & kLocaleSortOrderMask) == 0 || (general & kLocaleSortOrderMask) == (particular & kLocaleSortOrderMask))
		&& ((general & kLocaleCountryMask) == 0 || (general & kLocaleCountryMask) == (particular & kLocaleCountryMask))
		&& (general & kLocaleLanguageMask) == (particular & kLocaleLanguageMask)
		;
}

public static final short normalizeCodePage ( short cp )
{
	// A code page of 0 is resolved through the factory's default locale; any other code page is
	// returned as it is.
	if(cp == 0) return getCodePage( s_localeInfoFactory.getDefault() );
	return cp;
}

public static final boolean usesCJKCodePage ( int lcid )
{
	short codePage = getCodePage( lcid );
	// Johab (1361) is not counted here, although getCodePageOptimizationRange groups it with these
	// four.
	return codePage == eCodePageWinJapanese
		|| codePage == eCodePageWinChineseSimplified
		|| codePage == eCodePageWinKorean
		|| codePage == eCodePageWinChineseTraditional
		;
}

public static TextConverter getTextConverter ( Group context )
{
	// The context must be non-null; its UI locale chooses the code page.
	return  s_localeInfoFactory.getTextConverter( getCodePage( context.getUILocale() ) );
}

public static TextConverter getTextConverter ( int lcid )
{
	return  s_localeInfoFactory.getTextConverter( getCodePage( lcid ) );
}

public static TextConverter getTextConverter ( short cp )
{
	// A code page of 0 is resolved through the factory's default locale before the lookup.
	if(cp == 0) cp = Locale.getCodePage( s_localeInfoFactory.getDefault());
	return  s_localeInfoFactory.getTextConverter( cp );
}

public static StringComparator getStringComparator ( Group context )
{
	// The context's format locale is used as the comparator locale and its UI locale as the text
	// locale.
	return  s_localeInfoFactory.getStringComparator( context, context.getFormatLocale(), context.getUILocale() );
}

public static StringComparator getStringComparator ( Group context, int comparatorLCID )
{
	return  s_localeInfoFactory.getStringComparator( context, comparatorLCID, comparatorLCID );
}

public static StringComparator getStringComparator ( Group context, int comparatorLCID, int textLCID )
{
	return  s_localeInfoFactory.getStringComparator( context, comparatorLCID, textLCID );
}


/**
 *	Obtain the default locale ID for data handling.
 */
public static int getDefault ()
{
	// Needs a factory; with s_localeInfoFactory still null this throws.
	return s_localeInfoFactory.getDefault();
}

/**
 *	Obtain the basic locale info of the default locale.
 */
public static BasicLocaleInfo getDefaultBasicLocaleInfo()
{
 return s_localeInfoFactory.getBasicLocaleInfo( null, 0, 0 );
}

/**
 *	Obtain the extended locale info of the default locale.
 */
public static ExtendedLocaleInfo getDefaultExtendedLocaleInfo()
{
 return s_localeInfoFactory.getExtendedLocaleInfo( null, 0, 0 );
}

public static BasicLocaleInfo getBasicLocaleInfo ( Group group, int uiLocale )
{
	return  s_localeInfoFactory.getBasicLocaleInfo( group, uiLocale, uiLocale );
}

public static BasicLocaleInfo getBasicLocaleInfo( Group context )
{
	// The format locale is passed as the data locale, matching the three-argument overload below.
	final int formatLocale = context.getFormatLocale();
	final int uiLocale = context.getUILocale();
	return  s_localeInfoFactory.getBasicLocaleInfo( context, formatLocale, uiLocale );
}

public static BasicLocaleInfo getBasicLocaleInfo( Group group, int dataLocale, int uiLocale )
{
	return  s_localeInfoFactory.getBasicLocaleInfo( group, dataLocale, uiLocale );
}






public static ExtendedLocaleInfo getExtendedLocaleInfo( Group context, int uiLocale )
{
	return  s_localeInfoFactory.getExtendedLocaleInfo( context, uiLocale, uiLocale );
}

public static ExtendedLocaleInfo getExtendedLocaleInfo( Group context )
{
	final int formatLocale = context.getFormatLocale();
	final int uiLocale = context.getUILocale();
	return  s_localeInfoFactory.getExtendedLocaleInfo( context, formatLocale, uiLocale );
}

public static ExtendedLocaleInfo getExtendedLocaleInfo( Group group, int dataLocale, int uiLocale )
{
	return  s_localeInfoFactory.getExtendedLocaleInfo( group, dataLocale, uiLocale );
}

/**
 * Stays null until one of the two setters runs; every delegating method above reads it without a
 * null check.
 */
public static LocaleInfoFactory s_localeInfoFactory = null;


public static void setDefaultLocaleInfoFactory()
{
	// The check and the assignment both happen under the class lock, so concurrent calls to either
	// setter install at most one factory.
	synchronized(Locale.class)
	{
		if(s_localeInfoFactory == null && Obj.isJava2orBetter())
		{
			try
			{
				// The factory class is loaded by name; any failure, including a wrong type in the
				// cast, is swallowed so the fallback below runs.
				s_localeInfoFactory = (LocaleInfoFactory) Class.forName( Mapper.m_strMap[55] ).newInstance();
			}
			catch(Throwable t)
			{
				// ignore missing
			}
		}

		// After this call the field is never null, unless another thread later stores null in the
		// public field.
		if(s_localeInfoFactory == null) s_localeInfoFactory = new LocaleInfoFactoryImpl();
	}
}


/**
 *	Sets the factory only if none has been set before.
 */
public static void setLocaleInfoFactory( LocaleInfoFactory newFactory )
{
	synchronized(Locale.class)
	{
		// The first factory set wins and later calls are ignored; passing null leaves the field
		// unset, so setDefaultLocaleInfoFactory can still install one.
		if(s_localeInfoFactory == null) s_localeInfoFactory = newFactory;
	}
}


} // class
