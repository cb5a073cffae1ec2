/*
 * Declares the callbacks a data handler calls while reading a source into data ranges. Paired
 * start and end methods mark ranges, rows, cells, metadata, field info and column names, and the
 * set methods deliver values, names and options. Most of the event methods may throw F1Exception.
 */
package com.f1j.data.adapter;

import com.f1j.data.DataRange;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;

/**
 * Receives the events a data handler produces while it reads a source into data ranges.
 */
public interface DataRangeSink {

	public void clearRanges();

	public void endCell() throws F1Exception;

	public void endColumnName() throws F1Exception;

	public void endFieldInfo() throws F1Exception;

	public void endMetaData() throws F1Exception;

	public void endRange() throws F1Exception;

	public void endRow() throws F1Exception;

	public Group getGroup();

	/**
	 * Three overloads take a number, text or boolean as a cell's value, and setCellAsText takes
	 * its value as text.
	 */
	public void setCell(double value) throws F1Exception;

	public void setCell(String value) throws F1Exception;

	public void setCell(boolean value) throws F1Exception;

	public void setCellAsText(String value) throws F1Exception;

	public void setCellHyperlink(String address, int linkType, String displayText) throws F1Exception;

	public void setColumnName(String columnName) throws F1Exception;

	/**
	 * Like the other plain setters here, this throws no F1Exception, unlike the event methods.
	 */
	public void setHeaderOptions(boolean columnHeaders, String columnHeaderLabel);

	public void setFieldLabel(String label) throws F1Exception;

	public void setFieldName(String name) throws F1Exception;

	public void setGroup(Group group);

	public void setGroupings(String[][] groupings);

	public void setPendingQuery(boolean pending, String query);

	public void setTableName(String name) throws F1Exception;

	public void setRanges(DataRange[] ranges);

	public void startCell() throws F1Exception;

	public void startColumnName() throws F1Exception;

	public void startFieldInfo() throws F1Exception;

	public void startMetaData() throws F1Exception;

	public void startRange() throws F1Exception;

	public void startRow() throws F1Exception;
}
