/*
 * Declares a named block of sheet cells, anchored at a row and column, that a data query fills.
 * Besides its position, sheet and query, it exposes how cells are formatted on refresh and how
 * incoming rows are inserted. It also carries options for field names, row numbers, column widths
 * and filling formulas down beside the range.
 */
package com.f1j.data;

import com.f1j.data.query.DataQuery;
import com.f1j.spreadsheet.Sheet;
import com.zenvarix.util.F1Exception;

public abstract interface DataRange extends DataRangeFormatIterator {

	/**
	 * Cell formatting modes 1 to 6, used by getCellFormattingMode and setCellFormattingMode;
	 * DataQueryCollectionImpl.refresh checks for the XSLT value.
	 */
	public static final short eCellFormatting_Clear = 1;

	public static final short eCellFormatting_Preserve = 2;

	public static final short eCellFormatting_ReplicateFirstRow = 3;

	public static final short eCellFormatting_XSLT = 4;

	public static final short eCellFormatting_XML = 5;

	public static final short eCellFormatting_Manual = 6;

	/**
	 * Insert modes 1 to 3, used by getInsertMode and setInsertMode.
	 */
	public static final short eInsertDeleteCells = 1;

	public static final short eInsertClearRows = 2;

	public static final short eOverwriteClearCells = 3;

	public abstract short getCellFormattingMode();

	public abstract int getColumnNumber();

	public abstract short getInsertMode();

	public abstract String getName();

	public abstract DataQuery getQuery();

	public abstract int getRowNumber();

	public abstract Sheet getSheet();

	public abstract XSLTDocument getXSLTDocument();

	public abstract boolean intersects(final int row, final int col);

	public abstract boolean isAdjustColWidth();

	public abstract boolean isFillDownFormulasAdjacentToRange();

	public abstract boolean isIncludeFieldNames();

	public abstract boolean isIncludeRowNumbers();

	public abstract void move(final int row, final int col) throws F1Exception;

	public abstract void setAdjustColWidth(boolean enabled);

	public abstract void setCellFormattingMode(short cfMode) throws F1Exception;

	public abstract void setFillDownFormulasAdjacentToRange(final boolean enabled);

	public abstract void setIncludeFieldNames(final boolean enabled);

	public abstract void setIncludeRowNumbers(final boolean enabled);

	public abstract void setInsertMode(final short insertMode);

	abstract void setName(final String name) throws F1Exception;
}
