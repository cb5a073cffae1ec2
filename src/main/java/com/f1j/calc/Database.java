/*
 * Runs spreadsheet database queries over three ranges. The database range's first row holds field
 * names. The criteria range's first row names fields and its later rows hold conditions. The
 * extract range's first row names the columns to fill. The set* methods parse range strings into
 * RangeLists and remember their sheets. extract then calls fillExtract to build the criteria grid,
 * findMatchingRows to list matching database rows in matchRows, and extractRows to copy the named
 * fields for those rows. computeAggregate reads the matchRows and matchCount left by
 * findMatchingRows and gathers counts, sum, extremes, sum of squares and product for one database
 * column.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.Cell;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.DataBase;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.StringComparator;

public class Database implements DataBase {

	//A persistent reference to the database sheet.
	SheetImpl databaseSheet = null;
	//A persistent reference to the criteria sheet.
	SheetImpl criteriaSheet = null;
	//A persistent reference to the extract sheet.
	SheetImpl extractSheet = null;

	// The range reference string for the database.
	String databaseRange = null;
	// The range reference string for the criteria.
	String criteriaRange = null;
	// The range reference string for the extract range.
	String extractRange = null;

	// A RangeList instance of the parsed database range.
	RangeList databaseRef = new RangeList();
	// A RangeList instance of the parsed criteria range.
	RangeList criteriaRef = new RangeList();
	// A RangeList instance of the parsed extract range.
	RangeList extractRef = new RangeList();

	// The cached criteria grid, one row per criteria row.
	Criteria[][] cells = null;

	/**
	 * Reused for every copyRangeTo call in extractRows, so no Bounds is allocated per run.
	 */
	Bounds sourceRange;
	Bounds targetRange;
	/**
	 * Number of criteria rows filled by the last fillExtract, excluding the header row.
	 */
	int criteriaRowCount = 0;
	/**
	 * Allocated size of the cells grid; it only grows.
	 */
	int cacheRows = 0;
	int cacheCols = 0;

	/**
	 * Database row numbers of matches, filled from index 0 to matchCount; the array is reallocated
	 * only when a larger database needs more room.
	 */
	int[] matchRows = null;
	int matchCapacity = 0;
	int matchCount;

	/**
	 * Per extract column, the database column it maps to, or -1; colRunLengths holds the length of
	 * the consecutive run starting at that slot, or 0.
	 */
	int[] matchCols = null;
	int colCapacity = 0;
	int[] colRunLengths = null;

	/**
	 * Aggregates rebuilt by computeAggregate on every call.
	 */
	double numericCount;
	double countFlagged;
	double countAll;
	double maxValue;
	double minValue;
	double sumAll;
	double sumNumeric;
	double sumSquares;
	double product;

	/**
	 * Absolute sheet column being aggregated, after a 1-based field number or a field name has
	 * been resolved.
	 */
	int aggregateColumn;
	CellValue firstValueCell;

	/**
	 * Match count from the last extract.
	 */
	int rowsSelected;
	StringComparator[] comparators;

	int savedIndex;
	CalcContext context;

    public Database() {
        sourceRange = new Bounds();
        targetRange = new Bounds();
        firstValueCell = new CellValue();
    }

    Database(CalcContext calcctx) {
        this();
        context = calcctx;
    }

    // Scan database rows and find those matching the criteria.
    void findMatchingRows() {
        Bounds bounds = databaseRef.get(0);
        SheetImpl sheet = databaseRef.sheet;
        int row = bounds.firstRow;
        int lastRow = bounds.lastRow;
        int col = bounds.firstCol;
        // Excludes the header row, so the array fits exactly the data rows.
        int rowCount = lastRow - row;
        matchCount = 0;

        if (rowCount > matchCapacity) {
            matchRows = new int[rowCount];
            matchCapacity = rowCount;
        }
        // Header row skipped. A row matches when any criteria row matches, and a criteria row
        // matches when all its entries do, up to the entry whose opType is -1. For example,
        // criteria rows {Region East} and {Sales > 100} keep rows that are East or have Sales
        // above 100. With no criteria rows nothing matches.
        for (int rowIndex = row + 1; rowIndex <= lastRow; rowIndex++) {
            boolean matched = false;
            for (int criteriaIndex = 0; !matched && criteriaIndex < criteriaRowCount; criteriaIndex++) {
                matched = true;
                int fieldIndex = 0;
                Criteria cr[] = cells[criteriaIndex];
                while (matched && cr[fieldIndex].opType != -1) {
                	matched = cr[fieldIndex].matchesCell((short) rowIndex, (short) col, sheet);
                    fieldIndex++;
                }
                if (matched) {
                    // break ends the criteria loop once the row is recorded, so a row is stored
                    // only once even if several criteria rows match.
                    matchRows[matchCount++] = rowIndex;
                    break;
                }
            }
        }
    }


    void extractRows() throws F1Exception {
        Bounds bounds = databaseRef.get(0);
        SheetImpl dbSheet = databaseRef.sheet;
        Bounds extractBounds = extractRef.get(0);
        SheetImpl extractSheet = extractRef.sheet;
        int extractRow = extractBounds.firstRow;
        int extractRowEnd = extractBounds.lastRow;
        int extractColStart = extractBounds.firstCol;
        int extractColEnd = extractBounds.lastCol;
        // Inclusive column count, e.g. columns 2..5 give 4.
        int extractColCount = (extractColEnd + 1) - extractColStart;
        // A single-row extract range (header only) is treated as running down to row 1073741823.
        if (extractRowEnd == extractRow)
            extractRowEnd = 1073741823;
        // Clears everything below the extract header before new rows are written.
        extractSheet.clearRange(extractRow + 1, extractColStart, extractRowEnd, extractColEnd, false, (short) 0, (short) 3, false);
        if (extractColCount > colCapacity) {
            matchCols = new int[extractColCount];
            colRunLengths = new int[extractColCount];
            colCapacity = extractColCount;
        }
        int slot = 0;
        // Each text header in the extract row is looked up among the database headers; non-text or
        // unmatched headers map to -1.
        for (int colIndex = extractColStart; colIndex <= extractColEnd; slot++, colIndex++) {
            CellValue val = extractSheet.getCell(extractRow, colIndex);
            if (val != null && val.type == 2)
                matchCols[slot] = findFirstMatch(val.text, dbSheet, bounds);
            else
                matchCols[slot] = -1;
        }
        // Group adjacent extract columns that map to consecutive database columns into runs.
        int consecutiveStart = 0;
        // Collapse adjacent mappings into runs. For matchCols [3,4,-1,7], the result is
        // colRunLengths [2,0,0,1]: slot 0 covers database columns 3-4, and slot 3 covers column 7.
        // Slots that are inside a run or unmatched get length 0 and are skipped when copying.
        for (int fieldIndex = 0; fieldIndex < extractColCount; fieldIndex++) {
            if (fieldIndex == consecutiveStart) {
                if (matchCols[fieldIndex] == -1)
                    colRunLengths[consecutiveStart] = 0;
                else
                    colRunLengths[consecutiveStart] = 1;
                continue;
            }
            // The previous slot's original value is still intact here, so chains like 3,4,5 keep
            // growing the same run.
            if (matchCols[fieldIndex] >= 0 && matchCols[fieldIndex - 1] >= 0 && matchCols[fieldIndex] == matchCols[fieldIndex - 1] + 1) {
                colRunLengths[consecutiveStart]++;
                colRunLengths[fieldIndex] = 0;
                continue;
            }
            if (matchCols[fieldIndex] == -1) {
                consecutiveStart++;
                while (consecutiveStart <= fieldIndex) {
                    colRunLengths[consecutiveStart] = 0;
                    matchCols[consecutiveStart] = -1;
                    consecutiveStart++;
                }
            } else {
                consecutiveStart++;
                while (consecutiveStart < fieldIndex) {
                    colRunLengths[consecutiveStart] = 0;
                    matchCols[consecutiveStart] = -1;
                    consecutiveStart++;
                }
                colRunLengths[consecutiveStart] = 1;
            }
        }
        // Extract row for the last match; rows are filled from the bottom up.
        int extractRowOffset = extractRow + matchCount;
        int remainingRows = matchCount;

        // Matches that would pass the last extract row are dropped. For example, header row 10,
        // last row 14 and 7 matches: the offset is 17, so 4 rows remain and matches 0-3 go to rows
        // 11-14.
        if (extractRowOffset > extractRowEnd) {
            remainingRows -= extractRowOffset - extractRowEnd;
            extractRowOffset = extractRowEnd;
        }

        while (remainingRows-- > 0) {

            // Columns are walked from right to left, so colPos stays equal to extractColStart plus
            // cr.
            int colPos = extractColEnd;
            int cr = extractColCount;

            while (cr-- > 0) {
                if (colRunLengths[cr] > 0) {
                	sourceRange.set(extractRowOffset, colPos, extractRowOffset, colPos + colRunLengths[cr] - 1);
                    targetRange.set(matchRows[remainingRows], matchCols[cr], matchRows[remainingRows], matchCols[cr] + colRunLengths[cr] - 1);
                    // Each run pairs one extract row with the matched database row over the run's
                    // width.
                    extractSheet.copyRangeTo(sourceRange, dbSheet, targetRange, null, (short) 0, false, (short) 6);
                }
                colPos--;
            }
            extractRowOffset--;
        }

        if (extractRowOffset > extractRowEnd)
            throw new F1Exception((short) 28);
        // Counts every match, including any that did not fit in the extract range.
        rowsSelected = matchCount;
    }

    public void extract() throws F1Exception {
        // All three ranges must be set and belong to the same non-null group.
        if (databaseSheet == null || criteriaSheet == null || extractSheet == null || databaseSheet.m_book.getGroup() == null || databaseSheet.m_book.getGroup() != criteriaSheet.m_book.getGroup() || databaseSheet.m_book.getGroup() != extractSheet.m_book.getGroup())
            throw new F1Exception((short) 2);
        // savedIndex is restored in finally, so it ends unchanged even when a step throws.
        int i = savedIndex;
        try {
            // Order matters: the criteria grid must exist before rows are matched, and matchRows
            // must be filled before extracting. false makes every criteria header required to name
            // a database field.
            fillExtract(false);
            findMatchingRows();
            extractRows();
        } finally {
            savedIndex = i;
        }
    }

    public int getCountLastRowsSelected() {
        return rowsSelected;
    }

    public String getCriteriaRange() {
        return criteriaRange;
    }

    public String getDatabaseRange() {
        return databaseRange;
    }

    public String getExtractRange() {
        return extractRange;
    }


    RangeList evaluateRange(Sheet sheet, String rangeExpr, BasicLocaleInfo info) throws F1Exception {
        if (!(sheet instanceof SheetImpl))
            throw new F1Exception((short) 1);
        // The expression is evaluated against the sheet at row 0, column 0; the resulting ranges
        // must be collectable and lie on the same book.
        CellRange cellrange = ((SheetImpl) sheet).m_book.getCalcEngine().evaluate(rangeExpr, (SheetImpl) sheet, 0, 0, false, info);

        RangeList rangelist = new RangeList();

        if (!cellrange.collectRanges(rangelist) || rangelist.sheet == null || rangelist.sheet.getBook() != sheet.getBook())
            throw new F1Exception((short) 7);

        return rangelist;
    }

    void ensureCache(int rows, int cols) {

    	// New rows get the wider of the requested and existing widths, so they never end up
    	// narrower than rows already cached.
    	int maxColCount = Math.max(cols, cacheCols);

        if (rows > cacheRows) {
            // For example, a 2x3 cache asked for (4,5) first gains rows 2-3 with 5 entries each,
            // then rows 0-1 are widened from 3 to 5.
            Criteria newCells[][] = new Criteria[rows][];
            if (cacheRows > 0) {
                System.arraycopy(cells, 0, newCells, 0, cacheRows);
            }
            for (int i = cacheRows; i < rows; i++) {
                Criteria[] cr = new Criteria[maxColCount];
                newCells[i] = cr;
                for (int j = 0; j < maxColCount; j++) {
                    cr[j] = new Criteria(this, databaseSheet.m_book.getGroup());
                }
            }

            cells = newCells;
        }

        if (cols > cacheCols) {
            // cacheRows still holds the old row count here, so only rows that existed before this
            // call are widened; the rows added above are already wide enough.
            for (int i = 0; i < cacheRows; i++) {
                Criteria[] cr = new Criteria[cols];
                if (cacheCols > 0) {
                    System.arraycopy(cells[i], 0, cr, 0, cacheCols);
                }
                for (int j = cacheCols; j < cols; j++) {
                    cr[j] = new Criteria(this, databaseSheet.m_book.getGroup());
                }

                cells[i] = cr;
            }

            cacheCols = cols;
        }

        // Updated last because the widening loop above depends on the old value.
        if (rows > cacheRows)
            cacheRows = rows;
    }

    // Returns the column whose header cell matches the given name, or -1.
    int findFirstMatch(BaseFormat baseformat, SheetImpl sheet, Bounds bounds) {
        // Searches the header row (bounds.firstRow) from left to right and returns the first text
        // cell that compareText reports equal, as an absolute column.
        int rowIndex = bounds.firstRow;
        int colEnd = bounds.lastCol;
        int colIndex = bounds.firstCol;

        while (colIndex <= colEnd) {
            CellValue val = sheet.getCell(rowIndex, colIndex);
            if (val != null && val.type == 2 && baseformat.compareText(sheet.getBook().getGroup(), val.text) == 0) {
                return colIndex;
            }
            colIndex++;
        }
        return -1;
    }

    void computeAggregate(CalcContext calcctx, CalcValue calcvalue, CalcValue calcvalue1) {

    	CellValue cellVal = calcvalue;

    	// The result starts as number 0 and is overwritten only by an error.
    	cellVal.type = 1;
    	cellVal.number = 0.0;

        numericCount = 0.0;
        countFlagged = 0.0;
        countAll = 0.0;
        // Extremes start at minus and plus Double.MAX_VALUE, so the first number sets both.
        maxValue = -1.7976931348623157E308;
        minValue = 1.7976931348623157E+308D;
        sumAll = 0.0;
        sumNumeric = 0.0;
        sumSquares = 0.0;
        product = 1.0D;

        Bounds bounds = databaseRef.get(0);
        SheetImpl dbSheet = databaseRef.sheet;
        int colStart = bounds.firstCol;
        int colEnd = bounds.lastCol;
        // With no field argument only the row counts are set, both equal to matchCount.
        if (calcvalue1 == null) {
            countFlagged = matchCount;
            countAll = matchCount;
            return;
        }
        if (((CellValue) calcvalue1).type == 1) {
        	// A numeric field is 1-based within the database columns; e.g. columns 2..5 and field
        	// 2 give column 3. Values outside 1..4 there set the error.
        	aggregateColumn = (int) ((CellValue) calcvalue1).number;
            if (aggregateColumn < 1 || aggregateColumn > (colEnd - colStart) + 1) {
                calcvalue.setError((short) 3);
                return;
            }
            aggregateColumn += colStart - 1;
        } else if (((CellValue) calcvalue1).type != 2
                || (aggregateColumn = findFirstMatch(((CellValue) calcvalue1).text, dbSheet, bounds)) == -1) {
            calcvalue.setError((short) 3);
            return;
        }
        for (int i = 0; i < matchCount; i++) {
            CellValue val = dbSheet.getCell(matchRows[i], aggregateColumn);
            if (val != null) {
                // firstValueCell mirrors the first match's cell, or is cleared when that cell is
                // null.
                if (i == 0)
                    firstValueCell.assign(val);
            	// Type 1 cells, read through number, feed every statistic.
            	if (val.type == 1) {
                    double val2 = val.number;
                    numericCount++;
                    countFlagged++;
                    countAll++;
                    if (val2 > maxValue)
                        maxValue = val2;
                    if (val2 < minValue)
                        minValue = val2;
                    sumAll += val2;
                    sumNumeric += val2;
                    sumSquares += val2 * val2;
                    product *= val2;
                } else if (val.type == 3) {
                    countAll++;
                    double modify = val.isTrueValue(calcctx.engine.group, false) ? 1.0 : 0.0;
                    if (modify > maxValue)
                        maxValue = modify;
                    if (modify < minValue)
                        minValue = modify;
                    if (calcctx.currentSheet.lotusEvaluation)
                        countFlagged++;
                    sumAll += modify;
                    product *= modify;
                } else if (val.type == 2) {
                    countAll++;
                    if (maxValue < 0.0D)
                        maxValue = 0.0D;
                    if (minValue > 0.0D)
                        minValue = 0.0D;
                    if (calcctx.currentSheet.lotusEvaluation)
                    	countFlagged += 1;
                    product = 0.0D;
                } else if (val.type == 4) {
                    countAll++;
                    // Only the first error met is kept, because later ones see the result already
                    // set to type 4.
                    if (cellVal.type != 4)
                        calcvalue.setError(val.shortValue());
                }
            } else if (i == 0)
                firstValueCell.clear();
        }
    }

    public void setCriteriaRef(RangeList rangeList) {
    	// The string form is cleared to "" because the range arrives already parsed; the list is
    	// copied into the existing criteriaRef.
    	criteriaSheet = rangeList.sheet;
    	criteriaRange = "";
        criteriaRef.copyFrom(rangeList);
    }

    public void setCriteria(Sheet sheet, String s) throws F1Exception {
        Group group = sheet.getBook().getGroup();
        // Parses with locale info from the shared factory, whereas setCriteriaLocal uses the book
        // group's own locale info.
        applyCriteria(sheet, s, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 0x20000000, 0x20000000));
    }

    private void applyCriteria(Sheet sheet, String s, BasicLocaleInfo basiclocaleinfo) throws F1Exception {
        // Reset first, so an empty string leaves no criteria. If the range has more than one area,
        // the sheet stays null after the exception.
        criteriaSheet = null;
        criteriaRange = "";
        if (s == null || s.length() == 0)
            return;
        criteriaRef = evaluateRange(sheet, s, basiclocaleinfo);
        if (criteriaRef.size() != 1) {
            throw new F1Exception((short) 14);
        } else {
            criteriaRange = s;
            criteriaSheet = criteriaRef.sheet;
            return;
        }
    }

    public void setCriteriaLocal(Sheet sheet, String s) throws F1Exception {
        applyCriteria(sheet, s, sheet.getBook().getGroup().getBasicLocaleInfo());
    }

    public void setDatabaseRef(RangeList rangeList) {
    	// Same pattern as setCriteriaRef, for the database range.
    	databaseSheet = rangeList.sheet;
    	databaseRange = "";
        databaseRef.copyFrom(rangeList);
    }

    public void setDatabase(Sheet sheet, String s) throws F1Exception {
        Group group = sheet.getBook().getGroup();
        applyDatabase(sheet, s, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 0x20000000, 0x20000000));
    }


    private void applyDatabase(Sheet sheet, String s, BasicLocaleInfo basiclocaleinfo) throws F1Exception {
        // Same reset-then-parse pattern as applyCriteria: an empty or null string unsets the
        // database, and more than one area throws.
        databaseSheet = null;
        databaseRange = "";
        if (s == null || s.length() == 0)
        	return;
        databaseRef = evaluateRange(sheet, s, basiclocaleinfo);
        if (databaseRef.size() != 1) {
        	throw new F1Exception((short) 14);
        } else {
        	databaseRange = s;
        	databaseSheet = databaseRef.sheet;
            return;
        }
    }

    public void setDatabaseLocal(Sheet sheet, String s) throws F1Exception {
    	applyDatabase(sheet, s, sheet.getBook().getGroup().getBasicLocaleInfo());
    }

    public void setExtract(Sheet sheet, String s) throws F1Exception {
        Group group = sheet.getBook().getGroup();
        applyExtract(sheet, s, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 0x20000000, 0x20000000));
    }

    private void applyExtract(Sheet sheet, String s, BasicLocaleInfo basiclocaleinfo) throws F1Exception {
        // Same reset-then-parse pattern for the extract range.
        extractSheet = null;
        extractRange = "";
        if (s == null || s.length() == 0)
            return;
        extractRef = evaluateRange(sheet, s, basiclocaleinfo);
        if (extractRef.size() != 1) {
            throw new F1Exception((short) 14);
        } else {
        	extractRange = s;
        	extractSheet = extractRef.sheet;
            return;
        }
    }

    public void setExtractLocal(Sheet sheet, String s) throws F1Exception {
    	applyExtract(sheet, s, sheet.getBook().getGroup().getBasicLocaleInfo());
	}

    // Populates the criteria cache (cells) with evaluated criteria values and
    // column index for matching column names in database.
    void fillExtract(boolean grandTotal) throws F1Exception {

        Bounds criteriaBounds = criteriaRef.get(0);
        Bounds dbBounds = databaseRef.get(0);
        SheetImpl criteriaSh = criteriaRef.sheet;
        SheetImpl dbSheet = databaseRef.sheet;
        int criteriaTop = criteriaBounds.firstRow;
        int criteriaBottom = criteriaBounds.lastRow;
        int criteriaLeft = criteriaBounds.firstCol;
        int criteriaRight = criteriaBounds.lastCol;
        // Header excluded; one extra cache column leaves room for the terminating entry even when
        // every criteria column is used.
        int rowCount = criteriaBottom - criteriaTop;
        int colCount = (criteriaRight + 1) - criteriaLeft;

        ensureCache(rowCount, colCount + 1);

        for (int r = criteriaTop + 1; r <= criteriaBottom; r++) {
            int validColIndex = 0;
            for (int c = criteriaLeft; c <= criteriaRight; c++) {
                Cell cell = criteriaSh.getCell(r, c);
                // Empty cells take no slot, so each row's entries are packed to the left.
                if (cell == null)
                    continue;
                Criteria cr = cells[r - (criteriaTop + 1)][validColIndex];
                boolean validCriteria = false;
                int matchDBCol = -1;
                CellValue headerVal = criteriaSh.getCell(criteriaTop, c);
                // Strict mode: each used criteria column needs a text header that names a database
                // field, or the call throws.
                if (!grandTotal) {
                    if (headerVal == null || headerVal.type != 2)
                        throw new F1Exception((short) 2);
                    matchDBCol = findFirstMatch(headerVal.text, dbSheet, dbBounds);
                    if (matchDBCol == -1)
                        throw new F1Exception((short) 2);
                    validCriteria = true;
                } else if (headerVal == null || headerVal.type != 2 || (matchDBCol = findFirstMatch(headerVal.text, dbSheet, dbBounds)) == -1) {
                    // For an unnamed column, a cell without flag 0x2000 is skipped. Outside
                    // lotusEvaluation, though, a text, error, or zero-valued type 1 or 3 cell adds
                    // an entry with opType 7. A cell with the flag becomes a formula entry with
                    // column -1.
                    if ((cell.flags & 0x2000) == 0) {
                        if (!dbSheet.lotusEvaluation && (((CellValue) cell).type == 2 || (((CellValue) cell).type == 1 || ((CellValue) cell).type == 3) && ((CellValue) cell).number == 0.0D || ((CellValue) cell).type == 4)) {
                        	cr.clear();
                        	cr.opType = 7;
                        	validColIndex++;
                        }
                        continue;
                    }
                    validCriteria = true;
                } else if ((cell.flags & 0x2000) != 0) {
                    // A formula under a named header is used only under lotusEvaluation; otherwise
                    // it falls through to the constant branch below.
                    validCriteria = dbSheet.lotusEvaluation;
                }
                if (validCriteria && (cell.flags & 0x2000) != 0) {
                    cr.clear();
                    Group group = dbSheet.m_book.getGroup();
                    BasicLocaleInfo basiclocaleinfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 0x20000000, 0x20000000);
                    // The formula is unparsed at its criteria cell and reparsed relative to the
                    // first data row and column of the database, so its relative references shift
                    // onto each database row.
                    BaseFormat formula = criteriaSh.unparseFormula(cell, r, c,
                            basiclocaleinfo);
                    cr.setTarget(grandTotal,
                    		dbSheet.m_book.getCalcEngine().parse(formula, dbSheet.m_book, dbSheet,
									dbBounds.firstRow + 1, dbBounds.firstCol, 3, basiclocaleinfo),
                            (short) matchDBCol);
                    validColIndex++;
                } else if (((CellValue) cell).type == 2 ||
                			((CellValue) cell).type == 1 ||
                			((CellValue) cell).type == 3 ||
                			((CellValue) cell).type == 4) {
                	// Constant cells of types 1-4 become comparisons against the matched database
                	// column.
                	cr.setExpression(grandTotal, criteriaSh, cell, (short) matchDBCol);
                    validColIndex++;
                }
            }

            // Clears the entry after the last one used; findMatchingRows stops at an entry whose
            // opType is -1.
            cells[r - (criteriaTop + 1)][validColIndex].clear();
        }

        criteriaRowCount = rowCount;
    }
}
