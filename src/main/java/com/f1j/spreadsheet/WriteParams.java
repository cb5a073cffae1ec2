package com.f1j.spreadsheet;

import com.zenvarix.util.F1Exception;

/**
 * How a workbook is written: the file type, the code page of text types, and the passwords. The
 * open password (encryptionPassword) encrypts the file with encryptionType; the save password
 * (password) lets only its holder save over the file.
 */
public class WriteParams
{
	short fileType;
	int codePage;
	/**
	 * The save password; accepted only by the binary and native workbook types.
	 */
	String password;
	/**
	 * The open password, which encrypts the file.
	 */
	String encryptionPassword;
	/**
	 * 0 picks the format's default, 1 is XOR obfuscation and 2 is RC4.
	 */
	short encryptionType;
	/**
	 * Leaves transient names out of the native types (5, 12 and 13); the binary types always do.
	 */
	boolean stripTransientNames;

	/**
	 * Writes the native type 13, the type a new book reports.
	 */
	public WriteParams()
	{
		this((short)13);
	}

	/**
	 * codePage stays 0, encryptionType 0 and both passwords null until they are set.
	 */
	public WriteParams(short fileType)
	{
		this.fileType = fileType;
	}

	/**
	 * Takes the type, code page and encryption of a book as it was read, and the save password
	 * given when it was opened. With secureReadWrite the passwords and encryption are dropped, as
	 * ReadResults does when it copies.
	 */
	public WriteParams(ReadResults results, String savePassword, boolean secureReadWrite) throws F1Exception
	{
		fileType = results.fileType;
		codePage = results.codePage;
		// With secureReadWrite both passwords stay null and encryptionType stays 0, so the book is
		// written with neither password. The file type and code page are still taken.
		if (!secureReadWrite)
		{
			encryptionPassword = results.openPassword;
			encryptionType = results.encryption;
			password = savePassword;
		}
	}

	public short getFileType()
	{
		return fileType;
	}

	/**
	 * Only this setter and setCodePage return this for chaining; the password and encryption
	 * setters return nothing.
	 */
	public WriteParams setFileType(short fileType)
	{
		this.fileType = fileType;
		return this;
	}

	public WriteParams setCodePage(int codePage)
	{
		this.codePage = codePage;
		return this;
	}

	public String getOpenPassword()
	{
		return encryptionPassword;
	}

	/**
	 * Leaves encryptionType as it is; at 0 the format's default encryption goes with this
	 * password.
	 */
	public void setOpenPassword(String password)
	{
		encryptionPassword = password;
	}

	public String getSavePassword()
	{
		return password;
	}

	public void setSavePassword(String password)
	{
		this.password = password;
	}

	public short getEncryption()
	{
		return encryptionType;
	}

	public void setEncryption(short encryptionType)
	{
		this.encryptionType = encryptionType;
	}
}
