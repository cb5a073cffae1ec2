package com.f1j.data.query;

/**
 * One parameter of a database query: its zero-based marker index, SQL type, value expression
 * and name.
 */
public interface DatabaseQueryParameter {

	/**
	 * Zero-based: the first ? marker of the query text is 0.
	 */
	public int getIndex();

	public String getName();

	public int getType();

	public String getValue();

	public boolean isInputParameter();

	public boolean isOutputParameter();
}
