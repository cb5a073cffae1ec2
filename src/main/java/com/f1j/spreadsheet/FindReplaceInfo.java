package com.f1j.spreadsheet;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Insets2;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Group;
import com.zenvarix.util.WeightTable;

/**
 * Walks the cells of one or more ranges across a run of sheets, by rows or by columns, and stops
 * once the walk comes back to its start cell.
 */
public class FindReplaceInfo extends CellBoundsList
{
	//
	// Bitflags for flags in find/replace.
	//
	public static final int kByRows = 0x00,
				kByColumns = 0x04,
				kInFormulas = 0x08,
				kInValues = 0x00,
				kMatchCase = 0x01,
				kMatchEntireCells = 0x02,
				kMatchWidth = 0x20,
				kReplaceAll = 0x10;

	BookImpl book;
	SheetImpl sheet;
	Cell cell;
	Formula cellNote;
	boolean	inNote;
	int rangeIndex, sheetIndex, sheetNumber, row, col, flags, lastRow,
			lastCol;
	Bounds bounds = new Bounds();

	int startSheet;
	int startRow;
	int startCol;
	boolean wrapped;

	SheetImpl[] sheets;

	long foundCount, replacedCount;
	int matchOffset;
	int[] matchEnd = new int[1];
	FormatBuffer replaceBuffer = new FormatBuffer();
	BaseFormat searchText = new BaseFormat();
	BaseFormat replaceText = new BaseFormat();
	// Union of all search ranges.
	Insets2 fullRange = new Insets2();

	/**
	 * Sheets sheet1 to sheet2 inclusive. Ranges are stored half-open, so col2 + 1 and row2 + 1
	 * become the exclusive right and bottom edges.
	 */
	public FindReplaceInfo(BookImpl book, int sheet1,
		int row1, int col1, int sheet2, int row2, int col2)
	{
		int i;

		this.book = book;
		sheets = new SheetImpl[sheet2 - sheet1 + 1];

		for(i = 0; i < sheets.length; ++i)
			sheets[i] = book.sheets[sheet1 + i];

		startSheet = sheet1;
		startRow = row = row1;
		startCol = col = col1;
		addBounds(col1, row1, col2 + 1, row2 + 1);
		computeBounds(fullRange);
		setSheet(0);
	}

	public FindReplaceInfo(MergeList dataSheet)
	{
		int i, n;

		sheet = (SheetImpl) dataSheet.sheetView.sheet;
		book = sheet.m_book;
		sheets = new SheetImpl[1];
		sheets[0] = sheet;
		startSheet = sheet.getSheetNumber();
		startRow = row = dataSheet.getCursorRow();
		startCol = col = dataSheet.getCursorCol();
		n = dataSheet.size();

		if(n != 0 && !dataSheet.isObjectSelected()) {
			for(i = 0; i < n; ++i) {
				Bounds selection = dataSheet.get(i);
				addBounds(selection.firstCol, selection.firstRow,
					selection.lastCol + 1, selection.lastRow + 1);
			}
		} else
			addBounds(0, 0, 32768, 1 << 30);

		setSheet(0);

		// Start the walk in the selection range that holds the cursor.
		while(!get(rangeIndex).contains(col, row))
			++rangeIndex;

		computeBounds(fullRange);
	}

	/**
	 * Searches the loaded cell text from offset and sets matchOffset and matchEnd[0]. Case and
	 * width are ignored unless kMatchCase or kMatchWidth is set.
	 */
	boolean matchesAt(int offset)
	{
		if(searchText.length == 0) {
			// An empty target only matches an empty cell.
			if(replaceBuffer.length == 0) {
				matchEnd[0] = 0;
				matchOffset = 0;
				return true;
			}
			return false;
		}

		Group group = book.getGroup();
		matchOffset = replaceBuffer.search(WeightTable.forLocale(group,
			group == null ? 0 : group.getUILocale()), offset, searchText, 0,
			(flags & kMatchCase) == 0, (flags & kMatchWidth) == 0,
			matchEnd);

		// With kMatchEntireCells the match must run from 0 to the end of the text.
		if(matchOffset < 0)
			return false;
		else if(((flags & kMatchEntireCells) != 0) &&
				(matchOffset != 0 || matchEnd[0] != replaceBuffer.length))
			return false;

		return true;
	}

	/**
	 * Returns this at the next matching cell, or null once the walk wraps back to the start.
	 */
	FindReplaceInfo findNextMatch()
	{
		while(!matchesAt(0))
			if(!advanceCell())
				return null;

		++foundCount;
		return this;
	}

	public FindReplaceInfo find(String target, int flags, boolean reset, boolean enforceRestrictions)
	{
		Insets2 range;

		// Get the search options and target into buffers.
		searchText.setText(target);
		this.flags = flags;

		//
		// On reset, start at the first cell of the search ranges.
		// Otherwise, continue from the current cell.
		//

		if(reset) {
			rangeIndex = 0;
			range = get(0);

			if((flags & kByColumns) != 0) {
				// Find the range which starts at the leftmost column
				// of the full range.

				while(range.left > fullRange.left)
					range = get(++rangeIndex);
			}

			startRow = row = range.top;
			startCol = col = range.left;
			setSheet(0);

			// The start cell is now the top-left of the chosen range on the first sheet.
			startSheet = sheetNumber;
			wrapped = false;
		}

		// Check the current cell first unless it is to be skipped.

		if((!enforceRestrictions && loadCell()) || advanceCell())
			return findNextMatch();

		return null;
	}

	public int getCol()
	{
		return col;
	}

	/**
	 * Reaching the start cell sets wrapped, and the next arrival there ends the walk in
	 * advanceCell. Missing and type-0 cells return false and leave replaceBuffer as it was.
	 */
	boolean loadCell()
	{
		if((row == startRow) && (col == startCol) &&
				(sheetNumber == startSheet))
			wrapped = true;

		cell = sheet.getCell(row, col);
		cellNote = null;
		inNote = false;

		if(cell != null && cell.type != 0) {
			if((flags & kInFormulas) == kInFormulas) {
				cellNote = cell.getChangeContext();

				if(cellNote != null)
					inNote = cellNote.isRange();

				sheet.getEntryText(row, col, false, replaceBuffer);
				return true;
			}

			sheet.getFormattedText(row, col, false, replaceBuffer);
			return true;
		}

		return false;
	}

	public long getFoundCount()
	{
		return foundCount;
	}

	public long getReplacedCount()
	{
		return replacedCount;
	}

	public int getRow()
	{
		return row;
	}

	public int getSheet()
	{
		return sheetNumber;
	}

	/**
	 * Moves to the next non-empty cell. Rows past lastRow and columns past lastCol are skipped.
	 * After the last range the next sheet is taken, cycling back to the first.
	 */
	boolean advanceCell()
	{
		Insets2 range;
		int n;

		n = size();

		if((flags & kByColumns) == 0) {
			// By rows.

			for(;;) {
				range = get(rangeIndex);
				++col;

				if(col >= range.right || col > lastCol) {
					col = range.left;
					++row;

					if(row >= range.bottom || row > lastRow) {
						++rangeIndex;

						if(rangeIndex == n) {
							// Done with all ranges -- advance the sheet.
							rangeIndex = 0;
							if(++sheetIndex == sheets.length)
								sheetIndex = 0;

							setSheet(sheetIndex);
						}

						range = get(rangeIndex);
						row = range.top;
						col = range.left;
					}
				}

				if((sheetNumber == startSheet) && (row == startRow) &&
						(col == startCol) && wrapped)
					return false;

				if(loadCell())
					return true;
			}
		}

		//
		// By columns.
		//

		for(;;) {
			range = get(rangeIndex);
			++row;

			// If out of the range in this dimension, find the next range
			// which covers the current column.
			nextRange:
			if(row >= range.bottom || row > lastRow) {
				// Look for a later range that covers this column. A range whose top is past
				// lastRow also ends the look.
				while(++rangeIndex < n) {
					range = get(rangeIndex);
					if((row = range.top) > lastRow ||
							(range.left <= col && range.right > col))
						break nextRange;
				}

				// No such range, so force a move to the next column.
				row = lastRow + 1;
			}

			if(row > lastRow) {
				// Start the next column or reset the column and
				// advance the sheet.

				rangeIndex = 0;
				++col;

				if(col == fullRange.right || col > lastCol) {
					col = fullRange.left;
					if(++sheetIndex == sheets.length)
						sheetIndex = 0;

					setSheet(sheetIndex);
				}

				// Start the column in the first range, or look past it if it misses the column.
				range = get(0);
				row = range.top;

				if(range.left > col || range.right <= col) {
					row = range.bottom - 1;
					continue;
				}
			}

			if((sheetNumber == startSheet) && (row == startRow) &&
					(col == startCol) && wrapped)
				return false;

			if(loadCell())
				return true;
		}
	}

	/**
	 * Replaces every match in the cell. Each new search starts after the inserted text, so a
	 * replacement that contains the target is not matched again. For example, "a" to "aa" in "ab"
	 * gives "aab", and the next search starts at 2. An empty target is replaced once.
	 */
	public void replace() throws F1Exception
	{
		do {
			replaceBuffer.replaceText(matchOffset, matchEnd[0] - matchOffset, replaceText);
		} while(searchText.length > 0 && matchesAt(matchOffset + replaceText.length));

		//
		// A range entry is only rewritten from its first cell.
		//

		if(inNote) {
			int row1, col1;

			row1 = cellNote.getRow();
			col1 = cellNote.getCol();

			if((row == row1) && (col == col1))
				sheet.setEntryRange(null, row1, col1, cellNote.getLastRow(),
					cellNote.getLastCol(), replaceBuffer);
		} else
			sheet.setEntryParsed(null, book.getGroup().getBasicLocaleInfo(),
				row, col, replaceBuffer);

		// Counted even when a range entry is not rewritten from this cell.
		++replacedCount;
	}

	//
	// Execute the search and the replacement together.
	//

	public boolean replace(String searchText, String replaceText,
		int flags) throws F1Exception
	{
		boolean atMatch;

		// Get the search and replacement strings in and set the flags.
		//
		this.searchText.setText(searchText);
		this.replaceText.setText(replaceText);

		// Replacing all always searches by rows.
		if((flags & kReplaceAll) != 0)
			flags &= ~ kByColumns;

		// Always search in formulas.
		//
		this.flags = flags |= kInFormulas;

		// Load the cell.  Check the cell and contents for a match at 0.
		atMatch = loadCell() && matchesAt(0);

		// atMatch was taken at the current cell, before find resets the walk.
		if((flags & kReplaceAll) != 0) {
			// Find the first match from the start of the ranges.

			if(find(searchText, flags, true, false) == null)
				return false;

			// Don't count the match at the current cell twice.
			if(atMatch)
				--foundCount;

			// advanceCell moves past the cell just rewritten before the next match is sought.
			do {
				replace();
			} while(advanceCell() && (findNextMatch() != null));

			return true;
		}

		// Without kReplaceAll only the current cell is changed.
		if(!atMatch)
			return false;

		replace();
		return true;
	}

	// Switch to the given sheet and set up its bounds.
	void setSheet(int n)
	{
		sheet = sheets[sheetIndex = n];
		sheetNumber = sheet.getSheetNumber();
		sheet.extendRangeToData(bounds);
		lastRow = bounds.lastRow;

		if(lastRow < 0)
			lastRow = 0;

		lastCol = bounds.lastCol;

		if(lastCol < 0)
			lastCol = 0;

		// Clamp the start cell if it lies outside the used area of the start sheet.
		if((sheetNumber == startSheet) && ((startRow > lastRow) ||
				(startCol > lastCol))) {
			int i;

			for(i = 0; i != size(); ++i) {
				if(get(i).contains(startCol, startRow)) {
					if(startRow > lastRow)
						startRow = lastRow;

					if(startCol > lastCol)
						startCol = lastCol;

					// Clamping to the used area must not move the start cell above or to the left
					// of its range.
					if(startRow < get(i).top)
						startRow = get(i).top;

					if(startCol < get(i).left)
						startCol = get(i).left;

					break;
				}
			}

			if(i == size()) {
				startRow = get(i).top;
				startCol = get(i).left;
			}
		}
	}
}
