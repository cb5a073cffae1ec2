/*
 * Keeps the data queries of one data source for a workbook and drives their refresh. factory
 * creates queries in a form that matches the source's type and stores them in an ObjArray. get
 * hands them out sorted by refresh index, and getNames, validateName and refresh all build on get.
 * Each refresh holds the book's lock and passes the query the shared adapter, a sink built at
 * construction. Deleting a query first unbinds each data range it feeds, through that range's own
 * sheet collection.
 */
package com.f1j.data;

import com.f1j.data.adapter.CellRefreshContext;
import com.f1j.data.adapter.DataRangeFanout;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.query.BaseDataQuery;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DomQuery;
import com.f1j.data.query.FileQuery;
import com.f1j.data.query.InputStreamQuery;
import com.f1j.data.query.JdbcQuery;
import com.f1j.data.source.DOM;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public class DataQueryCollectionImpl extends Obj implements DataQueryCollection {
	
	/**
	 * Sink passed to every query refresh. refresh() refuses a query that feeds a range in cell
	 * formatting mode 4 unless this sink is also a CellRefreshContext.
	 */
	private DataRangeSink adapter;
	
	private Source source;
	
	private BookImpl book;
	
	/**
	 * Queries in creation order; get returns a sorted copy instead of this order.
	 */
	private ObjArray queries;
	
	public DataQueryCollectionImpl(final Source ds, final BookImpl book) {
		initialize(ds, book);
	}
	
	/**
	 * Rejects null, blank and already used names, comparing without regard to case, so while a
	 * query named SALES exists the name sales fails.
	 */
	public void validateName(final String name) throws F1Exception {
		if (name == null) {
			throw new F1Exception((short) 2);
		}
		if (name.trim().length() == 0) {
			throw new F1Exception((short) 31);
		}
		final String[] names = getNames();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				if (names[i].equalsIgnoreCase(name)) {
					throw new F1Exception((short) 57);
				}
			}
		}
	}
	
	/**
	 * Each delete removes the query at index 0, so the loop drains the array front to back.
	 */
	public void clear() {
		while (queries.count > 0) {
			delete((DataQuery) queries.items[0]);
		}
	}
	
	public void delete(final DataQuery query) {
		if (query == null) {
			return;
		}
		final DataRange[] ranges = query.getDataRanges();
		// Skips the loop if getDataRanges returns null.
		for (int i = 0; ranges != null && i < ranges.length; i++) {
			final DataRange dataRange = ranges[i];
			// A failure to unbind one range is ignored, so the remaining ranges and the removal
			// still happen.
			try {
				dataRange.getSheet().getDataRangeCollection().setDataQuery(dataRange, null);
			} catch (F1Exception e) {
			}
		}
		queries.remove((Obj) query);
	}
	
	public void delete(final String name) {
		final DataQuery query = find(name);
		delete(query);
	}
	
	/**
	 * JDBC sources get a new query on each call. File, InputStream and DOM sources hold at most
	 * one query, so later calls return the first query and ignore name. Any other source type
	 * yields null, yet the book is still marked changed.
	 */
	public DataQuery factory(final String name) throws F1Exception {
		BaseDataQuery query = null;
		if (source instanceof JDBC) {
			query = new JdbcQuery(name, (JDBC) source, book);
			queries.add(query);
		} else if (source instanceof File) {
			final boolean mustThrow = queries.count != 0;
			if (mustThrow) {
				query = (FileQuery) queries.items[0];
			} else {
				query = new FileQuery(name, (File) source);
				queries.add(query);
			}
		} else if (source instanceof InputStream) {
			final boolean mustThrow = queries.count != 0;
			if (mustThrow) {
				query = (InputStreamQuery) queries.items[0];
			} else {
				query = new InputStreamQuery(name, (InputStream) source);
				queries.add(query);
			}
		} else if (source instanceof DOM) {
			final boolean mustThrow = queries.count != 0;
			if (mustThrow) {
				query = (DomQuery) queries.items[0];
			} else {
				query = new DomQuery(name, (DOM) source);
				queries.add(query);
			}

		}
		book.getLock();
		try {
			book.markChanged(true);
		} finally {
			book.releaseLock();
		}
		return query;
	}
	
	public DataQuery find(final DataRange range) {
		if (range != null) {
			final Obj[] Qs = queries.items;
			for (int i = 0, n = queries.count; i < n; i++) {
				final DataQuery query = (DataQuery) Qs[i];
				if (query.isListening(range)) {
					return query;
				}
			}
			return null;
		}
		return null;
	}
	
	public DataQuery find(final String name) {
		if (name != null && name.length() > 0) {
			final Obj[] Qs = queries.items;
			for (int i = 0, n = queries.count; i < n; i++) {
				final DataQuery query = (DataQuery) Qs[i];
				if (query.getName().equalsIgnoreCase(name)) {
					return query;
				}
			}
			return null;
		}
		return null;
	}
	
	public DataQuery[] get() {
		final Obj[] Qs = queries.items;
		final DataQuery[] ret = new DataQuery[queries.count];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (DataQuery) Qs[i];
		}
		// Bubble sort by ascending refresh index. Swapping only on a strictly smaller index keeps
		// equal indices in creation order, so indices 3, 1, 3 come out as the second query, then
		// the first, then the third.
		boolean noswap = false;
		while (!noswap) {
			noswap = true;
			for (int i = 0; i < ret.length - 1; i++) {
				if (ret[i + 1].getRefreshIndex() < ret[i].getRefreshIndex()) {
					noswap = false;
					final DataQuery temp = ret[i];
					ret[i] = ret[i + 1];
					ret[i + 1] = temp;
				}
			}
		}
		// An empty collection yields null rather than an empty array, and getNames and refresh
		// test for that null.
		return ret.length > 0 ? ret : null;
	}
	
	public Source getDataSource() {
		return source;
	}
	
	public String[] getNames() {
		final DataQuery[] queries = get();
		String[] ret = null;
		if (queries == null) {
			return null;
		}
		ret = new String[this.queries.count];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = queries[i].getName();
		}
		return ret;
	}
	
	private void initialize(final Source ds, final BookImpl book) {
		try {
			// Falls back to a plain DataRangeFanout if the mapper lookup throws anything.
			adapter = (DataRangeSink) Obj.getMapperInstance((short) 52, new Object[0]);
		} catch (Throwable t) {
			adapter = new DataRangeFanout();
		}
		((DataRangeFanout) adapter).setGroup(book.getGroup());
		source = ds;
		this.book = book;
		queries = new ObjArray(256);
	}
	
	public boolean isEmpty() {
		return queries.count == 0;
	}
	
	public void refresh() throws Exception {
		final DataQuery[] qlist = get();
		if (qlist != null) {
			for (int i = 0; i < qlist.length; i++) {
				boolean hasXSLT = false;
				final DataRange[] ranges = qlist[i].getDataRanges();
				if (ranges != null) {
					for (int j = 0; j < ranges.length; j++) {
						// Mode 4 is DataRange.eCellFormatting_XSLT.
						if (ranges[j].getCellFormattingMode() == (short) 4) {
							hasXSLT = true;
						}
					}
				}
				// Queries earlier in the sorted list have already been refreshed by the time this
				// throws.
				if (hasXSLT && !(adapter instanceof CellRefreshContext)) {
					throw new F1Exception((short) 58);
				}
				refresh(qlist[i]);
			}
		}
	}
	
	public void refresh(final DataQuery query) throws Exception {
		try {
			book.getLock();
			if (query != null) {
				query.refresh(adapter);
			}
		} finally {
			book.releaseLock();
		}
	}
	
	public void refresh(final String name) throws Exception {
		if (name != null && name.length() > 0) {
			final DataQuery query = find(name);
			if (query != null) {
				refresh(query);
			}
		}
	}
}
