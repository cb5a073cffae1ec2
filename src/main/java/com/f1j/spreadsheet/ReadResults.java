package com.f1j.spreadsheet;

import com.f1j.cipher.PasswordHash;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.TextConverter;

/**
 * This class is intended to return the results of a read of a spreadsheet
 * including the password and encyption settings and the file type read.
 */
public class ReadResults implements Constants
{
	boolean modified;
	String openPassword;
	boolean readOnly;
	short savePasswordHash;
	String savePasswordUser;
	short fileType;
	short encryption;
	int codePage;
	BookImpl book;

	ReadResults(BookImpl b)
	{
		fileType = 13;
		savePasswordHash = 0;
		book = b;
		modified = readOnly = false;
		savePasswordUser = openPassword = null;
		codePage = 0;
		encryption = 0;
	}

	/**
	 * With secureReadWrite, the open password, the read-only flag and the save protection are
	 * dropped. The book, code page, encryption, file type and modified flag are always copied.
	 */
	ReadResults(ReadResults copyFrom, boolean secureReadWrite)
	{
		book = copyFrom.book;
		codePage = copyFrom.codePage;
		encryption = copyFrom.encryption;
		fileType = copyFrom.fileType;
		modified = copyFrom.modified;

		if(secureReadWrite) {
			openPassword = null;
			readOnly = false;
			savePasswordHash = 0;
			savePasswordUser = null;
		} else {
			openPassword = copyFrom.openPassword;
			readOnly = copyFrom.readOnly;
			savePasswordHash = copyFrom.savePasswordHash;
			savePasswordUser = copyFrom.savePasswordUser;
		}
	}

	/**
	 * Get the code page which was in effect during the import.
	 *
	 * @return int The code page.
	 */
	public final int getCodePage()
	{
		return codePage;
	}

	/**
	 * Get the type of encryption (if any) used on the file.
	 *
	 * @return short  The file encoding.
	 */
	public final short getEncryption()
	{
		return encryption;
	}

	/**
	 * Get the type of the file opened.
	 *
	 * @return short  The file type.
	 */
	public short getFileType()
	{
		return fileType;
	}

	/**
	 * Get the password required to open the file, if any.
	 *
	 * @return String
	 */
	public String getOpenPassword()
	{
		return openPassword;
	}

	/**
	 * Get the user name contained in the secured header for saving
	 * the file.
	 * @return String The user name to whom saving is permitted.
	 */
	public String getSavePasswordUser()
	{
		return savePasswordUser;
	}

	/**
	 * Determine whether the file has been modified.
	 * @return boolean <code>true</code> iff it is.
	 */
	public boolean isModified()
	{
		return modified;
	}

	/**
	 * Return the value of the "read only" flag specified in the
	 * file, if any.
	 *
	 * @return boolean
	 */
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * Determine whether the file was secured for editing.
	 *
	 * @return boolean <code>true</code> iff it was.
	 */
	public boolean isSavePasswordProtected()
	{
		// A hash of 0 means there is no save password.
		if(savePasswordHash == 0)
			return false;
		return true;
	}

	/**
	 * Test a potential password for permitting a save of the
	 * file.
	 *
	 * @param password The password string
	 * @return <code>true</code> iff the passed password permits saving.
	 */
	public boolean testSavePassword(String password)
	{
		// An unprotected file accepts any password. Otherwise password must not be null.
		if(savePasswordHash == 0)
			return true;

		Group group = book.getGroup();
		// The password is converted to the UI locale's code page. Two bytes per character are
		// reserved, and only the n bytes written are hashed.
		TextConverter conv = Locale.s_localeInfoFactory
			.getTextConverter(Locale.getCodePage(group.getUILocale()));
		BaseFormat buffer = new BaseFormat(password);
		byte[] b = new byte[password.length()*2];
		int n = conv.fromUnicode(b, buffer, 0, buffer.length);

		if(PasswordHash.hashPassword(b, n, true) !=
			savePasswordHash)
			return false;
		return true;
	}
}
