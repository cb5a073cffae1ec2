/*
 * Holds one worksheet of a book as an array of CellRow rows, each an array of Cell objects. Around
 * the cells it keeps row and column tables (sizes, formats, outlines), header text, drawing
 * objects, hyperlinks, conditional format groups and the rectangles in m_recalcRanges. Public
 * entry points such as setEntry, setFormula, copyRangeTo, clearRange, shiftRange and sortRange
 * make or move cells through getOrCreateRow and getOrCreateCell. They stamp touched cells with the
 * update id kept in the book's relatedBooks group, then report the change through notifyRowRange
 * or notifySheetChanged and beginUpdate. An empty slot takes the format built from its row and
 * column blocks. Scratch fields (sort state, copy ranges, lookup target, saved cell, selection,
 * string buffer) are shared between calls, so a sheet runs one such operation at a time.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.io.CharCursor;
import com.f1j.io.ByteSink;
import com.f1j.io.StringCharReader;
import com.f1j.paint.FontRuns;
import com.f1j.paint.Insets2;
import com.f1j.paint.CellBoundsList;
import com.f1j.cipher.PasswordHash;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.Grid;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.FormatCursor;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.ParseConstants;
import com.zenvarix.util.RscBase;
import com.zenvarix.util.TextConverter;

/**
 * Extends ObjArray so that ObjArray's items array is the row array: count is the number of row
 * slots, and rows must always be the same array as items.
 */
public class SheetImpl extends ObjArray implements Sheet, Constants, ParseConstants
{
	/**
	 * Builds an empty sheet. The row and column tables must exist before initDefaults sets their
	 * limits and default sizes, and both calls at the end reach the book only when suppressUpdates
	 * is false.
	 */
	protected SheetImpl(BookImpl book, int sheetNum, boolean suppressUpdates)
	{
		m_formulaParser = new FormatParser(book.getGroup());
		m_bSuppressUpdates = suppressUpdates;

		// One scratch CellStyle per slot, reused by getFormatAt; m_oldSrc and m_oldfmt record the
		// column and row formats each scratch was last built from.
		m_fmt = new CellStyle[3];
		m_oldfmt = new CellStyle[3];
		m_oldSrc = new CellStyle[3];

		for(int i = 0; i < 3; ++i)
			m_fmt[i] = new CellStyle();

		m_book = book;
		index = sheetNum;
		m_rowText = new TextStore();
		m_colText = new TextStore();
		name = "";
		m_rowInfo = new ColumnTable(this);
		m_colInfo = new ColumnTable(this);
		initDefaults();
		grObjects = new ObjectCollection(this);
		m_recalcRanges = new ObjArray();
		m_confmts = new ObjArray();
		viewSettings = new SheetSettings(this);
		printSettings = new SheetSettings2(this);
		m_dataRangeCollection = new DataRangeCollectionImpl(this);
		flushUpdates();
		beginUpdate();
	}

	public void addColPageBreak(int col)
	{
		printSettings.getColBreaks().insert(col);
	}

	void addFormatSet(ConditionalFormatGroup stats)
	{
		m_confmts.add(stats);
	}

	/**
	 * Attaches the formats fmts to a set of cells. With stats null it first looks for an existing
	 * group whose formats match, searching from the last group down. When none matches it builds a
	 * new group from copies of fmts made through copier; if the copier reports changed formats, it
	 * searches once more with those copies before adding the new group. The cells come from bounds
	 * when given, otherwise from rset, and the group's overall bounds are recomputed at the end.
	 */
	void applyConditionalFormats(ConditionalFormatGroup stats, ConditionalFormat fmts[], Bounds bounds[], CellBoundsList rset, SheetCopier copier)
	{
		if(fmts == null || fmts.length == 0)
			return;

		if(stats == null)
		{
			ConditionalFormatGroup created = null;
			int i = getConditionalFormatCount();

			while(true)
			{
				// i reaching zero means the search found no matching group.
				if(i-- == 0)
				{
					// On the second search created is already set, so a search that still finds no
					// match adds the group built on the first pass.
					if(created == null)
					{
						created = new ConditionalFormatGroup();
						created.setFormats(fmts, copier);
						fmts = created.formats;

						// The copied formats may match an existing group, so search again
						if(copier.formatsChanged())
						{
							i = getConditionalFormatCount();
							continue;
						}
					}
					stats = created;
					m_confmts.add(created);
					break;
				}

				ConditionalFormatGroup s = getConditionalFormat(i);
				if(s.matches(fmts))
				{
					stats = s;
					break;
				}
			}
		}

		if(bounds != null)
		{
			for(int i = 0; i < bounds.length; i++)
			{
				Bounds r = bounds[i];
				// Inclusive Bounds become rectangles with exclusive right and bottom edges.
				// Example: rows 2..4 and columns 1..3 give left 1, top 2, right 4, bottom 5.
				stats.ranges.addBounds(r.firstCol, r.firstRow, r.lastCol + 1, r.lastRow + 1);
			}

		} else
		{
			stats.ranges.addAll(rset);
		}

		stats.ranges.computeBounds(stats.bounds);
	}

	/**
	 * Returns the format to draw a cell with: fmt itself, or a clone of fmt with a conditional
	 * format applied. The clone is used when a group whose rectangles cover (row, col) has a
	 * format that evaluates true. Groups are tried from last to first, and the formats of a group
	 * in order; the first true format wins. A throw while cloning or applying ends the search in
	 * that group, and the remaining groups are still tried.
	 */
	CellStyle formatForCell(Cell cell, int row, int col, CellStyle fmt)
	{
		CellStyle newfmt = fmt;

		int i = m_confmts.count;
		groups:
		while(i-- > 0)
		{
			ConditionalFormatGroup stats = (ConditionalFormatGroup)m_confmts.items[i];

			// The group's overall bounds reject most cells before the rectangles are tested one by
			// one.
			if(!stats.bounds.contains(col, row))
				continue;

			// Scans the group's rectangles from the end; running out without a hit moves on to the
			// next group.
			int j = stats.ranges.size();
			do
			{
				if(j-- <= 0)
					continue groups;
			} while(!stats.ranges.get(j).contains(col, row));

			for(j = 0; j < stats.formats.length; j++)
			{
				ConditionalFormat cf = stats.formats[j];

				if(!cf.evaluate(cell, row, col))
					continue;

				try
				{
					newfmt = (CellStyle)fmt.clone(BookImpl.sharedContext);
					cf.applyTo(newfmt);
					return newfmt;
				}
				catch(Throwable t)
				{
					break;
				}
			}
		}

		return newfmt;
	}

	public GRObject addGRObject(short type, double left, double top, double width, double height) throws F1Exception
	{
		GRObject obj = createGRObject(type);
		obj.setPos(left, top, width, height);
		return obj;
	}

	/**
	 * Checks the range against the sheet limits: rows 0 to 0x3fffffff, columns 0 to 32767, and
	 * first not after last. The link must be a non-empty arg with a type from -1 to 5. Types 3 and
	 * 4 also need AutoFilterWriter.stripAnchor to give a non-null result for arg. The link is then
	 * added with update on.
	 */
	public void addHyperlink(int firstRow, int firstCol, int lastRow, int lastCol, String arg, int type, String tooltip) throws F1Exception
	{
		if(firstRow < 0 || lastRow > 0x3fffffff || firstCol < 0 || lastCol > 32767 || firstRow > lastRow || firstCol > lastCol)
			throw new F1Exception((short)7);

		if(arg == null || arg.length() < 1 || type < -1 || type > 5)
			throw new F1Exception((short)2);

		if((type == 3 || type == 4) && AutoFilterWriter.stripAnchor(arg) == null)
			throw new F1Exception((short)2);

		insertHyperlink(new AutoFilterWriter(firstRow, firstCol, lastRow, lastCol, type, arg, tooltip), true);
	}

	/**
	 * Creates the hyperlink list on first use. removeHyperlink and updateHyperlinks set it back to
	 * null once it empties, so readers of m_hyperlinks test for null.
	 */
	void insertHyperlink(AutoFilterWriter link, boolean update) throws F1Exception
	{
		if(m_hyperlinks == null)
			m_hyperlinks = new HyperlinkList(this);
		m_hyperlinks.add(link, update);
	}

	public void addRowPageBreak(int row)
	{
		printSettings.getRowBreaks().insert(row);
	}

	/**
	 * Sets the tooltip of each hyperlink that find returns for the range to href, then passes the
	 * found links to update. With flag false the list's sheet is set to null during the work;
	 * finally restores the previous owner even when find or update throws.
	 */
	void setHyperlinkLinks(int row1, int col1, int row2, int col2, String href, boolean flag)
	{
		SheetImpl owner = null;
		if(!flag)
		{
			owner = m_hyperlinks.getSheet();
			m_hyperlinks.setSheet(null);
		}
		try
		{
			HyperlinkList hlinks = m_hyperlinks.find(row1, col1, row2, col2);
			if(hlinks != null && hlinks.count > 0)
			{
				for(int i = 0; i < hlinks.count; i++)
				{
					AutoFilterWriter link = (AutoFilterWriter)hlinks.get(i);
					link.setToolTipString(href);
				}

				m_hyperlinks.update(row1, col1, hlinks);
				return;
			}
		}
		finally
		{
			if(!flag)
				m_hyperlinks.setSheet(owner);
		}
	}

	public void autoFill(int fromRow, int fromCol, int toRow, int toCol, int direction, int halt, int mode) throws F1Exception
	{
		m_book.getAutoFiller().autoFill(this, fromRow, fromCol, toRow, toCol, direction, halt, mode);
	}

	/**
	 * Notifies the book about the object and then moves it to the end of the object list;
	 * detachGRObject does the same but moves it to the front.
	 */
	void insertGRObject(GRObject obj)
	{
		notifyGRObject(obj, true, false);
		grObjects.moveToEnd(obj);
	}

	/**
	 * Throws when an edit of the range is not allowed. Bit 1 of which, when protection is on,
	 * looks for locked formats. Bit 2, when the book's array check is on, rejects an array formula
	 * cell whose array reaches outside the range. Bit 4 rejects any rectangle of m_recalcRanges
	 * that overlaps the range without lying inside it. Stored cells are judged by their own
	 * format, empty slots of stored rows by their column block, and rows past the row array
	 * through getDefaultCellFormat.
	 */
	public void checkRangeProtection(int top, int left, int bottom, int right, short which) throws F1Exception
	{
		boolean checkCells = (which & 1) != 0 && isEnableProtection();
		boolean checkObjs = (which & 2) != 0 && m_book.isArrayCheckEnabled();

		if(checkCells | checkObjs)
		{
			int lastCol = right;
			int row = top;
			int rowMax = bottom;

			// Only rows inside the row array can hold cells; the rows after them are handled after
			// this loop.
			if(rowMax > count - 1)
				rowMax = count - 1;

			for(; row <= rowMax; row++)
			{
				int valueCol = left;
				int nextCol = right;
				CellRow cellRow = rows[row];
				if(cellRow != null)
				{
					// nextCol is cut to the row's own slot count, so the loop reads only slots
					// that exist.
					if(nextCol > cellRow.count - 1)
						nextCol = cellRow.count - 1;

					for(; valueCol <= nextCol; valueCol++)
					{
						Cell c = cellRow.cells[valueCol];

						if(checkCells && (c != null ? c.format : getColInfo(valueCol).format).isLocked())
							throw new F1Exception((short)29);

						if(c != null && checkObjs && c.isArray())
						{
							Formula f = c.getFormula();
							if(f.getRow() < top || f.getLastRow() > bottom || f.getCol() < left || f.getLastCol() > right)
								throw new F1Exception((short)49);
						}
					}
				}

				// Columns beyond the row's cells only need to be checked once
				if(checkCells && valueCol <= lastCol)
				{
					// Columns from valueCol to lastIn are checked through column blocks, and
					// lastCol drops to valueCol - 1 so later rows only check the columns before
					// this point. Example: right 10, the first row has 3 slots, so columns 3..10
					// are checked and lastCol becomes 2. A next row with 1 slot checks columns
					// 1..2 and sets lastCol to 0, and a row with 5 slots checks no blocks at all.
					int lastIn = lastCol;
					lastCol = valueCol - 1;
					do
					{
						ColumnBlock block = getColInfo(valueCol);
						if(block.format.isLocked())
							throw new F1Exception((short)29);
						// Jumps past the whole block, so a wide block with one format costs one
						// test.
						valueCol = block.last + 1;
					} while(valueCol <= lastIn);
				}
			}

			// Rows past the last existing row hold no cells: one made there takes the format that
			// getDefaultCellFormat makes of its row and column blocks.
			if(checkCells)
			{
				// Walks the rows block by block and, inside each, the columns block by block, so
				// each pair of row and column blocks is tested once.
				for(; row <= bottom;)
				{
					ColumnBlock block = getRowInfo(row);
					for(int col = left; col <= right; col = getColInfo(col).last + 1)
						if(getDefaultCellFormat(row, col).isLocked())
							throw new F1Exception((short)29);
					row = block.last + 1;
				}
			}
		}

		if((which & 4) != 0)
		{
			for(int i = getRecalcRangeCount(); i-- > 0;)
			{
				Bounds r = getRecalcRange(i);
				// A rectangle that straddles the edge of the edited range blocks the edit; one
				// inside it or apart from it does not.
				if(r.intersects(top, left, bottom, right) && !r.isWithin(top, left, bottom, right))
					throw new F1Exception((short)53);
			}
		}
	}

	/**
	 * Builds the sheet's default format once from the book's font at index 4, its default value
	 * format and its default style. addOrFind stores it in the book's format table, and the
	 * table's instance becomes the row, column and default format of the sheet.
	 */
	void initDefaultFormat()
	{
		if(m_defaultFormat == null)
		{
			CellStyle cellFmt = new CellStyle();
			short alignment = 2;
			short fmtCat = 1;
			cellFmt.init(m_book.getFontAt(4), m_book.getDefaultValueFormat(), m_book.getDefaultStyle(), false, false, false, false, 4095, null, alignment, false, fmtCat, (short)0, false, (short)0, false, true, false, false, true, false,
					0, 14, 0);

			int pos = m_book.cellFormats.addOrFind(cellFmt);
			CellStyle fmt = m_book.cellFormats.formats[pos];
			m_rowFormat = fmt;
			m_colFormat = fmt;
			m_defaultFormat = fmt;
		}
	}

	/** Trims the storage of row r after cells were taken out of it; a row left empty goes. */
	void trimAt(int r)
	{
		CellRow row = r < count ? rows[r] : null;
		if(row != null)
		{
			row.shrink();
			if(row.count == 0)
				super.clear(r, 1);
		}
	}

	/**
	 * Empties the sheet through resetState: cells, row and column tables, view and print settings,
	 * drawing objects, header text, name and hyperlinks.
	 */
	public void clear()
	{
		resetState(false);
	}

	/**
	 * Clears the range after checkRangeProtection with checkMode. clearMode 1 and 3 also reset
	 * formats: the column table when whole columns are covered, the row table when whole rows are
	 * covered, and the conditional formats and m_recalcRanges rectangles inside the range. Per
	 * cell, mode 1 gives the default format and keeps the value, and mode 3 drops the slots. Other
	 * modes remove default-format cells, replace formula cells with plain blanks of the same
	 * format, and clear the value of the rest. cleanMode instead drops each row of the range
	 * entirely, whatever left and right are.
	 */
	public void clearRange(int top, int left, int bottom, int right, boolean cleanMode, short checkMode, short clearMode, boolean notifyChanges) throws F1Exception
	{
		checkRangeProtection(top, left, bottom, right, checkMode);
		// Rows past the row array hold no cells to clear.
		int clearToRow = bottom;
		if(clearToRow > count - 1)
			clearToRow = count - 1;
		boolean clearToColEnd = false;
		boolean clearToRowEnd = false;
		boolean flag = clearMode == 3 || clearMode == 1;

		if(flag)
		{
			// Whole columns (rows 0 to 0x3fffffff) can reset the column table itself; for part of
			// a column the table format stays and clearToRowEnd asks for blanks further down.
			if(top == 0 && bottom == 0x3fffffff)
				m_colInfo.setFormat(left, right, m_book.getDefaultFormat());
			else
				clearToRowEnd = true;

			if(left == 0 && right == 32767)
				m_rowInfo.setFormat(top, bottom, m_book.getDefaultFormat());
			else
				clearToColEnd = true;

			clearRangeContents(top, left, bottom, right);
		}

		updateHyperlinks(top, left, bottom, right);
		// Takes the current update id, first bumping refCount if the group was not yet
		// initialized; this same pattern recurs before every stamp of formatIndex in the sheet.
		BookGroup updateCxt = m_book.relatedBooks;

		if(!updateCxt.initialized)
		{
			updateCxt.initialized = true;
			updateCxt.refCount++;
		}

		int savedUpdateId = updateCxt.refCount;

		for(int nextRow = top; nextRow <= clearToRow; nextRow++)
		{
			if(cleanMode)
			{
				clearRow(nextRow);
				continue;
			}
			CellRow r = rows[nextRow];
			if(r == null)
				continue;

			if(clearMode != 3)
			{
				int clearToCol = r.count - 1;

				if(clearToCol > right)
					clearToCol = right;

				for(int c = left; c <= clearToCol; c++)
				{
					Cell ci = r.cells[c];
					if(ci == null)
						continue;

					// formatIndex holds the update id of the last change to the cell, not a format
					// index.
					ci.formatIndex = (char)savedUpdateId;

					if(clearMode == 1)
					{
						ci.format = m_book.getDefaultFormat();
						continue;
					}

					CellStyle cellFmt = ci.format;

					// A cell already in the default format is removed outright, since a cleared
					// cell in that format need not be stored.
					if(cellFmt == m_book.getDefaultFormat())
					{
						r.remove(c);
					}
					else if((ci.flags & 0x2000) != 0)
					{
						r.remove(c);
						r.set(c, new Cell(this, cellFmt));
					}
					else
					{
						ci.clearValue();
					}
				}
			}
			else
			{
				// Mode 3 drops every slot in the columns, cells and formats alike.
				r.clear(left, right - left + 1);
			}

			trimAt(nextRow);
		}

		if(notifyChanges)
		{
			// A partly covered formatted row or column still lends its format to the empty slots.
			// fillFormat therefore places blank default-format cells in those slots, leaving
			// existing cells alone.
			if(clearToColEnd)
			{
				for(int nextRow = top; nextRow <= bottom;)
				{
					ColumnBlock block = getRowInfo(nextRow);
					if(block.format != m_book.getDefaultFormat())
						fillFormat(nextRow, left, (block.last > bottom) ? bottom : block.last, right, m_book.getDefaultFormat());
					nextRow = block.last + 1;
				}
			}

			if(clearToRowEnd)
			{
				for(int nextCol = left; nextCol <= right;)
				{
					ColumnBlock block = getColInfo(nextCol);
					if(block.format != m_book.getDefaultFormat())
						fillFormat(top, nextCol, bottom, (block.last > right) ? right : block.last, m_book.getDefaultFormat());
					nextCol = block.last + 1;
				}
			}
		}

		if(flag)
			removeRangesIn(top, left, bottom, right);

		super.shrink();
		updateCxt = m_book.relatedBooks;

		if(!updateCxt.initialized)
		{
			updateCxt.initialized = true;
			updateCxt.refCount++;
		}

		// lastIndex records the id current at the end of a structural change; this pattern is
		// repeated wherever cells are dropped.
		updateCxt.lastIndex = updateCxt.refCount;
		beginUpdate();
		m_book.invalidateRecalc();
		notifyRowRange(top, bottom, false, true);
	}

	/**
	 * Returns the sheet to empty content; initDefaults sets the cleared row and column tables up
	 * again with their limits and default sizes.
	 */
	private void resetState(boolean apiRequest)
	{
		m_topLeftText = null;
		super.clear();
		m_rowInfo.clear();
		m_colInfo.clear();
		initDefaults();
		viewSettings.clear();
		grObjects.removeAll();
		m_rowText.clear();
		m_colText.clear();
		printSettings.clear();
		name = "";
		m_hyperlinks = null;
	}

	void clearLookupSheet()
	{
		m_lookupSheet = null;
	}

	/**
	 * Removes each rectangle of m_recalcRanges lying wholly inside the given one; walking from the
	 * end keeps the indexes still to be visited valid while removing.
	 */
	private void removeRangesIn(int row1, int col1, int row2, int col2)
	{
		int remove = getRecalcRangeCount();
		while(remove-- > 0)
			if(getRecalcRange(remove).isWithin(row1, col1, row2, col2))
				m_recalcRanges.remove(remove, 1);
	}

	/**
	 * Clears with cleanMode off, no protection check (checkMode 0) and notification on; the fifth
	 * argument is passed on as clearMode.
	 */
	public void clearRange(int top, int left, int bottom, int right, short checkMode) throws F1Exception
	{
		clearRange(top, left, bottom, right, false, (short)0, checkMode, true);
	}

	/**
	 * Makes the new sheet in the copier's target book when the copy crosses books, otherwise in
	 * this book, at the same sheet index, and fills it through copy.
	 */
	public Obj clone(CopyInfo contextObj) throws F1Exception
	{
		SheetCopier copier = (SheetCopier)contextObj;
		SheetImpl obj = copier.isCrossBook() ? copier.targetBook.newSheet(index) : m_book.newSheet(index);
		obj.copy(this, copier);
		return obj;
	}

	/**
	 * Gives the formula for the destination cell (destRow, destCol) copied from cell. A plain
	 * formula is resolved through copier. An array formula copied onto a cell of its own array on
	 * this sheet is kept as it is. Otherwise the array is clipped to copyDestRange, which holds
	 * the source area, and only the clipped top-left source cell builds a new array formula. That
	 * formula is sized like the clipped array and clipped again to copySourceRange, the
	 * destination area. The copy loop reaches the top-left first, and the other cells read the
	 * formula already placed there.
	 */
	private Formula computeCopyRange(int destRow, int destCol, Cell cell, SheetCopier copier)
	{
		Formula formula = cell.getFormula();
		if(!formula.isArray())
			return formula.resolve(copier);

		int top = formula.getRow();
		int left = formula.getCol();
		int bottom = formula.getLastRow();
		int right = formula.getLastCol();

		// Same sheet and the destination lies inside the array: the cell shares the array's own
		// formula, as setArrayFormulaInternal relies on.
		if(destRow >= top && destRow <= bottom && destCol >= left && destCol <= right && cell.sheet == this)
			return formula;

		if(top < copyDestRange.firstRow)
			top = copyDestRange.firstRow;
		if(bottom > copyDestRange.lastRow)
			bottom = copyDestRange.lastRow;
		if(left < copyDestRange.firstCol)
			left = copyDestRange.firstCol;
		if(right > copyDestRange.lastCol)
			right = copyDestRange.lastCol;

		int srcRow = cell.getRowIndex();
		int srcCol = cell.getColIndex();

		if(srcRow == top && srcCol == left)
		{
			Formula f = formula.resolve(copier);
			int r1 = destRow;
			int c1 = destCol;
			int r2 = destRow + (bottom - top);
			int c2 = destCol + (right - left);

			if(r1 < copySourceRange.firstRow)
				r1 = copySourceRange.firstRow;
			if(r2 > copySourceRange.lastRow)
				r2 = copySourceRange.lastRow;
			if(c1 < copySourceRange.firstCol)
				c1 = copySourceRange.firstCol;
			if(c2 > copySourceRange.lastCol)
				c2 = copySourceRange.lastCol;

			f.setArrayRange(m_book.cache.getCalcEngine(), r1, c1, r2, c2);
			return f;
		}

		// Example: an array at rows 2..3, columns 0..1 copied to start at (10,5); source cell
		// (3,1) lands on (11,6) and takes the formula of (10,5), which the top-left source cell
		// (2,0) created.
		return getCell(destRow - (srcRow - top), destCol - (srcCol - left)).getFormula();
	}

	/**
	 * Combines a row format fmt1 with a column format fmt2. If either is the book default, the
	 * other is returned, and if both are the same object it is returned as is. Otherwise a clone
	 * of fmt2 merged with fmt1 is added to the book, and the book's instance is returned, so equal
	 * combinations share one object.
	 */
	CellStyle resolveFormat(CellStyle fmt1, CellStyle fmt2, SheetCopier copier) throws F1Exception
	{
		if(fmt2 != m_book.getDefaultFormat())
		{
			if(fmt1 != m_book.getDefaultFormat() && fmt1 != fmt2)
			{
				copier.begin();
				CellStyle fmt3 = (CellStyle)fmt2.clone(copier);
				fmt3.merge(fmt1);
				fmt2 = m_book.addFormat(fmt3);
				copier.end();
			}
		} else
		{
			fmt2 = fmt1;
		}
		return fmt2;
	}

	/**
	 * Comparator for sortRange. It compares two rows, or two columns when m_sortRowOriented is
	 * false (the arguments are then column indexes), by each key of m_sortLevels in turn. A key k
	 * reads the k-th column (or row) of m_sortRange, counting from 1; a negative key sorts
	 * descending. With more than one key all keys run again in each of three passes with
	 * compareAt, so a tie in pass 0 can be broken in pass 1 or 2. Example: keys {2, -1} over
	 * firstCol 3 compare column 4 ascending, then column 3 descending.
	 */
	public int compareRows(int row1, int row2)
	{
		int result = 0;
		int passCount = m_sortCount > 1 ? 3 : 1;

		passes:
		for(int pass = 0; pass < passCount; pass++)
		{
			for(int a = 0; a < m_sortCount; a++)
			{
				int sortval = m_sortLevels[a];
				if(sortval < 0)
					sortval = -sortval;

				CellValue ci1;
				CellValue ci2;

				if(m_sortRowOriented)
				{
					int col = m_sortRange.firstCol + sortval - 1;
					ci1 = getCell(row1, col);
					ci2 = getCell(row2, col);
				}
				else
				{
					int row = m_sortRange.firstRow + sortval - 1;
					ci1 = getCell(row, row1);
					ci2 = getCell(row, row2);
				}

				// Empty cells always sort after non-empty ones
				if(ci1 != null && ci1.type != 0)
				{
					// This direct return skips the sign flip below, so empty cells go last even
					// under a descending key.
					if(ci2 == null || ci2.type == 0)
						return -1;

					// Two empty cells tie on this key and the next key decides.
					if(passCount > 1)
						result = ci1.compareAt(pass, m_book.getGroup(), ci2, true, true);
					else
						result = ci1.compareWithOptions(m_book.getGroup(), ci2, true, true);
				}
				else
				{
					if(ci2 != null && ci2.type != 0)
						return 1;

					result = 0;
				}

				if(result != 0)
				{
					if(m_sortLevels[a] < 0)
						result = -result;
					break passes;
				}
			}
		}

		// A full tie returns row1 - row2, which keeps equal rows in their original order.
		if(result == 0)
			return row1 - row2;
		return result;
	}

	/**
	 * Makes this sheet a copy of obj. Rows are copied into rows created here, and an empty source
	 * slot empties the matching slot. State, header text, view and print settings, row and column
	 * tables, drawing objects, m_recalcRanges, conditional format groups and hyperlinks are then
	 * copied through the copier.
	 */
	public void copy(Obj arg, CopyInfo contextObj) throws F1Exception
	{
		SheetImpl obj = (SheetImpl)arg;
		SheetCopier copier = (SheetCopier)contextObj;
		int size = obj.count;
		// setSize brings the row array to the source's length before both arrays are indexed by
		// the same i.
		setSize(size, true);
		CellRow a1[] = obj.rows;
		CellRow a2[] = rows;

		for(int i = 0; i < size; i++)
		{
			CellRow r1 = a1[i];
			if(r1 != null)
			{
				getOrCreateRow(i).copy(r1, contextObj);
				continue;
			}

			a2[i] = null;
		}

		copyState(obj, copier);
		m_rowText = (TextStore)obj.m_rowText.clone(copier);
		m_colText = (TextStore)obj.m_colText.clone(copier);
		setTopLeftText(obj.getTopLeftText());
		viewSettings.copyFrom(obj.viewSettings);
		m_rowInfo = obj.m_rowInfo.copy(copier);
		m_colInfo = obj.m_colInfo.copy(copier);
		printSettings.copyFrom(obj.printSettings);
		grObjects.copyFrom(obj.grObjects, copier);
		m_recalcRanges = (ObjArray)obj.m_recalcRanges.clone(copier);
		m_confmts = (ObjArray)obj.m_confmts.clone(copier);

		if(obj.m_hyperlinks != null)
		{
			if(m_hyperlinks == null)
				m_hyperlinks = new HyperlinkList(this);
			m_hyperlinks.copyFrom(obj.m_hyperlinks, copier);
		} else
		{
			m_hyperlinks = null;
		}

		name = obj.name;
		sheetType = obj.sheetType;
		lotusEvaluation = obj.lotusEvaluation;
	}

	/**
	 * Writes from[r - row][c - col] into each cell with setNumber, which makes it a number and
	 * applies precision-as-displayed rounding when the book asks for it. Example: with row 5 and
	 * col 2, from[0][0] goes to cell (5,2). Rows are created and grown before the writes.
	 */
	public void copyDataFromArray(int row, int col, int lastRow, int lastCol, double from[][]) throws F1Exception
	{
		ensureRows(lastRow);

		for(int r = row; r <= lastRow; r++)
		{
			getOrCreateRow(r).growTo(lastCol);
			for(int c = col; c <= lastCol; c++)
				setNumber(r, c, from[r - row][c - col]);
		}
	}

	/**
	 * Reads each cell as a number, recalculating first when a formula cell needs it; empty cells
	 * give 0.0.
	 */
	public void copyDataToArray(int row, int col, int lastRow, int lastCol, double to[][]) throws F1Exception
	{
		for(int r = row; r <= lastRow; r++)
		{
			for(int c = col; c <= lastCol; c++)
				to[r - row][c - col] = getNumberValue(r, c, true);
		}
	}

	/**
	 * Copies the source area srcRow1..srcRow2, srcCol1..srcCol2 of source onto row1..row2,
	 * col1..col2 here with copyMode, no protection check and no fill. copyDestRange gets the
	 * source area and copySourceRange the destination, the same roles copyRangeTo gives them.
	 */
	public void copyRange(int row1, int col1, int row2, int col2, Sheet source, int srcRow1, int srcCol1, int srcRow2, int srcCol2, short copyMode) throws F1Exception
	{
		copyDestRange.set(srcRow1, srcCol1, srcRow2, srcCol2);
		copySourceRange.set(row1, col1, row2, col2);
		copyRangeTo(copySourceRange, (SheetImpl)source, copyDestRange, null, (short)0, false, copyMode);
	}

	public void copyRangeTo(Bounds bounds, Sheet source, Bounds coords, Sheet fixupSource, short checkMode, boolean fill, short copyMode) throws F1Exception
	{
		// The undo record made for this edit, the last one the book has registered, takes the
		// formulas a move rewrites on other sheets, so undo gives them back.
		java.util.Vector records = m_book.fileListeners;
		// The last element of the book's fileListeners vector, if any, is used as the
		// FixupContext.
		copyRangeTo(bounds, source, coords, fixupSource, checkMode, fill, copyMode,
				records != null && !records.isEmpty() ? (FixupContext)records.lastElement() : null);
	}

	/**
	 * Copies the cells of coords on source onto bounds here, repeating the source as tiles when
	 * bounds is larger. Bit 1 of copyMode copies formulas and implies bit 2, values. Bit 4 copies
	 * formats: it clears rectangles, conditional formats and hyperlinks in bounds, then repeats
	 * the source's conditional formats and hyperlinks over each tile. Whole-row and whole-column
	 * copies also copy table entries and header text. With fixupSource set and values or formulas
	 * copied, the engine rewrites references from coords on fixupSource to bounds. A throw forces
	 * a book recalc in finally.
	 */
	public void copyRangeTo(Bounds bounds, Sheet source, Bounds coords, Sheet fixupSource, short checkMode, boolean fill, short copyMode,
			FixupContext fixupContext) throws F1Exception
	{
		SheetImpl src = (SheetImpl)source;
		SheetImpl fixupSheet = (SheetImpl)fixupSource;
		boolean copyFormulas = (copyMode & 1) != 0;

		if(copyFormulas)
			copyMode |= 2;

		boolean copyValues = (copyMode & 2) != 0;
		boolean copyFormats = (copyMode & 4) != 0;
		SheetCopier copier = src.m_book.createCopyContext(this, src);
		boolean complete = false;
		BookGroup updateCxt = m_book.relatedBooks;

		if(!updateCxt.initialized)
		{
			updateCxt.initialized = true;
			updateCxt.refCount++;
		}

		// Every cell written below is stamped with this id; the id does not change during the
		// copy.
		int updateId = updateCxt.refCount;
		boolean updatedRows = false;

		// When formulas are copied and the copier reports external references, the engine checks
		// its external book list before any cell is written.
		if(copyFormulas && copier.hasExternalRefs())
			src.m_book.getCalcEngine().checkSupBooks();

		try
		{
			// A single source cell pasted with fill spreads over the source's size
			if(bounds.getRowCount() == 1 && bounds.getColCount() == 1 && fill)
			{
				// Example: a 1x1 bounds at (10,2) with fill and a 3x2 coords becomes rows 10..12,
				// columns 2..3.
				int bottom = bounds.firstRow + coords.getRowCount() - 1;
				if(bottom > 0x3fffffff)
					bottom = 0x3fffffff;
				bounds.setRow2(bottom);
				int right = bounds.firstCol + coords.getColCount() - 1;
				if(right > 32767)
					right = 32767;
				bounds.setCol2(right);
			}

			int destRows = bounds.getRowCount();
			int destCols = bounds.getColCount();
			int srcRows = coords.getRowCount();
			int srcCols = coords.getColCount();

			copyDestRange.set(coords);
			copySourceRange.set(bounds);

			// Protection is checked on the destination after the fill expansion, so the whole
			// written area is covered.
			checkRangeProtection(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol, checkMode);

			if(copyFormats)
			{
				removeRangesIn(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol);
				clearRangeContents(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol);
				updateHyperlinks(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol);
			}

			beginUpdate();
			notifyRowRange(bounds.firstRow, bounds.lastRow, false, true);
			int yLoop = destRows;

			// Rows past the end of both sheets hold nothing to copy
			if(yLoop == srcRows)
			{
				// Example: source of 16 rows with coords ending at row 20 (5 past it), destination
				// ending 3 rows past its last stored row: delta is min(5, 3) = 3, so the last
				// three rows are skipped. The skip only applies when source and destination have
				// the same height, since tiling would read rows repeatedly.
				int delta = Math.min(coords.lastRow - (src.count - 1), bounds.lastRow - (count - 1));
				if(delta > 0)
					yLoop -= delta;
			}

			if(yLoop > 0)
				ensureRowCapacity(bounds.firstRow + yLoop - 1, true);

			CalcEngine engine = m_book.cache.getCalcEngine();

			for(int y = 0; y < yLoop; ++y)
			{
				// y % srcRows repeats the source rows over a taller destination. Example: with
				// srcRows 2, y 5 reads source row coords.firstRow + 1.
				int sy = coords.firstRow + y % srcRows;
				CellRow sourceRow = sy < src.count ? src.rows[sy] : null;
				int ty = bounds.firstRow + y;
				CellRow destRow = getOrCreateRow(ty);
				int xLoop = destCols;

				if(xLoop == srcCols)
				{
					// The same trimming per row for columns that lie past the stored slots of both
					// the source row and the destination row.
					int delta = Math.min(coords.lastCol - ((sourceRow != null ? sourceRow.count : 0) - 1), bounds.lastCol - (destRow.count - 1));
					if(delta > 0)
						xLoop -= delta;
				}

				if(xLoop > 0)
					destRow.growTo(bounds.firstCol + xLoop - 1);

				for(int x = 0; x < xLoop; ++x)
				{
					int sx = coords.firstCol + x % srcCols;
					Cell cell = sourceRow != null ? (sx < sourceRow.count ? sourceRow.cells[sx] : null) : null;
					int tx = bounds.firstCol + x;
					Cell destCell = destRow.cells[tx];
					// sourceFormat holds the destination slot's current format, and sourceFormat3
					// the format the slot is to get.
					CellStyle sourceFormat = destCell != null ? destCell.format : m_book.getDefaultFormat();
					CellStyle sourceFormat3 = sourceFormat;
					FontRuns r = null;
					boolean mergeTail = false;

					if(copyFormats)
					{
						sourceFormat3 = src.m_book.getDefaultFormat();

						if(cell != null)
						{
							sourceFormat3 = cell.format;
							// For a merged source cell, the top-left cell of its rectangle adds a
							// matching rectangle at the destination, clipped to bounds. A cell
							// whose rectangle starts above or left of coords (mergeTail) gets its
							// format without the merge flag.
							if(sourceFormat3.merged)
							{
								Bounds b = src.findRangeContaining(sy, sx);
								if(sy == b.firstRow && sx == b.firstCol)
								{
									Bounds cp = new Bounds(ty, tx, ty + b.getRowCount() - 1, tx + b.getColCount() - 1);
									cp.intersect(bounds);
									m_recalcRanges.add(cp);
								} else if(b.firstRow < coords.firstRow || b.firstCol < coords.firstCol)
								{
									mergeTail = true;
								}
							}

							if(copyValues)
								r = cell.getArrayValue();
						}

						// Formats from another book are imported into this book's format table;
						// the merge flag is cleared around the import and restored on the source.
						if(copier.isCrossBook())
						{
							CellStyle tailSource = sourceFormat3;
							if(mergeTail)
								sourceFormat3.merged = false;
							sourceFormat3 = (CellStyle)copier.targetBook.cellFormats.translate(copier.sourceBook.cellFormats, sourceFormat3, copier);
							if(mergeTail)
								tailSource.merged = true;
						} else if(mergeTail)
						{
							// Same book: a clone without the merge flag is added to the book's
							// table, and the shared source format keeps its flag.
							CellStyle sourceFormat4 = (CellStyle)sourceFormat3.clone(copier);
							sourceFormat4.merged = false;
							sourceFormat3 = m_book.addFormat(sourceFormat4);
						}
					}

					// Bit 0x2000 of a cell's flags marks a formula cell, the bit getEntryText
					// tests before writing '=' and the formula text.
					boolean sourceFormulaCell = cell != null && (cell.flags & 0x2000) != 0;
					boolean targetFormulaCell = destCell != null && (destCell.flags & 0x2000) != 0;
					// Overwriting an existing formula cell while copying formulas asks for
					// invalidateRecalc in finally.
					updatedRows |= targetFormulaCell & copyFormulas;
					// sourceFormula tells whether the destination ends up a formula cell: the
					// source's kind when formulas are copied, never when only values are copied,
					// and otherwise the destination's own kind.
					boolean sourceFormula = copyFormulas ? sourceFormulaCell : copyValues ? false : targetFormulaCell;

					// Work is needed when a formula is copied, the cell must change kind, the
					// format changes, or a non-empty value is copied; otherwise only the existing
					// destination cell is cleaned up in the else branch.
					if(copyFormulas && sourceFormulaCell || targetFormulaCell != sourceFormula || copyFormats && sourceFormat != sourceFormat3
							|| copyValues && cell != null && cell.type != 0)
					{
						// Same kind of cell: it is updated in place.
						if(destCell != null && targetFormulaCell == sourceFormula)
						{
							if(copyFormulas && sourceFormulaCell)
								destCell.setFormula(computeCopyRange(ty, tx, cell, copier));

							if(copyFormats)
								destCell.format = sourceFormat3;

							if(copyValues)
							{
								if(cell != null)
								{
									destCell.setValue(cell);
									if(r != null)
										destCell.setRunsFrom(r, copier);
								} else
								{
									destCell.clearValue();
								}
							}
						} else
						{
							// Other kind, or no cell: a new formula cell from the engine or a
							// plain Cell is built. It takes the copied value, or the old
							// destination value when values are not copied.
							Cell newCell = sourceFormula
									? engine.getFormulaCell(this, copyFormats ? sourceFormat3 : sourceFormat, ty, tx, computeCopyRange(ty, tx, cell, copier))
									: new Cell(this, copyFormats ? sourceFormat3 : sourceFormat);

							if(copyValues)
							{
								if(cell != null)
								{
									newCell.setValue(cell);

									if(r != null)
										newCell.setRunsFrom(r, copier);
								}
							} else if(destCell != null)
							{
								newCell.setValue(destCell);
							}

							destCell = newCell;
							destRow.cells[tx] = newCell;
						}

						if(destCell != null)
						{
							destCell.formatIndex = (char)updateId;

							// A result that is empty, not a formula and in the default format is
							// not stored; dropping the slot moves lastIndex to the current id.
							if(destCell.type == 0 && (destCell.flags & 0x2000) == 0 && destCell.format == m_book.getDefaultFormat())
							{
								destRow.cells[tx] = null;
								BookGroup updateCxt2 = m_book.relatedBooks;

								if(!updateCxt2.initialized)
								{
									updateCxt2.initialized = true;
									updateCxt2.refCount++;
								}

								updateCxt2.lastIndex = updateCxt2.refCount;
							}
						}
					} else if(destCell != null)
					{
						if(cell == null)
						{
							// With no source cell and copyMode 7 (formulas, values and formats),
							// the destination slot is simply emptied.
							if(copyMode == 7)
							{
								destRow.cells[tx] = null;
								BookGroup updateCxt2 = m_book.relatedBooks;

								if(!updateCxt2.initialized)
								{
									updateCxt2.initialized = true;
									updateCxt2.refCount++;
								}

								updateCxt2.lastIndex = updateCxt2.refCount;
								continue;
							}

							if(copyFormats)
								destCell.format = m_book.getDefaultFormat();
						}

						if(copyValues && destCell.type != 0)
						{
							destCell.clearValue();
							destCell.formatIndex = (char)updateId;
						}

						boolean empty = destCell.type == 0 && destCell.format == m_book.getDefaultFormat();

						// Copying formulas from an empty source onto a formula cell removes the
						// formula. The cell is dropped when empty; otherwise it is replaced by a
						// plain cell keeping its value and format.
						if((destCell.flags & 0x2000) != 0)
						{
							if(copyFormulas)
							{
								if(empty)
								{
									destRow.cells[tx] = null;
									BookGroup updateCxt2 = m_book.relatedBooks;

									if(!updateCxt2.initialized)
									{
										updateCxt2.initialized = true;
										updateCxt2.refCount++;
									}

									updateCxt2.lastIndex = updateCxt2.refCount;
								} else
								{
									Cell newCell = new Cell(this, destCell.format);
									newCell.setValue(destCell);
									destRow.cells[tx] = newCell;
									newCell.formatIndex = (char)updateId;
								}
							} else
							{
								destCell.formatIndex = (char)updateId;
							}
						} else if(empty)
						{
							destRow.cells[tx] = null;
							BookGroup updateCxt2 = m_book.relatedBooks;

							if(!updateCxt2.initialized)
							{
								updateCxt2.initialized = true;
								updateCxt2.refCount++;
							}

							updateCxt2.lastIndex = updateCxt2.refCount;
						}
					}
				}

				trimAt(ty);
			}

			// Shrinks the row array after trimAt may have emptied trailing rows.
			super.shrink();

			// Conditional formats and hyperlinks of the source that touch coords are repeated over
			// each tile of the destination. CellBoundsList uses exclusive right and bottom edges, hence
			// the +1.
			if(copyFormats)
			{
				CellBoundsList rset = null;
				CellBoundsList rset2 = null;

				for(int i = 0; i < src.getConditionalFormatCount(); ++i)
				{
					ConditionalFormatGroup stats = src.getConditionalFormat(i);

					if(!stats.ranges.intersects(coords.firstCol, coords.firstRow, coords.lastCol + 1, coords.lastRow + 1))
						continue;

					if(rset == null)
						rset = new CellBoundsList();

					rset.set(coords.firstCol, coords.firstRow, coords.lastCol + 1, coords.lastRow + 1);
					rset.intersect(stats.ranges);
					// Copying within this sheet gives the new rectangles to the source group
					// itself; otherwise applyConditionalFormats finds or makes a matching group
					// here.
					ConditionalFormatGroup forTarget = src == this ? stats : null;

					if(rset.size() == 1)
					{
						Insets2 r = rset.get(0);

						// When the group's part of coords is all of coords, one rectangle over all
						// of bounds is applied and the loop over groups ends.
						if(coords.firstRow == r.top && coords.firstCol == r.left && coords.lastRow + 1 == r.bottom && coords.lastCol + 1 == r.right)
						{
							rset.set(bounds.firstCol, bounds.firstRow, bounds.lastCol + 1, bounds.lastRow + 1);
							applyConditionalFormats(forTarget, stats.formats, null, rset, copier);
							break;
						}
					}

					// Tiles start at r1 and c1, stepped by the source size and cut at the edge of
					// bounds; the source pieces are shifted by the tile's offset from coords and
					// clipped to the tile. Example: coords rows 0..1 and bounds rows 10..14 give
					// tiles 10..11, 12..13 and 14..14.
					for(int r1 = bounds.firstRow; r1 <= bounds.lastRow; r1 += srcRows)
					{
						int r2 = r1 + srcRows - 1;

						if(r2 > bounds.lastRow)
							r2 = bounds.lastRow;

						for(int c1 = bounds.firstCol; c1 <= bounds.lastCol; c1 += srcCols)
						{
							int c2 = c1 + srcCols - 1;

							if(c2 > bounds.lastCol)
								c2 = bounds.lastCol;

							if(rset2 == null)
								rset2 = new CellBoundsList();

							rset2.set(rset);
							rset2.offset(c1 - coords.firstCol, r1 - coords.firstRow);
							rset2.clip(c1, r1, c2 + 1, r2 + 1);
							applyConditionalFormats(forTarget, stats.formats, null, rset2, copier);
						}
					}
				}

				for(int i = 0; i < src.getHyperlinkCount(); ++i)
				{
					AutoFilterWriter link = src.getHyperlink(i);

					if(!link.intersects(coords.firstCol, coords.firstRow, coords.lastCol + 1, coords.lastRow + 1))
						continue;

					if(rset == null)
						rset = new CellBoundsList();

					rset.set(coords.firstCol, coords.firstRow, coords.lastCol + 1, coords.lastRow + 1);
					rset.intersect(link);

					if(rset.size() == 1)
					{
						Insets2 r = rset.get(0);

						if(coords.firstRow == r.top && coords.firstCol == r.left && coords.lastRow + 1 == r.bottom && coords.lastCol + 1 == r.right)
						{
							// A link covering all of coords becomes one link over bounds, and the
							// loop over links ends.
							addHyperlink(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol, link.getLinkString(), link.getType(), link.getToolTipString());
							break;
						}
					}

					for(int r1 = bounds.firstRow; r1 <= bounds.lastRow; r1 += srcRows)
					{
						int r2 = r1 + srcRows - 1;

						if(r2 > bounds.lastRow)
							r2 = bounds.lastRow;

						for(int c1 = bounds.firstCol; c1 <= bounds.lastCol; c1 += srcCols)
						{
							int c2 = c1 + srcCols - 1;

							if(c2 > bounds.lastCol)
								c2 = bounds.lastCol;

							if(rset2 == null)
								rset2 = new CellBoundsList();

							rset2.set(rset);
							rset2.offset(c1 - coords.firstCol, r1 - coords.firstRow);
							rset2.clip(c1, r1, c2 + 1, r2 + 1);

							for(int r3 = 0; r3 < rset2.size(); ++r3)
							{
								Insets2 rx = rset2.get(r3);
								// rset2's exclusive edges are turned back into the inclusive edges
								// addHyperlink takes.
								addHyperlink(rx.top, rx.left, rx.bottom - 1, rx.right - 1, link.getLinkString(), link.getType(), link.getToolTipString());
							}
						}
					}
				}
			}

			// Counts which header kinds were copied; a count of 2 means whole rows and whole
			// columns, the entire sheet, which also copies the top-left header text.
			int updatedHeaders = 0;

			if(coords.isEntireRows() && bounds.isEntireRows())
			{
				if(copyFormats)
					m_rowInfo.copyFrom(bounds.firstRow, bounds.getRowCount(), coords.firstRow, coords.getRowCount(), src.m_rowInfo, copier);

				if(copyValues)
					m_rowText.copyFrom(bounds.firstRow, bounds.lastRow, src.m_rowText, coords.firstRow, coords.getRowCount());

				++updatedHeaders;
			}

			if(coords.isEntireCols() && bounds.isEntireCols())
			{
				if(copyFormats)
					m_colInfo.copyFrom(bounds.firstCol, bounds.getColCount(), coords.firstCol, coords.getColCount(), src.m_colInfo, copier);

				if(copyValues)
					m_colText.copyFrom(bounds.firstCol, bounds.lastCol, src.m_colText, coords.firstCol, coords.getColCount());

				++updatedHeaders;
			}

			if(updatedHeaders != 0)
			{
				notifySheetChanged(false, true);

				if(copyValues && updatedHeaders == 2)
					setTopLeftText(src.getTopLeftText());
			}

			// The engine rewrites references from coords on fixupSheet to bounds here, with fixup
			// flags 14 and the given fixupContext.
			if((copyValues || copyFormulas) && fixupSheet != null && engine != null)
			{
				engine.fixup(fixupSheet.m_book, fixupSheet.index, coords.firstRow, coords.firstCol, fixupSheet.index, coords.lastRow, coords.lastCol, m_book, index, bounds.firstRow, bounds.firstCol, index,
						bounds.lastRow, bounds.lastCol, 14, fixupContext);
			}
			complete = true;
		}
		finally
		{
			// complete stays false when anything above threw, which forces a full book recalc.
			if(!complete) m_book.forceRecalc();
			beginUpdate();

			if(updatedRows) m_book.invalidateRecalc();
		}
	}

	/**
	 * Copies the hidden state, the protection flag and password hash, and the default, column and
	 * row format references, which then point at the same CellStyle objects as src.
	 */
	public void copyState(SheetImpl src, SheetCopier copier) throws F1Exception
	{
		m_hiddenState = src.m_hiddenState;
		m_enableProtection = src.m_enableProtection;
		m_protectionPassword = src.m_protectionPassword;
		m_defaultFormat = src.m_defaultFormat;
		m_colFormat = src.m_colFormat;
		m_rowFormat = src.m_rowFormat;
	}

	/**
	 * Sizes data to the range and fills it row by row; a slot without a cell becomes type 0 with
	 * number 0. assign writes into the CellValue objects that data's rows hold.
	 */
	public void fillDataArray(int row, int col, int lastRow, int lastCol, Grid data)
	{
		int numRows = lastRow - row + 1;
		int numCols = lastCol - col + 1;
		data.setSize(numRows, numCols);

		for(int r = 0; r < numRows; r++)
		{
			int sourceRow = row + r;
			CellRow ca = sourceRow < count ? rows[sourceRow] : null;
			CellValue dataRow[] = data.getRow(r);

			for(int c = 0; c < numCols; c++)
			{
				Cell cell;

				if(ca != null)
				{
					int sourceCol = col + c;
					cell = sourceCol < ca.count ? ca.cells[sourceCol] : null;
				}
				else
				{
					cell = null;
				}

				if(cell != null)
				{
					dataRow[c].assign(cell);
				} else
				{
					CellValue value = dataRow[c];
					value.type = 0;
					value.number = 0.0D;
				}
			}
		}
	}

	/**
	 * Puts a new blank cell in fmt, stamped with the current update id, into each empty slot of
	 * the range; existing cells keep their format. Rows are created and grown as needed, so a
	 * large range adds many cells.
	 */
	void fillFormat(int top, int left, int bottom, int right, CellStyle fmt) throws F1Exception
	{
		BookGroup updateCxt = m_book.relatedBooks;

		if(!updateCxt.initialized)
		{
			updateCxt.initialized = true;
			updateCxt.refCount++;
		}

		int updateId = updateCxt.refCount;
		ensureRows(bottom);

		for(int r = top; r <= bottom; r++)
		{
			CellRow row = getOrCreateRow(r);
			row.growTo(right);
			Cell cells[] = row.cells;

			for(int c = left; c <= right; c++)
				if(cells[c] == null)
					(cells[c] = new Cell(this, fmt)).formatIndex = (char)updateId;
		}
	}

	/**
	 * Refuses a new object when the collection is full; a chart sheet takes only one object, of
	 * type 5. The object gets a free id from the collection and is appended.
	 */
	GRObject createGRObject(short type) throws F1Exception
	{
		if(grObjects.isFull())
			throw new F1Exception((short)36);

		if(isChartSheet() && (getFirstGRObject() != null || type != 5))
			throw new F1Exception((short)1);

		GRObject obj = GRObject.createObject(type, this);
		if(obj == null)
			throw new F1Exception((short)37);

		obj.onBeforeUpdate();
		obj.objectId = grObjects.findFreeId();
		grObjects.append(obj);
		return obj;
	}

	/**
	 * Empties row r when it is stored; the first test keeps r inside the row array.
	 */
	void clearRow(int r)
	{
		if(r <= count - 1 && (r < count ? rows[r] : null) != null)
			setRow(r, null);
	}

	/**
	 * Sets a cell from typed text. Outside a category 8 cell, a leading '=' makes a formula,
	 * refused with the validation message when the cell's validation has a formula. Otherwise a
	 * leading apostrophe forces text, and the rest is parsed as a value or stored as text. The
	 * format's quote flag is made to match, and any validation formula is evaluated. On failure
	 * the previous cell is put back and validationFailed2's response decides: 0 and 1 throw after
	 * an optional message, 2 stores again without validation, 3 validates again, and any other
	 * value returns quietly.
	 */
	public void setEntryParsed(ErrorReporter app, BasicLocaleInfo lsd, int row, int col, BaseFormat value) throws F1Exception
	{
		BookImpl book = m_book;
		// Category 8 cells keep whatever is typed as text, a leading '=' included.
		boolean isTextFormat = getFormatCategory(row, col) == 8;
		FormatParser p = book.getGroup().getStringParser(value);
		// fi is the validation of the cell's format, or of the row and column format for an empty
		// slot, built in getFormatAt slot 0.
		CellFormula fi = getFormatFor(getCell(row, col), row, col, 0).validation;

		if(!isTextFormat && p.chars[p.pos] == '=')
		{
			++p.pos;

			if(fi.formula != null)
			{
				RscBase res = Resources.getResources(getBook().getGroup(), lsd.m_lcidUI);
				throw new F1Exception((short)1, (fi.text != null && fi.text.length() != 0) ? fi.text : res.getString(37));
			}

			// p.pos already points past '='; after the formula is set the cell's font runs are
			// cleared and the parser goes back to the group.
			setFormulaParsed(row, col, false, p, m_book.getGroup().getBasicLocaleInfo());
			rows[row].cells[col].setRuns((FontRuns)null);
			book.getGroup().release(p);
			return;
		}

		boolean validate = true;
		Cell c;

		entry:
		while(true)
		{
			boolean quoteText = false;
			if(p.chars[p.pos] == '\'')
			{
				++p.pos;
				quoteText = true;
			}
			// More than 32767 characters after the optional apostrophe are refused.
			if(p.length - p.pos > 32767)
				throw new F1Exception((short)25);

			// With checkValidation on, getOrCreateCell moves a validated cell into m_savedCell and
			// puts a fresh cell in the slot; the field is read and cleared at once because other
			// calls reuse it.
			c = getOrCreateCell(row, col, true, true, true, false);
			Cell savedCell = m_savedCell;
			m_savedCell = null;

			FormatOptions of = c.format.numberFormat;
			// parseWithParser writes the value format category it recognizes into parseResult[0];
			// -1 means none.
			parseResult[0] = -1;

			if(!quoteText && !isTextFormat && c.parseWithParser(book.getGroup(), p, parseResult))
			{
				short category = parseResult[0];

				if(category >= 0)
				{
					FormatOptions newOf = book.getValueFormatAt(category);

					// The detected value format replaces the cell's only when it differs in type
					// and the cell's format type is not 1.
					if(newOf != of && newOf.getType() != of.getType() && of.getType() != 1)
						setRangeFormat(new Bounds(row, col, row, col), newOf);
				}
			} else
			{
				c.setTextFromParser(p);
				c.setRuns(value.getRuns());
				// The parser is rewound so indexOf searches the whole entry.
				p.pos = 0;
				p.reset();

				// Text containing a line feed turns on wrapping
				if(p.indexOf((short)10) >= 0)
				{
					CellStyle fmt = (CellStyle)c.format.clone(BookImpl.sharedContext);
					fmt.wordWrap = true;
					c.format = (CellStyle)book.cellFormats.intern(fmt);
				}
			}

			CellStyle fmt = c.format;

			// The apostrophe is kept in the format's quote flag rather than in the text, so
			// getEntryText can write it back.
			if(fmt.quotePrefix != quoteText)
			{
				CellStyle quoted = (CellStyle)fmt.clone(BookImpl.sharedContext);
				quoted.quotePrefix = quoteText;
				c.format = (CellStyle)book.cellFormats.intern(quoted);
			}

			if(!validate || fi.formula == null)
				break;

			BaseFormat output = new BaseFormat(fi.text);
			// The validation formula is evaluated at the cell with the new value in place; a text
			// result fills the error message and counts as a failure.
			CellRange r = book.cache.getCalcEngine().evaluate(fi.formula, this, row, col, true);
			boolean isTrue = false;

			if(r.isText())
				r.appendText(output);
			else
				isTrue = r.isTrue();

			if(isTrue)
				break;

			// Validation failed: put the previous cell back
			CellRow cellRow = row < count ? rows[row] : null;
			cellRow.remove(col);
			cellRow.set(col, savedCell);
			FormatCursor errFmt = new FormatCursor(value, value.getRuns());
			short response = book.validationFailed2(this, row, col, (short)1, value, output);
			if(!errFmt.runsMatch(value))
				errFmt.setRuns((FontRuns)null);
			value = errFmt;
			p.load(errFmt);

			switch(response)
			{
			case 0:
				break;

			case 1:
				// With no message from the validation, a resource message built from the
				// validation formula's text is used.
				if(output.length == 0)
				{
					RscBase res = Resources.getResources(getBook().getGroup(), lsd.m_lcidUI);
					output.setText(res.format(38, fi.formatText(book, row, col, book.getGroup().getBasicLocaleInfo())));
				}

				if(app != null)
					app.showError(output.toString());
				break;

			case 2:
				validate = false;
				continue;

			case 3:
				continue;

			default:
				break entry;
			}

			throw new F1Exception((short)42);
		}

		// Rounding to the displayed precision applies to the stored value when the book asks for
		// it.
		if(book.isPrecisionAsDisplayed())
			c.format.numberFormat.round(book.getGroup(), c);

		book.getGroup().release(p);
	}

	/**
	 * Sets an array formula over the range when the text starts with '='; other text is ignored.
	 */
	public void setEntryRange(ErrorReporter app, int top, int left, int bottom, int right, BaseFormat arg) throws F1Exception
	{
		FormatParser p = m_book.getGroup().getStringParser(arg);

		if(p.chars[p.pos] == '=')
		{
			++p.pos;
			setArrayFormulaInternal(top, left, bottom, right, p, m_book.getGroup().getBasicLocaleInfo());
		}

		m_book.getGroup().release(p);
	}

	/**
	 * Case-insensitive comparison with the sheet's name.
	 */
	boolean nameEquals(String text)
	{
		return name.equalsIgnoreCase(text);
	}

	/**
	 * Overwrites the shared selection with the used range before wrapping it.
	 */
	public RangeRef getActiveRange()
	{
		extendRangeToData(selection);
		return new RangeRef(selection, this);
	}

	public void extendRangeToData(Bounds range)
	{
		computeUsedRange(range, false);
	}

	/**
	 * Sets range to the smallest rectangle holding all stored slots, or with dataOnly the slots
	 * that CellRow's firstDataCol and lastDataCol report; a sheet with none gives (-1, -1, -1,
	 * -1).
	 */
	public void computeUsedRange(Bounds range, boolean dataOnly)
	{
		// The start corner is one past the last row (0x3fffffff) and the last column (32767), so
		// the first real slot lowers it.
		range.set(1073741824, 32768, -1, -1);
		int rmax = count - 1;

		if(rmax >= 0)
		{
			for(int r = getFirstIndex(); r <= rmax; ++r)
			{
				CellRow cr = rows[r];
				if(cr != null)
				{
					int cmax;
					int cmin;
					if(!dataOnly)
					{
						cmax = cr.count - 1;
						if(cmax == -1)
							continue;
						cmin = cr.getFirstIndex();
					}
					else
					{
						cmax = cr.lastDataCol();
						if(cmax == -1)
							continue;
						cmin = cr.firstDataCol();
					}

					if(cmin < range.firstCol)
						range.setCol1(cmin);
					if(cmax > range.lastCol)
						range.setCol2(cmax);

					if(r < range.firstRow)
						range.setRow1(r);
					if(r > range.lastRow)
						range.setRow2(r);
				}
			}
		}
		if(range.firstCol > range.lastCol)
			range.set(-1, -1, -1, -1);
	}

	/**
	 * Returns null unless the cell holds an array formula.
	 */
	public RangeRef getArrayFormulaRange(int row, int col)
	{
		RangeRef ref = null;
		Cell c = getCell(row, col);
		if(c != null)
		{
			Formula f = c.getFormula();
			if(f != null && f.isArray())
			{
				ref = new RangeRef(f.getRow(), f.getCol(), f.getLastRow(), f.getLastCol(), this);
			}
		}
		return ref;
	}

	public Book getBook()
	{
		return m_book;
	}

	/**
	 * Returns null for any slot outside the row array or the row's slots; it never creates rows.
	 */
	public Cell getCell(int row, int col)
	{
		if(row < count)
		{
			CellRow row1 = rows[row];
			if(row1 != null && col < row1.count)
				return row1.cells[col];
		}
		return null;
	}

	/**
	 * Writes the text a user would edit. A formula cell gives '=' and its formula text, in braces
	 * when formulaMode is on and it is an array. Text gets an apostrophe in front when the format
	 * has the quote flag. Dates are written in a fixed value format, with the time when needed,
	 * and percent formats as the number times 100 followed by '%'. Other cells use their own
	 * formatting. lotusEvaluation is off during the call and restored in finally.
	 */
	public void getEntryText(int row, int col, boolean formulaMode, BaseFormat out)
	{
		boolean saveLotusMode = lotusEvaluation;
		lotusEvaluation = false;

		try
		{
			Cell c = getCell(row, col);
			out.clear();

			if(c != null)
			{
				CellStyle fmt = c.format;

				// A hidden format on a protected sheet leaves out empty.
				if(!fmt.hidden || !isEnableProtection())
				{
					if((c.flags & 0x2000) != 0)
					{
						out.ensureCapacity(1);
						out.chars[out.length++] = '=';
						BaseFormat fb = unparseFormula(c, row, col, m_book.getGroup().getBasicLocaleInfo());
						char a[] = fb.chars;
						int len = fb.length;
						out.ensureCapacity(len);
						Obj.arraycopy(a, 0, out.chars, out.length, len);
						out.length += len;

						if(formulaMode && c.isArray())
						{
							out.insert('{', 0);
							out.ensureCapacity(1);
							out.chars[out.length++] = '}';
						}
					}
					else if(c.type == 2)
					{
						if(fmt.quotePrefix)
						{
							out.ensureCapacity(1);
							out.chars[out.length++] = '\'';
						}
						BaseFormat d = c.text;
						char a[] = d.chars;
						int len = d.length;
						out.ensureCapacity(len);
						Obj.arraycopy(a, 0, out.chars, out.length, len);
						out.length += len;
					}
					else
					{
						if(c.type == 1)
						{
							FormatOptions of = fmt.numberFormat;
							if(of.isDate())
							{
								FormatBuffer timeStr = new FormatBuffer();
								timeStr.setAllYearsYYYY();
								double dVal = c.number;

								// Only values from 1 up to but not including 2958466 write a date
								// part.
								if(dVal >= 1.0 && dVal < 2958466.0)
								{
									m_book.getValueFormatAt(14).format(m_book.getGroup(), c, timeStr);
									BaseFormat dateStr = timeStr;
									char sa[] = dateStr.chars;
									int slen = dateStr.length;
									out.ensureCapacity(slen);
									Obj.arraycopy(sa, 0, out.chars, out.length, slen);
									out.length += slen;
								}

								boolean needsTime = of.hasTime();
								if(!needsTime)
								{
									dVal = c.number;
									// A format without time still writes one when the value has a
									// fraction: 45000.5 writes date and time, 45000.0 the date
									// only.
									needsTime = dVal >= 0.0 && dVal < 2958466.0 && Math.floor(dVal) < dVal;
								}

								if(needsTime)
								{
									// Value format 19 or 21, chosen by the locale info's
									// m_bWantAMPM.
									m_book.getValueFormatAt(m_book.getGroup().getExtendedLocaleInfo().m_bWantAMPM ? 19 : 21).format(m_book.getGroup(), c, timeStr);
									if(out.length != 0)
									{
										out.ensureCapacity(1);
										out.chars[out.length++] = ' ';
									}
									BaseFormat timeStr2 = timeStr;
									char sa[] = timeStr2.chars;
									int slen = timeStr2.length;
									out.ensureCapacity(slen);
									Obj.arraycopy(sa, 0, out.chars, out.length, slen);
									out.length += slen;
								}
							} else if(of.getType() == 5)
							{
								m_book.getGroup().append(c.number * 100.0, out, m_book.getGroup().getBasicLocaleInfo().m_ctDecimalSeparator);
								out.ensureCapacity(1);
								out.chars[out.length++] = '%';
							}
						}

						// Anything not written above falls back to the cell's own formatting.
						if(out.length == 0)
							c.formatInto(out, m_book.getGroup());
					}
				}
			}
		}
		finally
		{
			lotusEvaluation = saveLotusMode;
		}
	}

	/**
	 * Returns the range as tab-separated text with '\n' after each row. writeCellText gets a
	 * buffer, so nothing is encoded, and an exception is dropped, returning what was written
	 * before it.
	 */
	public String getCellText(int top, int left, int bottom, int right, boolean formatText)
	{
		BaseFormat out = new BaseFormat(256);
		try
		{
			writeCellText(top, left, bottom, right, formatText, null, out, (short)1200);
		}
		catch(Exception e) { }
		return out.toString();
	}

	public CellStyle getDefaultRowFormat()
	{
		return m_rowFormat;
	}

	public ColumnBlock getColInfo(int col)
	{
		return m_colInfo.getBlock(col);
	}

	public int getColOutlineLevel(int col)
	{
		return m_colInfo.getOutlineLevel(col);
	}

	public short getColOutlineType(int col)
	{
		return m_colInfo.getOutlineType(col);
	}

	public String getColText(int col)
	{
		return m_colText.getText(col);
	}

	public int getColWidth(int col)
	{
		return m_colInfo.getSize(col);
	}

	/**
	 * Returns the index of the single group touching the range whose touching rectangle holds the
	 * range's top-left and bottom-right corners. It returns -1 when no group touches the range,
	 * and -2 when two groups touch it or the touching rectangle covers it only partly. Groups are
	 * checked from last to first, and within each the first overlapping rectangle found from the
	 * end decides.
	 */
	public int findConditionalFormatIndex(int top, int left, int bottom, int right)
	{
		int index = -1;
		int i = getConditionalFormatCount();

		groups:
		while(i-- > 0)
		{
			ConditionalFormatGroup stats = getConditionalFormat(i);

			if(!stats.bounds.intersects(left, top, right + 1, bottom + 1))
				continue;

			int a = stats.ranges.size();
			Insets2 r;

			do
			{
				if(a-- <= 0)
					continue groups;
				r = stats.ranges.get(a);
			} while(!r.intersects(left, top, right + 1, bottom + 1));

			// A second touching group, or a rectangle that covers only part of the range, reaches
			// the return of -2.
			if(index == -1 && r.contains(left, top) && r.contains(right, bottom))
			{
				index = i;
				continue;
			}

			return -2;
		}

		return index;
	}

	/**
	 * Returns null for an index past the end.
	 */
	public ConditionalFormatGroup getConditionalFormat(int index)
	{
		ObjArray confmts = m_confmts;
		return (ConditionalFormatGroup)(index >= confmts.count ? null : confmts.items[index]);
	}

	public int getConditionalFormatCount()
	{
		return m_confmts.count;
	}

	/**
	 * Looks up the group for each range with findConditionalFormatIndex; all ranges must give the
	 * same answer.
	 */
	public ConditionalFormat[] getConditionalFormats(Bounds ranges[])
	{
		int index = -1;

		for(int j = 0; j < ranges.length; ++j)
		{
			Bounds r = ranges[j];
			int x = findConditionalFormatIndex(r.firstRow, r.firstCol, r.lastRow, r.lastCol);

			if(x == -2 || (j > 0 && x != index))
			{
				index = -2;
				break;
			}

			index = x;
		}

		// One group covers every range: copies of its formats are returned, so changes do not
		// reach the group.
		if(index >= 0)
		{
			ConditionalFormat fmts[] = getConditionalFormat(index).formats;
			ConditionalFormat fmts2[] = new ConditionalFormat[fmts.length];
			for(int j = 0; j < fmts2.length; ++j)
				fmts2[j] = (ConditionalFormat)fmts[j].clone(BookImpl.sharedContext);
			return fmts2;
		}

		// No group touches any range (or ranges is empty): an empty array.
		if(index == -1)
			return new ConditionalFormat[0];

		// Mixed answers, or a shared range: a single new format with type 0 and operator 0.
		ConditionalFormat fmt = new ConditionalFormat(this);
		fmt.type = 0;
		fmt.operator = 0;
		ConditionalFormat fmts[] = new ConditionalFormat[1];
		fmts[0] = fmt;
		return fmts;
	}

	public DataRangeCollection getDataRangeCollection()
	{
		return m_dataRangeCollection;
	}

	/**
	 * Builds an AxisMetrics with viewState in both view arguments and returns its column width in
	 * pixels.
	 */
	public int computeViewSize(SheetSettings viewState)
	{
		AxisMetrics m = new AxisMetrics(this, viewState, viewState, false, m_book.getTextLayout());
		return m.colWidthPixels;
	}

	public int getDefaultColWidth()
	{
		return m_colInfo.getDefaultSize();
	}

	public int getDefaultRowHeight()
	{
		return m_rowInfo.getDefaultSize();
	}

	/**
	 * Sets the default row height (a negative height keeps it) and whether rows follow their
	 * contents by default.
	 */
	void setDefaultRowHeight(int height, boolean auto)
	{
		m_rowInfo.setDefaultSize(height < 0 ? m_rowInfo.getDefaultSize() : height, auto);
		notifySheetChanged(false, true);
	}

	void setDefaultColWidth(int width)
	{
		m_colInfo.setDefaultSize(width, false);
		notifySheetChanged(false, true);
	}

	/**
	 * The text passes through the shared m_strFormatBuf, so only the returned String lasts past
	 * the next such call.
	 */
	public String getEntry(int row, int col)
	{
		getEntryText(row, col, true, (BaseFormat)m_strFormatBuf);
		return m_strFormatBuf.toString();
	}

	/**
	 * arg is evaluated as a reference that must name one cell of a sheet; the lookup fields are
	 * cleared in finally even when the read throws.
	 */
	public String getEntry(String arg) throws F1Exception
	{
		resolveLookup(arg);

		try
		{
			return m_lookupSheet.getEntry(m_lookupRow, m_lookupCol);
		}
		finally
		{
			clearLookupSheet();
		}
	}

	/**
	 * Skips objects marked deleted; null when every object is deleted or there are none.
	 */
	public GRObject getFirstGRObject()
	{
		GRObject obj;

		for(obj = grObjects.head; obj != null && obj.m_bDeleted; obj = obj.nextObject) { }

		return obj;
	}

	public String getFormattedText(int row, int col) throws F1Exception
	{
		getFormattedText(row, col, true, m_strFormatBuf);
		return m_strFormatBuf.toString();
	}

	public void getFormattedText(int row, int col, boolean refresh, FormatBuffer out)
	{
		out.clear();
		Cell c = getCell(row, col);

		if(c != null)
		{
			if(refresh && (c.flags & 0x2000) != 0)
				m_book.recalcIfNeeded(true);

			c.formatWith(out, m_book.getGroup());
		}
	}

	/**
	 * Unparses with locale info made for 536870912 as both locales, the same value setFormula and
	 * setArrayFormula parse with, so this text reads back through them.
	 */
	public String getFormula(int row, int col) throws F1Exception
	{
		Group group = m_book.getGroup();
		BasicLocaleInfo lsdDftFmt = Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912);
		return getFormulaText(row, col, lsdDftFmt);
	}

	public String getFormulaText(int row, int col, BasicLocaleInfo lsd)
	{
		Cell c = getCell(row, col);
		String fmlText = "";

		if(c != null && (c.flags & 0x2000) != 0)
			fmlText = unparseFormula(c, row, col, lsd).toString();

		return fmlText;
	}

	/**
	 * The cursor belongs to the book; each call points it at this sheet's objects, replacing the
	 * previous target.
	 */
	public ObjectWriteCursor getObjectCursor()
	{
		m_book.sharedFormulas.range = grObjects;
		return m_book.sharedFormulas;
	}

	public GRObject getGRObject(int index)
	{
		return grObjects.findById(index);
	}

	public GRObject getGRObject(String name)
	{
		return grObjects.findByName(name);
	}

	public int getHeaderHeight()
	{
		return m_rowInfo.getHeaderSize();
	}

	public int getHeaderWidth()
	{
		return m_colInfo.getHeaderSize();
	}

	public short getHiddenState()
	{
		return m_hiddenState;
	}

	public AutoFilterWriter getHyperlink(int index)
	{
		return (AutoFilterWriter)m_hyperlinks.get(index);
	}

	public int getHyperlinkCount()
	{
		return m_hyperlinks != null ? m_hyperlinks.count : 0;
	}

	public Hyperlink[] getHyperlinks()
	{
		if(m_hyperlinks != null && m_hyperlinks.count >= 1)
		{
			Hyperlink links[] = new Hyperlink[m_hyperlinks.count];

			for(int i = 0; i < links.length; ++i)
				links[i] = getHyperlink(i);

			return links;
		}

		return null;
	}

	/**
	 * The inclusive ends become exclusive for overlaps. One pass counts and a second fills the
	 * array; null comes back instead of an empty array.
	 */
	public Hyperlink[] getHyperlinksInRange(int startRow, int startCol, int endRow, int endCol)
	{
		endRow++;
		endCol++;

		if(m_hyperlinks != null && m_hyperlinks.count >= 1)
		{
			int matches = 0;

			for(int i = 0; i < m_hyperlinks.count; ++i)
				if(getHyperlink(i).overlaps(startCol, startRow, endCol, endRow))
					++matches;

			if(matches == 0)
				return null;

			Hyperlink links[] = new Hyperlink[matches];
			int c = 0;
			for(int i = 0; i < m_hyperlinks.count; ++i)
				if(getHyperlink(i).overlaps(startCol, startRow, endCol, endRow))
					links[c++] = getHyperlink(i);
			return links;
		}

		return null;
	}

	/**
	 * This getter and getLastRow, getLastDataCol and getLastDataRow store the used range in the
	 * public selection field, replacing its contents.
	 */
	public int getLastCol()
	{
		extendRangeToData(selection);
		return selection.lastCol;
	}

	public int getLastColForRow(int row)
	{
		ObjArray cr = row < count ? rows[row] : null;

		if(cr == null)
			return -1;
		return cr.count - 1;
	}

	public int getLastDataCol()
	{
		computeUsedRange(selection, true);
		return selection.lastCol;
	}

	public int getLastDataColForRow(int row)
	{
		CellRow cr = row < count ? rows[row] : null;

		if(cr == null)
			return -1;
		return cr.lastDataCol();
	}

	public int getLastDataRow()
	{
		computeUsedRange(selection, true);
		return selection.lastRow;
	}

	public int getLastRow()
	{
		extendRangeToData(selection);
		return selection.lastRow;
	}

	/**
	 * Evaluates arg at cell (0,0) and keeps the sheet, row and column it names. A one-by-one range
	 * counts as a cell; callers clear the fields with clearLookupSheet in finally.
	 */
	void resolveLookup(String arg) throws F1Exception
	{
		CellRange rci = m_book.getCalcEngine().evaluate(arg, this, 0, 0, false, m_book.getGroup().getBasicLocaleInfo());

		if(!rci.isCell() && (!rci.isRange() || rci.getRowCount() != 1 || rci.getColCount() != 1) || rci.getSheet() == null)
			throw new F1Exception((short)2);

		m_lookupSheet = rci.getSheet();
		m_lookupRow = rci.getRow1();
		m_lookupCol = rci.getCol1();
	}

	public void lock()
	{
		m_book.getLock();
	}

	public boolean getLogical(int row, int col) throws F1Exception
	{
		return getLogicalValue(row, col, true);
	}

	public boolean getLogicalValue(int row, int col, boolean refresh)
	{
		Cell c = getCell(row, col);
		boolean ans = false;

		if(c != null)
		{
			if(refresh && (c.flags & 0x2000) != 0)
				m_book.recalcIfNeeded(true);

			ans = c.isTruthy(m_book.getGroup());
		}

		return ans;
	}

	public Bounds getRecalcRange(int index)
	{
		return (Bounds)m_recalcRanges.items[index];
	}

	/**
	 * Returns the last rectangle of m_recalcRanges holding (r, c), or null; later rectangles are
	 * searched first.
	 */
	public Bounds findRangeContaining(int r, int c)
	{
		int i = m_recalcRanges.count;
		do
		{
			if(--i < 0)
				return null;
			Bounds bounds = (Bounds)m_recalcRanges.items[i];
			if(bounds.contains(r, c))
				return bounds;
		} while(true);
	}

	public int getRecalcRangeCount()
	{
		return m_recalcRanges.count;
	}

	public String getName()
	{
		return name;
	}

	public String generateSheetName(boolean range)
	{
		// Numbering starts at 1 for range true, else at the sheet's index + 1. Names are tried up
		// from there, wrapping to 1 after 32768, until no sheet of the book has the name. Example:
		// the third sheet (index 2) tries 3 first, then 4 if 3 is taken.
		int number = range ? 1 : index + 1;
		Group group = getBook().getGroup();
		String baseName = Resources.getResources(group, group == null ? 0 : group.getUILocale()).getString(range ? 1 : 0);
		if(baseName.length() == 0)
			baseName = "%1"; // the template is hidden: the number the template takes is the name

		while(true)
		{
			String sheetName = RscBase.formatMessage(baseName, Integer.toString(number), null, null);
			// a template without the number (a blank resource) gives one name only
			if(m_book.findSheetByName(sheetName) == null || baseName.indexOf("%1") < 0)
				return sheetName;
			if(++number > 32768)
				number = 1;
		}
	}

	/**
	 * Moves cursor one jump in direction: 0 left, 1 right, 2 up, 3 down. From a value it goes to
	 * the last value before a gap, or over empty cells to the next value or the sheet edge.
	 * Example in a column with values at rows 2, 3, 4 and 9: moving down from 2 goes to 4, from 4
	 * to 9, and from 9 to row 0x3fffffff.
	 */
	public void moveSelection(short direction, CellPosition cursor)
	{
		int lastRow = count;
		int curRow = cursor.getRow();
		int curCol = cursor.getCol();
		int deltaRow = 0;
		int deltaCol = 0;

		switch(direction)
		{
		case 0:
			deltaCol = -1;
			break;
		case 1:
			deltaCol = 1;
			break;
		case 2:
			deltaRow = -1;
			break;
		case 3:
			deltaRow = 1;
			break;
		default:
			break;
		}

		boolean valueNonEmpty = hasCellValue(curRow, curCol);
		int nextRow = curRow + deltaRow;
		int nextCol = curCol + deltaCol;

		scan:
		{
			if(nextRow >= 0 && nextRow <= 0x3fffffff && nextCol >= 0 && nextCol <= 32767)
			{
				if(!hasCellValue(nextRow, nextCol))
				{
					// Skip empty cells up to the next value or the edge
					while(true)
					{
						nextRow += deltaRow;
						nextCol += deltaCol;

						if(nextRow < 0 || nextRow > 0x3fffffff || nextCol < 0 || nextCol > 32767 || hasCellValue(nextRow, nextCol))
							break scan;

						// Past the last stored row no cell has a value, so the scan jumps: down
						// straight to the last sheet row, up to the row array's end.
						if(nextRow >= lastRow && deltaRow != 0)
							nextRow = (deltaRow < 0) ? lastRow : 0x3fffffff;
					}
				}

				// Starting on a value, the scan runs to the first empty cell and steps back one
				// onto the last value.
				if(valueNonEmpty)
				{
					// Move to the last value before a gap
					while(true)
					{
						nextRow += deltaRow;
						nextCol += deltaCol;

						if(nextRow < 0 || nextRow > 0x3fffffff || nextCol < 0 || nextCol > 32767 || !hasCellValue(nextRow, nextCol))
							break;

						if(nextRow >= lastRow && deltaRow != 0)
							nextRow = (deltaRow < 0) ? lastRow : 0x3fffffff;
					}

					nextRow -= deltaRow;
					nextCol -= deltaCol;
				}
			}
		}

		// Clean up edges
		if(nextRow < 0)
			nextRow = 0;
		else if(nextRow > 0x3fffffff)
			nextRow = 0x3fffffff;

		if(nextCol < 0)
			nextCol = 0;
		else if(nextCol > 32767)
			nextCol = 32767;

		cursor.set(nextRow, nextCol);
	}

	public double getNumber(int row, int col)
	{
		return getNumberValue(row, col, true);
	}

	/**
	 * Returns 0.0 for a missing cell; a formula cell is recalculated first when refresh is on.
	 */
	public double getNumberValue(int row, int col, boolean refresh)
	{
		Cell c = getCell(row, col);
		if(c != null)
		{
			if(refresh && (c.flags & 0x2000) != 0)
				m_book.recalcIfNeeded(true);

			return c.asNumber(m_book.getGroup());
		}
		return 0.0;
	}

	public SortKeys populateSortKeys(SortKeys sortKeys, int keyCol[], int keyNoCase[], boolean hasTitle, boolean name, boolean sortLeft2Right)
	{
		if(sortKeys == null)
			sortKeys = new SortKeys();
		sortKeys.set(keyCol, keyNoCase, hasTitle, name, sortLeft2Right, this);
		return sortKeys;
	}

	public SheetSettings2 getPageBreaks()
	{
		return printSettings;
	}

	/**
	 * Fills range with the areas of the book's built-in defined name 6 for this sheet, read
	 * through getPrintTitlesInto. Whole-column areas are cut at the used range's last row and
	 * whole-row areas at its last column. Without any area, one area from (0,0) to the used
	 * range's end is added.
	 */
	public void getPrintAreaInto(RangeList range)
	{
		getPrintTitlesInto(range);

		{
			Bounds rangesave = new Bounds();
			extendRangeToData(rangesave);
			Bounds entire = new Bounds();
			grObjects.computeBounds(entire);

			// The drawing objects' bounds extend only the bottom and right of the used range, or
			// stand in for it when no cells are stored.
			if(!entire.isEmpty())
			{
				if(rangesave.isEmpty())
				{
					rangesave.set(entire);
				}
				else
				{
					if(entire.lastRow > rangesave.lastRow)
						rangesave.setRow2(entire.lastRow);

					if(entire.lastCol > rangesave.lastCol)
						rangesave.setCol2(entire.lastCol);
				}
			}

			// whole columns or rows of a print area print as far as the cells and objects reach
			for(int i = 0; i < range.size(); i++)
			{
				Bounds area = range.get(i);
				if(area.isEntireCols())
					area.setRow2(Math.max(area.firstRow, rangesave.lastRow));
				if(area.isEntireRows())
					area.setCol2(Math.max(area.firstCol, rangesave.lastCol));
			}

			if(range.size() == 0 && !rangesave.isEmpty())
			{
				rangesave.setCol1(0);
				rangesave.setRow1(0);
				range.add(rangesave);
			}
		}
	}

	/**
	 * Reads the ranges of built-in defined name 6 for this sheet, or clears range when the name is
	 * absent.
	 */
	public void getPrintTitlesInto(RangeList range)
	{
		DefinedName definedName = m_book.findDefinedName(DefinedName.builtinName((short)6), this);
		if(definedName != null)
		{
			definedName.collectRanges(this, range);
			return;
		}
		range.clear();
	}

	/**
	 * Reads the ranges of built-in defined name 7 for this sheet, or clears settings when the name
	 * is absent.
	 */
	public void getPrintSettingsInto(RangeList settings)
	{
		DefinedName definedName = m_book.findDefinedName(DefinedName.builtinName((short)7), this);
		if(definedName != null)
		{
			definedName.collectRanges(this, settings);
			return;
		}
		settings.clear();
	}

	public final int getRowCount()
	{
		return count;
	}

	public CellStyle getDefaultColFormat()
	{
		return m_colFormat;
	}

	public int getRowHeight(int row)
	{
		return m_rowInfo.getSize(row);
	}

	public ColumnBlock getRowInfo(int row)
	{
		return m_rowInfo.getBlock(row);
	}

	public int getRowOutlineLevel(int row)
	{
		return m_rowInfo.getOutlineLevel(row);
	}

	public short getRowOutlineType(int row)
	{
		return m_rowInfo.getOutlineType(row);
	}

	public String getRowText(int row)
	{
		return m_rowText.getText(row);
	}

	public int getSheetNumber()
	{
		return index;
	}

	public short getSheetType()
	{
		return sheetType;
	}

	public SheetSettings getViewState()
	{
		return viewSettings;
	}

	public String getFormattedValue(int row, int col, boolean refresh) throws F1Exception
	{
		getDisplayText(row, col, refresh, m_strFormatBuf);
		return m_strFormatBuf.toString();
	}

	public String getText(int row, int col)
	{
		getDisplayText(row, col, true, m_strFormatBuf);
		return m_strFormatBuf.toString();
	}

	public void getDisplayText(int row, int col, boolean refresh, BaseFormat out)
	{
		out.clear();
		Cell c = getCell(row, col);

		if(c != null)
		{
			if(refresh && (c.flags & 0x2000) != 0)
				m_book.recalcIfNeeded(true);

			c.formatInto(out, m_book.getGroup());
		}
	}

	/**
	 * Returns the format an empty slot takes from its row and column blocks: the column format
	 * when set, else the row format. When both are set and differ, it is the column format merged
	 * with the row format, built in the slot's scratch CellStyle. The scratch is rebuilt for
	 * another pair, so a caller holding a result must use a slot (0 to 2) no other caller uses
	 * meanwhile.
	 */
	public CellStyle getFormatAt(int row, int col, int slot)
	{
		CellStyle rowFormat = m_rowInfo.getBlock(row).format;
		CellStyle colFormat = m_colInfo.getBlock(col).format;
		CellStyle cellFormat;

		if(colFormat != this.m_book.getDefaultFormat())
		{
			cellFormat = colFormat;

			// Row and column both formatted: combine them, caching the result per slot
			if(rowFormat != this.m_book.getDefaultFormat() && rowFormat != colFormat)
			{
				CellStyle combined = m_fmt[slot];

				// The same pair as last time reuses the scratch without rebuilding.
				if(m_oldSrc[slot] == cellFormat && m_oldfmt[slot] == rowFormat)
				{
					cellFormat = combined;
				}
				else
				{
					try
					{
						m_oldSrc[slot] = cellFormat;
						combined.copy(cellFormat, BookImpl.sharedContext);
						m_oldfmt[slot] = rowFormat;
						combined.merge(rowFormat);
						combined.linked = false;
						combined.resetState();
						cellFormat = combined;
					}
					catch(F1Exception e) { }
				}
			}
		}
		else
		{
			cellFormat = rowFormat;
		}
		return cellFormat;
	}

	public CellStyle getFormatFor(Cell c, int row, int col, int slot)
	{
		if(c != null)
			return c.format;
		return getFormatAt(row, col, slot);
	}

	public CellStyle getDefaultFormat()
	{
		return m_defaultFormat;
	}

	public String getTopLeftText()
	{
		return m_topLeftText;
	}

	public short getType(int row, int col)
	{
		Cell c = getCell(row, col);
		short type = 0;

		if(c != null)
		{
			if((c.flags & 0x2000) != 0)
				m_book.recalcIfNeeded(true);

			if(c.type == 1)
				type = 1;
			else if(c.type == 2)
				type = 2;
			else if(c.type == 3)
				type = 3;
			else if(c.type == 4)
				type = 4;

			// Formula cells report a negative type
			if((c.flags & 0x2000) != 0)
				type = (short)-type;
		}
		return type;
	}

	public void getCellValue(int row, int col, CellValue retval)
	{
		if(row < count)
		{
			CellRow rowptr = rows[row];
			if(rowptr != null)
			{
				Cell c = col < rowptr.count ? rowptr.cells[col] : null;
				if(c != null)
				{
					retval.assign(c);
					return;
				}
			}
		}
		retval.type = 0;
		retval.number = 0.0;
	}

	/**
	 * For an empty slot a column format decides only when its overridesRow flag is set; otherwise
	 * the row block's format decides, unlike getFormatAt, which prefers the column.
	 */
	public short getFormatCategory(int row, int col)
	{
		CellStyle fmt;
		Cell cell = getCell(row, col);
		if(cell != null)
		{
			fmt = cell.format;
		} else
		{
			CellStyle colFmt = m_colInfo.getBlock(col).format;
			if(colFmt != m_book.getDefaultFormat())
			{
				fmt = colFmt;
				if(!colFmt.overridesRow)
					fmt = m_rowInfo.getBlock(row).format;
			}
			else
			{
				fmt = m_rowInfo.getBlock(row).format;
			}
		}
		return fmt.numberFormat.getType();
	}

	public SheetSettings getViewInfo()
	{
		SheetSettings ans = new SheetSettings(this);
		ans.copyFrom(viewSettings);
		return ans;
	}

	/**
	 * Grows the row array to at least row + 1 slots, passing true to setSize; ensureRowCapacity
	 * lets the caller choose that flag.
	 */
	void ensureRows(int row) throws F1Exception
	{
		if(row >= count)
			setSize(row + 1, true);
	}

	void ensureRowCapacity(int row, boolean init) throws F1Exception
	{
		if(row >= count)
			setSize(row + 1, init);
	}

	/**
	 * Restores the state of a new sheet: default tables, no protection or hidden state, and
	 * cleared format references. View and print defaults are rebuilt for the group's format and UI
	 * locales, and a name is generated.
	 */
	void reset(boolean appendMode)
	{
		initDefaults();
		m_hiddenState = 0;
		m_enableProtection = false;
		m_protectionPassword = 0;
		m_rowFormat = null;
		m_colFormat = null;
		m_defaultFormat = null;
		viewSettings.resetDefaults();
		SheetSettings2 b = printSettings;
		Group group = m_book.getGroup();
		int formatLocale = group.getFormatLocale();
		int uiLocale = group.getUILocale();
		b.initDefaults(Locale.s_localeInfoFactory.getBasicLocaleInfo(group, formatLocale, uiLocale));
		setNameInternal(generateSheetName(false), true, false);

		// The view's cell cache gets cell (0,0) when it is empty.
		if(viewSettings.cache.size() == 0)
			viewSettings.cache.setCell(0, 0);

		// Only appendMode builds the default format here; otherwise m_defaultFormat stays null.
		if(appendMode)
			initDefaultFormat();
	}

	/**
	 * Sets the row table to rows up to 0x3fffffff and the column table to columns up to 32767 with
	 * their default sizes, then marks every row dirty.
	 */
	void initDefaults()
	{
		m_rowInfo.init(0x3fffffff, 255, 255, true);
		m_colInfo.init(32767, 0x926, 1600, false);
		updateDirtyRange(0, 0x3fffffff);
	}

	/**
	 * Creates the row when its slot is empty, growing the row array to row + 1 first when needed;
	 * a new row has no cells.
	 */
	public final CellRow getOrCreateRow(int row) throws F1Exception
	{
		if(row < count)
		{
			CellRow r = rows[row];
			if(r != null)
				return r;
			return rows[row] = new CellRow();
		}

		setSize(row + 1, true);
		return rows[row] = new CellRow();
	}

	void notifySheetChanged(boolean refreshRows, boolean updateValue)
	{
		notifySheetChanged(refreshRows, updateValue, true);
	}

	/**
	 * Tells the book the whole sheet changed, with row 0x3fffffff and column 32767 as the far
	 * corner. refreshRows adds action bit 8 and flag 128, updateValue marks every row dirty, and
	 * markDirty marks the book changed.
	 */
	void notifySheetChanged(boolean refreshRows, boolean updateValue, boolean markDirty)
	{
		if(updateValue)
			updateDirtyRange(0, 0x3fffffff);
		if(markDirty)
			m_book.markChanged(false);

		int action = 4;
		int flags = 0;
		if(refreshRows)
		{
			action |= 8;
			flags = 128;
		}
		m_book.notifyChanged(action, flags, index, 0x3fffffff, 32767, index, -2, -2);
	}

	/**
	 * beginUpdate, endUpdate and flushUpdates reach the book only while updates are not
	 * suppressed.
	 */
	void beginUpdate()
	{
		if(!m_bSuppressUpdates)
			m_book.invalidateOrder();
	}

	void endUpdate()
	{
		if(!m_bSuppressUpdates)
			m_book.invalidateRecalc();
	}

	/**
	 * Widens the dirty row span. resetDirtyRange sets min above max (0x3fffffff and 0), so the
	 * first update after it sets both ends.
	 */
	void updateDirtyRange(int first, int last)
	{
		if(first < m_dirtyRowMin)
			m_dirtyRowMin = first;
		if(last > m_dirtyRowMax)
			m_dirtyRowMax = last;
	}

	void flushUpdates()
	{
		if(!m_bSuppressUpdates)
			m_book.invalidateSupBooks();
	}

	public boolean isArrayFormula(int row, int col)
	{
		Cell c = getCell(row, col);

		if(c != null)
			return c.isArray();
		return false;
	}

	public boolean isChartSheet()
	{
		return sheetType == 1;
	}

	/**
	 * A zero width counts as hidden as well as the hidden flag.
	 */
	public boolean isColumnHidden(int column)
	{
		ColumnBlock cb = m_colInfo.getBlock(column);
		return cb.hidden || cb.size == 0;
	}

	public boolean isRowOutlineDirty()
	{
		return m_rowInfo.outlineDirty;
	}

	public boolean isEnableProtection()
	{
		return m_enableProtection;
	}

	public boolean isLotusEvaluation()
	{
		return lotusEvaluation;
	}

	public boolean isPasswordProtected()
	{
		return (m_enableProtection && m_protectionPassword != 0);
	}

	/**
	 * Reads only the block's hidden flag; isRowHidden also counts zero height.
	 */
	public boolean isRowFlagged(int row)
	{
		return m_rowInfo.getBlock(row).hidden;
	}

	public boolean isRowHidden(int row)
	{
		ColumnBlock cb = m_rowInfo.getBlock(row);
		return cb.hidden || cb.size == 0;
	}

	boolean hasCellValue(int row, int col)
	{
		CellValue cv = getCell(row, col);
		return cv != null && cv.type != 0;
	}

	/**
	 * Merge sort of line indexes by compareRows over two arrays. On entry src and dest hold the
	 * same values in [l, h), and the sorted order ends in dest. Runs under 7 are insertion-sorted
	 * in place in dest. Longer runs sort each half into src (the arguments swap) and merge them
	 * back into dest. Example: 10 indexes split into [0,5) and [5,10), each insertion-sorted, then
	 * merged.
	 */
	private void mergeSortKeys(int src[], int dest[], int l, int h)
	{
		int len = h - l;

		// Small runs use insertion sort
		if(len < 7)
		{
			for(int i = l; i < h; i++)
			{
				for(int j = i; j > l && compareRows(dest[j - 1], dest[j]) > 0; j--)
				{
					int t = dest[j];
					dest[j] = dest[j - 1];
					dest[j - 1] = t;
				}
			}
			return;
		}

		// The recursive calls keep the rule that src and dest match on the range.
		int mid = (l + h) / 2;
		mergeSortKeys(dest, src, l, mid);
		mergeSortKeys(dest, src, mid, h);

		// Halves already in order are copied across without merging.
		if(compareRows(src[mid - 1], src[mid]) <= 0)
		{
			System.arraycopy(src, l, dest, l, len);
			return;
		}

		int p = l;
		int q = mid;
		for(int i = l; i < h; i++)
		{
			// The right element is taken only when strictly smaller, so equal keys keep their
			// order and the sort is stable.
			if(q < h && (p >= mid || compareRows(src[p], src[q]) > 0))
				dest[i] = src[q++];
			else
				dest[i] = src[p++];
		}
	}

	/**
	 * Walks the column blocks from the first and returns true as soon as a block's format is not
	 * fmt; false only when every block has fmt.
	 */
	boolean isFormatUsedInCols(CellStyle fmt)
	{
		ColumnBlock cb = m_colInfo.firstBlock();

		do
		{
			if(fmt != cb.format)
				return true;
		} while((cb = cb.next) != null);

		return false;
	}

	/**
	 * Moves the cells of a rectangle by dRow rows and dCol columns inside this sheet. Rectangles
	 * of m_recalcRanges inside the source move along; those inside the destination are dropped.
	 * Whole-row moves swap CellRow objects, same-row moves shift slots within each row, and other
	 * moves carry cells one by one. Whole rows or columns also move header text and table entries.
	 * calculateDependents makes the engine rewrite references from the unclamped coordinates.
	 * fillGap copies formats from the row above or column to the left into the vacated rows or
	 * columns.
	 */
	public void shiftRange(
			int top,
			int left,
			int bottom,
			int right,
			int dRow,
			int dCol,
			boolean fillGap,
			boolean fixupFlag,
			boolean calculateDependents,
			int fixupFlags,
			ViewUndoAction uric) throws F1Exception
	{
		int oldTopMost = top;
		int oldBottomMost = bottom;
		int oldLeftMost = left;
		int oldRightMost = right;

		// Clamp the region first.
		if(top < 0) top = 0;
		if(bottom > 0x3fffffff) bottom = 0x3fffffff;
		if(left < 0) left = 0;
		if(right > 32767) right = 32767;

		// A rectangle empty after clamping returns before anything changes or is notified.
		if(top > bottom || left > right)
			return;

		Bounds range = new Bounds(top, left, bottom, right);
		int dstTop = top + dRow;
		int dstLeft = left + dCol;
		int dstBottom = bottom + dRow;
		int dstRight = right + dCol;

		// Example with whole rows 5..9 moved down 3: a rectangle at rows 6..7 becomes 9..10, and
		// one at rows 11..12 is dropped.
		int n = getRecalcRangeCount();
		while(n-- > 0)
		{
			Bounds r = getRecalcRange(n);
			if(r.isWithin(top, left, bottom, right))
			{
				r.offset(dRow, dCol);
				continue;
			}

			if(r.isWithin(dstTop, dstLeft, dstBottom, dstRight))
				m_recalcRanges.remove(n, 1);
		}

		int lastRow = count;
		// wholeCols needs every row and a column move; wholeRows needs every column and a row
		// move.
		boolean wholeCols = top == 0 && bottom == 0x3fffffff && dCol != 0;
		boolean wholeRows = left == 0 && right == 32767 && dRow != 0;

		try
		{
			// Only stored rows can hold cells, so the row walk stops at the last stored row.
			if(range.lastRow >= lastRow)
				range.setRow2(lastRow - 1);

			if(range.lastRow >= range.firstRow)
			{
				// Grows the row array so the moved last row has a slot.
				ensureRows(range.lastRow + dRow);

				// Walk against the direction of the move so nothing is overwritten
				int rowIncr = 1;
				int cellIncr = 1;

				if(dCol > 0)
				{
					// Example with dCol 2: columns are walked right to left, so column 7 has gone
					// to 9 before column 5 lands on 7.
					range.reverseCols();
					cellIncr = -1;
				}
				if(dRow > 0)
				{
					range.reverseRows();
					rowIncr = -1;
				}

				int r1 = range.firstRow;
				while(true)
				{
					CellRow rowptr1 = r1 < count ? rows[r1] : null;

					if(wholeRows)
					{
						// The row object moves as a unit, replacing whatever row was at the
						// target.
						setRow(r1, null);
						setRow(r1 + dRow, rowptr1);
					}
					else if(dRow == 0)
					{
						if(rowptr1 != null)
						{
							// Same-row move: CellRow.move shifts the slots; a missing row has
							// nothing to move.
							rowptr1.move(left + dCol, left, right - left + 1);
							rowptr1.shrink();
						}
					}
					else
					{
						// cc is the last column of the source the row actually holds, -1 when the
						// row is missing.
						int cc = -1;
						if(rowptr1 != null)
						{
							cc = right;
							if(cc > rowptr1.count - 1)
								cc = rowptr1.count - 1;
						}

						if(cc >= left)
						{
							CellRow rowptr2 = getOrCreateRow(r1 + dRow);
							rowptr2.growTo(cc + dCol);
							int c1 = range.firstCol;
							int col2 = range.lastCol;
							while(true)
							{
								Cell c = c1 < rowptr1.count ? rowptr1.cells[c1] : null;
								if(c != null)
								{
									// An empty source slot removes the target's cell, so the
									// target ends up matching the source.
									rowptr1.set(c1, null);
									rowptr2.set(c1 + dCol, c);
								} else
								{
									rowptr2.remove(c1 + dCol);
								}
								if(c1 == col2)
									break;
								c1 += cellIncr;
							}
						}
						else
						{
							// No cells to carry: the target's columns are cleared, so the
							// destination ends up empty like the source.
							int target = r1 + dRow;
							ObjArray rowptr2 = target < count ? rows[target] : null;
							if(rowptr2 != null)
								rowptr2.clear(left + dCol, right - left + 1);
						}

						trimAt(r1);
						trimAt(r1 + dRow);
					}

					if(r1 == range.lastRow)
					{
						super.shrink();
						break;
					}
					r1 += rowIncr;
				}
			}

			if(wholeRows)
			{
				m_rowText.move(top + dRow, top, bottom - top + 1);
				m_rowText.shrink();
				m_rowInfo.move(top + dRow, top, bottom - top + 1);
			}

			if(wholeCols)
			{
				m_colText.move(left + dCol, left, right - left + 1);
				m_colText.shrink();
				m_colInfo.move(left + dCol, left, right - left + 1);
			}

			// (dRow | dCol) != 0 tests for any movement in one comparison.
			if(calculateDependents && (dRow | dCol) != 0)
			{
				m_book.cache.getCalcEngine().fixup(
						m_book,
						index,
						oldTopMost,
						oldLeftMost,
						index,
						oldBottomMost,
						oldRightMost,
						m_book,
						index,
						oldTopMost + dRow,
						oldLeftMost + dCol,
						index,
						oldBottomMost + dRow,
						oldRightMost + dCol,
						(fixupFlag ? 1 : 0) | fixupFlags,
						uric);
			}

			// range goes back to the clamped source rectangle for the fill and the notifications
			// below.
			range.set(top, left, bottom, right);

			// Fill the vacated area from the row or column just before it
			if(fillGap)
			{
				// Example: top 5 and dRow 2 copy row 4's formats (copy mode 4) into rows 5 and 6;
				// a move at row 0 or column 0 has no neighbour to copy from.
				boolean hasEdge = false;
				Bounds target = new Bounds(top, left, bottom, right);
				Bounds edge = new Bounds(target);

				if(dRow != 0)
				{
					if(top != 0)
					{
						edge.setRows(top - 1, top - 1);
						target.setRow2(top + dRow - 1);
						hasEdge = true;
					}
				}
				else if(left != 0)
				{
					edge.setCols(left - 1, left - 1);
					target.setCol2(left + dCol - 1);
					hasEdge = true;
				}

				if(hasEdge)
				{
					copyRangeTo(target, this, edge, null, (short)0, false, (short)4);
					new RangeUpdater(this, target, dRow != 0).run(false);
				}
			}
		}
		finally
		{
			// A recalc is forced whether the move finished or threw.
			m_book.forceRecalc();
		}

		// Whole rows or columns notify the whole sheet; otherwise both the old and the moved rows
		// are refreshed.
		if(wholeRows | wholeCols)
			notifySheetChanged(false, true);
		else
		{
			repaintSheet();
			notifyRowRange(range.firstRow, range.lastRow, false, true);
			range.offset(dRow, dCol);
			range.normalize();
			notifyRowRange(range.firstRow, range.lastRow, false, true);
		}
		beginUpdate();
		BookGroup updateCxt = m_book.relatedBooks;
		if(!updateCxt.initialized)
		{
			updateCxt.initialized = true;
			updateCxt.refCount++;
		}

		updateCxt.lastIndex = updateCxt.refCount;
		m_book.invalidateRecalc();
	}

	/**
	 * Returns the cell at (row, col), creating the row and a cell as needed, and stamps it with
	 * the current update id. A new cell takes the old cell's format, or with createFormattedBlank
	 * the format of its row and column blocks, else the book default. A cell is replaced when
	 * forceAllocateFormula asks for the other kind, formula or plain. With checkValidation and a
	 * validation formula, it is replaced and kept in m_savedCell for setEntryParsed to restore.
	 * updateValue notifies the rows down to the end of a merged cell's rectangle.
	 */
	public Cell getOrCreateCell(
			int row,
			int col,
			boolean checkValidation,
			boolean createFormattedBlank,
			boolean updateValue,
			boolean forceAllocateFormula) throws F1Exception
	{
		CellRow r = getOrCreateRow(row);
		Cell c = col < r.count ? r.cells[col] : null;
		Cell oldC = c;
		m_savedCell = null;

		BookGroup updateCxt = m_book.relatedBooks;
		// An id of 1 or less on the old cell, or lastIndex when there is none, sets fullRecalc on
		// the group.
		if((c != null ? (int)c.formatIndex : updateCxt.lastIndex) <= 1)
			updateCxt.fullRecalc = true;

		// Keep the old cell so a failed validation can restore it
		if(c != null && checkValidation && c.format.validation.formula != null)
		{
			m_savedCell = c;
			c = null;
		}

		// A replacement is needed for an empty slot, a saved cell, or a cell of the wrong kind.
		if(c == null || forceAllocateFormula != ((c.flags & 0x2000) != 0))
		{
			CalcEngine cc = m_book.cache.getCalcEngine();
			// oldC keeps the replaced cell's format even when the cell itself was moved aside for
			// validation.
			CellStyle fmt = oldC != null ? oldC.format : createFormattedBlank ? getDefaultCellFormat(row, col) : m_book.getDefaultFormat();
			c = forceAllocateFormula ? cc.getFormulaCell(this, fmt, row, col, null) : new Cell(this, fmt);

			if(oldC != null)
			{
				// A saved cell's slot is only set to null, so the object stays whole for
				// setEntryParsed to put back; otherwise remove takes it out.
				if(m_savedCell != null) r.set(col, null);
				else r.remove(col);
				beginUpdate();
			}
			else
			{
				// A new slot needs the row grown to col before set.
				r.growTo(col);
			}

			r.set(col, c);
		}

		if(!updateCxt.initialized)
		{
			updateCxt.initialized = true;
			updateCxt.refCount++;
		}

		c.formatIndex = (char)updateCxt.refCount;

		if(updateValue)
		{
			int top = row;
			int bottom = row;
			// A merged cell repaints down to the last row of its rectangle from m_recalcRanges.
			if(c.format.merged)
				bottom = findRangeContaining(row, col).lastRow;
			notifyRowRange(top, bottom, false, true);
		}
		endUpdate();
		return c;
	}

	/**
	 * The format of a cell that has none of its own and lies in no formatted row or column: the
	 * book's default format.
	 */
	public CellStyle getDefaultCellFormat()
	{
		return m_book.getDefaultFormat();
	}

	/**
	 * Format for a new cell at (row, col) from its row and column blocks via resolveFormat, which
	 * may add a merged format to the book.
	 */
	CellStyle getDefaultCellFormat(int row, int col) throws F1Exception
	{
		return resolveFormat(m_rowInfo.getBlock(row).format, m_colInfo.getBlock(col).format, BookImpl.sharedContext);
	}

	/**
	 * The storage is a CellRow array, so setStorage can cast it to rows.
	 */
	protected Obj[] newArray(int size)
	{
		return new CellRow[size];
	}

	/**
	 * Reads tab-separated lines into the sheet from range.row1 and range.col1 in two passes over
	 * fileReader. CR, LF or CR LF ends a line and '\0' ends the input. The first pass counts lines
	 * and the most fields on a line and writes the far corner into range. The second pass clears
	 * that area and fills one cell per non-empty field. With detectTypes cells come from
	 * getOrCreateCell; otherwise they are built here, and a detected value category sets the
	 * cell's value format.
	 */
	void importText(RangeRef range, CharCursor fileReader, boolean detectTypes) throws Exception
	{
		// First pass: count lines and the widest line
		fileReader.reset();
		int lineNum = 0;
		int max = 1;
		// Example: "a\tb\r\nc" counts 2 lines with at most 2 fields, so range becomes 2 rows by 2
		// columns.
		char c = fileReader.read();

		while(c != '\0')
		{
			++lineNum;
			int fields = 1;

			while(c != '\r' && c != '\n')
			{
				if(c == '\t')
					++fields;

				if((c = fileReader.read()) == '\0')
					break;
			}

			if(fields > max)
				max = fields;

			// Input ending without a line break ends the count after the last line.
			if(c != '\r' && c != '\n')
				break;

			char c2 = c;
			c = fileReader.read();
			if(c2 == '\r' && c == '\n')
				c = fileReader.read();
		}

		range.row2 = range.row1 + lineNum - 1;
		range.col2 = range.col1 + max - 1;

		// Empty input leaves row2 one above row1 and writes nothing.
		if(lineNum == 0)
			return;

		// An area past row 0x3fffffff or column 32767 is refused before anything is cleared.
		if(range.row2 > 0x3fffffff || range.col2 > 32767)
			throw new F1Exception((short)28);

		// buf holds one field; 32768 characters leave room for the 32767 limit checked below.
		char buf[] = new char[32768];
		short category[] = new short[1];
		// Clears the target with all three protection checks (7), clear mode 2 with detectTypes or
		// 3 otherwise, and fills for partly covered row and column formats only with detectTypes.
		clearRange(range.row1, range.col1, range.row2, range.col2, false, (short)7, detectTypes ? (short)2 : (short)3, detectTypes);
		boolean complete = false;
		FormatParser p = m_book.getGroup().getStringParser();
		BookImpl bk = m_book;
		BookGroup updateCxt = bk.relatedBooks;

		if(!updateCxt.initialized)
		{
			updateCxt.initialized = true;
			updateCxt.refCount++;
		}

		// Cells built below without getOrCreateCell are stamped with this id.
		int updateId = updateCxt.refCount;

		try
		{
			fileReader.reset();
			ensureRows(range.row2);

			int thisRow = range.row1;
			c = fileReader.read();

			while(c != '\0')
			{
				CellRow row = getOrCreateRow(thisRow);
				int thisCol = range.col1;

				while(c != '\0' && c != '\r' && c != '\n')
				{
					int len = 0;

					while(c != '\r' && c != '\n' && c != '\t')
					{
						if(len == 32767)
							throw new F1Exception((short)25);

						buf[len++] = c;

						if((c = fileReader.read()) == '\0')
							break;
					}

					if(len != 0)
					{
						p.setSource(buf, 0, len);
						// Category 8 cells, or fields that do not parse as values, are stored as
						// text.
						if(detectTypes)
						{
							Cell c1 = getOrCreateCell(thisRow, thisCol, false, true, false, false);

							if(c1.format.numberFormat.getType() == 8 || !c1.parseWithParser(bk.getGroup(), p, null))
								c1.setTextFromParser(p);
						}
						else
						{
							// Each row is grown to the last column once, so row.set needs no
							// further growth.
							row.growTo(range.col2);
							Cell c1 = new Cell(this, getDefaultCellFormat(thisRow, thisCol));
							c1.formatIndex = (char)updateId;

							category[0] = -1;
							if(c1.format.numberFormat.getType() == 8 || !c1.parseWithParser(bk.getGroup(), p, category))
								c1.setTextFromParser(p);
							row.set(thisCol, c1);
							if(category[0] >= 0)
							{
								FormatOptions of = bk.getValueFormatAt(category[0]);

								if(of != c1.format.numberFormat)
									setRangeFormat(new Bounds(thisRow, thisCol), of);
							}
						}
					}

					// Only a tab moves to the next column; a line end leaves the loop over fields.
					if(c == '\t')
					{
						++thisCol;
						c = fileReader.read();
					}
				}

				trimAt(thisRow);

				if(c != '\r' && c != '\n')
					break;

				char c2 = c;
				c = fileReader.read();
				if(c2 == '\r' && c == '\n')
					c = fileReader.read();
				++thisRow;
			}

			complete = true;
		}
		finally
		{
			bk.getGroup().release(p);
			// The parser goes back to the group and a failed import forces a recalc.
			if(!complete) bk.forceRecalc();
		}

		super.shrink();
	}

	/**
	 * Copies a number or an empty value into retval and returns true. Missing rows and cells count
	 * as empty.
	 */
	public boolean getValueIfPresent(int row, int col, CellValue retval)
	{
		if(row < count)
		{
			CellRow rowptr = rows[row];
			if(rowptr != null)
			{
				CellValue ci = col < rowptr.count ? rowptr.cells[col] : null;
				if(ci != null)
				{
					if(ci.type == 1)
					{
						double d = ci.number;
						retval.type = 1;
						retval.number = d;
						return true;
					}
					if(ci.type == 0)
					{
						retval.setEmpty();
						return true;
					}
					// Other types return false and leave retval as it was.
					return false;
				}
			}
		}
		retval.setEmpty();
		return true;
	}

	void recalcCell(int row, int col)
	{
		m_book.cache.getCalcEngine().recalc(this, row, col);
	}

	public void releaseLock()
	{
		m_book.releaseLock();
	}

	/**
	 * Takes the range out of each conditional format group overlapping it and drops a group left
	 * with no rectangles, then notifies the rows; the cells themselves are left as they are.
	 */
	public void clearRangeContents(int top, int left, int bottom, int right)
	{
		notifyRowRange(top, bottom, false, true);
		int bottom1 = bottom + 1;
		int right1 = right + 1;

		int n = getConditionalFormatCount();
		while(n-- > 0)
		{
			ConditionalFormatGroup stats = getConditionalFormat(n);

			if(stats.bounds.intersects(left, top, right1, bottom1))
			{
				stats.ranges.subtract(left, top, right1, bottom1);
				stats.ranges.computeBounds(stats.bounds);

				if(stats.ranges.isEmpty())
					m_confmts.remove(n, 1);
			}
		}
	}

	public void clearRanges(Bounds ranges[])
	{
		for(int i = 0; i < ranges.length; ++i)
		{
			Bounds r = ranges[i];
			clearRangeContents(r.firstRow, r.firstCol, r.lastRow, r.lastCol);
		}
	}

	/**
	 * A chart sheet refuses to lose its type 5 object.
	 */
	public void removeGRObject(GRObject obj) throws F1Exception
	{
		if(isChartSheet() && obj.getType() == 5)
			throw new F1Exception((short)1);
		notifyGRObject(obj, true, true);
		grObjects.unlink(obj);
	}

	/**
	 * An emptied list goes back to null, as getHyperlinkCount and the other readers expect.
	 */
	public void removeHyperlink(Hyperlink eri)
	{
		if(m_hyperlinks != null)
		{
			m_hyperlinks.remove((AutoFilterWriter)eri);

			if(m_hyperlinks.count == 0)
				m_hyperlinks = null;
		}
	}

	/**
	 * removeIn drops the links in the range; an emptied list goes back to null.
	 */
	public void updateHyperlinks(int top, int left, int bottom, int right)
	{
		if(m_hyperlinks != null)
		{
			m_hyperlinks.removeIn(top, left, bottom, right);

			if(m_hyperlinks.count == 0)
				m_hyperlinks = null;
		}
	}

	void refreshHyperlinks()
	{
		if(m_hyperlinks != null)
			m_hyperlinks.refresh();
	}

	void resetDirtyRange()
	{
		m_dirtyRowMin = 0x3fffffff;
		m_dirtyRowMax = 0;
	}

	/**
	 * Notifies the book about the object and then moves it to the front of the object list.
	 */
	void detachGRObject(GRObject obj)
	{
		notifyGRObject(obj, true, false);
		grObjects.moveToFront(obj);
	}

	/**
	 * Parses the formula into the top-left cell as an array formula and gives it the array range.
	 * That cell is then copied with copy mode 1 (formulas, and by implication values) over the
	 * rest of the first row, then over the rows below. computeCopyRange hands each copy the
	 * top-left cell's formula, since each lies in its array.
	 */
	public void setArrayFormulaInternal(int top, int left, int bottom, int right, FormatParser p, BasicLocaleInfo lsd) throws F1Exception
	{
		setFormulaParsed(top, left, true, p, lsd);
		Cell tl = getCell(top, left);
		tl.setPosition(top, left);
		tl.getFormula().setArrayRange(m_book.cache.getCalcEngine(), top, left, bottom, right);

		// Copy the top-left cell over the rest of the array range
		Bounds r = new Bounds(top, left);
		Bounds rr = new Bounds();

		// Example: an array 0..2 by 0..1 copies (0,0) to (0,1), then to rows 1..2, columns 0..1.
		if(right > left)
		{
			rr.set(top, left + 1, top, right);
			copyRangeTo(rr, this, r, null, (short)0, false, (short)1);
		}

		if(bottom > top)
		{
			rr.set(top + 1, left, bottom, right);
			copyRangeTo(rr, this, r, null, (short)0, false, (short)1);
		}
	}

	/**
	 * Uses the sheet's shared m_formulaParser and locale info made for 536870912, the same as
	 * setFormula.
	 */
	public void setArrayFormula(int top, int left, int bottom, int right, String arg) throws F1Exception
	{
		m_formulaParser.setString(arg);
		FormatParser p = m_formulaParser;
		Group group = m_book.getGroup();
		setArrayFormulaInternal(top, left, bottom, right, p, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912));
	}

	/**
	 * The row must exist and be grown to col already.
	 */
	void setCell(int row, int col, Cell cell)
	{
		rows[row].cells[col] = cell;
	}

	/**
	 * Any exception, F1Exception included, is caught and dropped, so a failed import shows only as
	 * a sheet left partly filled or unchanged.
	 */
	public void importText(String arg, RangeRef range, boolean detectTypes) throws F1Exception
	{
		try
		{
			importText(range, new StringCharReader(arg), detectTypes);
			return;
		}
		catch(Exception e)
		{
			return;
		}
	}

	/**
	 * Writes the cells of the range, cut to the sheet's data, as lines of tab-separated fields
	 * ended by CR LF, which importText reads back. valuesOnly writes the formatted values, otherwise
	 * the entries (the formula text of a formula). Code page 0 means 1252; 1200 and 1201 (UTF-16
	 * little- and big-endian) start with a byte order mark. buffer may be null.
	 */
	void exportRange(int row1, int col1, int row2, int col2, boolean valuesOnly, ByteSink sink, FormatBuffer buffer, short codePage) throws Exception
	{
		if(buffer == null)
			buffer = new FormatBuffer();
		int cp = codePage & 0xFFFF;
		// Example: code page 0 encodes with Cp1252, 65001 with UTF-8, 932 with Cp932.
		String charset = cp == 1200 ? "UTF-16LE" : cp == 1201 ? "UTF-16BE" : cp == 65001 ? "UTF-8" : "Cp" + (cp == 0 ? 1252 : cp);
		// getLastDataRow and getLastDataCol overwrite the shared selection.
		int lastRow = Math.min(row2, getLastDataRow());
		int lastCol = Math.min(col2, getLastDataCol());
		StringBuffer text = new StringBuffer();
		if(cp == 1200 || cp == 1201)
			text.append('\uFEFF');
		for(int row = row1; row <= lastRow; row++)
		{
			// A missing row gives -1, so its line is written empty with just CR LF.
			int last = Math.min(lastCol, getLastDataColForRow(row));
			for(int col = col1; col <= last; col++)
			{
				if(col > col1)
					text.append('\t');
				if(valuesOnly)
					getFormattedText(row, col, true, buffer);
				else
					getEntryText(row, col, true, buffer);
				text.append(buffer.chars, 0, buffer.length);
			}
			text.append("\r\n");
		}
		byte[] bytes = text.toString().getBytes(charset);
		sink.write(bytes, 0, bytes.length);
	}

	void updateColumnRange(int left, int right, boolean flag) throws F1Exception
	{
		m_colInfo.setFlag(left, right, flag);
		notifySheetChanged(false, true);
	}

	void setColFormat(int left, int right, boolean hidden, int inherit, CellStyle fmt, int wrap, boolean shrink, boolean locked) throws F1Exception
	{
		m_book.markChanged(false);
		m_colInfo.setFormat(left, right, hidden, false, inherit, fmt, wrap, shrink, locked);
	}

	public void setColOutlineCollapsed(int index, boolean collapsed) throws F1Exception
	{
		if(getColOutlineType(index) == 1)
			m_colInfo.setCollapsed(index, collapsed);
	}

	public void setColOutlineLevel(int left, int right, int level, boolean summary) throws F1Exception
	{
		m_colInfo.setOutlineLevel(left, right, level, summary);
		notifySheetChanged(false, true);
	}

	public void setColOutlineFlag(boolean right)
	{
		m_colInfo.setSummaryFlag(right);
		notifySheetChanged(false, true);
	}

	public void setColText(int index, String text) throws F1Exception
	{
		m_colText.setText(index, text);
		if(text == null)
			m_colText.shrink();
		notifySheetChanged(false, false);
	}

	public void setColWidthRange(int left, int right, int width, boolean refresh) throws F1Exception
	{
		m_colInfo.setSize(left, right, width, refresh, false);
		notifySheetChanged(false, true);
	}

	/**
	 * Offers the call to each book listener in order and stops at the first that returns true; the
	 * sheet itself changes nothing.
	 */
	public void setColWidthAuto(int left, int top, int bottom, int right, boolean hidden) throws F1Exception
	{
		int extensions = m_book.getBookListenerCount();
		for(int i = 0; i < extensions; i++)
		{
			if(m_book.getBookListener(i).setColumnWidthAuto(this, left, top, bottom, right, hidden))
				return;
		}
	}

	/**
	 * Takes the ranges out of every group first, then attaches fmts to them as one group, reusing
	 * an existing group with matching formats.
	 */
	public void setConditionalFormats(ConditionalFormat fmts[], Bounds bounds[])
	{
		clearRanges(bounds);
		applyConditionalFormats(null, fmts, bounds, null, BookImpl.sharedContext);
	}

	/**
	 * Runs the column table's autoFit for the column with false, then notifies the sheet.
	 */
	public void setColumnHidden(int index)
	{
		m_colInfo.autoFit(index, false);
		notifySheetChanged(false, true);
	}

	void setRowHeightAuto(int row, boolean textWrap)
	{
		m_rowInfo.autoFit(row, textWrap);
		notifySheetChanged(false, textWrap);
	}

	/**
	 * A sheet protected with a password cannot be changed through this overload; otherwise the
	 * flag is set and any password hash dropped.
	 */
	public void setEnableProtection(boolean protect)
	{
		if(m_enableProtection && m_protectionPassword != 0)
			return;

		m_enableProtection = protect;
		m_protectionPassword = 0;
		m_book.markChanged(true);
	}

	/**
	 * Hashes the password, first turned into bytes with the UI locale's code page, into a short; a
	 * null or empty password gives 0.
	 */
	public void setEnableProtection(boolean protect, String password) throws F1Exception
	{
		short ps = 0;

		if(password != null && password.length() > 0)
		{
			Group group = m_book.getGroup();
			TextConverter cp = Locale.s_localeInfoFactory.getTextConverter(Locale.getCodePage(group.getUILocale()));
			BaseFormat pw = new BaseFormat(password);
			// Two bytes per character is the buffer handed to the code page converter.
			byte cbuf[] = new byte[password.length() * 2];
			ps = PasswordHash.hashPassword(cbuf, cp.fromUnicode(cbuf, pw, 0, pw.length), false);
		}

		// While protected with a password, only the matching password may change the protection.
		if(m_enableProtection && m_protectionPassword != 0 && m_protectionPassword != ps)
			throw new F1Exception((short)64);

		m_enableProtection = protect;
		// Turning protection off clears the stored hash.
		m_protectionPassword = m_enableProtection ? ps : (short)0;
		m_book.markChanged(true);
	}

	/**
	 * Passes through the shared m_strFormatBuf with the group's locale info and no error reporter.
	 */
	public void setEntry(int row, int col, String arg) throws F1Exception
	{
		m_strFormatBuf.setText(arg);
		setEntryParsed(null, getBook().getGroup().getBasicLocaleInfo(), row, col, m_strFormatBuf);
	}

	public void setEntry(String id, String arg) throws F1Exception
	{
		resolveLookup(id);

		try
		{
			m_lookupSheet.setEntry(m_lookupRow, m_lookupCol, arg);
		}
		finally
		{
			clearLookupSheet();
		}
	}

	/**
	 * Uses the shared m_formulaParser and locale info made for 536870912, the same as getFormula,
	 * so text from getFormula reads back here.
	 */
	public void setFormula(int row, int col, String arg) throws F1Exception
	{
		m_formulaParser.setString(arg);

		FormatParser p = m_formulaParser;
		Group group = m_book.getGroup();
		setFormulaParsed(row, col, false, p, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912));
	}

	public void setFormulaWithInfo(int row, int col, String arg, BasicLocaleInfo lsd) throws F1Exception
	{
		setFormulaFromString(row, col, false, arg, lsd);
	}

	/**
	 * Parses p (flags 3, with 4 added for an array formula) before touching the cell, so a parse
	 * error leaves the cell as it was. An existing formula cell keeps its object and gets a new
	 * update id. Otherwise getOrCreateCell makes a formula cell in the row and column format.
	 */
	public void setFormulaParsed(int row, int col, boolean arrayFormula, FormatParser p, BasicLocaleInfo lsdDftFmt) throws F1Exception
	{
		Formula result = m_book.cache.getCalcEngine().parse(p, m_book, this, row, col, 3 | (arrayFormula ? 4 : 0), lsdDftFmt);
		Cell c = getCell(row, col);

		// Bit 0x2000 again marks a formula cell.
		if(c != null && (c.flags & 0x2000) != 0)
		{
			BookGroup updateCxt = m_book.relatedBooks;
			if(!updateCxt.initialized)
			{
				updateCxt.initialized = true;
				updateCxt.refCount++;
			}
			c.formatIndex = (char)updateCxt.refCount;
			m_book.invalidateRecalc();
		}
		else
			c = getOrCreateCell(row, col, false, true, false, true);

		c.setFormula(result);
		m_book.markChanged(false);
		beginUpdate();
		// With auto recalc on, the cell is computed before the rows are notified.
		if(m_book.autoRecalc)
			recalcCell(row, col);
		// The listeners hear of the new formula once its value is known.
		notifyRowRange(row, row, false, true);
	}

	public void setFormulaFromString(int row, int col, boolean arrayFormula, String arg, BasicLocaleInfo lsd) throws F1Exception
	{
		Group group = m_book.getGroup();
		FormatParser p = group.getStringParser(arg);
		setFormulaParsed(row, col, arrayFormula, p, lsd);
		group.release(p);
	}

	/**
	 * Recalculates every formula cell row by row, then the formulas of drawing objects through the
	 * book's shared cursor, then every conditional format group. With checkForInterrupt the
	 * group's checkForInterrupt runs once per stored row and once per object.
	 */
	void recalcAll(boolean checkForInterrupt) throws InterruptedException
	{
		Group group = m_book.getGroup();
		int rowCount = count;
		CellRow rows[] = this.rows;

		for(int i = 0; i < rowCount; i++)
		{
			CellRow row = rows[i];
			if(row != null)
			{
				if(checkForInterrupt)
					group.checkForInterrupt();

				int cols = row.count;
				Cell cells[] = row.cells;
				for(int j = 0; j < cols; j++)
				{
					Cell cell = cells[j];
					if(cell != null && (cell.flags & 0x2000) != 0)
						cell.recalc();
				}
			}
		}

		// The cursor belongs to the book and is shared with getObjectCursor.
		ObjectWriteCursor wc = m_book.sharedFormulas;
		if(wc.startRight(grObjects))
		{
			do
			{
				if(checkForInterrupt)
					group.checkForInterrupt();
				wc.current.recalcFormulas();
			} while(wc.advanceRight());
		}

		// Conditional format groups are recalculated last, after the cell values they may read.
		int n = m_confmts.count;
		while(n-- > 0)
			getConditionalFormat(n).recalc();
	}

	void resetRowHeight(int row, boolean update)
	{
		m_rowInfo.resetSize(row);
		if(update)
			notifySheetChanged(false, false);
	}

	void resetColWidth(int index, boolean update)
	{
		m_colInfo.resetSize(index);
		if(update)
			notifySheetChanged(false, false);
	}

	/**
	 * Accepts 0, or 1 and 2; a nonzero state needs another sheet in state 0, searched from the
	 * last sheet.
	 */
	public void setHiddenState(short state) throws F1Exception
	{
		if(m_hiddenState == state)
			return;

		if(state != 0)
		{
			if(state != 1 && state != 2)
				throw new F1Exception((short)2);

			// At least one other sheet must stay visible
			int sheetIndex = m_book.getSheetCount();
			SheetImpl sheet;
			do
			{
				if(sheetIndex-- == 0)
					throw new F1Exception((short)56);
				sheet = m_book.sheets[sheetIndex];
			} while(sheet == this || sheet.getHiddenState() != 0);
		}

		m_hiddenState = state;
		m_book.bookViewInfo.validateSelection(); // before the views hear of it, so they find a shown active tab
		notifySheetChanged(false, false);
	}

	/**
	 * Type 3 holds a logical as the number 1.0 or 0.0.
	 */
	public void setLogical(int row, int col, boolean num) throws F1Exception
	{
		CellValue c = getOrCreateCell(row, col, false, true, true, false);
		c.type = 3;
		c.number = (num ? 1.0D : 0.0D);
	}

	public void setLotusEvaluation(boolean m)
	{
		if(lotusEvaluation != m)
		{
			lotusEvaluation = m;
			m_book.markChanged(true);
			endUpdate();
		}
	}

	/**
	 * Refuses a name another sheet already has, compared case-sensitively with equals and skipping
	 * sheets with a null name.
	 */
	public void setName(String name) throws F1Exception
	{
		BookImpl book = m_book;
		int sheetIndex = book.getSheetCount();
		for(;;)
		{
			if(sheetIndex-- > 0)
			{
				SheetImpl sheet = book.sheets[sheetIndex];
				if(sheet == this)
					continue;
				if(sheet.getName() == null)
					continue;
				if(sheet.getName().equals(name))
					throw new F1Exception((short)50);
				continue;
			}
			break;
		}
		setNameInternal(name, true, true);
	}

	/**
	 * Does nothing when the name is unchanged, null included. Otherwise the book is notified with
	 * flag 32, and rebuildMenu also runs flushUpdates and beginUpdate.
	 */
	void setNameInternal(String name, boolean refreshGrid, boolean rebuildMenu)
	{
		if((this.name == null) == (name == null) && (name == null || name.equals(this.name)))
			return;

		this.name = name;

		if(refreshGrid)
		{
			m_book.markChanged(false);
			m_book.notifyChanged(4, 32, index, 0x3fffffff, 32767, index, -2, -2);

			if(rebuildMenu)
			{
				flushUpdates();
				beginUpdate();
			}
		}
	}

	/**
	 * Rounds to the displayed precision when the book asks for it.
	 */
	public void setNumber(int row, int col, double num) throws F1Exception
	{
		Cell c = getOrCreateCell(row, col, false, true, true, false);
		c.type = 1;
		c.number = num;
		if(m_book.isPrecisionAsDisplayed())
			c.format.numberFormat.round(m_book.getGroup(), c);
	}

	/**
	 * Keeps rows and items the same array, both indexed by row.
	 */
	protected void setStorage(Obj storage[])
	{
		super.items = storage;
		rows = (CellRow[])storage;
	}

	/**
	 * Replaces the whole row object; index must be inside the row array.
	 */
	void setRow(int index, CellRow row)
	{
		rows[index] = row;
	}

	public void setRowHeightRange(int top, int bottom, int height, boolean hidden, boolean gapFill) throws F1Exception
	{
		m_rowInfo.setSize(top, bottom, height, hidden, gapFill);
		notifySheetChanged(false, gapFill);
	}

	public void setRowFlag(int top, int bottom, boolean flag) throws F1Exception
	{
		m_rowInfo.setFlag(top, bottom, flag);
		notifySheetChanged(false, !flag);
	}

	void setRowFormat(int top, int bottom, boolean hidden, boolean lotus, int inherit, CellStyle fmt, int wrap, boolean shrink, boolean locked) throws F1Exception
	{
		m_book.markChanged(false);
		m_rowInfo.setFormat(top, bottom, hidden, lotus, inherit, fmt, wrap, shrink, locked);
	}

	public void setRowOutlineCollapsed(int index, boolean collapsed) throws F1Exception
	{
		if(getRowOutlineType(index) == 1)
			m_rowInfo.setCollapsed(index, collapsed);
	}

	public void setRowOutlineLevel(int top, int bottom, int level, boolean summary) throws F1Exception
	{
		m_rowInfo.setOutlineLevel(top, bottom, level, summary);
		notifySheetChanged(false, true);
	}

	public void setRowOutlineSummary(boolean bottom)
	{
		m_rowInfo.setSummaryFlag(bottom);
		notifySheetChanged(false, true);
	}

	public void setRowText(int index, String text) throws F1Exception
	{
		m_rowText.setText(index, text);
		if(text == null)
			m_rowText.shrink();
		notifyRow(index, true, false);
	}

	public void setSheetType(short type)
	{
		sheetType = type;
	}

	/**
	 * Text longer than 32767 characters is refused before a cell is created.
	 */
	public void setTextBuffer(int row, int col, BaseFormat buf) throws F1Exception
	{
		if(buf.length > 32767)
			throw new F1Exception((short)25);
		getOrCreateCell(row, col, false, true, true, false).setText(buf);
	}

	public void setText(int row, int col, String arg) throws F1Exception
	{
		getOrCreateCell(row, col, false, true, true, false).setText(arg);
	}

	public void setTopLeftText(String text)
	{
		m_topLeftText = text;
		notifySheetChanged(false, false);
	}

	public void setRangeFormat(Bounds range, FormatOptions of) throws F1Exception
	{
		new CellFormatter(this, range, of).run(false);
	}

	public void setViewInfo(SheetSettings toopts)
	{
		viewSettings.copyFrom(toopts);
		m_book.markChanged(false);
	}

	public void shrink()
	{
		super.shrink();
		m_rowText.shrink();
		m_colText.shrink();
	}

	/** Trims the rows top to bottom after cells were taken out of them; an empty row goes. */
	void compactRows(int top, int bottom)
	{
		if(bottom > count - 1)
			bottom = count - 1;

		while(top <= bottom)
			trimAt(top++);

		super.shrink();
	}

	public void sort(int startRow, int startCol, int endRow, int endCol, boolean sortOnRows, int cols[]) throws F1Exception
	{
		sortRange(startRow, startCol, endRow, endCol, sortOnRows, cols, cols.length);
	}

	/**
	 * Sorts the rows (sortOnRows) or columns of an area by a 1-based key list, negative keys
	 * descending. compareRows reads the key list from the sort fields, which finally clears.
	 * Merged cells and array formulas in the area are refused, and formulas in key positions are
	 * recalculated first. mergeSortKeys orders m_sortIndex; each line of cells is then rearranged
	 * so position indexpos + c gets the line that was at m_sortIndex[c]. Moved cells get new
	 * positions and the update id.
	 */
	public void sortRange(int startRow, int startCol, int endRow, int endCol, boolean sortOnRows, int sortKeyList[], int sortKeyLength) throws F1Exception
	{
		m_sortCount = sortKeyLength;
		if(sortKeyLength <= 0)
			return;

		m_sortLevels = sortKeyList;
		Bounds sortArea = new Bounds(startRow, startCol, endRow, endCol);
		m_sortRange = sortArea;
		m_sortRowOriented = sortOnRows;
		// A whole-row area is cut to the used columns, kept wide enough to reach the largest key.
		boolean isSheet = sortArea.isEntireRows();
		int maxRef = sortOnRows ? sortArea.getColCount() : sortArea.getRowCount();
		int maxKey = 1;

		for(int level = 0; level < sortKeyLength; ++level)
		{
			int key = sortKeyList[level];
			if(key < 0)
				key = -key;
			if(key > maxKey)
				maxKey = key;
			// Example: sorting rows of a 4-column area accepts keys 1 to 4 and -1 to -4; 0 is
			// refused.
			if(key < 1 || key > maxRef)
				throw new F1Exception((short)2);
		}

		if(isSheet)
		{
			Bounds sheetBounds = new Bounds();
			extendRangeToData(sheetBounds);
			if(sortOnRows && (maxKey - 1) > sheetBounds.lastCol)
				sheetBounds.setCol2(maxKey - 1);
			sortArea.setCol2(sheetBounds.lastCol);
		}

		// A whole-column area is cut to the stored rows, kept tall enough to reach the largest
		// key.
		if(sortArea.isEntireCols())
		{
			int rowsMax = count - 1;

			if(!sortOnRows && (maxKey - 1) > rowsMax)
				rowsMax = maxKey - 1;
			sortArea.setRow2(rowsMax);
		}

		// Merged cells and array formulas cannot be sorted; formulas in key cells need a recalc first
		boolean hasKeyFormulas = false;
		RangeScan ocf = new RangeScan(this, sortArea);
		if(ocf.first())
		{
			do
			{
				if(ocf.cell.format.merged)
					throw new F1Exception((short)62);
				if((ocf.cell.flags & 0x2000) != 0)
				{
					if(ocf.cell.isArray())
						throw new F1Exception((short)63);

					if(!hasKeyFormulas)
					{
						// topLevel is the 1-based key number of the formula cell's column (or row)
						// within the area.
						int topLevel = (sortOnRows ? ocf.col - startCol : ocf.row - startRow) + 1;

						for(int level = 0; level < sortKeyLength; ++level)
							if(Math.abs(sortKeyList[level]) == topLevel)
							{
								hasKeyFormulas = true;
								break;
							}
					}
				}
			}
			while(ocf.next());
		}

		if(hasKeyFormulas)
			m_book.recalcIfNeeded(true);

		int len = sortOnRows ? sortArea.getRowCount() : sortArea.getColCount();

		try
		{
			// m_sortIndex maps each sorted position to the line that came from there.
			m_sortIndex = new int[len];
			Cell neighbors[] = new Cell[len];
			ensureRows(sortArea.lastRow);

			// Every row of the area is created and grown to the last column, so the slot writes
			// below have room.
			for(int row = sortArea.firstRow; row <= sortArea.lastRow; row++)
				getOrCreateRow(row).growTo(sortArea.lastCol);

			int indexpos = sortOnRows ? sortArea.firstRow : sortArea.firstCol;
			for(int i = 0; i < len; i++)
				m_sortIndex[i] = indexpos + i;

			if(len > 1)
				mergeSortKeys(m_sortIndex.clone(), m_sortIndex, 0, len);

			BookGroup grp = m_book.relatedBooks;
			if(!grp.initialized)
			{
				grp.initialized = true;
				grp.refCount++;
			}

			int updateId = grp.refCount;

			boolean positionalChange = false;
			boolean formulasSeen = false;
			// markSheetsDirty is set when lastIndex is 1 or less.
			boolean markSheetsDirty = grp.lastIndex > 1 ? false : true;
			int c;
			if(sortOnRows)
			{
				for(int col = sortArea.firstCol; col <= sortArea.lastCol; col++)
				{
					// All cells of the column are read before any is written, so moving one cell
					// cannot overwrite another not yet read.
					for(c = 0; c < len; c++)
						neighbors[c] = getCell(m_sortIndex[c], col);

					// Only the last column also shrinks rows that lost a cell, after every earlier
					// column has been written.
					if(col < sortArea.lastCol)
					{
						for(c = 0; c < len; c++)
						{
							// Lines already in place are skipped.
							if(indexpos + c == m_sortIndex[c])
								continue;

							Cell ci = neighbors[c];

							if(ci != null)
							{
								// A moved cell with an id of 1 or less sets formulasSeen; moving
								// an empty slot counts as a positional change.
								if(ci.formatIndex <= 1) formulasSeen = true;
								ci.setPosition(indexpos + c, col);
								ci.formatIndex = (char)updateId;
							}
							else
							{
								positionalChange = true;
								formulasSeen |= markSheetsDirty;
							}
							setCell(indexpos + c, col, ci);
						}
					}
					else
					{
						for(c = 0; c < len; c++)
						{
							if(indexpos + c == m_sortIndex[c])
								continue;

							Cell ci = neighbors[c];

							if(ci != null)
							{
								if(ci.formatIndex <= 1) formulasSeen = true;
								ci.setPosition(indexpos + c, col);
								ci.formatIndex = (char)updateId;
							}
							else
							{
								positionalChange = true;
								formulasSeen |= markSheetsDirty;
							}
							setCell(indexpos + c, col, ci);

							if(ci == null)
							{
								int r = indexpos + c;
								(r < count ? rows[r] : null).shrink();
							}
						}
					}
				}
			}
			else
			{
				for(int row = sortArea.firstRow; row <= sortArea.lastRow; row++)
				{
					CellRow rr = row < count ? rows[row] : null;

					for(c = 0; c < len; c++)
					{
						int oldc = m_sortIndex[c];
						neighbors[c] = oldc < rr.count ? rr.cells[oldc] : null;
					}

					for(c = 0; c < len; c++)
					{
						if(indexpos + c == m_sortIndex[c])
							continue;

						Cell ci = neighbors[c];

						if(ci != null)
						{
							if(ci.formatIndex <= 1) formulasSeen = true;
							ci.setPosition(row, indexpos + c);
							ci.formatIndex = (char)updateId;
						}
						else
						{
							positionalChange = true;
							formulasSeen |= markSheetsDirty;
						}
						rr.set(indexpos + c, ci);
					}
					rr.shrink();
				}
			}
			super.shrink();
			beginUpdate(); // the moved formulas are evaluated again where they now stand

			notifyRowRange(sortArea.firstRow, sortArea.lastRow, false, true);
			// formulasSeen sets fullRecalc on the group.
			if(formulasSeen)
				grp.fullRecalc = true;
			// A positional change moves lastIndex to the current id.
			if(positionalChange)
			{
				if(!grp.initialized)
				{
					grp.initialized = true;
					grp.refCount++;
				}
				grp.lastIndex = grp.refCount;
			}
		}
		catch(OutOfMemoryError e)
		{
			// Running out of memory mid-sort forces a recalc before the error goes on.
			m_book.forceRecalc();
			throw e;
		}
		finally
		{
			// The sort fields are cleared whether the sort finished or threw.
			m_sortRange = null;
			m_sortLevels = null;
			m_sortIndex = null;
		}
	}

	public BaseFormat unparseFormula(Cell cell, int row, int col, BasicLocaleInfo lsdDftFmt)
	{
		return m_book.cache.getCalcEngine().unparse(cell.getFormula(), m_book, this, row, col, lsdDftFmt);
	}

	/**
	 * Notifies the rows of each rectangle without marking them dirty; the rectangles' bottom edge
	 * is exclusive, hence the -1.
	 */
	void repaintConditionalFormat(ConditionalFormatGroup stats)
	{
		int n = stats.ranges.size();
		while(n-- > 0)
		{
			Insets2 r = stats.ranges.get(n);
			notifyRowRange(r.top, r.bottom - 1, false, false);
		}
	}

	void notifyGRObject(GRObject obj, boolean offgrid, boolean offset)
	{
		m_book.markChanged(false);
		m_book.invalidateObject2(obj, offgrid, offset);
	}

	void repaintSheet()
	{
		m_book.invalidateSheetObjects(this, true, false);
	}

	void notifyRow(int row, boolean refreshGrid, boolean dirtyCells)
	{
		notifyRowRange(row, row, refreshGrid, dirtyCells);
	}

	/**
	 * dirtyCells widens the dirty row span and refreshGrid adds flag 0x10; the change covers
	 * columns 0 to 32767 of rows top to bottom.
	 */
	public void notifyRange(int top, int bottom, int action, int flags, boolean refreshGrid, boolean dirtyCells)
	{
		if(dirtyCells)
			updateDirtyRange(top, bottom);

		m_book.markChanged(false);
		if(refreshGrid)
			flags |= 0x10;
		m_book.notifyChanged(action, flags, index, top, 0, index, bottom, 32767);
	}

	/**
	 * Action 32 with flags 3 for a span of rows.
	 */
	public void notifyRowRange(int top, int bottom, boolean refreshGrid, boolean dirtyCells)
	{
		notifyRange(top, bottom, 32, 3, refreshGrid, dirtyCells);
	}

	// Writes the range as tab separated text, either into buf or, when buf is null, encoded into out
	public void writeCellText(int top, int left, int bottom, int right, boolean formatText, ByteSink out, BaseFormat buf, short textCode) throws Exception
	{
		// With buf given, cells go into it with '\t' between them and '\n' after each row.
		// Otherwise they are encoded for textCode (0 meaning the default locale's code page) and
		// written to out, each row ending with CR LF. formatText writes the displayed text, else
		// the number format's output.
		TextConverter cp = buf == null
				? Locale.s_localeInfoFactory.getTextConverter(textCode == 0
				? Locale.getCodePage(Locale.s_localeInfoFactory.getDefault()) : textCode) : null;

		Bounds range = new Bounds(top, left, bottom, right);
		FormatBuffer ustrf = new FormatBuffer();
		byte cbuf[] = new byte[48];
		boolean entireRows = range.isEntireRows();
		boolean entireCols = range.isEntireCols();

		// Rows are read only up to the last stored row.
		int lastRow = count - 1;
		if(lastRow > range.lastRow)
			lastRow = range.lastRow;

		if(entireRows)
		{
			if(!entireCols)
			{
				range.setCols(0, -1);
				for(int row = range.firstRow; row <= lastRow; row++)
				{
					ObjArray r = row < count ? rows[row] : null;
					if(r != null)
					{
						int rcmax = r.count - 1;
						if(rcmax > range.lastCol)
							range.setCol2(rcmax);
					}
				}
			}
			else
				extendRangeToData(range);
		}
		else if(entireCols)
		{
			// Drop trailing rows without cells in the range
			for(; lastRow > range.firstRow; lastRow--)
			{
				int row = lastRow;
				CellRow sr = row < count ? rows[row] : null;
				if(sr != null)
				{
					Cell r = null;
					for(int col = range.firstCol; col <= range.lastCol && (r = col < sr.count ? sr.cells[col] : null) == null; col++) { }
					if(r != null)
						break;
				}
			}

			range.setRow2(lastRow);
		}

		// An empty range becomes (0,0,-1,-1), so no row is written.
		if(range.isEmpty())
			range.set(0, 0, -1, -1);

		// Converting zero characters can still give bytes, which go out first. A negative count
		// means cbuf is too small, and a call with null gives the size needed.
		int ansCode = cp != null ? cp.fromUnicode(cbuf, ustrf, 0, 0) : 0;

		if(ansCode < 0)
		{
			cbuf = new byte[cp.fromUnicode(null, ustrf, 0, 0)];
			ansCode = cp.fromUnicode(cbuf, ustrf, 0, 0);
		}

		if(ansCode > 0)
			out.write(cbuf, 0, ansCode);

		for(int row = range.firstRow; row <= range.lastRow; row++)
		{
			CellRow sr = row < count ? rows[row] : null;
			int col = range.firstCol;
			while(true)
			{
				if(sr != null)
				{
					Cell r = col < sr.count ? sr.cells[col] : null;

					if(r != null)
					{
						if(formatText)
							r.formatInto((BaseFormat)ustrf, m_book.getGroup());
						else
							r.format.numberFormat.format(m_book.getGroup(), r, ustrf);

						if(buf != null)
						{
							buf.ensureCapacity(ustrf.length);
							BaseFormat text = ustrf;
							char chars[] = text.chars;
							int len = text.length;
							buf.ensureCapacity(len);
							Obj.arraycopy(chars, 0, buf.chars, buf.length, len);
							buf.length += len;
						}
						else
						{
							int len = ustrf.length;
							int ccnt = cp.continueFromUnicode(cbuf, ustrf, 0, len);
							if(ccnt < 0)
							{
								cbuf = new byte[cp.continueFromUnicode(null, ustrf, 0, len)];
								ccnt = cp.continueFromUnicode(cbuf, ustrf, 0, len);
							}
							out.write(cbuf, 0, ccnt);
						}
					}
				}

				// Tabs go between columns only, not after the last one.
				if(col == range.lastCol)
					break;
				col++;

				// Buffer output adds the tab as a character; stream output encodes it through the
				// converter.
				if(buf != null)
				{
					buf.ensureCapacity(1);
					buf.chars[buf.length++] = '\t';
					continue;
				}

				ustrf.clear();
				ustrf.ensureCapacity(1);
				ustrf.chars[ustrf.length++] = '\t';
				out.write(cbuf, 0, cp.continueFromUnicode(cbuf, ustrf, 0, 1));
			}

			if(buf != null)
			{
				buf.ensureCapacity(1);
				buf.chars[buf.length++] = '\n';
			}
			else
			{
				ustrf.clear();
				ustrf.ensureCapacity(1);
				ustrf.chars[ustrf.length++] = '\r';
				ustrf.ensureCapacity(1);
				ustrf.chars[ustrf.length++] = '\n';
				out.write(cbuf, 0, cp.continueFromUnicode(cbuf, ustrf, 0, 2));
			}
		}
	}

	/**
	 * Also scratch for getActiveRange and the getLastRow, getLastCol, getLastDataRow and
	 * getLastDataCol getters, which overwrite it.
	 */
	public Bounds selection = new Bounds();
	/**
	 * Shared text buffer of getEntry, getText, getFormattedText, getFormattedValue and setEntry;
	 * its contents last only until the next such call.
	 */
	public FormatBuffer m_strFormatBuf = new FormatBuffer();
	public FormatParser m_formulaParser;
	public boolean lotusEvaluation;
	public BookImpl m_book;
	/**
	 * Same array as ObjArray's items; setStorage keeps them together.
	 */
	public CellRow rows[];
	int index;
	boolean m_enableProtection;
	/**
	 * Short hash from PasswordHash; 0 means no password.
	 */
	short m_protectionPassword;
	/**
	 * Span of rows marked dirty by updateDirtyRange.
	 */
	int m_dirtyRowMin;
	int m_dirtyRowMax;
	CellStyle m_defaultFormat;
	CellStyle m_colFormat;
	CellStyle m_rowFormat;
	short m_hiddenState;
	public short sheetType;
	int m_pendingRecalcRow;
	int m_pendingRecalcCol;
	String m_topLeftText;
	TextStore m_rowText;
	TextStore m_colText;
	String name;
	ColumnTable m_rowInfo;
	ColumnTable m_colInfo;
	public ObjectCollection grObjects;
	/**
	 * Rectangles that copyRangeTo adds for merged source cells and findRangeContaining looks up
	 * for cells whose format is merged; shiftRange moves them and removeRangesIn drops them.
	 */
	ObjArray m_recalcRanges;
	ObjArray m_confmts;
	DataRangeCollection m_dataRangeCollection;
	SheetSettings viewSettings;
	SheetSettings2 printSettings;
	/**
	 * Per-slot scratch formats of getFormatAt, with the pair each was last built from.
	 */
	CellStyle m_fmt[];
	CellStyle m_oldfmt[];
	CellStyle m_oldSrc[];
	/**
	 * Sort state read by compareRows, set by sortRange and cleared in its finally.
	 */
	Bounds m_sortRange;
	boolean m_sortRowOriented;
	int m_sortLevels[];
	int m_sortIndex[];
	int m_sortCount;
	/**
	 * A cell set aside by getOrCreateCell so setEntryParsed can restore it when validation fails.
	 */
	private Cell m_savedCell;
	short parseResult[] = new short[1];
	/**
	 * copySourceRange holds the destination area of the running copy and copyDestRange the source
	 * area, as copyRange and copyRangeTo set them; computeCopyRange reads both.
	 */
	private Bounds copySourceRange = new Bounds();
	private Bounds copyDestRange = new Bounds();
	boolean m_bSuppressUpdates;
	/**
	 * Target of resolveLookup, used by getEntry(String) and setEntry(String, String) and cleared
	 * in their finally.
	 */
	SheetImpl m_lookupSheet;
	int m_lookupRow;
	int m_lookupCol;
	/**
	 * Null whenever the sheet has no hyperlinks.
	 */
	private HyperlinkList m_hyperlinks;
	/** Where the sheet's records start in the stream, and where its BOUNDSHEET record is (saving). */
	int streamOffset;
	int pendingCount;
}
