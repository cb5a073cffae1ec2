package com.f1j.data.handler;

import com.f1j.data.DataRange;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.io.CodePageReader;
import com.zenvarix.util.F1Exception;
import com.f1j.xml.dom.DomSourceHandle;

import java.io.InputStream;
import java.io.Reader;

/**
The {@code Handler} class is the parent class of all handlers(See {@code DataHandler}). This class provides generic handler functionality.
@see DataHandler
*/

abstract public class Handler  {
	
	/**
	{@code kInvalid} is the handle type for an invalid handler.
	*/
	public static final short kInvalid = -1;


	/**
	{@code kJDBCResultSet} is the handle type for any JDBC Resultset based handler.
	*/
	public static final short kJDBCResultSet = 0;

	
	/**
	{@code kDelimitedText} is the handle type for a handler that parses delimited text.
	*/
	public static final short kDelimitedText = 2;


	/**
	{@code kXML} is the handle type for a handler that parses DOM documents.
	*/
	public static final short kXML = 3;
	

	/**
	{@code kPositionalText} is the handle type for a handler that parses positional text.
	*/
	public static final short kPositionalText = 4;

	/**
	 * Code page 0 is the default and goes straight to CodePageReader.open().
	 */
	protected short codePage = 0;
	protected String[][] groupings;


	/**
	{@code getCodePage()} to get the code page used by the handler.
	@return The code page.
	@see #setCodePage
	*/
	public int getCodePage() {
		return this.codePage;
	}


	/**
	{@code isValidType} verifies that the handle type is valid.
	@param handlerType The type of handler.
	@return {@code true} if the handler type is valid.
	@see Handler
	*/
	public static final boolean isValidType(int handlerType) {
		// Accepts every value from kJDBCResultSet to kPositionalText inclusive, which includes 1
		// even though no constant names it.
		if ((handlerType< Handler.kJDBCResultSet) ||  (handlerType>Handler.kPositionalText)) {
			return false;
		}
		return true;
	}


	/**
	{@code refresh()} provides a way for a {@code DataHandler} to be refreshed within a custom implementation of {@code Handler} because all other handlers will throw an exception of 59.
	@param f1Input The input stream to refresh from.
	@param dataRangeSink The sink to send the data extracted from {@code f1Input} to.
	@param ranges The array of {@code DataRange} objects to distribute the values from {@code f1Input} to.
	@see DataRangeSink
	*/
	public void refresh(CodePageReader f1Input, DataRangeSink dataRangeSink, DataRange[] ranges) throws Exception {
		// Each refresh overload fails with error 59 unless a subclass overrides the overload that
		// matches its input.
		throw new F1Exception((short)59);
	}


	/**
	{@code refresh()} provides a way for a {@code DataHandler} to be refreshed within a custom implementation of {@code Handler} because all other handlers will throw an exception of 59.
	@param handle The DOMHandle to refresh from.
	@param dataRangeSink Sink to send the data extracted from {@code handle} to
	@param ranges The array of {@code DataRange} objects to distribute the values from {@code handle} to.
	@see com.f1j.xml.dom.DomSourceHandle, DataRangeSink
	*/
	public void refresh(DomSourceHandle handle, DataRangeSink dataRangeSink, DataRange[] ranges) throws Exception {
		throw new F1Exception((short)59);
	}


	/**
	{@code refresh()} provides a way for a {@code DataHandler} to be refreshed within a custom implementation of {@code Handler} because all other handlers will throw an exception of 59.
	@param inputStream The input stream to refresh from.
	@param dataRangeSink The sink to send the data extracted from {@code inputStream} to.
	@param ranges The array of {@code DataRange} objects to distribute the values from {@code inputStream} to.
	@see DataRangeSink
	*/
	public void refresh(InputStream inputStream, DataRangeSink dataRangeSink, DataRange[] ranges) throws Exception {
		throw new F1Exception((short)59);
	}


	/**
	{@code refresh()} provides a way for a {@code DataHandler} to be refreshed within a custom implementation of {@code Handler} because all other handlers will throw an exception of 59.
	@param reader The Reader to refresh from.
	@param dataRangeSink The sink to send the data extracted from {@code reader} to.
	@param ranges The array of {@code DataRange} objects to distribute the values from {@code reader} to.
	@see DataRangeSink
	*/
	public void refresh(Reader reader, DataRangeSink dataRangeSink, DataRange[] ranges) throws Exception {
		throw new F1Exception((short)59);
	}


	/**
	{@code refresh()} provides a way for a {@code DataHandler} to be refreshed within a custom implementation of {@code Handler} because all other handlers will throw an exception of 59.
	@param resultSet The JDBC result set to refresh from.
	@param dataRangeSink The sink to send the data extracted from {@code resultSet} to.
	@param ranges The array of {@code DataRange} objects to distribute the values from {@code resultSet} to.
	@see DataRangeSink
	*/
	public void refresh(java.sql.ResultSet resultSet, DataRangeSink dataRangeSink, DataRange[] ranges) throws Exception {
		throw new F1Exception((short)59);
	}


	/**
	{@code setCodePage()} sets the code page used by the handler.
	@param codePage The Handler's current code page.
	@see #getCodePage
	*/
	public void setCodePage(int codePage) {
		// Narrowed to short, so values outside the short range wrap around.
		this.codePage = (short)codePage;
	}


	/**
	{@code setGroupings()} is used to set the array of groupings that correspond with the data that will be read from a source (usually a JDBCResultSet).
	@param groupings The array of groupings that correspond with the data that will be read from a source (usually a JDBCResultSet)
	*/
	public void setGroupings(String[][] groupings) {
		// Stored without copying; only ResultSet passes them on, and only when they are not null.
		this.groupings = groupings;
	}
}
