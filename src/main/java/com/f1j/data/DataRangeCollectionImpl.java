/*
 * Holds a sheet's data ranges in the ObjArray it extends and keeps them tied to the workbook and
 * to data queries. Creating a range checks its name, adds it and marks the book changed. Deleting
 * a range detaches it, drops its sheet-qualified defined name, unbinds its query and removes it.
 * Moving a range to another sheet reuses delete, then hands the range object to the target sheet's
 * collection and rebinds it.
 */
package com.f1j.data;

import com.f1j.data.query.BaseDataQuery;
import com.f1j.data.query.DataQuery;
import com.f1j.data.source.Source;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public class DataRangeCollectionImpl extends ObjArray implements DataRangeCollection {
	
	SheetImpl sheet;
	
	public DataRangeCollectionImpl(final SheetImpl sh) {
		super(256);
		sheet = sh;
	}
	
	/**
	 * Rejects blank names and names that match an existing range without regard to case.
	 */
	public void validateName(final String name) throws F1Exception {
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
	
	public void delete(final DataRange dataRange) throws F1Exception {
		sheet.getBook().getLock();
		try {
			((DataRangeImpl) dataRange).detach();
			// The defined name is the sheet name, then '!', then the range name, for example
			// Sheet1!Orders.
			sheet.getBook().deleteDefinedName(sheet.getName() + '!' + dataRange.getName());
		} finally {
			sheet.getBook().releaseLock();
		}
		setDataQuery(dataRange, null);
		remove((Obj) dataRange);
	}
	
	public DataRange factory(final String name, final int row, final int col) throws F1Exception {
		return createRange(name, row, col, true);
	}
	
	/**
	 * factory passes autoStretch as true; the flag reaches the DataRangeImpl constructor
	 * unchanged.
	 */
	public DataRange createRange(final String name, final int row, final int col, final boolean autoStretch) throws F1Exception {
		validateName(name);
		final DataRangeImpl abuse_datarange = new DataRangeImpl(sheet, name, row, col, autoStretch);
		add(abuse_datarange);
		BookImpl book;

		(book = (BookImpl) sheet.getBook()).getLock();
		try {
			book.markChanged(true);
		} finally {
			book.releaseLock();
		}
		return abuse_datarange;
	}
	
	/**
	 * Returns the first range, in insertion order, whose intersects reports the cell; returns null
	 * if none does.
	 */
	public DataRange find(final int row, final int col) {
		final Obj[] ranges = items;
		for (int i = 0, n = count; i < n; i++) {
			final DataRange range = ((DataRange) ranges[i]);
			if (range.intersects(row, col)) {
				return range;
			}
		}
		return null;
	}
	
	/**
	 * A null name matches nothing, because equalsIgnoreCase returns false for null.
	 */
	public DataRange find(final String name) {
		final Obj[] ranges = items;
		for (int i = 0, n = count; i < n; i++) {
			final DataRange range = ((DataRange) ranges[i]);
			if (range.getName().equalsIgnoreCase(name)) {
				return range;
			}
		}
		return null;
	}
	
	public DataRange[] get() {
		final Obj[] ranges = items;
		final DataRange[] ret = new DataRange[count];
		for (int i = 0; i < ret.length; i++) {
			ret[i] = ((DataRange) ranges[i]);
		}
		return ret.length > 0 ? ret : null;
	}
	
	/**
	 * Callers should pass an index below the collection's count.
	 */
	public DataRange getDataRange(final int index) {
		return (DataRange) items[index];
	}
	
	public String[] getNames() {
		final Obj[] ranges = items;
		final int size = count;
		String[] ret = null;
		if (size > 0) {
			ret = new String[size];
			for (int i = 0; i < size; i++) {
				ret[i] = ((DataRangeImpl) ranges[i]).getName();
			}
		}
		return ret;
	}
	
	/**
	 * For another sheet, the range is removed here, given the new sheet, added to that sheet's
	 * collection and bound to query. The final move then positions it on whichever sheet it now
	 * belongs to.
	 */
	public void move(final DataQuery query, final DataRange dataRange, final Sheet newSheet, final int row, final int col) throws F1Exception {
		if (newSheet != sheet) {
			delete(dataRange);
			final DataRangeCollectionImpl newRanges = (DataRangeCollectionImpl) newSheet.getDataRangeCollection();
			((DataRangeImpl) dataRange).sheet = (SheetImpl) newSheet;
			newRanges.add((Obj) dataRange);
			setDataQuery(dataRange, query);
		}
		dataRange.move(row, col);
	}
	
	public void move(final Source source, final DataRange dataRange, final Sheet newSheet, final int row, final int col) throws F1Exception {
		if (newSheet != sheet) {
			delete(dataRange);
			final DataRangeCollectionImpl newRanges = (DataRangeCollectionImpl) newSheet.getDataRangeCollection();
			((DataRangeImpl) dataRange).sheet = (SheetImpl) newSheet;
			newRanges.add((Obj) dataRange);
			// Here the source registers the range as its listener, in place of a query.
			source.registerDataRangeListener(dataRange);
		}
		dataRange.move(row, col);
	}
	
	/**
	 * Moves the range's listener registration from its current query to newQuery; a null newQuery
	 * leaves the range bound to nothing.
	 */
	public void setDataQuery(final DataRange dataRange, final DataQuery newQuery) throws F1Exception {
		if (dataRange != null) {
			final BaseDataQuery oldQuery = (BaseDataQuery) dataRange.getQuery();
			final BaseDataQuery newBaseQuery = (BaseDataQuery) newQuery;
			if (oldQuery != null) {
				oldQuery.removeListener(dataRange);
			}
			if (newBaseQuery != null) {
				newBaseQuery.addListener(dataRange);
			}
			((DataRangeImpl) dataRange).attachQuery(newBaseQuery);
		}
	}
	
	public void setDataSource(final DataRange dataRange, final Source ds) {
		if (dataRange != null) {
			DataQuery newQuery = null;
			if (ds != null) {
				final DataQuery[] queries = ds.getDataQueryCollection().get();
				// Takes the first query in refresh-index order. A null source, or a source with no
				// queries, unbinds the range.
				newQuery = (queries != null) ? queries[0] : null;
			}
			try {
				setDataQuery(dataRange, newQuery);
			} catch (F1Exception e) {}
		}
	}
}
