/*
 * Text field holding a date serial number shown as formatted text. The constructor fills it with
 * the date DateTime reads from the adapter's Group. setNumber formats a number with one of two
 * value formats from the locale, chosen by whether the number has a fraction. getNumber reads the
 * text back, first as a date string and otherwise as a plain number. Both hold the adapter lock.
 */
package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.FormatParser;

public class DateField extends NotifyingTextField
{
	private DateTime dateTime;
	private FormatOptions formatter;
	private Adapter adapter;
	private CellValue value;
	private FormatBuffer formatBuffer;

	public DateField( Adapter adapter, int columns )
	{
		super(columns);
		this.adapter = adapter;
		value = new CellValue();
		dateTime = new DateTime();
		formatter = new FormatOptions( 0, false );
		formatBuffer = new FormatBuffer();
		loadDate();
	}

	/**
	 * A string that parses as a date wins. Otherwise Double.valueOf must accept the text and the
	 * value must lie in [0, 2958466); NaN fails because comparisons with NaN are false. Any
	 * failure throws NumberParseException with message 609.
	 */
	public double getNumber() throws NumberParseException
	{	
		adapter.getLock();
		try
		{
			//Handle the case where the user typed a date into the text field.
			String s = getText();
			Group group = adapter.getGroup();
			FormatParser formatParser = group.getStringParser( s );
			
			if (dateTime.stringToDateTime( group, formatParser, null ) )
			{
				dateTime.dateTimeToNumber();
				return dateTime.m_nNumber;
			}
		
			double number;
			try
			{
				number = Double.valueOf( s );
			}
			catch( Throwable e )
			{
				throw new NumberParseException( this, 609 );
			}
			if( !(number >= 0) || !(number < 2958466) )
				throw new NumberParseException( this, 609 );
			
			return number;
		}
		finally
		{
			adapter.releaseLock();
		}
	}

	private void loadDate()
	{
		adapter.getLock();
		try
		{
			Group group = adapter.getGroup();
			dateTime.getDateTime(group);
			dateTime.dateToNumber();
			setNumber(dateTime.m_nNumber);
		}
		catch( Throwable e )
		{
			// the field keeps its text if the date can't be set
		}
		finally
		{		
			adapter.releaseLock();
		}
	}
	
	/**
	 * Loads value format number id from the Group's extended locale info into formatter. It must
	 * run before formatter.format.
	 */
	private void applyFormat(int id, Group group)
	{
		String f = group.getExtendedLocaleInfo().m_valueFormats[id];
		FormatParser formatParser = group.getStringParser(f);

		formatter.parse(group, formatParser, null,
						Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 1610612736, 1610612736));
	}

	public void setNumber( double number ) throws NumberParseException
	{		
		adapter.getLock();
		try
		{
			if( !( number >= 0 ) || !(number < 2958466) )
				throw new NumberParseException( this, 609 );

			value.type = 1;
			value.number = number;

			int dateFormat;
			// Values below 2958466 fit in an int, so the cast keeps the whole part. For example,
			// 45000.5 picks format 22 and 45000 picks format 14.
			if( (number-(int)number ) > 0 )
				dateFormat = 22;
			else
				dateFormat = 14;
			
			Group group = adapter.getGroup();
			applyFormat(dateFormat, group);
			formatter.format(group, value, formatBuffer);
			setText( formatBuffer.toString() );
		}
		finally
		{
			adapter.releaseLock();
		}
	}
}
