package com.f1j.data;

import com.f1j.data.query.BaseDataQuery;
import com.f1j.data.query.DataQuery;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.RefFormatter;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;

import java.util.Vector;

/**
 * A range of a sheet that a data query fills. It takes the events of a data handler (through a
 * {@code DataRangeSink}) or of the XML sheet reader and writes the rows into the cells below and
 * right of its top-left cell, following its insert, formatting, fill-down, column-width and
 * field-name settings. Its extent is kept in a sheet-level defined name of the same name.
 */
public class DataRangeImpl extends Obj implements DataRange {

	private static final int kMaxRow = 0x3fffffff;
	private static final int kMaxCol = 32767;

	SheetImpl sheet;

	private String name;
	private int row;
	private int col;
	/**
	 * Rows and columns the last refresh filled; 0 before the first one.
	 */
	private int rowCount;
	private int colCount;
	/**
	 * When false the range never inserts or deletes cells, it overwrites and clears.
	 */
	private boolean autoStretch;

	private short cellFormattingMode = eCellFormatting_Preserve;
	private short insertMode = eOverwriteClearCells;
	private boolean adjustColWidth = true;
	private boolean fillDown;
	private boolean includeFieldNames = true;
	private boolean includeRowNumbers;
	private XSLTDocument xsltDocument = new XSLTDocument();
	private BaseDataQuery query;
	private short status;

	// state of one refresh
	private int oldRowCount;
	private int oldColCount;
	private int curRow;
	private int curCol;
	private int dataRow;
	private int maxCol;
	private int mergeAcross = 1;
	private int mergeDown = 1;
	private boolean cellHasFormula;
	private Vector fieldNames = new Vector();
	private String fieldName;
	private String fieldLabel;
	private String columnName;
	private boolean attributeLocal;

	// formats and attributes read from XML (formatting mode 5)
	private CellFormat rangeFormat;
	private CellFormat rowFormat;
	private CellFormat cellFormat;
	private ConditionalFormat[] rangeConditionalFormats;
	private ConditionalFormat[] rowConditionalFormats;
	private ConditionalFormat[] cellConditionalFormats;
	private int rangeConditionalFormatUsed;
	private int rowConditionalFormatUsed;
	private int cellConditionalFormatUsed;
	private boolean cellFormatSet;
	private boolean rowFormatSet;
	private boolean rangeFormatSet;
	private int defaultColumnWidth = -1;
	private int defaultRowHeight = -1;
	private int rowHeight = -1;
	private boolean rowHidden;
	private int rowOutlineLevel = -1;
	private int rowOutlineCollapsed = -1;
	private String rowDefinedName;

	public DataRangeImpl(SheetImpl sheet, String name, int row, int col, boolean autoStretch) throws F1Exception {
		this.sheet = sheet;
		this.name = name;
		this.row = row;
		this.col = col;
		this.autoStretch = autoStretch;
		// A workbook being read holds the name already, with the extent of the last refresh.
		if (getBook().findDefinedNameIn(name, sheet) == null)
			updateDefinedName();
	}

	public BookImpl getBook() {
		return sheet.m_book;
	}

	public short getCellFormattingMode() {
		return cellFormattingMode;
	}

	public int getColumnNumber() {
		return col;
	}

	public short getInsertMode() {
		return insertMode;
	}

	public String getName() {
		return name;
	}

	public DataQuery getQuery() {
		return query;
	}

	public int getRowNumber() {
		return row;
	}

	public Sheet getSheet() {
		return sheet;
	}

	public XSLTDocument getXSLTDocument() {
		return xsltDocument;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public boolean intersects(final int r, final int c) {
		refreshRange(); // where its name now stands
		return r >= row && r < row + Math.max(rowCount, 1) && c >= col && c < col + Math.max(colCount, 1);
	}

	public boolean isAdjustColWidth() {
		return adjustColWidth;
	}

	public boolean isFillDownFormulasAdjacentToRange() {
		return fillDown;
	}

	public boolean isIncludeFieldNames() {
		return includeFieldNames;
	}

	public boolean isIncludeRowNumbers() {
		return includeRowNumbers;
	}

	public void move(final int r, final int c) throws F1Exception {
		if (r < 0 || r > kMaxRow || c < 0 || c > kMaxCol)
			throw new F1Exception((short) 7);
		row = r;
		col = c;
		updateDefinedName();
		markChanged();
	}

	public void setAdjustColWidth(boolean enabled) {
		adjustColWidth = enabled;
		markChanged();
	}

	public void setCellFormattingMode(short cfMode) throws F1Exception {
		if (cfMode < eCellFormatting_Clear || cfMode > eCellFormatting_Manual)
			throw new F1Exception((short) 2);
		cellFormattingMode = cfMode;
		markChanged();
	}

	public void setFillDownFormulasAdjacentToRange(final boolean enabled) {
		fillDown = enabled;
		markChanged();
	}

	public void setIncludeFieldNames(final boolean enabled) {
		includeFieldNames = enabled;
		markChanged();
	}

	public void setIncludeRowNumbers(final boolean enabled) {
		includeRowNumbers = enabled;
		markChanged();
	}

	public void setInsertMode(final short insertMode) {
		this.insertMode = insertMode;
		markChanged();
	}

	public void setName(final String newName) throws F1Exception {
		if (newName.equalsIgnoreCase(name)) {
			name = newName;
			return;
		}
		((DataRangeCollectionImpl) sheet.getDataRangeCollection()).validateName(newName);
		deleteDefinedName();
		name = newName;
		updateDefinedName();
		markChanged();
	}

	/**
	 * Binds the range to a query; the collection keeps the query's listener list.
	 */
	public void attachQuery(BaseDataQuery query) {
		this.query = query;
	}

	/**
	 * Unbinds the range from its query before it is deleted.
	 */
	public void detach() {
		if (query != null)
			query.removeListener(this);
		query = null;
	}

	/**
	 * Takes the extent that the range's defined name holds, as a workbook read from a file
	 * stores it.
	 */
	public void refreshRange() {
		DefinedName definedName = getBook().findDefinedNameIn(name, sheet);
		if (definedName == null)
			return;
		RangeList list = new RangeList();
		definedName.collectRanges(sheet, list);
		if (list.size() > 0 && list.sheet == sheet) {
			Bounds b = list.get(0);
			row = b.firstRow;
			col = b.firstCol;
			rowCount = b.lastRow - b.firstRow + 1;
			colCount = b.lastCol - b.firstCol + 1;
			if (rowCount == 1 && colCount == 1)
				rowCount = colCount = 0;
		}
	}

	// ---- handler events ----

	public void startRange() throws F1Exception {
		refreshRange(); // where its name now stands, moved by cells inserted or deleted before it
		oldRowCount = rowCount;
		oldColCount = colCount;
		curRow = row;
		dataRow = row;
		maxCol = col;
		fieldNames.removeAllElements();
		rangeFormat = rowFormat = cellFormat = null;
		rangeConditionalFormats = rowConditionalFormats = cellConditionalFormats = null;
		rangeFormatSet = false;
		defaultColumnWidth = -1;
		defaultRowHeight = -1;
		if (cellFormattingMode == eCellFormatting_Clear && oldRowCount > 0)
			sheet.clearRange(row, col, row + oldRowCount - 1, col + oldColCount - 1, false, (short) 0, (short) 1, true);
	}

	public void startMetaData() throws F1Exception {
		fieldNames.removeAllElements();
	}

	public void startFieldInfo() throws F1Exception {
		fieldName = null;
		fieldLabel = null;
	}

	public void setFieldName(String name) throws F1Exception {
		fieldName = name;
	}

	public void setFieldLabel(String label) throws F1Exception {
		fieldLabel = label;
	}

	public void setTableName(String name) throws F1Exception {
	}

	public void endFieldInfo() throws F1Exception {
		fieldNames.addElement(fieldLabel != null && fieldLabel.length() > 0 ? fieldLabel : (fieldName != null ? fieldName : ""));
	}

	public void startColumnName() throws F1Exception {
		columnName = null;
	}

	public void setColumnName(String name) throws F1Exception {
		columnName = name;
	}

	public void endColumnName() throws F1Exception {
		fieldNames.addElement(columnName != null ? columnName : "");
	}

	/**
	 * Writes the field names as the range's first row, when the range includes them.
	 */
	public void endMetaData() throws F1Exception {
		if (!includeFieldNames || fieldNames.isEmpty())
			return;
		makeRoom();
		int c = col + (includeRowNumbers ? 1 : 0);
		for (int i = 0; i < fieldNames.size(); i++, c++)
			sheet.setText(curRow, c, (String) fieldNames.elementAt(i));
		maxCol = Math.max(maxCol, c - 1);
		curRow++;
		dataRow = curRow;
	}

	public void startRow() throws F1Exception {
		makeRoom();
		curCol = col;
		rowFormat = null;
		rowFormatSet = false;
		rowConditionalFormats = null;
		rowHeight = -1;
		rowHidden = false;
		rowOutlineLevel = -1;
		rowOutlineCollapsed = -1;
		rowDefinedName = null;
		if (includeRowNumbers) {
			sheet.setNumber(curRow, curCol, curRow - dataRow + 1);
			curCol++;
		}
	}

	public void startCell() throws F1Exception {
		startCell(1, 1);
	}

	public void startCell(int mergeAcross, int mergeDown) throws F1Exception {
		this.mergeAcross = Math.max(mergeAcross, 1);
		this.mergeDown = Math.max(mergeDown, 1);
		cellHasFormula = false;
		cellFormat = null;
		cellFormatSet = false;
		cellConditionalFormats = null;
	}

	public void setCell(double value) throws F1Exception {
		if (!cellHasFormula)
			sheet.setNumber(curRow, curCol, value);
	}

	/**
	 * Writes the text as an entry (a number, date or logical where it reads as one); a null
	 * empties the cell.
	 */
	public void setCell(String value) throws F1Exception {
		if (cellHasFormula)
			return;
		if (value == null) {
			sheet.clearRange(curRow, curCol, curRow, curCol, (short) 2);
			return;
		}
		if (value.length() > 0 && value.charAt(0) == '=') {
			sheet.setText(curRow, curCol, value);
			return;
		}
		try {
			sheet.setEntry(curRow, curCol, value);
		} catch (F1Exception e) {
			sheet.setText(curRow, curCol, value);
		}
	}

	public void setCell(boolean value) throws F1Exception {
		if (!cellHasFormula)
			sheet.setLogical(curRow, curCol, value);
	}

	public void setCellAsText(String value) throws F1Exception {
		if (!cellHasFormula)
			sheet.setText(curRow, curCol, value);
	}

	public void setCellHyperlink(String address, int linkType, String displayText) throws F1Exception {
		sheet.addHyperlink(curRow, curCol, curRow, curCol, address, linkType, displayText);
	}

	/**
	 * Gives the current cell a formula, written in the book's own locale where the XML says its
	 * attributes are local; a value that follows is not written over it.
	 */
	public void setFormula(String formula) throws F1Exception {
		if (attributeLocal)
			sheet.setFormulaWithInfo(curRow, curCol, formula, getBook().getGroup().getBasicLocaleInfo());
		else
			sheet.setFormula(curRow, curCol, formula);
		cellHasFormula = true;
	}

	public void endCell() throws F1Exception {
		int lastCol = curCol + mergeAcross - 1;
		if (isFormattedFromXml()) {
			applyFormat(rangeFormatSet ? rangeFormat : null, curRow, curCol, lastCol);
			applyFormat(rowFormatSet ? rowFormat : null, curRow, curCol, lastCol);
			applyFormat(cellFormatSet ? cellFormat : null, curRow, curCol, lastCol);
			applyConditional(rangeConditionalFormats, rangeConditionalFormatUsed, curRow, curCol, lastCol);
			applyConditional(rowConditionalFormats, rowConditionalFormatUsed, curRow, curCol, lastCol);
			applyConditional(cellConditionalFormats, cellConditionalFormatUsed, curRow, curCol, lastCol);
			if (mergeAcross > 1 || mergeDown > 1) {
				CellFormat merge = new CellFormat(getBook());
				merge.setMergeCells(true);
				merge.setCellFormats(sheet, curRow, curCol, curRow + mergeDown - 1, lastCol);
			}
		}
		maxCol = Math.max(maxCol, lastCol);
		curCol = lastCol + 1;
	}

	public void endRow() throws F1Exception {
		int lastCol = Math.max(curCol - 1, col);
		if (rowHeight >= 0 || rowHidden)
			sheet.setRowHeightRange(curRow, curRow, rowHeight >= 0 ? rowHeight : sheet.getRowHeight(curRow), rowHidden, false);
		else if (defaultRowHeight >= 0)
			sheet.setRowHeightRange(curRow, curRow, defaultRowHeight, false, false);
		if (rowHidden) // the sizes set above leave a row's visibility as it was
			sheet.setRowFlag(curRow, curRow, true);
		if (rowOutlineLevel >= 0)
			sheet.setRowOutlineLevel(curRow, curRow, rowOutlineLevel, false);
		if (rowOutlineCollapsed >= 0)
			sheet.setRowOutlineCollapsed(curRow, rowOutlineCollapsed == 1);
		if (rowDefinedName != null)
			defineName(rowDefinedName, reference(curRow, col, curRow, lastCol, true));
		curRow++;
	}

	/**
	 * Clears or removes what the last refresh filled beyond the new rows and columns, applies
	 * the formatting and fill-down rules, fits the columns and updates the range's name.
	 */
	public void endRange() throws F1Exception {
		int rows = curRow - row;
		int cols = maxCol - col + 1;
		if (rows == 0)
			cols = 0;
		if (oldRowCount > rows) {
			int top = row + rows;
			int bottom = row + oldRowCount - 1;
			int right = col + Math.max(oldColCount, cols) - 1;
			// Deleting cells moves the cells below up; the other modes clear the rows left over.
			if (autoStretch && insertMode == eInsertDeleteCells) {
				sheet.clearRange(top, col, bottom, right, false, (short) 0, (short) 3, true);
				sheet.shiftRange(bottom + 1, col, kMaxRow, right, top - bottom - 1, 0, false, true, true, 0, null);
			} else {
				sheet.clearRange(top, col, bottom, right, false, (short) 0, (short) 2, true);
			}
		}
		if (oldColCount > cols && rows > 0)
			sheet.clearRange(row, col + cols, row + rows - 1, col + oldColCount - 1, false, (short) 0, (short) 2, true);
		int firstData = dataRow;
		if (cellFormattingMode == eCellFormatting_ReplicateFirstRow && rows > 0) {
			for (int r = firstData + 1; r < row + rows; r++)
				sheet.copyRange(r, col, r, col + cols - 1, sheet, firstData, col, firstData, col + cols - 1, (short) 4);
		}
		if (fillDown && rows > 0)
			fillDownAdjacent(firstData, row + rows - 1, col + cols);
		if (isFormattedFromXml() && defaultColumnWidth >= 0 && cols > 0)
			sheet.setColWidthRange(col, col + cols - 1, defaultColumnWidth, true);
		else if (adjustColWidth && cols > 0)
			sheet.setColWidthAuto(row, col, row + rows - 1, col + cols - 1, false);
		rowCount = rows;
		colCount = cols;
		updateDefinedName();
		markChanged();
	}

	// ---- XML sheet reader callbacks ----

	public void setAttributeLocal(boolean attributeLocal) {
		this.attributeLocal = attributeLocal;
	}

	/**
	 * The reader parses cell values in the right locale itself, so the range keeps no flag.
	 */
	public void setDataLocal(boolean dataLocal) {
	}

	/**
	 * A value format read from the data is written to the cell only where the range takes its
	 * formats from the XML.
	 */
	public boolean canSetValueFormat() {
		return isFormattedFromXml();
	}

	/**
	 * In the XML and XSLT modes the cells take the formats that the XML gives them.
	 */
	private boolean isFormattedFromXml() {
		return cellFormattingMode == eCellFormatting_XML || cellFormattingMode == eCellFormatting_XSLT;
	}

	public CellFormat getCellFormat() {
		if (cellFormat == null)
			cellFormat = new CellFormat(getBook());
		cellFormatSet = true;
		return cellFormat;
	}

	public CellFormat getRowFormat() {
		if (rowFormat == null)
			rowFormat = new CellFormat(getBook());
		rowFormatSet = true;
		return rowFormat;
	}

	public CellFormat getRangeFormat() {
		if (rangeFormat == null)
			rangeFormat = new CellFormat(getBook());
		rangeFormatSet = true;
		return rangeFormat;
	}

	public ConditionalFormat[] getCellConditionalFormats() {
		return cellConditionalFormats = conditionalFormats(cellConditionalFormats);
	}

	public ConditionalFormat[] getRowConditionalFormats() {
		return rowConditionalFormats = conditionalFormats(rowConditionalFormats);
	}

	public ConditionalFormat[] getRangeConditionalFormats() {
		return rangeConditionalFormats = conditionalFormats(rangeConditionalFormats);
	}

	public void setCellConditionalFormatUsed(int count) {
		cellConditionalFormatUsed = count;
	}

	public void setRowConditionalFormatUsed(int count) {
		rowConditionalFormatUsed = count;
	}

	public void setRangeConditionalFormatUsed(int count) {
		rangeConditionalFormatUsed = count;
	}

	public void setDefaultColumnWidth(int width) {
		defaultColumnWidth = width;
	}

	public void setDefaultRowHeight(int height) {
		defaultRowHeight = height;
	}

	public void setColumnWidth(int width) throws F1Exception {
		sheet.setColWidthRange(curCol, curCol + mergeAcross - 1, width, true);
	}

	public void setColumnOutlineLevel(int level) throws F1Exception {
		sheet.setColOutlineLevel(curCol, curCol, level, false);
	}

	public void setColumnOutlineCollapsed(boolean collapsed) throws F1Exception {
		sheet.setColOutlineCollapsed(curCol, collapsed);
	}

	public void setRowHeight(int height) {
		rowHeight = height;
	}

	public void setRowHidden(boolean hidden) {
		rowHidden = hidden;
	}

	public void setRowOutlineLevel(int level) {
		rowOutlineLevel = level;
	}

	public void setRowOutlineCollapsed(boolean collapsed) {
		rowOutlineCollapsed = collapsed ? 1 : 0;
	}

	/**
	 * Names the current cell, with an absolute or a relative reference.
	 */
	public void updateCellName(String cellName, boolean absolute) throws F1Exception {
		defineName(cellName, reference(curRow, curCol, curRow, curCol + mergeAcross - 1, absolute));
	}

	/**
	 * Names the current row of the range once the row is written.
	 */
	public void updateRowName(String rowName) {
		rowDefinedName = rowName;
	}

	public void addDefinedName(String definedName, String value) throws F1Exception {
		defineName(definedName, value);
	}

	// ---- helpers ----

	/**
	 * Before a row is written past the rows the last refresh filled, an inserting range moves
	 * the cells below down by one row: the range's columns only, or whole rows.
	 */
	private void makeRoom() throws F1Exception {
		if (!autoStretch || insertMode == eOverwriteClearCells || curRow < row + oldRowCount || curRow == row)
			return;
		if (insertMode == eInsertDeleteCells) {
			int right = col + Math.max(Math.max(oldColCount, maxCol - col + 1), 1) - 1;
			sheet.shiftRange(curRow, col, kMaxRow - 1, right, 1, 0, false, true, true, 0, null);
		} else {
			sheet.shiftRange(curRow, 0, kMaxRow - 1, kMaxCol, 1, 0, false, true, true, 0, null);
		}
	}

	/**
	 * Copies the formulas of the columns just right of the range from its first data row down
	 * to its last one.
	 */
	private void fillDownAdjacent(int first, int last, int c) throws F1Exception {
		for (; c <= kMaxCol; c++) {
			String formula = sheet.getFormula(first, c);
			if (formula == null || formula.length() == 0)
				break;
			for (int r = first + 1; r <= last; r++)
				sheet.copyRange(r, c, r, c, sheet, first, c, first, c, (short) 1);
		}
	}

	private void applyFormat(CellFormat format, int r, int c1, int c2) throws F1Exception {
		if (format != null)
			format.setCellFormats(sheet, r, c1, r + mergeDown - 1, c2);
	}

	private void applyConditional(ConditionalFormat[] formats, int used, int r, int c1, int c2) {
		if (formats == null || used <= 0)
			return;
		ConditionalFormat[] applied = new ConditionalFormat[Math.min(used, formats.length)];
		System.arraycopy(formats, 0, applied, 0, applied.length);
		sheet.setConditionalFormats(applied, new Bounds[] { new Bounds(r, c1, r + mergeDown - 1, c2) });
	}

	private ConditionalFormat[] conditionalFormats(ConditionalFormat[] formats) {
		if (formats == null) {
			formats = new ConditionalFormat[3];
			for (int i = 0; i < formats.length; i++)
				formats[i] = new ConditionalFormat(sheet);
		}
		return formats;
	}

	private BasicLocaleInfo fixedLocale() {
		return Locale.s_localeInfoFactory.getBasicLocaleInfo(getBook().getGroup(), 536870912, 536870912);
	}

	private void defineName(String definedName, String value) throws F1Exception {
		getBook().setDefinedNameValue(null, sheet, row, col, definedName, value, fixedLocale());
	}

	/**
	 * The range's own name is a name of its sheet that refers to the cells it fills (its
	 * top-left cell while it is empty).
	 */
	private void updateDefinedName() throws F1Exception {
		int r2 = row + Math.max(rowCount, 1) - 1;
		int c2 = col + Math.max(colCount, 1) - 1;
		getBook().setDefinedNameValue(sheet, sheet, row, col, name, reference(row, col, r2, c2, true), fixedLocale());
	}

	private void deleteDefinedName() {
		try {
			getBook().deleteDefinedName(sheet.getName() + '!' + name);
		} catch (F1Exception e) {
			// the name was already gone
		}
	}

	private static String reference(int r1, int c1, int r2, int c2, boolean absolute) {
		BaseFormat text = new BaseFormat();
		RefFormatter.appendArea(r1, c1, r2, c2, absolute, absolute, absolute, absolute, false, text);
		return text.toString();
	}

	private void markChanged() {
		BookImpl book = getBook();
		book.getLock();
		try {
			book.markChanged(true);
		} finally {
			book.releaseLock();
		}
	}
}
