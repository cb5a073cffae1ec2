/*
 * Represents one formula operand that is either a plain value held by CellValue or a reference: a
 * cell (type 5), a rectangle (6), several rectangles on one sheet (7), a rectangle across sheets
 * of a book (8), or an in-memory grid held in arrayValue (10) or arrayValueB (9). The resolve and
 * check methods first replace a reference or grid by the single element lined up with the current
 * formula cell from CalcContext. They then coerce that element to the wanted kind, setting an
 * error code and returning false when this fails. getCount and getElement read references and
 * grids as one sequence along the longer side. The setters switch only the base type and the
 * fields they use, so old coordinates or grids stay behind until clear.
 */
package com.f1j.calc;

import com.f1j.addin.Value;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.Grid;

public class CalcValue extends CellValue implements CellRange, Value {

    public short tag;
    /**
     * setFlags reuses row1 as a bit set, so a value carries either flags or a cell position, not
     * both.
     */
    public int sheetIndex1;
    public int row1;
    public int col1;
    public int sheetIndex2;
    public int row2;
    public int col2;
    public BookImpl book;
    public SheetImpl sheet;
    public RangeList areas;
    public CalcValue peer;
    public CalcValue link;

    public CalcContext context;

    public Group group;

    /**
     * copyFrom and useArrayB may leave arrayValueB naming the same Grid object as arrayValue, or
     * another value's grid, so writes through one are seen through the other.
     */
    public Grid arrayValue;
    public Grid arrayValueB;
    ChooseOperator helper;
    public BaseFunction arrayType;

    public CalcValue(CalcContext calccontext, Group grp) {
	this.context = calccontext;
	this.group = grp;
    }

    /**
     * Merges rangelist into this value's rectangles, turning a cell or range into a multi-range
     * first. A list from another sheet gives error 3, and so does a value that is not a cell,
     * range or multi-range; running out of memory gives error 7.
     */
    public void addRange(RangeList rangelist) {
	try {
	    if (super.type == 7) {
		if (areas.sheet == rangelist.sheet)
		    areas.addAll(rangelist);
		else
		    setError((short) 3);
	    } else {
		if (areas == null)
		    areas = new RangeList();
		if (collectRanges(areas) && areas.sheet == rangelist.sheet) {
		    areas.addAll(rangelist);
		    super.type = 7;
		} else
		    setError((short) 3);
	    }
	} catch (OutOfMemoryError outofmemoryerror) {
	    setError((short) 7);
	    return;
	}
    }

    public void storeArray() {
	if (super.type != 9 && super.type != 10 && super.type != 6) {
	    resolveValue(null);
	    // setArrayCell switches the type to 10, so the resolved type is put back before the grid
	    // cell copies this value; otherwise the cell would hold type 10.
	    short savedType = (short) super.type;
	    Grid v = setArrayCell(1, 1);
	    super.type = (byte) savedType;
	    v.getCell(0, 0).setValue(this);
	    super.type = 10;
	}
    }

    /**
     * The number is only range-checked, not truncated: 3e9 gives error 3, while 2.5 passes
     * unchanged.
     */
    public boolean checkInteger(CalcContext calccontext) {
	boolean flag = resolveNumber(calccontext);
	if (flag && (number < -2147483648D || number > 2147483647D)) {
	    setError((short) 3);
	    flag = false;
	}
	return flag;
    }

    public boolean checkIntegerOrInt(CalcContext calccontext, int i) {
	if (super.type != 0)
	    return checkInteger(calccontext);
	setNumber(i);
	return true;
    }

    public boolean checkLogical() {
	return checkLogicalValue(context);
    }

    /**
     * Forces type 3 with a number of exactly 0 or 1, e.g. the number 2.5 becomes 1.
     */
    public boolean checkLogicalValue(CalcContext calccontext) {
	if (super.type == 3)
	    return true;
	boolean flag = checkBoolean(calccontext, false);
	if (flag) {
	    number = number != 0.0D ? 1.0D : 0.0D;
	    super.type = 3;
	}
	return flag;
    }

    /**
     * With flag false, any other resolved value is pushed through resolveNumber and the loop looks
     * at its new type, so text that parses ends as type 3. With flag true, only a resolved type 3
     * passes, and a reference to a number returns false without setting an error.
     */
    public boolean checkBoolean(CalcContext calccontext, boolean flag) {
	if (super.type == 3)
	    return true;
	// A type-1 value is accepted here whatever flag is; flag only matters for values reached
	// through resolveValue.
	if (super.type == 1) {
	    super.type = 3;
	    return true;
	}
	resolveValue(calccontext);
	boolean result = false;
	while (true) {
	    switch (super.type) {
	    case 1: // '\001'
		if (!flag) {
		    super.type = 3;
		    result = true;
		}
		break;

	    case 3: // '\003'
		result = true;
		break;

	    default:
		// convert to a number, then look at the new type again
		if (super.type != 4 && !flag) {
		    resolveNumber(calccontext);
		    continue;
		}
		break;
	    }
	    return result;
	}
    }

    public boolean checkBooleanOr(CalcContext calccontext, boolean flag, boolean flag1) {
	if (super.type != 0)
	    return checkBoolean(calccontext, flag1);
	super.type = 3;
	number = flag ? 1.0D : 0.0D;
	return true;
    }

    public final boolean checkNumber() {
	return resolveNumber(context);
    }

    /**
     * Dereferences cells, ranges and grids, then coerces the result. Types 3 and 0 become type 1
     * and keep their number. Text is parsed, or counts as 0 when the current sheet has
     * lotusEvaluation set. Anything else gives error 3 unless the type is 4.
     */
    public boolean resolveNumber(CalcContext calccontext) {
	if (super.type == 1)
	    return true;
	if (super.type == 5) {
	    if (sheet == null) {
		setError((short) 4);
		return false;
	    }
	    if (sheet.getValueIfPresent(row1, col1, this))
		return true;

	    setValue(sheet.getCell(row1, col1));
	} else if (super.type == 6)
	    resolveCell(calccontext);
	else if (super.type == 10)
	    setFromArray(calccontext, arrayValue);
	else if (super.type == 9)
	    setFromArray(calccontext, arrayValueB);
	if (super.type == 1)
	    return true;
	if (super.type == 3 || super.type == 0) {
	    super.type = 1;
	    return true;
	}
	if (super.type == 2) {
	    if (calccontext != null && calccontext.currentSheet.lotusEvaluation) {
		super.type = 1;
		number = 0.0D;
		return true;
	    }
	    if (super.parseText(group, text, null)) {
		super.type = 1;
		return true;
	    }
	}
	if (super.type != 4)
	    setError((short) 3);
	return false;
    }

    /**
     * Builds a type-10 grid first and then names that same Grid object in arrayValueB, so the two
     * fields share it.
     */
    public boolean useArrayB() {
	if (super.type != 9) {
	    useArrayA();
	    super.type = 9;
	    arrayValueB = arrayValue;
	}
	return true;
    }

    public boolean useArrayA() {
	if (super.type != 10) {
	    if (super.type == 6 && sheet != null) {
		int i = (row2 - row1) + 1;
		int j = (col2 - col1) + 1;
		// whole columns or whole rows stop at the last used row or column
		if (i == 0x40000000)
		    i = sheet.getLastRow() + 1;
		if (j == 32768)
		    j = sheet.getLastCol() + 1;
		// setArrayCell sizes the grid and sets type 10 before fillDataArray copies rows row1
		// through row1+i-1. For example, with row1 at 0 and getLastRow returning 99, a full-column
		// span fills 100 rows.
		sheet.fillDataArray(row1, col1, row1 + i - 1, col1 + j - 1, setArrayCell(i, j));
	    } else if (super.type == 9) {
		// A distinct grid is copied into arrayValue; when both fields already name one grid, only
		// the type changes.
		if (arrayValueB != arrayValue)
		    ensureArrayA().copyFrom(arrayValueB);
		else
		    super.type = 10;
	    } else {
		resolveValue(null);
		short savedType = (short) super.type;
		Grid v = setArrayCell(1, 1);
		super.type = (byte) savedType;
		v.getCell(0, 0).setValue(this);
		super.type = 10;
	    }
	}
	return true;
    }

    /**
     * Turns a cell into a one-cell range and accepts a range as it is. A missing sheet gives error
     * 4, and any other type gives error 7 unless it is type 4.
     */
    public boolean toRange() {
	switch (super.type) {
	case 5: // '\005'
	    row2 = row1;
	    col2 = col1;
	    super.type = 6;
	    // falls through

	case 6: // '\006'
	    if (sheet == null) {
		setError((short) 4);
		return false;
	    }
	    return true;

	default:
	    if (super.type != 4)
		setError((short) 7);
	    return false;
	}
    }

    public boolean checkShort(CalcContext calccontext) {
	boolean flag = resolveNumber(calccontext);
	if (flag && (number < -32768D || number > 32767D)) {
	    setError((short) 3);
	    flag = false;
	}
	return flag;
    }

    public final boolean checkText() {
	return resolveText(context);
    }

    /**
     * Formats any non-text result into the reused text buffer, or gives error 3 under
     * lotusEvaluation. calccontext and its currentSheet must be non-null whenever the resolved
     * value is not text.
     */
    public boolean resolveText(CalcContext calccontext) {
	if (super.type == 2)
	    return true;
	resolveValue(calccontext);
	if (super.type == 2)
	    return true;
	if (calccontext.currentSheet.lotusEvaluation)
	    setError((short) 3);
	else if (super.type != 4)
	    try {
		if (text == null)
		    text = new BaseFormat();
		super.formatInto(text, group);
		super.type = 2;
		return true;
	    } catch (OutOfMemoryError outofmemoryerror) {
		setError((short) 7);
	    }
	return false;
    }

    public boolean checkTextOrString(CalcContext calccontext, String s) {
	if (super.type != 0) {
	    return resolveText(calccontext);
	} else {
	    setText(s);
	    return true;
	}
    }

    /**
     * Replaces the reference or grid by its value in place. A number that is infinite or NaN gets
     * error 6, and multi-ranges and sheet ranges get error 3.
     */
    public void resolveValue(CalcContext calccontext) {
	switch (super.type) {
	case 1: // '\001'
	    if (!(number > Double.NEGATIVE_INFINITY) || !(number < Double.POSITIVE_INFINITY))
		setError((short) 6);
	    return;

	case 5: // '\005'
	    if (sheet == null) {
		setError((short) 4);
		return;
	    }
	    sheet.getCellValue(row1, col1, this);
	    return;

	case 6: // '\006'
	    resolveCell(calccontext);
	    return;

	case 10: // '\n'
	    setFromArray(calccontext, arrayValue);
	    return;

	case 9: // '\t'
	    setFromArray(calccontext, arrayValueB);
	    return;

	case 7: // '\007'
	case 8: // '\b'
	    setError((short) 3);
	    return;

	default:
	    return;
	}
    }

    public boolean checkUnsignedShort(CalcContext calccontext) {
	boolean flag = resolveNumber(calccontext);
	if (flag && (number < 0.0D || number > 65535D)) {
	    setError((short) 3);
	    flag = false;
	}
	return flag;
    }

    public boolean checkUnsignedShortOr(CalcContext calccontext, int i) {
	if (super.type != 0) {
	    return checkUnsignedShort(calccontext);
	} else {
	    setNumber(i);
	    return true;
	}
    }

    /**
     * The areas list object is kept and only emptied, so addRange can fill it again; the
     * coordinates are not reset.
     */
    public void clear() {
	super.clear();
	book = null;
	sheet = null;
	if (areas != null)
	    areas.clear();
	arrayValueB = null;
	arrayValue = null;
    }

    public int compare(Obj obj) {
	return super.compare(obj);
    }

    /**
     * Values of the same type compare by content, and calccontext with its currentSheet is
     * required for the rest. Under lotusEvaluation, mixed pairs compare as numbers. Otherwise type
     * 0 meets a number as 0 and empty text as equal, and the remaining pairs order by type code.
     */
    public int compareValue(CellValue cellvalue, CalcContext calccontext) {
	// numbers count as equal when they differ by less than a tolerance scaled to the left value
	if (super.type == cellvalue.type) {
	    if (super.type == 1) {
		double d = super.number;
		double d1 = cellvalue.number;
		if (d < d1) {
		    // The tolerance is d*2.5e-16, held near 0.1 in size beyond 4e14 either way. For
		    // example, d=1e6 gives 2.5e-10, so 1e6 equals 1e6+1e-10 but is smaller than 1e6+1e-9.
		    double eps = d >= -3.9999999999999956E14 ? d <= 3.9999999999999956E14 ? d * 2.5e-16 : 0.0999999999999999 : -0.0999999999999999;
		    if (d1 - d > (eps < 0.0 ? -eps : eps))
			return -1;
		} else if (d > d1) {
		    double eps = d >= -3.9999999999999956E14 ? d <= 3.9999999999999956E14 ? d * 2.5e-16 : 0.0999999999999999 : -0.0999999999999999;
		    if (d - d1 > (eps < 0.0 ? -eps : eps))
			return 1;
		}
		return 0;
	    }
	    if (super.type == 2)
		return super.text.compareText(calccontext.engine.group, cellvalue.text);
	    if (super.type == 3)
		return (int) super.number - (int) cellvalue.number;
	    if (super.type == 4) {
		int i = (int) super.number;
		int j = (int) cellvalue.number;
		if (i < j)
		    return -1;
		return i <= j ? 0 : 1;
	    } else {
		return 0;
	    }
	}
	// Text and type 0 count as 0 here, e.g. text against 5 compares 0 with 5 and returns -1.
	if (calccontext.currentSheet.lotusEvaluation && (super.type == 1 || super.type == 3 || super.type == 2 || super.type == 0) && (cellvalue.type == 1 || cellvalue.type == 3 || cellvalue.type == 2 || cellvalue.type == 0)) {
	    double left;
	    double right;
	    if (super.type == 1 || super.type == 3)
		left = super.number;
	    else
		left = 0.0D;
	    if (cellvalue.type == 1 || cellvalue.type == 3)
		right = cellvalue.number;
	    else
		right = 0.0D;
	    if (left < right) {
		double eps = left >= -3.9999999999999956E14 ? left <= 3.9999999999999956E14 ? left * 2.5e-16 : 0.0999999999999999 : -0.0999999999999999;
		if (right - left > (eps < 0.0 ? -eps : eps))
		    return -1;
	    } else if (left > right) {
		double eps = left >= -3.9999999999999956E14 ? left <= 3.9999999999999956E14 ? left * 2.5e-16 : 0.0999999999999999 : -0.0999999999999999;
		if (left - right > (eps < 0.0 ? -eps : eps))
		    return 1;
	    }
	    return 0;
	} else if (cellvalue.type == 0 && super.type == 1) {
	    double value = super.number;
	    if (value < 0.0D) {
		double eps = value >= -3.9999999999999956E14 ? value <= 3.9999999999999956E14 ? value * 2.5e-16 : 0.0999999999999999 : -0.0999999999999999;
		if (0.0D - value > (eps < 0.0 ? -eps : eps))
		    return -1;
	    } else if (value > 0.0D) {
		double eps = value >= -3.9999999999999956E14 ? value <= 3.9999999999999956E14 ? value * 2.5e-16 : 0.0999999999999999 : -0.0999999999999999;
		if (value - 0.0D > (eps < 0.0 ? -eps : eps))
		    return 1;
	    }
	    return 0;
	} else if (super.type == 0 && cellvalue.type == 1) {
	    double value = cellvalue.number;
	    if (value > 0.0D) {
		if (value - 0.0D > 0.0D)
		    return -1;
	    } else if (value < 0.0D && 0.0D - value > 0.0D)
		return 1;
	    return 0;
	}
	if (cellvalue.type == 0 && super.type == 2 && text.length == 0 || super.type == 0 && cellvalue.type == 2 && cellvalue.text.length == 0)
	    return 0;
	// For example, outside lotusEvaluation a type-1 number sorts before type-2 text.
	if (super.type < cellvalue.type)
	    return -1;
	return super.type <= cellvalue.type ? 0 : 1;
    }

    public void copy(Value value) {
	copyFrom((CalcValue) value);
    }

    /**
     * Copies the coordinates first, then the content. A multi-range fills the existing areas list
     * or a new RangeList. A grid is not copied but referenced from arrayValueB as type 9,
     * whichever field held it in other.
     */
    public void copyFrom(CalcValue other) {
	book = other.book;
	sheet = other.sheet;
	sheetIndex1 = other.sheetIndex1;
	row1 = other.row1;
	col1 = other.col1;
	sheetIndex2 = other.sheetIndex2;
	row2 = other.row2;
	col2 = other.col2;
	if (other.type == 7) {
	    if (areas != null)
		areas.copyFrom(other.areas);
	    else
		areas = new RangeList(other.areas);
	} else if (other.type >= 9 && other.type <= 10) {
	    super.type = 9;
	    arrayValueB = other.type != 9 ? other.arrayValue : other.arrayValueB;
	    return;
	}
	super.setValue(other);
    }

    public void copyFromAny(CellRange cellrange) {
	copyFrom((CalcValue) cellrange);
    }

    /**
     * During recalc, the offset comes from pendingDepth and lastGeneration. Otherwise, for a
     * formula with flag bit 8, it is the current cell's distance from the formula's row and
     * column, e.g. a formula at row 2 evaluated in row 4 reads grid row 2. A one-row or one-column
     * grid drops that offset, and an offset past the grid gives error 7.
     */
    public void setFromArray(CalcContext calccontext, Grid v) {
	int j = 0;
	int k = 0;
	if (calccontext != null) {
	    FormulaCell iTView = calccontext.currentCell;
	    if (iTView != null) {
		Expression docView = iTView.formula2;
		if (calccontext.recalcFlag) {
		    j = calccontext.pendingDepth;
		    k = calccontext.lastGeneration;
		} else if ((docView.flags & 8) != 0) {
		    j = iTView.row - docView.getRow();
		    k = iTView.col - docView.getCol();
		}
	    }
	}
	int l = v.getRowCount();
	if (l == 1)
	    j = 0;
	int i1 = v.getColumnCount();
	if (i1 == 1)
	    k = 0;
	if (j >= l || k >= i1) {
	    setError((short) 7);
	    return;
	} else {
	    super.setValue(v.getCell(j, k));
	    return;
	}
    }

    /**
     * Picks the range cell in line with the caller. Without flag bit 8 on the current formula, a
     * single column takes row i, a single row takes column j, and a single cell takes itself; e.g.
     * rows 1-5 of column 3 with i at 4 reads (4,3). With the flag, each side longer than one cell
     * moves by the caller's offset. A position outside the range gives error 3 in the first case
     * and error 7 in the second.
     */
    public void resolveCell(CalcContext calccontext) {
	int i = 0;
	int j = 0;
	FormulaCell iTView = null;
	if (calccontext != null) {
	    iTView = calccontext.currentCell;
	    if (calccontext.recalcFlag) {
		i = row1 + calccontext.pendingDepth;
		j = col1 + calccontext.lastGeneration;
	    } else if (calccontext.currentCell == null) {
		i = calccontext.baseCol;
		j = calccontext.baseRow;
	    }
	}
	// pick the cell of the range that lines up with the calling position
	if (iTView == null || (iTView.formula2.flags & 8) == 0 && !false) {
	    if (col1 == col2 && i >= row1 && i <= row2)
		j = col1;
	    else if (row1 == row2 && j >= col1 && j <= col2)
		i = row1;
	    else if (row1 == row2 && col1 == col2) {
		i = row1;
		j = col1;
	    }
	} else {
	    if (calccontext.recalcFlag) {
		i = row1 != row2 ? row1 + calccontext.pendingDepth : row1;
		j = col1 != col2 ? col1 + calccontext.lastGeneration : col1;
	    } else {
		i = row1 != row2 ? row1 + (iTView.row - iTView.formula2.getRow()) : row1;
		j = col1 != col2 ? col1 + (iTView.col - iTView.formula2.getCol()) : col1;
	    }
	}
	if (sheet != null && i >= row1 && i <= row2 && j >= col1 && j <= col2)
	    sheet.getCellValue(i, j, this);
	else
	    setError((short) ((iTView == null || (iTView.formula2.flags & 8) == 0 && !false) ? 3 : 7));
    }

    public final int getCol1() {
	return col1;
    }

    public final int getCol2() {
	return col2;
    }

    public final int getColCount() {
	return (col2 - col1) + 1;
    }

    /**
     * Reads element j of the value as one sequence and ignores i. A range at least as tall as wide
     * walks down column col2, otherwise along row row2; e.g. rows 1-4 by columns 2-3 with j=1
     * reads (2,3). An out-of-range j or an unhandled type gives null.
     */
    public CellValue getElement(int i, int j) {
	CellValue cellvalue = null;
	switch (super.type) {
	case 1: // '\001'
	case 2: // '\002'
	    if (j != 0)
		break;
	    cellvalue = this;
	    break;

	case 5: // '\005'
	    if (sheet != null && j == 0)
		cellvalue = sheet.getCell(row1, col1);
	    break;

	case 6: // '\006'
	    if (sheet != null) {
		int k;
		int l;
		if ((row2 - row1) + 1 >= (col2 - col1) + 1) {
		    k = row1 + j;
		    l = col2;
		} else {
		    k = row2;
		    l = col1 + j;
		}
		if (k >= row1 && k <= row2 && l >= col1 && l <= col2)
		    cellvalue = sheet.getCell(k, l);
	    }
	    break;

	// Areas lie end to end, each adding its longer side, and each is walked from its first row and
	// column. For example, areas of 3 and 2 cells with j=4 read index 1 of the second area.
	case 7: // '\007'
	    if (sheet != null) {
		int areaCount = areas.size();
		int total = 0;
		for (int index = 0; index < areaCount; index++) {
		    Bounds bounds = areas.get(index);
		    int rows = bounds.getRowCount();
		    int cols = bounds.getColCount();
		    int span = Math.max(rows, cols);
		    total += span;
		    if (j < total) {
			j -= total - span;
			int row = bounds.firstRow;
			int col = bounds.firstCol;
			if (rows >= cols)
			    row += j;
			else
			    col += j;
			if (row >= bounds.firstRow && row <= bounds.lastRow && col >= bounds.firstCol && col <= bounds.lastCol)
			    cellvalue = sheet.getCell(row, col);
			break;
		    }
		}
	    }
	    break;

	// A grid walks its first column when it is at least as tall as wide, and its first row
	// otherwise.
	case 9: // '\t'
	case 10: // '\n'
	    {
		int row = 0;
		int col = 0;
		Grid v = super.type != 9 ? arrayValue : arrayValueB;
		int rows = v.getRowCount();
		int cols = v.getColumnCount();
		if (rows >= cols)
		    row += j;
		else
		    col += j;
		if (row >= 0 && row < rows && col >= 0 && col < cols)
		    cellvalue = v.getCell(row, col);
		break;
	    }
	}
	return cellvalue;
    }

    /**
     * Gives the length that getElement walks. Ranges and multi-ranges without a sheet count 0, as
     * do types not listed here.
     */
    public int getCount() {
	int i = 0;
	switch (super.type) {
	case 1: // '\001'
	case 2: // '\002'
	case 5: // '\005'
	    i = 1;
	    break;

	case 6: // '\006'
	    if (sheet != null)
		i = Math.max((row2 - row1) + 1, (col2 - col1) + 1);
	    break;

	case 7: // '\007'
	    if (sheet != null) {
		int areaCount = areas.size();
		for (int index = 0; index < areaCount; index++) {
		    Bounds bounds = areas.get(index);
		    i += Math.max(bounds.getRowCount(), bounds.getColCount());
		}

	    }
	    break;

	case 9: // '\t'
	    i = Math.max(arrayValueB.getRowCount(), arrayValueB.getColumnCount());
	    break;

	case 10: // '\n'
	    i = Math.max(arrayValue.getRowCount(), arrayValue.getColumnCount());
	    break;
	}
	return i;
    }

    public boolean collectRange(Bounds bounds) {
	boolean flag = true;
	if (super.type == 5)
	    bounds.set(row1, col1, row1, col1);
	else if (super.type == 6)
	    bounds.set(row1, col1, row2, col2);
	else
	    flag = false;
	return flag;
    }

    /**
     * Sheet ranges look up both sheets by index in book.sheets. A missing sheet or book, or any
     * other type, gives null.
     */
    public RangeRef getRangeRef() {
	RangeRef rangeref = null;
	if (super.type == 5) {
	    if (sheet != null)
		rangeref = new RangeRef(row1, col1, row1, col1, sheet);
	} else if (super.type == 6) {
	    if (sheet != null)
		rangeref = new RangeRef(row1, col1, row2, col2, sheet);
	} else if (super.type == 8 && book != null)
	    rangeref = new RangeRef(row1, col1, row2, col2, book.sheets[sheetIndex1], book.sheets[sheetIndex2]);
	return rangeref;
    }

    /**
     * Returns false for types other than 5, 6 and 7, after the list has already been cleared.
     */
    public boolean collectRanges(RangeList rangelist) {
	boolean flag = true;
	// the list holds this value's ranges only, as copyFrom leaves it
	rangelist.clear();
	if (super.type == 5)
	    rangelist.add(sheet, row1, col1, row1, col1);
	else if (super.type == 6)
	    rangelist.add(sheet, row1, col1, row2, col2);
	else if (super.type == 7)
	    rangelist.copyFrom(areas);
	else
	    flag = false;
	return flag;
    }

    public final int getRow1() {
	return row1;
    }

    public final int getRow2() {
	return row2;
    }

    public final int getRowCount() {
	return (row2 - row1) + 1;
    }

    public final SheetImpl getSheet() {
	return sheet;
    }

    /**
     * Formats the value as it stands, without calling resolveValue, unlike resolveText.
     */
    public String getText() {
	BaseFormat buffer = new BaseFormat();
	appendText(buffer);
	return new String(buffer.chars, 0, buffer.length);
    }

    public final void appendText(BaseFormat buffer) {
	super.formatInto(buffer, group);
    }

    public void setLabel(BaseFormat label) {
	setText(label);
    }

    public void getText(StringBuffer stringbuffer) {
	BaseFormat buffer = new BaseFormat();
	appendText(buffer);
	stringbuffer.setLength(0);
	stringbuffer.append(buffer.chars, 0, buffer.length);
    }

    /**
     * Resolves this value in place first, so afterwards both values hold the dereferenced result.
     */
    public void copyTo(CellValue other) {
	resolveValue(null);
	other.setValue(this);
    }

    public final boolean isCell() {
	return super.type == 5;
    }

    public final boolean isArrayB() {
	return super.type == 9;
    }

    public final boolean isArrayA() {
	return super.type == 10;
    }

    public final boolean isRange() {
	return super.type == 6;
    }

    public final boolean isArray() {
	return super.type == 9 || super.type == 10;
    }

    public final boolean isReference() {
	return super.type >= 5 && super.type <= 8;
    }

    public final boolean isMultiRange() {
	return super.type == 7;
    }

    /**
     * As a side effect, converts a non-logical value to type 3, using a null context.
     */
    public final boolean isTrue() {
	boolean flag = super.type == 3 || checkLogicalValue(null);
	return flag && number != 0.0D;
    }

    public Grid ensureArrayA() {
	if (arrayValue == null)
	    arrayValue = new Grid();
	super.type = 10;
	return arrayValue;
    }

    public Grid setArrayCell(int i, int j) {
	ensureArrayA().setSize(i, j);
	return arrayValue;
    }

    /**
     * Works like ensureArrayA but leaves the type unchanged.
     */
    public Grid getArrayB() {
	if (arrayValue == null)
	    arrayValue = new Grid();
	return arrayValue;
    }

    /**
     * row2 and col2 keep their earlier values; the type-5 branches above read only row1 and col1.
     */
    public void setCell(SheetImpl sheetimpl, int i, int j) {
	sheet = sheetimpl;
	row1 = i;
	col1 = j;
	super.type = 5;
    }

    /**
     * The corners are sorted, e.g. setRange(s, 5, 2, 1, 4) stores rows 1-5 and columns 2-4.
     */
    public void setRange(SheetImpl sheetimpl, int i, int j, int k, int l) {
	sheet = sheetimpl;
	if (i <= k) {
	    row1 = i;
	    row2 = k;
	} else {
	    row1 = k;
	    row2 = i;
	}
	if (j <= l) {
	    col1 = j;
	    col2 = l;
	} else {
	    col1 = l;
	    col2 = j;
	}
	super.type = 6;
    }

    public void setRangeFrom(SheetImpl sheetimpl, Bounds bounds) {
	setRange(sheetimpl, bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol);
    }

    /**
     * The arguments are first sheet, row and column, then second sheet, row and column; each pair
     * is sorted on its own.
     */
    public void setSheetRange(BookImpl book1, int i, int j, int k, int l, int i1, int j1) {
	book = book1;
	if (i <= l) {
	    sheetIndex1 = i;
	    sheetIndex2 = l;
	} else {
	    sheetIndex1 = l;
	    sheetIndex2 = i;
	}
	if (j <= i1) {
	    row1 = j;
	    row2 = i1;
	} else {
	    row1 = i1;
	    row2 = j;
	}
	if (k <= j1) {
	    col1 = k;
	    col2 = j1;
	} else {
	    col1 = j1;
	    col2 = k;
	}
	super.type = 8;
    }

    // the flag bits are kept in row1
    public void setFlags(boolean flag, boolean flag1) {
	// Value 1 holds flag and value 2 holds flag1, which isRecalcFlag reads back; any row
	// coordinate is overwritten.
	row1 = 0;
	if (flag)
	    row1 |= 1;
	if (flag1)
	    row1 |= 2;
    }

    public boolean isRecalcFlag() {
	return (row1 & 2) != 0;
    }

    public String toString() {
	return super.toString();
    }
}
