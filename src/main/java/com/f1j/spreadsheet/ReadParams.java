package com.f1j.spreadsheet;

import java.util.Properties;

/**
 * How a workbook is read: the code page of text files, the password that opens an encrypted file,
 * and the data configuration applied to the book's data sources after the read.
 */
public class ReadParams
{
	/**
	 * Code page of a text file; 0 takes the locale's code page.
	 */
	int codePage;
	/**
	 * The password that opens a file saved with an open password.
	 */
	String password;
	/**
	 * A properties file of data configuration; it takes the place of dataConfig.
	 */
	String dataConfigFile;
	/**
	 * Set or read only here in the package; there is no public setter.
	 */
	Properties dataConfig;

	public ReadParams()
	{
	}

	public ReadParams(int codePage)
	{
		this.codePage = codePage;
	}

	/**
	 * Only the password is set; the code page stays 0.
	 */
	public ReadParams(String password)
	{
		this.password = password;
	}

	public ReadParams setCodePage(int codePage)
	{
		this.codePage = codePage;
		// Returns this, so settings can be chained.
		return this;
	}
}
