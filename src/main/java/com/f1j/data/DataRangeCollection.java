/*
 * Declares the set of data ranges on one sheet. It covers creating a named range at a cell,
 * finding one by name or by a cell it covers, listing and deleting ranges, moving a range to
 * another sheet or cell, and binding a range to a data query or a data source.
 */
package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.Sheet;
import com.zenvarix.util.F1Exception;

public abstract interface DataRangeCollection {
	
	public abstract void delete(final DataRange range) throws F1Exception;
	
	public abstract DataRange factory(final String name, final int row, final int col) throws F1Exception;
	
	public abstract DataRange find(final int row, final int col);
	
	public abstract DataRange find(final String name);
	
	public abstract DataRange[] get();
	
	public abstract DataRange getDataRange(final int index);
	
	public abstract String[] getNames();
	
	public abstract void move(DataQuery query, DataRange dataRange, Sheet sheet, int row, int col) throws F1Exception;
	
	public abstract void move(Source source, DataRange dataRange, Sheet sheet, int row, int col) throws F1Exception;
	
	public abstract void setDataQuery(DataRange dataRange, DataQuery query) throws F1Exception;
	
	public abstract void setDataSource(DataRange dataRange, Source source);
}
