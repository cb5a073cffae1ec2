/*
 * Declares a database query's parameter list: input parameters are added by their zero-based
 * marker index, and an output parameter is set by index and SQL type and read back through
 * getOutputParameter.
 */
package com.f1j.data.query;

import com.zenvarix.util.F1Exception;

/**
 * The parameters bound to the {@code ?} markers of a database query.
 */
public interface DatabaseQueryParamCollection {

	/**
	 * The second overload also gives the parameter a name.
	 */
	public void addInputParameter(int index, int type, String value);

	public void addInputParameter(int index, int type, String value, String name);

	public void clearOutputParameterInfo();

	public DatabaseQueryParameter[] get() throws F1Exception;

	public int getInputParameterCount();

	public DatabaseQueryParameter getOutputParameter();

	public DatabaseQueryParameter getParameter(int index);

	public boolean isContainsInputParameters();

	public boolean isContainsOutputParameter();

	public void removeParameter(int index);

	public void setOutputParameterInfo(int index, int type);

	public void setOutputParameterInfo(int index, int type, String name);
}
