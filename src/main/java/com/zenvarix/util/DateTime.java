/*
 * Converts between a serial day number and calendar fields, and parses date and time text. The
 * serial number's whole part counts days with 1 January 1900 as 1 and 1900 treated as a leap year;
 * its fraction is the time of day, and valid values run from 0 up to below 2958466. dateToNumber
 * and timeToNumber fold the public fields into m_nNumber, while the numberTo* overloads all reach
 * convertNumber, which rounds the fraction to a precision and splits the number back into fields,
 * weekday, quarter and era data. stringToDateTime fills the fields only: it tries a fast numeric
 * path, then tokenizes the text into a private buffer and matches token runs against the locale's
 * input formats through matchTokenWeights and matchDateFormat, which share tokenCount and
 * matchOffset with it. When no date is parsed the date fields are zero, which dateTimeToNumber
 * reads as a time-only value.
 */
package com.zenvarix.util;

import java.util.Date;

/**
 * Instances are mutable holders: each conversion writes its results into the public fields, and
 * parsing also reuses the private token buffer, so one instance serves one conversion at a time.
 */
public class DateTime extends Obj
{
	public DateTime()
	{
	}

	/**
	 * Stores the serial number as given; the calendar fields stay unset until a numberTo* call
	 * splits it.
	 */
	public DateTime(double nNumber)
	{
		m_nNumber = nNumber;
	}


	//	Methods - implementation of private Helpers
	//
	private short matchDateFormat(ExtendedLocaleInfo eli, int nStart, int nOffset)
	{
		// Returns 0 when the format at nOffset fits the tokens from nStart, 2 when it does not but
		// a later format may, and 1 when the search should stop; running past the end of the table
		// is a stop.
		if(nOffset >= eli.m_inputFormats.length)
			return 1;

		char[] vFormat = eli.m_inputFormats[nOffset];

		// Comparison resumes at matchOffset, which the caller keeps between calls, so token
		// positions below it are taken as already equal; a format whose first entry is below that
		// count stops the search.
		if(vFormat[0] < matchOffset)
			return 1;

		if(matchOffset + nStart < tokenCount)
		{
			// Only the high byte, the token class, is compared; a format class below the token's
			// means keep scanning (2), above means stop (1).
			int nRelativeWeight = (vFormat[matchOffset + 2] & 0xff00) -
				(tokens[(matchOffset + nStart) * 3] & 0xff00);

			if(nRelativeWeight < 0)
				return 2;

			if(nRelativeWeight > 0)
				return 1;

			++matchOffset;

			// Extends the match over every following token whose class equals the format's.
			while(matchOffset + nStart < tokenCount &&
				(vFormat[matchOffset + 2] & 0xff00) ==
				(tokens[(matchOffset + nStart) * 3] & 0xff00))
			{
				++matchOffset;
			}
		}

		// The format must end with a zero entry exactly where the matched run ends; tokens left
		// after the run are matched later by the caller at the next position.
		if(vFormat[matchOffset + 2] != 0)
			return 2;

		// Checks each matched slot from the last back to the first; a failed check returns 2 but
		// leaves matchOffset at this format's length, which the caller restores.
		for(int i = matchOffset; i-- > 0;)
		{
			int nDigits;

			char ch = tokens[(i + nStart) * 3];

			// A token with a nonzero low byte, such as the seconds-with-fraction token, must equal
			// the slot exactly; a plain number, whose low byte is zero, can fill any slot of its
			// class.
			if((ch & ~0xff00) != 0 && ch != vFormat[i + 2])
				return 2;

			switch(vFormat[i + 2])
			{
				// Day slots take 1 to 31 and month slots 1 to 12, regardless of month length; the
				// real month length is checked after assignment.
				case '\u0101':
					nDigits = (short)tokens[(i + nStart) * 3 + 1];
					if(nDigits < 1 || nDigits > 31)
						return 2;

					break;

				case '\u0102':
					nDigits = (short)tokens[(i + nStart) * 3 + 1];
					if(nDigits < 1 || nDigits > 12)
						return 2;

					break;

				case '\u0103':
					nDigits = (short)tokens[(i + nStart) * 3 + 1];
					// Years pass when at most 99, to be pivoted later, or from 1900 to 9999, so
					// 150 or 1850 is rejected.
					if(nDigits <= 99 || nDigits >= 1900 && nDigits <= 9999)
						break;
					return 2;

				case '\u0104':
					nDigits = tokens[(i + nStart) * 3 + 1];
					if(nDigits < 1)
						return 2;

					break;

				// A seconds slot checks both the whole seconds and the fraction held in the
				// token's third slot.
				case '\u0107':
					nDigits = tokens[(i + nStart) * 3 + 1];
					if(nDigits > 59)
						return 2;

					nDigits = tokens[(i + nStart) * 3 + 2];
					if(nDigits > 999)
						return 2;

					break;
			}
		}

		return 0;
	}

	private short matchTokenWeights(ExtendedLocaleInfo eli, FormatParser fp, int nStart, int nOffset)
	{
		// Same return convention as matchDateFormat, applied to the locale's word tokens: the
		// token at nOffset is compared weight by weight with the input starting at nStart.
		if(nOffset >= eli.m_inputTokenData.length)
			return 1;

		char[] vTokenData = eli.m_inputTokenData[nOffset];
		short[] vTokenWeights = eli.m_inputTokenWeights[nOffset];

		if(vTokenData[0] < matchOffset)
			return 1;

		// Compares no further than both the remaining input and the token length; with 3 input
		// weights left and a 5-weight token at most 3 are compared.
		int nActualLength = fp.length - nStart;
		if(vTokenWeights.length < nActualLength)
			nActualLength = vTokenWeights.length;

		if(matchOffset < nActualLength)
		{
			int nRelativeWeight = (int)vTokenWeights[matchOffset] -
				(int)fp.weights[matchOffset + nStart];

			if(nRelativeWeight < 0)
				return 2;

			if(nRelativeWeight > 0)
				return 1;

			++matchOffset;

			while(matchOffset < nActualLength)
			{
				// Past the first position any differing weight rejects this token rather than
				// stopping the search.
				if(vTokenWeights[matchOffset] != fp.weights[matchOffset + nStart])
					return 2;

				++matchOffset;
			}
		}

		// Matches only when every weight of the token was consumed, so a token longer than the
		// remaining input never matches.
		if(matchOffset == vTokenWeights.length)
			return 0;

		return 2;
	}


	//	Methods - implementation
	//
	public boolean dateTimeToNumber()
	{
		// All-zero date fields, as the parser leaves them when no date was found, mean the time
		// fraction is stored alone with no day count.
		boolean bTimeOnly = m_nMonth == 0 && m_nDay == 0 && m_nYear == 0;

		if(!bTimeOnly)
		{
			if(!dateToNumber())
				return(false);
		}

		return(timeToNumber(bTimeOnly));
	}

	public boolean dateToNumber()
	{
		// Determine year, month and day
		//
		m_nYear = fixYear(m_nYear);
		// fixYear first maps 0..99 to the 1900s; anything then outside 1900..9999 fails and leaves
		// m_nNumber unchanged.
		if(m_nYear < 1900 || m_nYear > 9999)
		{
			return(false);
		}

		// Out-of-range months roll into neighbouring years: month 14 of 1999 becomes month 2 of
		// 2000 and month 0 of 2000 becomes month 12 of 1999, failing if the year leaves the range.
		while(m_nMonth > 12)
		{
			if(++m_nYear > 9999)
			{
				return(false);
			}
			m_nMonth -= 12;
		}

		while(m_nMonth < 1)
		{
			if(--m_nYear < 1900)
			{
				return(false);
			}
			m_nMonth += 12;
		}


		// Days in whole years before this one: 365 each plus one per fourth year counted from
		// 1900, less the century years after 2000 not divisible by 400. For 2101 that is 201*365 +
		// 204/4 - (100/100 - 100/400), the last term removing 2100.
		m_nNumber = (m_nYear - 1900) * 365 + ((m_nYear - 1897) / 4)
				- ((m_nYear > 2001) ?
					(((m_nYear - 2001) / 100) - ((m_nYear - 2001) / 400)) :
					0);

		m_nNumber += cumulativeDaysBeforeMonth[m_nMonth - 1];
		// One more day after February of a leap year, 1900 included; 1 January 2000 thus gets
		// 100*365 + 103/4 + 0 + 1 = 36526.
		m_nNumber += ((m_nYear & 3) == 0 && (m_nYear % 100 != 0 || m_nYear % 400 == 0 || m_nYear == 1900
			|| false) && m_nMonth > 2) ? 1 : 0;

		// The day is added unchecked, so day 0 or a day past the month's end yields the
		// neighbouring calendar day's number.
		m_nNumber += m_nDay;

		// The result is checked only against the overall serial range.
		return(isValidDate());
	}

	/**
	 * Unlike the parser's pivot at 30, any 0..99 goes to the 1900s, so 5 becomes 1905; other
	 * values, negatives included, pass through cut to short.
	 */
	public static short fixYear(int nYear)
	{
		if(nYear <= 99 && nYear >= 0)
		{
			nYear += 1900;
		}

		return((short)nYear);
	}

	public void getDate(Group g)
	{
		getDateTime(g);
	}

	/**
	 * Fills the clock and calendar fields from the current time, using the Date in g as scratch;
	 * the Date getters give local time. m_nNumber, m_nWeekday and m_nQuarter are left as they
	 * were, and getDate and getTime fill the same fields.
	 */
	public void getDateTime(Group g)
	{
		Date tmpDate = g.tmpDate;
		long ms = System.currentTimeMillis();
		tmpDate.setTime(ms);

		m_nMonth = (short)(tmpDate.getMonth() + 1);
		m_nDay = (short)(tmpDate.getDate());
		m_nYear = (short)(tmpDate.getYear() + 1900);

		m_nHour = (short)(tmpDate.getHours());
		// The 12-hour form maps 0 to 12 and 13..23 to 1..11.
		m_n12Hour = (short)(m_nHour == 0 ? 12 : (m_nHour > 12 ? m_nHour - 12 : m_nHour));
		m_nMinute = (short)(tmpDate.getMinutes());
		m_nSecond = (short)(tmpDate.getSeconds());

		// Milliseconds come from the same clock reading as the other fields.
		m_nMilliSecond = (short)(ms % 1000);
	}

	public int getDayOfYear()
	{
		// Counts 1 January as 1 and adds the leap day after February, 1900 included; the month
		// must be 1 to 12.
		return(cumulativeDaysBeforeMonth[m_nMonth - 1] + (int)m_nDay
			+ ((m_nMonth > 2 && (m_nYear & 3) == 0 && (m_nYear % 100 != 0 || m_nYear % 400 == 0 || m_nYear == 1900
			|| false)) ? 1 : 0));
	}

	public short getDaysInMonth()
	{
		return(getDaysInMonth(m_nMonth, m_nYear));
	}

	public static short getDaysInMonth(int nMonth, int nYear)
	{
		// Only February of a leap year differs from the per-month table, which is indexed directly
		// by month 1 to 12.
		return((nMonth == 2 && (nYear & 3) == 0 && (nYear % 100 != 0 || nYear % 400 == 0 || nYear == 1900))
			? 29 : daysPerMonth[nMonth]);
	}

	public short getDaysInQuarter()
	{
		return(getDaysInQuarter(m_nQuarter, m_nYear));
	}

	public static short getDaysInQuarter(int nQuarter, int nYear)
	{
		// Sums the three months of the quarter, so a leap February adds one to quarter 1; quarter
		// 4 starts at month (4 - 1) * 3 + 1 = 10.
		short nDaysInQuarter = 0;
		short nFirstMonth = (short)((nQuarter - 1) * 3 + 1);

		for(short nMonth = nFirstMonth; nMonth <= nFirstMonth + 2; ++nMonth)
		{
			nDaysInQuarter += getDaysInMonth(nMonth, nYear);
		}

		return(nDaysInQuarter);
	}

	public short getDaysInYear()
	{
		// 1900 counts as leap here too, giving 366.
		return((short)((m_nYear & 3) == 0 && (m_nYear % 100 != 0 || m_nYear % 400 == 0 || m_nYear == 1900) ? 366 : 365));
	}

	public static short getDaysInYear(int nYear)
	{
		return((short)((nYear & 3) == 0 && (nYear % 100 != 0 || nYear % 400 == 0 || nYear == 1900) ? 366 : 365));
	}

	public int getDaysInYears(int nYearsFromNow)
	{
		return(getDaysInYears(m_nYear, nYearsFromNow));
	}

	public static int getDaysInYears(int nThisYear, int nYearsFromNow)
	{
		// Sums year lengths for nYearsFromNow years starting with nThisYear itself; a count of
		// zero or less gives 0, and 1999 with 2 gives 365 + 366.
		int nDaysInYears = 0;

		for(int i = 0; i < nYearsFromNow; ++i)
		{
			nDaysInYears += getDaysInYear(nThisYear + i);
		}

		return(nDaysInYears);
	}

	public short getFirstMonthOfQuarter()
	{
		return(getFirstMonthOfQuarter(m_nQuarter));
	}

	public static short getFirstMonthOfQuarter(int nQuarter)
	{
		return((short)((nQuarter - 1) * 3 + 1));
	}

	public void getTime(Group g)
	{
		getDateTime(g);
	}

	public int getTotalHours()
	{
		// Whole days times 24 plus the hour field; the fraction of m_nNumber is ignored, so the
		// fields must come from the same number, as numberToDateTime sets them.
		return((int)m_nNumber * 24 + (int)m_nHour);
	}

	public int getTotalMinutes()
	{
		return(getTotalHours() * 60 + (int)m_nMinute);
	}

	public double getTotalSeconds()
	{
		return(getTotalMinutes() * 60.0 + (double)m_nSecond);
	}

	public static boolean hasDisplayableDateComponent(double nNumber)
	{
		// Displayable needs at least day 1, while isValidDate accepts day 0; both stop below
		// 2958466.
		return(nNumber >= 1.0 && nNumber < 2958466.0);
	}

	public static boolean hasValidDateComponent(double nNumber)
	{
		return(nNumber >= 0.0 && nNumber < 2958466.0);
	}

	public static boolean hasValidTimeComponent(double nNumber)
	{
		// True only when the number has a nonzero fraction, so 5.25 passes but 5.0 does not.
		return(nNumber >= 0.0 && nNumber < 2958466.0 && Math.floor(nNumber) < nNumber);
	}

	public static boolean isLeapYear(int nYear)
	{
		// Leap when divisible by 4 and not a century unless divisible by 400, with 1900 accepted
		// too; 2100 is not leap.
		return((nYear & 3) == 0 && (nYear % 100 != 0 || nYear % 400 == 0 || nYear == 1900));
	}

	public boolean isValidDate()
	{
		return(isValidDate(m_nNumber));
	}

	public static boolean isValidDate(double nNumber)
	{
		return(nNumber >= 0.0 && nNumber < 2958466.0);
	}

	public boolean isValidTime()
	{
		return(isValidTime(m_nNumber));
	}

	public static boolean isValidTime(double nNumber)
	{
		// Same bounds as isValidDate; the fraction itself is not checked.
		return(nNumber >= 0.0 && nNumber < 2958466.0);
	}

	/**
	 * Splits m_nNumber into fields: bDate selects the calendar, weekday, quarter and era fields,
	 * bTime the clock fields, and nPrecision 0 to 3 the fraction digits kept in m_nMilliSecond;
	 * any other precision acts like 0. Returns false only for an out-of-range number.
	 */
	private boolean convertNumber(BasicLocaleInfo bli, boolean bDate, boolean bTime, int nPrecision)
	{
		if(bDate && !isValidDate())
		{
			return(false);
		}
		else if(bTime && !isValidTime())
		{
			return(false);
		}

		// The divisor scales milliseconds to the kept digits; at precision 1 a remainder of 567 ms
		// becomes (567 + 50) / 100 = 6 tenths.
		int nDivisor = 1000;
		switch(nPrecision)
		{
			case 0:
				break;

			case 1:
				nDivisor = 100;
				break;

			case 2:
				nDivisor = 10;
				break;

			case 3:
				nDivisor = 1;
				break;
		}

		int nInt = (int)m_nNumber;
		// Time of day in whole milliseconds, rounded to nearest; a fraction of 0.5 gives 43200000.
		int nMillis = (int)((m_nNumber - (double)nInt) * 24.0 * 60.0 * 60.0 * 1000.0 + 0.5);
		int nRemainder = nMillis % 1000;
		int nIntMillis = nMillis - nRemainder;

		int nMilliseconds = (nRemainder +(nDivisor / 2)) / nDivisor;
		int nRoundOver = 1000 / nDivisor;

		// nRoundOver is the scaled value equal to one second, such as 10 tenths; reaching it
		// carries a second into nIntMillis.
		if(nMilliseconds >= nRoundOver)
		{
			// Milliseconds round over into seconds
			//
			nIntMillis += 1000;
			nMilliseconds -= nRoundOver;
		}

		// A carry at the end of the day moves the date on, so 23:59:59.600 at precision 0 becomes
		// 00:00:00 of the next day; this runs before the date split so the date includes the
		// carry.
		if(nIntMillis >= (60 * 60 * 24 * 1000))
		{
			// Time rounds over into the next day
			//
			++nInt;
			nIntMillis -= 60 * 60 * 24 * 1000;
		}

		if(bDate)
		{
			// Day 1 gives weekday 1 and the cycle repeats every 7 days; day 0 gives 0, which the
			// next step turns into 7.
			m_nWeekday = (short)(((nInt - 1) % 7) + 1);
			if(m_nWeekday <= 0)
			{
				m_nWeekday = (short)(7 - m_nWeekday);
			}

			// Day numbers up to 36525 fall in the 1900s; later ones are assigned to centuries by
			// their offset from 36526, which is 1 January 2000.
			int nCentury = nInt > 36525 ? 20 + (nInt - 36526) * 4 / 146097 : 19;

			if(nCentury > 19)
			{
				// Turns nInt into a 1-based day within its century; for 36526 the century is 20
				// and nInt becomes 1.
				nInt -= 36525 + (nCentury - 20) * 36524 + (nCentury - 17) / 4;
			}

			// Whole years elapsed within the century
			//
			int nYearInCentury = (nInt - ((nCentury % 4 != 0 && nCentury != 19) ? 0 : 1)) * 4 / 1461;

			// Day 367 of century 19 gives (367 - 1) * 4 / 1461 = 1, so the year is 1901; centuries
			// 19 and those divisible by 4 drop one leap day first because their first year is
			// leap.
			m_nYear = (short)((nCentury * 100) + nYearInCentury);

			if(nYearInCentury > 0)
			{
				// Subtracts the earlier years of the century so nInt becomes the day of the year;
				// day 367 of century 19 loses 365 + 1, leaving 1.
				nInt -= 365 + ((nCentury % 4 != 0 && nCentury != 19) ? 0 : 1)
					+ (nYearInCentury - 1) * 365 + (nYearInCentury - 1) / 4;
			}

			m_nMonth = 1;

			int nPreviousDaysInYear = 0;
			int nDaysInYear = 365 + ((m_nYear & 3) == 0 && (m_nYear % 100 != 0 || m_nYear % 400 == 0 || m_nYear == 1900
				|| false) ? 1 : 0);

			// Walks the cumulative table, adding the leap day from February on, until a month's
			// end reaches nInt; the previous end gives the day within the month.
			for(;;)
			{
				int nDaysInMonth = cumulativeDaysBeforeMonth[m_nMonth];
				if(m_nMonth >= 2 && nDaysInYear == 366)
				{
					++nDaysInMonth;
				}

				if(nInt <= nDaysInMonth)
				{
					break;
				}

				++m_nMonth;
				nPreviousDaysInYear = nDaysInMonth;
			}

			m_nDay = (short)(nInt - nPreviousDaysInYear);
			// Quarter 1 holds months 1 to 3, so month 5 gives 4 / 3 + 1 = 2.
			m_nQuarter = (short)((m_nMonth - 1) / 3 + 1);

			// With no locale info the era fields fall back to the plain year with empty names.
			switch(bli == null ? 0 : bli.m_eDateTimeType)
			{
				default:
					m_nEraYear = m_nYear;
					m_strLongEraName = "";
					m_strMediumEraName = "";
					m_strShortEraName = "";
					break;

				case 8:
					int nEra;

					// The start dates descend to 0.0, so the first entry not after m_nNumber picks
					// the era for any valid number; the era year counts the base year as 1, so
					// base 1989 and year 1990 give 2.
					for(nEra = 0; eraStartDates[nEra] > m_nNumber; ++nEra)
					{
					}

					m_nEraYear = (short)(m_nYear - eraBaseYears[nEra] + 1);
					m_strShortEraName = eraShortNames[nEra];
					m_strMediumEraName = eraMediumNames[nEra];
					m_strLongEraName = eraLongNames[nEra];
					break;

				case 6:
					// Type 6 counts years around 1912: 1911 is year 1 before it and 1912 is year 1
					// from it.
					if(m_nYear < 1912)
					{
						m_nEraYear = (short)(1912 - m_nYear);
						m_strShortEraName = "\u6c11\u570b\u524d";			// Min Guo Qian
						m_strMediumEraName = "\u6c11\u570b\u524d";			// Min Guo Qian
						m_strLongEraName = "\u4e2d\u83ef\u6c11\u570b\u524d";	// Zhong Hua Min Guo Qian
					}
					else
					{
						m_nEraYear = (short)(m_nYear - 1911);
						m_strShortEraName = "\u6c11\u570b";					// Min Guo
						m_strMediumEraName = "\u6c11\u570b";				// Min Guo
						m_strLongEraName = "\u4e2d\u83ef\u6c11\u570b";		// Zhong Hua Min Guo
					}
					break;
			}
		}

		if(bTime)
		{
			m_nMilliSecond = (short)nMilliseconds;
			// Cut from the rounded whole milliseconds; 45296000 gives 12:34:56.
			m_nHour = (short)(nIntMillis / 3600000);
			m_n12Hour = (short)(m_nHour == 0 ? 12 : (m_nHour > 12 ? m_nHour - 12 : m_nHour));
			m_nMinute = (short)((nIntMillis / 60000) % 60);
			m_nSecond = (short)((nIntMillis / 1000) % 60);
		}

		return(true);
	}

	public boolean numberToDate(double nNumber, int nPrecision)
	{
		// These overloads differ only in whether they first store a new number and pass locale
		// info; without it the era fields get the plain year.
		m_nNumber = nNumber;
		return(numberToDate(null, nPrecision));
	}

	public boolean numberToDate(int nPrecision)
	{
		return(convertNumber(null, true, false, nPrecision));
	}

	public boolean numberToDate(BasicLocaleInfo bli, double nNumber, int nPrecision)
	{
		m_nNumber = nNumber;
		return(numberToDate(bli, nPrecision));
	}

	public boolean numberToDate(BasicLocaleInfo bli, int nPrecision)
	{
		return(convertNumber(bli, true, false, nPrecision));
	}

	public boolean numberToDateTime(double nNumber, int nPrecision)
	{
		m_nNumber = nNumber;
		return(numberToDateTime(null, nPrecision));
	}

	public boolean numberToDateTime(int nPrecision)
	{
		// Converts the number already held, without locale info.
		return(numberToDateTime(null, nPrecision));
	}

	public boolean numberToDateTime(BasicLocaleInfo bli, double nNumber, int nPrecision)
	{
		m_nNumber = nNumber;
		return(numberToDateTime(bli, nPrecision));
	}

	public boolean numberToDateTime(BasicLocaleInfo bli, int nPrecision)
	{
		return(convertNumber(bli, true, true, nPrecision));
	}

	public boolean numberToTime(double nNumber, int nPrecision)
	{
		m_nNumber = nNumber;
		return(numberToTime(nPrecision));
	}

	public boolean numberToTime(int nPrecision)
	{
		return(convertNumber(null, false, true, nPrecision));
	}

	public void setDate(int nMonth, int nDay, int nYear)
	{
		// Stores raw values with no checks; dateToNumber later normalizes the month and
		// range-checks the result.
		m_nMonth = (short)nMonth;
		m_nDay = (short)nDay;
		m_nYear = (short)nYear;
	}

	public void setTime(int nHour, int nMinute, int nSecond, int nMilliSecond)
	{
		m_nHour = (short)nHour;
		m_nMinute = (short)nMinute;
		m_nSecond = (short)nSecond;
		m_nMilliSecond = (short)nMilliSecond;
	}

	public boolean stringToDateTime(Group g, FormatParser fp, short[] vResultCode)
	{
		return(stringToDateTime(g, fp, vResultCode, g.getExtendedLocaleInfo()));
	}

	/**
	 * Succeeds only after consuming all remaining input, then sets vResultCode[0] when given; on
	 * failure fp.pos returns to where it started. m_nNumber is not computed here.
	 */
	public boolean stringToDateTime(Group g, FormatParser fp, short[] vResultCode, ExtendedLocaleInfo eli)
	{
		WeightTableBase wt = fp.weightTable;
		int nStart = fp.pos;

		boolean bCase1Succeeded = false;
		boolean bTimePresent = false;
		boolean bSeconds = false;
		boolean bDate = false;
		boolean bAMPM = false;
		boolean bMidnight = false;

		// Blank or empty input fails at once.
		fp.skipSpaces();
		if(fp.pos >= fp.length)
		{
			fp.pos = nStart;
			return(false);
		}

		int nInitialPos = fp.pos;

		short ch = fp.weights[fp.pos];
		// The fast path runs when the text starts with a digit or the locale puts AM/PM before the
		// time; on failure it rewinds to nInitialPos for the general tokenizer below.
		if((ch <= '9' && ch >= '0') || eli.m_bLeftAMPM)
		{
			// Numeric date and/or numeric time, with an optional AM/PM marker
			//
			short nNumber = 0;
			if(ch <= '9' && ch >= '0')
			{
				// A negative result from readShort means no number was read.
				nNumber = fp.readShort();
				if(nNumber >= 0)
				{
					if(fp.weights[fp.pos] == eli.m_ctDateSeparator.weight)
					{
						// m/d/yy Date present.
						//
						++fp.pos;
						bCase1Succeeded = true;
					}
				}
			}

			int nSecondNumber = 0;
			if(bCase1Succeeded)
			{
				nSecondNumber = fp.readShort();
				if(nSecondNumber >= 0)
				{
					if(fp.weights[fp.pos] == eli.m_ctDateSeparator.weight)
						++fp.pos;
					else
						bCase1Succeeded = false;
				}
				else
					bCase1Succeeded = false;
			}

			if(bCase1Succeeded)
			{
				int nThirdNumber = fp.readShort();
				if(nThirdNumber >= 0)
				{
					// Date order 0 is month/day/year, 1 day/month/year and 2 year/month/day.
					switch((int)eli.m_eDateOrder)
					{
						case 0:
							m_nMonth = nNumber;
							m_nDay = (short)nSecondNumber;
							m_nYear = (short)nThirdNumber;
							break;

						case 1:
							m_nDay = nNumber;
							m_nMonth = (short)nSecondNumber;
							m_nYear = (short)nThirdNumber;
							break;

						case 2:
							m_nYear = nNumber;
							m_nMonth = (short)nSecondNumber;
							m_nDay = (short)nThirdNumber;
							break;
					}

					// Two-digit years pivot at 30: 29 becomes 2029 and 30 becomes 1930.
					if(m_nYear <= 99)
					{
						if(m_nYear >= 30)
						{
							m_nYear += 1900;
						}
						else
						{
							m_nYear += 2000;
						}
					}

					// Rejects impossible dates; day 29 beyond the month table passes only in a
					// leap year, 1900 counted as one.
					if(m_nYear < 1900 || m_nYear > 9999 || m_nMonth < 1 || m_nMonth > 12 || m_nDay <= 0
						|| (m_nDay > daysPerMonth[m_nMonth] && !(m_nDay == 29 && (m_nYear & 3) == 0 && (m_nYear % 100 != 0 || m_nYear % 400 == 0 || m_nYear == 1900
						|| false))))
					{
						bCase1Succeeded = false;
					}
				}
				else
					bCase1Succeeded = false;
			}

			if(bCase1Succeeded)
			{
				bDate = true;
				fp.skipSpaces();
			}
			else
			{
				// Rewind to the start of the test
				//
				fp.pos = nInitialPos;

				// Clear any non-completed date fields.
				//
				m_nDay = 0;
				// Zeroed date fields later tell dateTimeToNumber to store a time only.
				m_nMonth = 0;
				m_nYear = 0;
			}

			// With AM/PM on the left the marker comes before the hour; bMidnight is set for the PM
			// marker.
			if(eli.m_bLeftAMPM)
			{
				if(fp.matchSequence(eli.m_stAM.weights))
				{
					bAMPM = true;
					fp.skipSpaces();
				}
				else if(fp.matchSequence(eli.m_stPM.weights))
				{
					bAMPM = true;
					bMidnight = true;
					fp.skipSpaces();
				}
			}

			// Get hours
			//
			m_nHour = fp.readShort();
			// No hour leaves a date-only result possible; an hour that is present must be 0..23,
			// then the time separator and a minute 0..59.
			if(m_nHour >= 0)
			{
				bTimePresent = true;
				if(m_nHour <= 23)
				{
					if(fp.weights[fp.pos] == eli.m_ctTimeSeparator.weight)
					{
						++fp.pos;
						m_nMinute = fp.readShort();
						if(m_nMinute < 0 || m_nMinute > 59)
						{
							bTimePresent = false;
						}
					}
					else
					{
						bTimePresent = false;
					}
				}
				else
				{
					bTimePresent = false;
				}

				if(bTimePresent)
				{
					// See if there are seconds
					//
					m_nSecond = 0;
					// Seconds are optional; after a second separator they must read 0..59.
					if(fp.weights[fp.pos] == eli.m_ctTimeSeparator.weight)
					{
						++fp.pos;
						m_nSecond = fp.readShort();
						bSeconds = m_nSecond >= 0 && m_nSecond <= 59;
						bTimePresent = bSeconds;
					}

					if(bTimePresent)
					{
						// Take care of AM/PM if it is present.
						//
						m_nMilliSecond = 0;
						fp.skipSpaces();

						if(!eli.m_bLeftAMPM)
						{
							if(fp.matchSequence(eli.m_stAM.weights))
							{
								bAMPM = true;
								fp.skipSpaces();
							}
							else if(fp.matchSequence(eli.m_stPM.weights))
							{
								bAMPM = true;
								bMidnight = true;
								fp.skipSpaces();
							}
						}

						// With a marker the hour must be 1..12; PM adds 12 except to 12 and AM
						// turns 12 into 0, so 3 PM gives 15 and 12 AM gives 0.
						if(bAMPM)
						{
							// A 12-hour time must lie between 1 and 12
							//
							bTimePresent = m_nHour >= 1 && m_nHour <= 12;

							m_n12Hour = m_nHour;
							if(bMidnight)
							{
								if(m_nHour != 12)
								{
									m_nHour += 12;
								}
							}
							else if(m_nHour == 12)
							{
								m_nHour = 0;
							}
						}
						else
						{
							m_n12Hour = (short)(m_nHour == 0 ? 12 : (m_nHour > 12 ? m_nHour - 12 : m_nHour));
						}
					}
				}

				if(!bTimePresent)
				{
					// A started but incomplete time also drops the date, so the fast path fails as
					// a whole.
					bDate = false;
				}
			}

			if(!bTimePresent)
			{
				m_nHour = 0;
				m_nMinute = 0;
				m_nSecond = 0;
				m_nMilliSecond = 0;
			}

			if(bDate || bTimePresent)
			{
				// Trailing text after the numeric date or time sends the parse on to the
				// tokenizer.
				if(fp.pos >= fp.length)
				{
					if(vResultCode != null)
					{
						// Date and time give 22 and a date alone 14; a time alone gives 19 or 18
						// with AM/PM and 21 or 20 without, the higher code when seconds were read.
						if(bDate)
						{
							if(bTimePresent)
							{
								vResultCode[0] = 22;
							}
							else
							{
								vResultCode[0] = 14;
							}
						}
						else
						{
							if(bAMPM)
							{
								if(bSeconds)
								{
									vResultCode[0] = 19;
								}
								else
								{
									vResultCode[0] = 18;
								}
							}
							else
							{
								if(bSeconds)
								{
									vResultCode[0] = 21;
								}
								else
								{
									vResultCode[0] = 20;
								}
							}
						}
					}

					return(true);
				}
			}

			fp.pos = nInitialPos;
		}

		// Tokenize the whole string according to LocaleInfo
		//
		tokenCount = 0;
		// Type classes sit in the high byte of each type; nLastType carries the previous token's
		// type so a number can be classed by what precedes it.
		char nLastType = '\000';		// Start out with null kind

		while(fp.pos < fp.length)
		{
			// At most 32 tokens fit the 96-char buffer; a longer input fails.
			if(tokenCount >= 32)
			{
				fp.pos = nStart;
				return(false);
			}

			ch = fp.weights[fp.pos];

			if(ch <= '9' && ch >= '0')
			{
				short nNumber = fp.readShort();
				if(nNumber >= 0)
				{
					tokens[tokenCount * 3 + 1] = (char)nNumber;

					if(nLastType == '\u0300')
					{
						// A number after an era token is the year of that era
						//
						nLastType = '\u0104';
					}
					else if(nLastType == '\u0b00' && fp.pos + 1 < fp.length && fp.weights[fp.pos] == eli.m_ctDecimalSeparator.weight)
					{
						// A number right after a time separator, followed by the decimal separator
						// and a digit, becomes a seconds token with a fraction.
						if(((ch = fp.weights[fp.pos + 1]) <= '9' && (ch >= '0' || false)))
						{
							// Seconds with a decimal fraction
							//
							int nFractionStart = ++fp.pos;
							nNumber = fp.readShort();
							if(nNumber < 0 || fp.pos - nFractionStart > 3)
							{
								fp.pos = nStart;
								return(false);
							}

							// At most three fraction digits are allowed and scaled to
							// milliseconds: .5 gives 500, .25 gives 250 and .125 stays 125.
							switch(fp.pos - nFractionStart)
							{
								case 1:
									nNumber *= 100;
									break;

								case 2:
									nNumber *= 10;
									break;
							}

							tokens[tokenCount * 3 + 2] = (char)nNumber;
							nLastType = '\u0107';
						}
						else
						{
							nLastType = '\u0100';
						}
					}
					else
					{
						nLastType = '\u0100';
					}
				}
				else
				{
					fp.pos = nStart;
					return(false);
				}
			}
			else if(ch == eli.m_ctDateSeparator.weight || ch == '-' || ch == '/')
			{
				// The locale's date separator, '-' and '/' all become a date-separator token.
				fp.pos++;
				nLastType = '\u0700';
			}
			else if((ch == eli.m_ctTimeSeparator.weight) || ch == ':')
			{
				fp.pos++;
				nLastType = '\u0b00';
			}
			else if(ch == ',')
			{
				fp.pos++;
				nLastType = '\u0800';
			}
			else if(ch == '.')
			{
				fp.pos++;
				nLastType = '\u0900';
			}
			else
			{
				// Search the locale's word tokens by their weights
				//
				short chLatin = fp.weights[fp.pos];
				// Weights outside 0..255 share slot 256 of the start index.
				if(chLatin >= 256 || chLatin < 0)
				{
					chLatin = 256;
				}

				int nStartingPoint = eli.m_inputTokenIndexLatin1[chLatin];
				matchOffset = 0;

				if(nStartingPoint < 0)
				{
					// This means that there is no word possibility that starts with this weight, so
					//	return to the beginning position (Indicate failure).
					//
					fp.pos = nStart;
					return(false);
				}

				--nStartingPoint;		// Prepare for first increment in loops.

				short chIndex;

				do
				{
					// Finds the first word token from the start index that matches in full; a stop
					// before any match fails the parse.
					if((chIndex = matchTokenWeights(eli, fp, fp.pos, ++nStartingPoint)) == 1)
					{
						// No matching tokens found
						//
						fp.pos = nStart;
						return(false);
					}
				}
				while(chIndex != 0);

				int nMostRecentIndex = nStartingPoint;
				int nTokenWeightsOffset = matchOffset;

				// Then scans on to the next stop, taking a later full match only when it is longer
				// than the first one found.
				for(int nIndex = nStartingPoint;;)
				{
					chIndex = matchTokenWeights(eli, fp, fp.pos, ++nIndex);

					if(chIndex == 1)
					{
						break;
					}
					else if(chIndex == 0)
					{
						// See whether this token is better than the one we think
						//	we have retrieved.

						if(matchOffset > nTokenWeightsOffset)
						{
							nMostRecentIndex = nIndex;
						}
					}
				}

				fp.pos += matchOffset;
				// The token's value and type come from entries 2 and 1 of its data row.
				tokens[tokenCount * 3 + 1] = eli.m_inputTokenData[nMostRecentIndex][2];
				nLastType = eli.m_inputTokenData[nMostRecentIndex][1];
			}

			tokens[tokenCount++ * 3] = nLastType;
			// Spaces between tokens are skipped, so they never become tokens.
			fp.skipSpaces();
		}

		// Attempt to match it against a pattern
		//
		boolean bDat = false;			// A date format was matched
		boolean bTim = false;			// A time format was matched
		boolean bLeft = false;			// An AM/PM token was matched
		bMidnight = false;

		// Initialize date/time with a reasonable value...
		//
		m_nDay = m_nMonth = 1;
		// Year -1 and hour -1 mark values no format supplied; they are resolved after the loop.
		m_nEraYear = m_nYear = -1;
		short eraIndex = -1;
		m_nHour = -1;
		m_nMilliSecond = 0;
		m_nSecond = 0;
		m_nMinute = 0;
		m_n12Hour = 0;

		// If we get to the end of the string, this will be our return value
		//
		boolean bResult = true;
		int nPos;
		int nIndex = 0;

		// Loop through all tokens
		//
		for(nPos = 0; nPos < tokenCount;)
		{
			// Once both a date and a time format have matched, any further tokens fail the parse.
			if(bDat && bTim)
			{
				fp.pos = nStart;
				return(false);
			}

			matchOffset = 0;
			nIndex = -1;

			// Find the first date/time format that matches at nPos
			//
			short chIndex;

			// Each position restarts at matchOffset 0; the first matching format is found, then a
			// later one replaces it only when it covers more tokens.
			do
			{
				if((chIndex = matchDateFormat(eli, nPos, ++nIndex)) == 1)
				{
					// No matching format can be found...
					//
					fp.pos = nStart;
					return(false);
				}
			}
			while(chIndex != 0);

			int nTokenWeightsOffset = matchOffset;

			for(int nIdx = nIndex;;)
			{
				chIndex = matchDateFormat(eli, nPos, ++nIdx);

				if(chIndex == 1)
				{
					break;
				}
				else if(chIndex == 0)
				{
					// See whether this format is better than the one we think
					//	we have retrieved.

					if(matchOffset > nTokenWeightsOffset)
					{
						nIndex = nIdx;
						nTokenWeightsOffset = matchOffset;
					}
				}
			}
			// a later format that failed its checks leaves its own length behind
			matchOffset = nTokenWeightsOffset;


			char[] vFormat = eli.m_inputFormats[nIndex];

			// Assign the matched tokens
			//
			for(int i = matchOffset; i-- > 0;)
			{
				// Writes each slot's token value to the field its format type names; types without
				// a field, such as separators, are skipped.
				switch(vFormat[i + 2])
				{
					default:
						break;

					case '\u0101':
						m_nDay = (short)tokens[(i + nPos) * 3 + 1];
						break;

					case '\u0102':
					case '\u0200':
						m_nMonth = (short)tokens[(i + nPos) * 3 + 1];
						break;

					case '\u0103':
						m_nYear = (short)tokens[(i + nPos) * 3 + 1];
						break;

					case '\u0300':
						eraIndex = (short)tokens[(i + nPos) * 3 + 1];
						break;

					case '\u0104':
						m_nEraYear = (short)tokens[(i + nPos) * 3 + 1];
						break;

					case '\u0a00':
						// AM/PM token; a non-zero value marks PM
						//
						bLeft = true;
						bMidnight = (0 != tokens[(i + nPos) * 3 + 1]);
						break;

					case '\u0105':
						m_nHour = (short)tokens[(i + nPos) * 3 + 1];
						break;

					case '\u0106':
						m_nMinute = (short)tokens[(i + nPos) * 3 + 1];
						break;

					case '\u0107':
						m_nSecond = (short)tokens[(i + nPos) * 3 + 1];
						m_nMilliSecond = (short)tokens[(i + nPos) * 3 + 2];
						break;
				}
			}

			// Set any needed flags
			//
			if((vFormat[1] & 0x8000) != 0)
			{
				// Bit 0x8000 of a format's second entry marks a date format; the rest count as
				// time formats, and nPos then advances by the matched length.
				bDat = true;
			}
			else
			{
				bTim = true;
			}

			// Move forward by the length of the format
			//
			nPos += matchOffset;
		}		// end of tokens loop

		if(bResult)
		{
			if(bDat)
			{
				if(eraIndex >= 0)
				{
					// An era token fixes the year from the era's base: era year 2 of base 1989 is
					// 1990.
					m_nYear = (short)(eraBaseYears[eraIndex] + m_nEraYear - 1);
					bResult = m_nYear >= 1900 && m_nYear <= 9999;
				}
				else if(m_nYear <= 99)
				{
					switch(m_nYear)
					{
						default:
							if(m_nYear >= 30)
							{
								m_nYear += 1900;
							}
							else
							{
								m_nYear += 2000;
							}
							break;

						// No year token leaves -1, which takes the current year from the clock;
						// other two-digit years pivot at 30.
						case -1:
							Date tmpDate = g.tmpDate;
							tmpDate.setTime(System.currentTimeMillis());
							m_nYear = (short)(tmpDate.getYear() + 1900);
							break;
					}
				}
			}
			else
			{
				// Without a date format the date fields are zeroed, so dateTimeToNumber later
				// stores time only.
				m_nYear = 0;
				m_nDay = 0;
				m_nMonth = 0;
			}
		}		// bResult

		if(bResult && bTim)
		{
			if(bLeft)
			{
				// Same 12-hour rule as the fast path: hour 1..12, PM adds 12 except to 12, AM
				// turns 12 into 0.
				bResult = m_nHour >= 1 && m_nHour <= 12;
				if(bResult)
				{
					m_n12Hour = m_nHour;
					if(bMidnight)
					{
						if(m_nHour != 12)
						{
							m_nHour += 12;
						}
					}
					else
					{
						if(m_nHour == 12)
						{
							m_nHour = 0;
						}
					}
				}
			}
			else
			{
				// A date combined with a time format requires an hour token.
				if(bDat)
					bResult = m_nHour >= 0;

				// The 12-hour form turns 13 into 1 and 0 or 12 into 12.
				m_n12Hour = (short)(m_nHour % 12);

				// Map 0, the hour following 23, to 12.
				//
				if(m_n12Hour == 0)
					m_n12Hour = 12;
			}

			// A time format without an hour gives hour 0 and a 12-hour value of 0.
			if(m_nHour < 0)
			{
				m_nHour = 0;
				m_n12Hour = 0;
			}
			else
			{
				bResult &= m_nMinute <= 59;
			}
		}
		else
		{
			m_nMilliSecond = 0;
			m_nSecond = 0;
			m_nMinute = 0;
			m_nHour = 0;
			m_n12Hour = 0;
		}

		if(bResult)
		{
			if(vResultCode != null)
			{
				if(bDat && bTim)
				{
					vResultCode[0] = 22;
				}
				else
				{
					// Otherwise the code is the low 15 bits of the last matched format's second
					// entry.
					vResultCode[0] = (short)(eli.m_inputFormats[nIndex][1] & 0x7fff);
				}
			}

			// The real month length is checked here, since format matching bounds days only to
			// 1..31; zeroed day and month pass the first test, and a negative year lets day 29
			// through.
			if(m_nDay <= daysPerMonth[m_nMonth])
			{
				return(true);
			}
			else if(m_nDay == 29 && (m_nYear < 0 ||
				((m_nYear & 3) == 0 &&
				 (m_nYear % 100 != 0 || m_nYear % 400 == 0 || m_nYear == 1900 || false))))
			{
				return(true);
			}
		}

		fp.pos = nStart;
		return(false);
	}

	public boolean timeToNumber(boolean bTimeOnly)
	{
		// Any negative clock field fails. The fraction is milliseconds since midnight over
		// 86400000, so 06:00 gives 0.25; unless bTimeOnly it is added to the day count in
		// m_nNumber, which dateToNumber must have set first.
		if(m_nHour >= 0 && m_nMinute >= 0 && m_nSecond >= 0 && m_nMilliSecond >= 0)
		{
			// Determine value
			//
			double nNumber = ((((double)m_nHour * 60.0) + (double)m_nMinute) * 60.0 + (double)m_nSecond) * 1000.0
				+ (double)m_nMilliSecond;
			nNumber /= 86400000.0;

			if(!bTimeOnly)
			{
				nNumber += m_nNumber;
			}

			// m_nNumber is replaced only when the total stays in range.
			if(nNumber < 0.0 || nNumber >= 2958466.0)
			{
				return(false);
			}

			m_nNumber = nNumber;
			return(true);
		}
		else
		{
			return(false);
		}
	}


	//	Members - implementation representation
	//
	public double m_nNumber;
	/**
	 * m_nQuarter and m_nWeekday are set only by convertNumber; m_nEraYear also receives a parsed
	 * era year.
	 */
	public short m_nYear;
	public short m_nEraYear;
	public short m_nMonth;
	public short m_nQuarter;
	public short m_nDay;
	public short m_nWeekday;
	public String m_strShortEraName;
	public String m_strMediumEraName;
	public String m_strLongEraName;
	/**
	 * m_nMilliSecond holds the value scaled to the precision of the last convertNumber, such as
	 * tenths at precision 1; the parser and getDateTime store plain milliseconds.
	 */
	public short m_nHour;
	public short m_n12Hour;
	public short m_nMinute;
	public short m_nSecond;
	public short m_nMilliSecond;

	public short m_nFormat;

	// Each token takes three slots: type, value and fractional value.
	//
	private char[] tokens = new char[96];
	/**
	 * Scratch state of one parse; the match helpers read tokenCount and read and advance
	 * matchOffset, so calls must follow the order stringToDateTime uses.
	 */
	private int tokenCount;
	private int matchOffset;


	//	Helper data for the implementation
	//
	private static final byte daysPerMonth[] = {
		0x00, 0x1f, 0x1c, 0x1f, 0x1e, 0x1f, 0x1e, 0x1f, 0x1f, 0x1e, 0x1f, 0x1e, 0x1f
	};
	/**
	 * Index m holds the days before month m+1 in a common year, so convertNumber reads index m as
	 * the end of month m.
	 */
	private static final short cumulativeDaysBeforeMonth[] = {
		0x0000, 0x001f, 0x003b, 0x005a, 0x0078, 0x0097, 0x00b5, 0x00d4, 0x00f3, 0x0111, 0x0130, 0x014e
		, 0x016d
	};
	/**
	 * Era tables run in parallel by era index; the base year is the year counted as 1 of its era,
	 * both when displaying and when parsing an era token.
	 */
	private static final double eraStartDates[] = {
		32516.0, 9856.0, 4595.0, 0.0
	};
	private static final short eraBaseYears[] = {
		1989, 1926, 1912, 1868
	};
	private static final String eraShortNames[] = {
		"H", "S", "T", "M"
	};
	private static final String eraMediumNames[] = {
		"\u5e73", "\u662d", "\u5927", "\u660e"
	};
	private static final String eraLongNames[] = {
		"\u5e73\u6210", "\u662d\u548c", "\u5927\u6b63", "\u660e\u6cbb"
	};
}
