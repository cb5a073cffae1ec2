package com.f1j.data.query;

/**
 * A data query that runs SQL text, or a stored procedure, on a database source.
 */
public interface DatabaseQuery {

	/**
	 * Held as a short, so a fetch size above 32767 cannot be given.
	 */
	public short getFetchSize();

	public void setFetchSize(short fetchSize);

	public DatabaseQueryParamCollection getParameterCollection();

	public String getQuery();

	public void setQuery(String query, boolean storedProcedure);

	public boolean isQueryStoredProcedure();

	public String[][] getResultSetFields() throws Exception;
}
