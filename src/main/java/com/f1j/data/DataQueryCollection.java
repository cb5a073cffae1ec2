/*
 * Declares the operations on a named set of data queries bound to one data source. These cover
 * creating a query by name, looking one up by name or by the data range it feeds, removing one or
 * all of them, listing them, and refreshing one query or every query.
 */
package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.zenvarix.util.F1Exception;

public abstract interface DataQueryCollection {
	
	public abstract void clear();
	
	public abstract void delete(final DataQuery query);
	
	public abstract void delete(final String name);
	
	public abstract DataQuery factory(final String name) throws F1Exception;
	
	public abstract DataQuery find(final DataRange range);
	
	public abstract DataQuery find(final String name);
	
	public abstract DataQuery[] get();
	
	public abstract Source getDataSource();
	
	public abstract String[] getNames();
	
	public abstract boolean isEmpty();
	
	public abstract void refresh() throws Exception;
	
	public abstract void refresh(final DataQuery query) throws Exception;
	
	public abstract void refresh(final String name) throws Exception;
}
