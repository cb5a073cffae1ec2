/*
 * Declares how a book's data sources are created from a name and type, found by name or data
 * range, listed, deleted and refreshed.
 */
package com.f1j.data;

import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.source.Source;
import com.zenvarix.util.F1Exception;

/**
 * The book-wide collection of data sources.
 */
public interface DataSourceCollection {

	public void delete(Source source);

	public Source factory(String name, int type) throws F1Exception;

	public Source find(DataRange range);

	public Source find(String name);

	public Source[] get();

	public DataRangeSink getAdapter();

	public String[] getNames();

	/**
	 * Both refresh forms declare Exception, so callers must handle any checked failure.
	 */
	public void refresh() throws Exception;

	public void refresh(Source source) throws Exception;
}
