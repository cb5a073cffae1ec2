/*
 * Keeps a workbook's data sources and refreshes them. factory runs validateName, creates a source
 * from a numeric type code, adds it and marks the book changed under the book's lock; typeCodeOf
 * maps a source back to that code. get returns the sources sorted by refresh index, and getNames
 * and refresh follow that order. Each refresh hands every source the one adapter built in the
 * constructor.
 */
package com.f1j.data;

import com.f1j.data.adapter.DataRangeFanout;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.source.DOM;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.data.source.SourceImpl;
import com.f1j.spreadsheet.BookImpl;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public class DataSourceCollectionImpl extends ObjArray implements DataSourceCollection {
	
	private DataRangeSink adapter;
	
	private BookImpl book;
	
	public DataSourceCollectionImpl(final BookImpl book) {
		super(256);
		try {
			// Falls back to a plain DataRangeFanout when the mapper lookup throws.
			adapter = (DataRangeSink) Obj.getMapperInstance((short) 52, new Object[0]);
		} catch (Throwable t) {
			adapter = new DataRangeFanout();
		}
		((DataRangeFanout) adapter).setGroup(book.getGroup());
		this.book = book;
	}
	
	/**
	 * Rejects null, blank and already used names, comparing without regard to case, each with its
	 * own exception code.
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
	
	public void delete(final Source source) {
		if (source == null) {
			return;
		}
		// Clearing the source's queries first unbinds every data range they feed.
		source.getDataQueryCollection().clear();
		remove((Obj) source);
	}
	
	public Source factory(final String name, final int type) throws F1Exception {
		Source ds = null;
		validateName(name);
		// Codes 0, 2 and 5 build JDBC, File and InputStream sources. Code 6 comes from the mapper
		// and raises an F1Exception if that lookup throws. Any other code returns null without
		// adding anything or marking the book changed.
		switch (type) {
			case 0:
				ds = new JDBC(name, book);
				break;
			case 2:
				ds = new File(name, book);
				break;
			case 5:
				ds = new InputStream(name, book);
				break;
			case 6:
				boolean mustThrow = false;
				try {
					ds = (Source) Obj.getMapperInstance((short) 62, new Object[] { name, book });
				} catch (Throwable t) {
					mustThrow = true;
				}
				if (mustThrow) {
					throw new F1Exception((short) 58);
				}
				break;
		}
		
		if (ds != null) {
			add((Obj) ds);
			book.getLock();
			try {
				book.markChanged(true);
			} finally {
				book.releaseLock();
			}
		}
		return ds;
	}

	public Source find(final DataRange range) {
		final Obj[] sources = items;
		for (int i = 0, n = count; i < n; i++) {
			final Source ds = (Source) sources[i];
			if (ds.isListening(range)) {
				return ds;
			}
		}
		return null;
	}
	
	public Source find(final String name) {
		final Obj[] sources = items;
		for (int i = 0, n = count; i < n; i++) {
			final Source ds = (Source) sources[i];
			if (ds.getName().equalsIgnoreCase(name)) {
				return ds;
			}
		}
		return null;
	}
	
	public Source[] get() {
		final Obj[] sources = items;
		final Source[] ret = new Source[count];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = (Source) sources[i];
		}
		// Same stable ascending bubble sort by refresh index as in the query collection; an empty
		// collection yields null.
		boolean noswap = false;
		while (!noswap) {
			noswap = true;
			for (int i = 0; i < ret.length - 1; i++) {
				if (ret[i + 1].getRefreshIndex() < ret[i].getRefreshIndex()) {
					noswap = false;
					final Source tmp = ret[i];
					ret[i] = ret[i + 1];
					ret[i + 1] = tmp;
				}
			}
		}
		return ret.length > 0 ? ret : null;
	}
	
	public DataRangeSink getAdapter() {
		return adapter;
	}
	
	public String[] getNames() {
		String[] ret = null;
		final Source[] sources = get();
		if (sources == null) {
			return null;
		}
		ret = new String[sources.length];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = sources[i].getName();
		}
		return ret.length > 0 ? ret : null;
	}
	
	/**
	 * Inverse of factory's codes, with DOM giving 6; an unrecognised source returns 0, the same
	 * code as JDBC.
	 */
	public static short typeCodeOf(final Source source) {
		short reval = 0;
		if (source instanceof JDBC) {
			reval = 0;
		} else if (source instanceof File) {
			reval = 2;
		} else if (source instanceof InputStream) {
			reval = 5;
		} else if (source instanceof DOM) {
			reval = 6;
		}
		return reval;
	}
	
	/**
	 * Walks the sources in insertion order rather than refresh order, and expects each one to be a
	 * SourceImpl.
	 */
	public void resetAll() throws F1Exception {
		final Obj[] sources = items;
		final int size = count;
		for (int i = 0; i < size; i++) {
			((SourceImpl) sources[i]).refreshDataRanges();
		}
	}
	
	/**
	 * One lock spans the whole pass, so every source refreshes in refresh-index order without the
	 * lock being released in between.
	 */
	public void refresh() throws Exception {
		book.getLock();
		try {
			final Source[] sources = get();
			if (sources != null) {
				for (int i = 0; i < sources.length; i++) {
					sources[i].refresh(adapter);
				}
			}
		} finally {
			book.releaseLock();
		}
	}
	
	public void refresh(final Source source) throws Exception {
		book.getLock();
		try {
			source.refresh(adapter);
		} finally {
			book.releaseLock();
		}
	}
}
