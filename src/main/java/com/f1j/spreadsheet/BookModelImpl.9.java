package com.f1j.spreadsheet;

import com.f1j.io.OutputStreamSink;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Group;
import com.zenvarix.util.HttpConnection;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A BookModelImpl is an implementation of the BookModel interface.
 *
 * @see BookModel
 */
public class BookModelImpl extends Obj
  implements BookModel
{
    transient View view;
    transient Controller controller;
    transient String fileName;
    transient FormatBuffer formatBuffer = new FormatBuffer();
    transient Bounds rangeBuffer = new Bounds();

/**
 * Set the row height for a range of rows.
 * @param rowStart the first row in the range.
 * @param rowEnd the last row in the range.
 * @param colStart the first column in the range.
 * @param colEnd the last column in the range.
 * @param autoHeight If <code>true</code> then the row height will be automatic
 * rather than having a user specified height.
 * @see #setRowHeightAutomatic
 * @see BookModel#setRowText
 * @exception F1Exception
 */
public void setRowHeightAuto(int rowStart, int rowEnd, int colStart, int colEnd, boolean autoHeight) throws F1Exception
{
  getLock();
  try {
    ((BookImpl)view.getBook()).recalcIfNeeded(true);
    // Unlike the row-only variants, this passes both row and column bounds on without checking
    // them here.
    view.setRowHeightAuto(rowStart, rowEnd, colStart, colEnd, autoHeight, false);
  }
  finally {
    releaseLock();
  }
}


/**
 * Enable/disable automatic row height for a specific row.
 * @param row the row number.
 * @param autoHeight if <code>true</code> then the row height will be automatic
 * rather than having a user specified height.
 * @see BookModel#setRowHeightAuto
 * @see BookModel#setRowText
 * @exception F1Exception
 */
public void setRowHeightAutomatic(int row, boolean autoHeight) throws F1Exception
{
  // No range check is made here. Both ends of the range are the same row.
  setRowHeight(row, row, -1, false, autoHeight);
}


/**
 * Hide/show a range of rows.
 * @param rowStart the first row in the range.
 * @param rowEnd the last row in the range.
 * @param hidden If <code>true</code> then the specified rows will be hidden.
 * @exception F1Exception
 */
public void setRowHidden(int rowStart, int rowEnd, boolean hidden) throws F1Exception
{
  // Row bounds throughout are 0 to 1073741823 (2^30 - 1), and column bounds are 0 to 32767 (2^15 -
  // 1). Every coordinate failure raises code 7.
  if (rowStart < 0 || rowEnd > 1073741823 || rowStart > rowEnd)
    throw new F1Exception((short) 7);
  getLock();
  try {
    controller.getAction().setRowsHidden(rowStart, rowEnd, hidden);
  }
  finally {
    releaseLock();
  }
}


/**
 * Hide/show a specific row.
 * @param row the row number.
 * @param hidden If <code>true</code> then the specified rows will be hidden.
 * @exception F1Exception
 */
public void setRowHidden(int row, boolean hidden) throws F1Exception
{
  setRowHidden(row, row, hidden);
}


/**
 * Set the row mode.
 * If rowmode is true then the user is selecting entire rows at a time,
 * otherwise they are working with cell ranges.
 * @param rowMode mode switch
 */
public void setRowMode(boolean rowMode)
{
  getLock();
  try {
    view.getSheetViewInfo().setRowMode(rowMode);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the row outline level for a range of rows.
 * @param rowStart the first row in the range.
 * @param rowEnd the last row in the range.
 * @param level the outline level for the rows.
 * @param group if <code>true</code>, levels from -7 to 7 are accepted;
 * otherwise levels from 0 to 7.
 * @exception F1Exception
 */
public void setRowOutlineLevel(int rowStart, int rowEnd, int level, boolean group) throws F1Exception
{
  if (rowStart < 0 || rowEnd > 1073741823 || rowStart > rowEnd)
    throw new F1Exception((short) 7);
  // With group true the level may be -7 to 7; otherwise it must be 0 to 7. A level outside that
  // range raises code 2, while a bad row range raises code 7.
  if (level > 7 || level < (group ? -7 : 0))
    throw new F1Exception((short) 2);
  getLock();
  try {
    view.getSheet().setRowOutlineLevel(rowStart, rowEnd, level, group);
  }
  finally {
    releaseLock();
  }
}


/**
 * Determine whether the summary rows of an outline come before the
 * detail rows.
 * @param summaryBeforeDetail if <code>true</code> then the summary rows
 * come before the detail rows.
 */
public void setRowSummaryBeforeDetail(boolean summaryBeforeDetail)
{
  getLock();
  try {
    ((SheetImpl)view.getSheet()).setRowOutlineSummary(summaryBeforeDetail);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the text to be displayed under the row header.
 * @param row the row number.
 * @param text The text to display, at most 255 characters.
 * The text may be set to <code>null</code>.
 * @exception F1Exception
 * @see BookModel#getRowText
 */
public void setRowText(int row, String text) throws F1Exception
{
  if (row < 0 || row > 1073741823)
    throw new F1Exception((short) 7);
  // A null text is allowed and skips the length limit. Text longer than 255 characters raises code
  // 25.
  if (text != null && text.length() > 255)
    throw new F1Exception((short) 25);
  getLock();
  try {
    controller.getAction().setRowText(row, text);
  }
  finally {
    releaseLock();
  }
}


/**
 * Specify whether to scroll the selected cell into view after a workbook is loaded.
 * @param scroll if <code>true</code> then the active cell will be scrolled into view
 * whenever a workbook is loaded.
 */
public void setScrollToLastRC(boolean scroll)
{
  getLock();
  try {
    view.getBookViewInfo().setScrollToLastRC(scroll);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the last column in the selection range.
 * If the last column is less than the first column then both the first
 * and last columns are set - this means that the last column cannot be less than
 * the first column for a multiple column range.
 * @param col the last column of the selection range (0 base),
 * limited to the range 0 to 32767.
 * @see BookModel#setSelStartCol
 * @see BookModel#setSelection
 * @exception F1Exception
 */
public void setSelEndCol(int col) throws F1Exception
{
  if (col < 0 || col > 32767)
    throw new F1Exception((short) 7);
  getLock();
  try {
    assertHasSelection();
    // Only the first range of the selection is read. The call below replaces the whole selection
    // with a single range.
    Bounds next = view.getSelection().getRange(0);
    int startCol = next.col1;
    // If the new end column lies left of the current start, the start is moved to the same column.
    // This keeps firstCol <= lastCol for setSelection's check. For example, columns 5..9 with
    // setSelEndCol(3) become 3..3.
    if (startCol > col)
      startCol = col;
    // setSelection takes the lock again while it is already held here.
    setSelection(next.row1, startCol, next.row2, col);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the last row in the selection range.
 * If the last row is less than the first row then both the first
 * and last rows are set - this means that the last row cannot be less than
 * the first row for a multiple row range.
 * @param row the last row of the selection range (0 base),
 * limited to the range 0 to 1073741823.
 * @see BookModel#setSelStartRow
 * @see BookModel#setSelection
 * @exception F1Exception
 */
public void setSelEndRow(int row) throws F1Exception
{
  if (row < 0 || row > 1073741823)
    throw new F1Exception((short) 7);
  getLock();
  try {
    assertHasSelection();
    Bounds next = view.getSelection().getRange(0);
    int startRow = next.row1;
    // If the new end row lies above the current start, the start is moved to the same row. For
    // example, rows 10..20 with setSelEndRow(4) become 4..4.
    if (startRow > row)
      startRow = row;
    setSelection(startRow, next.col1, row, next.col2);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the first column in the selection range.
 * If the first column is greater than the last column then both the first
 * and last columns are set - this means that the last column cannot be less than
 * the first column for a multiple column range.
 * @param col the first column of the selection range (0 base),
 * limited to the range 0 to 32767.
 * @see BookModel#setSelEndCol
 * @see BookModel#setSelection
 * @exception F1Exception
 */
public void setSelStartCol(int col) throws F1Exception
{
  if (col < 0 || col > 32767)
    throw new F1Exception((short) 7);
  getLock();
  try {
    assertHasSelection();
    Bounds next = view.getSelection().getRange(0);
    int endCol = next.col2;
    // If the new start column lies right of the current end, the end is moved to the same column.
    // For example, columns 2..6 with setSelStartCol(8) become 8..8.
    if (endCol < col)
      endCol = col;
    setSelection(next.row1, col, next.row2, endCol);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the first row in the selection range.
 * If the first row is greater than the last row then both the first
 * and last rows are set - this means that the last row cannot be less than
 * the first row for a multiple row range.
 * @param row the first row of the selection range (0 base),
 * limited to the range 0 to 1073741823.
 * @see BookModel#setSelEndRow
 * @see BookModel#setSelection
 * @exception F1Exception
 */
public void setSelStartRow(int row) throws F1Exception
{
  if (row < 0 || row > 1073741823)
    throw new F1Exception((short) 7);
  getLock();
  try {
    assertHasSelection();
    Bounds next = view.getSelection().getRange(0);
    int endRow = next.row2;
    // If the new start row lies below the current end, the end is moved to the same row, so the
    // range stays ordered.
    if (endRow < row)
      endRow = row;
    setSelection(row, next.col1, endRow, next.col2);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the selection range.
 * The maximum range is rows 0 to 1073741823, columns 0 to 32767.
 * @param firstRow the first row in the range.
 * @param firstCol the first column in the range.
 * @param lastRow the last row in the range.
 * @param lastCol the last column in the range.
 * <p>Note: After this method is called, the activeCell is set to the same
 *          cell as first row/col.
 * @exception F1Exception
 */
public void setSelection(int firstRow, int firstCol, int lastRow, int lastCol) throws F1Exception
{
  if (firstRow < 0 || lastRow > 1073741823 || firstCol < 0 || lastCol > 32767
				|| firstRow > lastRow || firstCol > lastCol)
    throw new F1Exception((short) 7);
  getLock();
  try {
    // The active cell becomes the top-left cell of the range, and noScroll is true, so the view is
    // not scrolled.
    applySelection(firstRow, firstCol, lastRow, lastCol, firstRow, firstCol, true);
  }
  finally {
    releaseLock();
  }
}


void applySelection(int firstRow, int firstCol, int lastRow, int lastCol,
	int aRow, int aCol, boolean noScroll)
{
  // aRow/aCol is passed twice, as two cell positions in the select call. When scrolling is
  // requested, the cell shown is whatever active cell the selection reports afterwards.
  view.getSelection().select(firstRow, firstCol, lastRow, lastCol, aRow, aCol, aRow, aCol);
  if (!noScroll)
    view.showCell(getActiveRow(), getActiveCol());
}


/**
 * Select a GRObject object.
 */
public void setSelection(GRObject object)
{
  getLock();
  try {
    view.getSelection().selectObject(object);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the selection range.
 * This calls setSelection(int, int, int, int).
 */
public void setSelection(RangeRef range) throws F1Exception
{
  getLock();
  try {
    // The range's bounds are validated by the four-int setSelection, which takes the lock again.
    setSelection(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2());
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the selection to a named range.
 * The string is parsed with a fixed basic locale.
 * @param rangeName the name of the range.
 * @see BookModel#setSelectionLocal
 */
public void setSelection(String rangeName) throws F1Exception
{
  getLock();
  try {
    View vw = view;
    Group group = (getBook()).getGroup();
    // Parsing uses a basic locale built from the book's group, so the result does not depend on
    // the group's own locale settings. setSelectionLocal uses the group's locale.
    vw.setSelection(rangeName, Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 536870912, 536870912));
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the selection to a named range.
 * <p><b>Note: This method uses the locale of the book's group to parse the string.</b>
 * @param rangeName the name of the range.
 * @see BookModel#setSelection for more generic method
 */
public void setSelectionLocal(String rangeName) throws F1Exception
{
  getLock();
  try {
    view.setSelection(rangeName, (getBook()).getGroup().getBasicLocaleInfo());
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the active sheet.
 * @param sheet the sheet to set  active.
 * sheet is a 0 based index.
 * @exception F1Exception
 */
public void setSheet(int sheet) throws F1Exception
{
  getLock();
  try {
    // checkSheet both validates the index and returns the sheet that becomes active.
    view.setSheet(checkSheet(sheet));
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the sheet's name.
 * The name is set to the sheet whose index is specified by sheet, a 0 based index.
 * @param sheet index of the sheet
 * @param name the new sheet name.
 * @exception F1Exception
 */
public void setSheetName(int sheet, String name) throws F1Exception
{
  getLock();
  try {
    // The name itself is passed on unchecked; only the index is validated here.
    checkSheet(sheet).setName(name);
  }
  finally {
    releaseLock();
  }
}


/**
 * Select or deselect a sheet.
 * @param sheet the sheet index.
 * @param Selected a boolean that indicates if the sheet is to be
 * selected or deselected
 * @exception F1Exception
 */
public void setSheetSelected(int sheet, boolean Selected) throws F1Exception
{
  getLock();
  try {
    // The index is passed straight to the view info without the checkSheet validation that
    // setSheet uses.
    view.getBookViewInfo().setSheetSelected(sheet, Selected);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the Column Headings.
 * @param show If <code>true</code> then the column headings will be shown.
 */
public void setShowColHeading(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowColHeading(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the EditBar.
 * @param show If <code>true</code> then the EditBar will be shown.
 */
public void setShowEditBar(boolean show)
{
  getLock();
  try {
    view.getBookViewInfo().setShowEditBar(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the Cell Reference.
 * @param on if <code>true</code> then the Cell Reference be displayed in the EditBar.
 */
public void setShowEditBarCellRef(boolean on)
{
  getLock();
  try {
    view.getBookViewInfo().setShowEditBarCellRef(on);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the Formulas.
 * @param show If <code>true</code> then the formulas will be shown.
 */
public void setShowFormulas(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowFormulas(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the GridLines.
 * @param show If <code>true</code> then the grid lines will be shown.
 */
public void setShowGridLines(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowGridLines(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set how the Horizontal ScrollBar is shown.
 * @param show one of the values 0, 1 or 2.
 */
public void setShowHScrollBar(short show) throws F1Exception
{
  // Only 0, 1 and 2 are accepted. Any other value raises code 2.
  if (show < 0 || show > 2)
    throw new F1Exception((short) 2);
  getLock();
  try {
    view.getSheetViewInfo().setShowHScrollBar(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the Outlines.
 * @param show If <code>true</code> then the outlines will be shown.
 */
public void setShowOutlines(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowOutlines(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the Row Headings.
 * @param show If <code>true</code> then the row headings will be shown.
 */
public void setShowRowHeading(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowRowHeading(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set how the Selections are shown.
 * @param show one of the values 0, 1 or 2.
 */
public void setShowSelections(short show) throws F1Exception
{
  if (show < 0 || show > 2)
    throw new F1Exception((short) 2);
  getLock();
  try {
    view.getSheetViewInfo().setShowSelections(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set how the Tabs are shown.
 * @param show one of the values 0, 1 or 2.
 */
public void setShowTabs(short show) throws F1Exception
{
  if (show < 0 || show > 2)
    throw new F1Exception((short) 2);
  getLock();
  try {
    view.getBookViewInfo().setShowTabs(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the TypeMarkers.
 * @param show If <code>true</code> then the TypeMarkers will be shown.
 */
public void setShowTypeMarkers(boolean show)
{
  getLock();
  try {
    view.getBookViewInfo().setShowTypeMarkers(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set how the Vertical ScrollBar is shown.
 * @param show one of the values 0, 1 or 2.
 */
public void setShowVScrollBar(short show) throws F1Exception
{
  if (show < 0 || show > 2)
    throw new F1Exception((short) 2);
  getLock();
  try {
    view.getSheetViewInfo().setShowVScrollBar(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Show/hide the ZeroValues.
 * @param show If <code>true</code> then the ZeroValues will be shown.
 */
public void setShowZeroValues(boolean show)
{
  getLock();
  try {
    view.getSheetViewInfo().setShowZeroValues(show);
  }
  finally {
    releaseLock();
  }
}


/**
 * Copy Tab Delimited Text to cells.
 * @param startRow the row where the text starts.
 * @param startCol the column where the text starts.
 * @param matchThousandsSeparator flag passed on to the sheet's text parser.
 * @param tabbedText a string containing the text to copy to cells.
 * @return the range that received the text.
 * @exception F1Exception
 */
public RangeRef setTabbedText(int startRow, int startCol, boolean matchThousandsSeparator, String tabbedText) throws F1Exception
{
  // Only the start cell is validated. The extent of the text is left to the sheet.
  if (startRow < 0 || startRow > 1073741823 || startCol < 0 || startCol > 32767)
    throw new F1Exception((short) 7);
  getLock();
  try {
    SheetImpl impl = (SheetImpl)view.getSheet();
    // The range starts as the single start cell. This same object is handed to the sheet and then
    // returned.
    RangeRef range = new RangeRef(startRow, startCol, impl);
    impl.setTabbedText(tabbedText, range, matchThousandsSeparator);
    return range;
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the Text associated with a particular cell.
 * @param sheet the Sheet associated with the cell.
 * sheet is a 0 based index.
 * @param row the row where the text will be set.
 * @param col the column where the text will be set.
 * @param txt a string containing the text to set.
 * @exception F1Exception
 */
public void setText(int sheet, int row, int col, String txt) throws F1Exception
{
  getLock();
  try {
    // getCheckedSheet receives the row and column along with the sheet index, so no separate
    // bounds check is made here. The text goes straight to the sheet rather than through the
    // controller's action, which the two-coordinate overload uses.
    Sheet target = getCheckedSheet(sheet, row, col);
    target.setText(row, col, txt);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the Text associated with a cell.
 * @param row the row where the text will be set.
 * @param col the column where the text will be set.
 * @param txt a string containing the text to set.
 * @exception F1Exception
 */
public void setText(int row, int col, String txt) throws F1Exception
{
  if (row < 0 || row > 1073741823 || col < 0 || col > 32767)
    throw new F1Exception((short) 7);
  getLock();
  try {
    controller.getAction().setCellText(row, col, txt);
  }
  finally {
    releaseLock();
  }
}


/**
 * This method sets the text selection in the cell editor.
 * @param start start location of the text selection.
 * @param end end location of the text selection.
 * @exception F1Exception
 */
public void setTextSelection(int start, int end) throws F1Exception
{
  getLock();
  try {
    view.setTextSelection(start, end);
  }
  finally {
    releaseLock();
  }
}


/**
 * Marks the top-left header cell selected or deselected in the current selection.
 */
public void setTopLeftHeaderSelected(boolean selected)
{
  getLock();
  try {
    view.getSelection().setTopLeftHeaderSelected(selected);
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the top left cell header text.
 * @param newText set the new text, at most 255 characters.
 * @exception F1Exception
 */
public void setTopLeftText(String newText) throws F1Exception
{
  // A null text is allowed. Text longer than 255 characters raises code 25.
  if (newText != null && newText.length() > 255)
    throw new F1Exception((short) 25);
  getLock();
  try {
    controller.getAction().setTopLeftText(newText);
  }
  finally {
    releaseLock();
  }
}


/**
 * Scrolls so that the given row is the first visible row. The row must be within 0 to 1073741823.
 */
public void setTopRow(int row) throws F1Exception
{
  if (row < 0 || row > 1073741823)
    throw new F1Exception((short) 7);
  getLock();
  try {
    view.setTopRow(row);
  }
  finally {
    releaseLock();
  }
}


public void setViewScale(int scale) throws F1Exception
{
  // The scale must be within 10 to 400 inclusive.
  if (scale < 10 || scale > 400)
    throw new F1Exception((short) 2);
  getLock();
  try {
    // The active sheet's scale is set through the view. The loop then skips that sheet and gives
    // every other sheet the same value.
    view.getSheetViewInfo().setViewScale(scale);
    Action action = controller.getAction();
    Sheet current = view.getSheet();
    // apply the same scale to every other sheet
    action.beginIteration();
    while (action.advanceSheet()) {
      if (action.sheet != current)
        action.sheet.viewInfo.setViewScale(scale);
    }
  }
  finally {
    releaseLock();
  }
}


/**
 * Set the name of a workbook.
 * @param name The name of workbook.
 */
public void setWorkbookName(String name)
{
  getLock();
  try {
    view.getBook().setName(name);
  }
  finally {
    releaseLock();
  }
}


/**
 * Scrolls the view so the current row and column are visible.
 */
public void showActiveCell() throws F1Exception
{
  getLock();
  try {
    view.showCell(getRow(), getCol());
  }
  finally {
    releaseLock();
  }
}


/**
 * Sort a range of Rows or Columns.
 * @param firstRow the first row in the range to sort.
 * @param firstCol the first column in the range to sort.
 * @param lastRow the last row in the range to sort.
 * @param lastCol the last column in the range to sort.
 * @param sortByRows if <code>true</code>, rows will be sorted, otherwise columns
 * will be sorted.
 * @param sortKeys An array of integers containing the keys that are used
 * for sorting.
 * @exception F1Exception
 */
public void sort(int firstRow, int firstCol, int lastRow, int lastCol,
		boolean sortByRows, int [] sortKeys) throws F1Exception
{
  if (firstRow < 0 || lastRow > 1073741823 || firstCol < 0 || lastCol > 32767
				|| firstRow > lastRow || firstCol > lastCol)
    throw new F1Exception((short) 7);
  getLock();
  try {
    view.getSheet().sort(firstRow, firstCol, lastRow, lastCol, sortByRows, sortKeys);
  }
  finally {
    releaseLock();
  }
}


/**
 * Sort a range of Rows or Columns.
 * @param firstRow the first row in the range to sort.
 * @param firstCol the first column in the range to sort.
 * @param lastRow the last row in the range to sort.
 * @param lastCol the last column in the range to sort.
 * @param sortByRows if <code>true</code>, rows will be sorted, otherwise columns
 * will be sorted.
 * @param sortKey1 The first sort key.
 * @param sortKey2 the second sort key, or zero to ignore.
 * @param sortKey3 The third sort key, or zero to ignore.
 * @exception F1Exception
 */
public void sort3(int firstRow, int firstCol, int lastRow, int lastCol,
	boolean sortByRows, int sortKey1, int sortKey2, int sortKey3) throws F1Exception
{
  if (firstRow < 0 || lastRow > 1073741823 || firstCol < 0 || lastCol > 32767
				|| firstRow > lastRow || firstCol > lastCol)
    throw new F1Exception((short) 7);

  getLock();
  try {
    // The array always has three slots. sortKeyCount tells sortRange how many of them are used.
    int [] sortKeys = new int[3];
    sortKeys[0] = sortKey1;
    sortKeys[1] = sortKey2;
    sortKeys[2] = sortKey3;

    // Counts the leading non-zero keys and stops at the first zero. A key after a zero is ignored.
    // For example, keys (2, 0, 5) give a count of 1.
    int sortKeyCount = 0;
    while (sortKeyCount < 3 && sortKeys[sortKeyCount] != 0)
      ++sortKeyCount;

    ((SheetImpl)view.getSheet()).sortRange(firstRow, firstCol, lastRow, lastCol,
					    sortByRows, sortKeys, sortKeyCount);
  }
  finally {
    releaseLock();
  }
}


/**
 * Runs a user defined callback.
 * Lets a user program run a method that they have implemented.
 * Note: this BookModelImpl instance is passed as the callback target.
 * @param className class name of callback routine.
 * @exception F1Exception
 */
public void startCallback(String className) throws F1Exception
{
  // No lock is taken. The callback receives this instance and may call locking methods itself.
  Exception except = null;
  try {
    // Any Throwable is reported as F1Exception 11. This covers a missing class, a class that
    // cannot be instantiated, a class that is not a BookModelCallback, and anything thrown by the
    // callback.
    Class callback = Class.forName(className);
    BookModelCallback temp = (BookModelCallback)callback.newInstance();
    temp.callback(this);
  }
  catch (Throwable ex) {
    throw new F1Exception((short) 11);
  }
}


/**
 * Switch the edit mode to "Edit" mode with the specified initial conditions.
 */
public void startEdit(boolean overwrite, boolean editIsAvailable, boolean copyContents)
{
  getLock();
  try {
    controller.startEdit(overwrite, editIsAvailable, copyContents, 0, null);
  }
  finally {
    releaseLock();
  }
}


/**
 * Swapping workbooks is not supported; this method does nothing.
 * @param otherBook other BookModel.
 */
public void swapWorkbooks(BookModel otherBook)
{}


/**
 * Commit the present transaction state
 *
 * @see BookModel#transactStart
 * @see BookModel#transactCommit
 * @see BookModel#transactRollback
 * @exception F1Exception
 */
public void transactCommit() throws F1Exception
{
  getLock();
  try {
    ((BookImpl)view.getBook()).popBook();
  }
  finally {
    releaseLock();
  }
}


/**
 * Roll the transaction back to the previous state.
 *
 * @see BookModel#transactStart
 * @see BookModel#transactCommit
 * @see BookModel#transactRollback
 * @exception F1Exception
 */
public void transactRollback() throws F1Exception
{
  getLock();
  try {
    ((BookImpl)view.getBook()).mergeNextBook();
  }
  finally {
    releaseLock();
  }
}


/**
 * Push the current book state onto a stack.
 * The view information is saved first.
 *
 * @see BookModel#transactStart
 * @see BookModel#transactCommit
 * @see BookModel#transactRollback
 * @exception F1Exception
 */
public void transactStart() throws F1Exception
{
  getLock();
  try {
    // View settings are saved before the book is pushed, so the saved state carries them.
    saveViewInfo();
    ((BookImpl)view.getBook()).pushBook();
  }
  finally {
    releaseLock();
  }
}


/**
 * Convert a horizontal coordinate (in twips) to a value as a character width.
 * @param twipsHorizontal horizontal position in twips.
 * @return the width in characters.
 * @exception F1Exception.
 */
public int twipsToCharWidth (int twipsHorizontal) throws F1Exception
{
  getLock();
  try {
    int charWidth = view.getPainter(32).metrics.twipsToCharWidth(twipsHorizontal, false);
    return charWidth;
  }
  finally {
    releaseLock();
  }
}


/** Convert a twips value to a row and column index.
 * @param twipsHorizontal horizontal position in twips.
 * @param twipsVertical vertical position in twips.
 * @return the row and column of the cell at that position.
 */
public CellRef twipsToRC(int twipsHorizontal, int twipsVertical)
{
  getLock();
  try {
    // The view fills in this position, and a new CellRef is built from its row and column.
    CellPosition cellPos = new CellPosition();
    view.twipsToRC(twipsHorizontal, twipsVertical, cellPos);
    CellRef ref = new CellRef(cellPos.getRow(), cellPos.getCol());
    return ref;
  }
  finally {
    releaseLock();
  }
}


/**
 * Write a range of cells of one or more sheets to the
 * specified output stream.
 * @param outputStream Stream to write file to
 * @param firstSheet First sheet to output, a 0 base number.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output, a 0 base number.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param params the file type and encoding to write.
 * @exception F1Exception
 * @see Book
 */
public void write(  OutputStream outputStream,
			int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol,  WriteParams params)
  throws IOException, F1Exception
{
  // Range export accepts only file types 3, 6, 15 and 16. Whole-book writes go through
  // checkFillType instead.
  if (params.fileType != 3
      && params.fileType != 6
      && params.fileType != 15
      && params.fileType != 16)
    throw new F1Exception((short) 2);
  // Types 6 and 16 export with the in-file flag set; types 3 and 15 export without it. The flag is
  // the only difference inside each of those pairs.
  boolean bInfile = (params.fileType == 6
			|| params.fileType == 16);
  int es = params.encoding;
  // Only types 15 and 16 constrain the encoding. An encoding of 0 becomes 1200, and anything other
  // than 1200 or 1201 is rejected. For types 3 and 6 the caller's encoding passes through
  // unchecked.
  if (params.fileType == 15
		|| params.fileType == 16) {
    if (es == 0)
      es = 1200;
    else if (es != 1200
	      && es != 1201)
    throw new F1Exception((short) 2);
  }
  if (startRow < 0 || endRow > 1073741823 ||
      startCol < 0 || endCol > 32767 ||
				startRow > endRow || startCol > endCol)
    throw new F1Exception((short) 7);
  getLock();
  try {
    // The sheet range is checked under the lock and before the sink exists, so a bad sheet range
    // writes nothing to the stream.
    checkSheetRange(firstSheet, lastSheet);
    // One sink is shared across all sheets, so their exported ranges are written back to back, in
    // sheet order, into the same stream.
    OutputStreamSink sink = new OutputStreamSink(outputStream);
    // The loop runs from firstSheet to lastSheet inclusive. The same row/column rectangle is
    // exported from every sheet.
    for (int sheet = firstSheet; sheet <= lastSheet; ++sheet) {
      SheetImpl impl = (SheetImpl)(view.getBook().getSheet(sheet));
      // The encoding is narrowed to short. Both 1200 and 1201 fit without loss.
      impl.exportRange(startRow, startCol, endRow, endCol, bInfile, sink, null, (short)es);
    }
  }
  catch (IOException err_ex) {
    throw err_ex;
  }
  catch (F1Exception err_ex) {
    throw err_ex;
  }
  catch (Exception err_ex) {
    throw new IOException(err_ex.getMessage());
  }
  finally {
    releaseLock();
  }
}


/**
 * Write a range of cells of one or more sheets to the
 * specified output stream.
 * @param outputStream Stream to write file to
 * @param firstSheet First sheet to output, a 0 base number.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output, a 0 base number.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param fileType the file type to write.
 * @exception F1Exception
 * @see Book
 */
public void write(  OutputStream outputStream, int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol, short fileType)
  throws IOException, F1Exception
{
  write(outputStream, firstSheet, startRow, startCol,
	lastSheet, endRow, endCol, new WriteParams(fileType));
}


/**
 * Write the book to the specified output stream.
 * @param outputStream Stream to write file to
 * @param params the file type and encoding to write.
 * @exception F1Exception
 * @see Book
 */
public void write(  OutputStream outputStream, WriteParams params)
  throws IOException, F1Exception
{
  // The file type is checked before the lock is taken, so a rejected type never touches the book.
  checkFillType(params.fileType);
  getLock();
  try {
    (view.getBook()).write(view.getSheet(), outputStream, params);
  }
  finally {
    releaseLock();
  }
}


public void write(OutputStream outputStream, short fileType)
  throws IOException, F1Exception
{
  write(outputStream, new WriteParams(fileType));
}


/**
 * Write a range of cells of one or more sheets to the named file.
 * The file is deleted if writing fails.
 * @param fileName Name of file to write to.
 * @param firstSheet First sheet to output, a 0 base number.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output, a 0 base number.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param params the file type and encoding to write.
 * @exception F1Exception
 * @see Book
 */
public void write(  String fileName,
			int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol,  WriteParams params)
  throws IOException, F1Exception
{
  // The file is created before any argument is checked. On any failure, including rejected
  // arguments, the finally block closes and deletes it.
  FileOutputStream fos = new FileOutputStream(fileName);
  try {
    write(fos, firstSheet, startRow, startCol, lastSheet, endRow, endCol, params);
    // Closing happens inside the try, and fos is cleared only after the close succeeds. A close
    // that throws therefore still leads to the file being deleted.
    fos.close();
    fos = null;
  }
  finally {
    // A non-null fos here means the write or the close failed.
    if (fos != null) {
      fos.close();
      Obj.deleteFile(fileName);
    }
  }
}


/**
 * Write a range of cells of one or more sheets to the named file.
 * @param fileName Name of file to write to.
 * @param firstSheet First sheet to output, a 0 base number.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output, a 0 base number.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param fileType the file type to write.
 * @exception F1Exception
 * @see Book
 */
public void write(  String fileName, int firstSheet, int startRow, int startCol,
		    int lastSheet, int endRow, int endCol, short fileType)
  throws IOException, F1Exception
{
  write(fileName, firstSheet, startRow, startCol, lastSheet, endRow, endCol,
	new WriteParams(fileType));
}


/**
 * Write the book to the named file.
 * @param fileName Name of file to write to.
 * @param params the file type and encoding to write.
 * @exception F1Exception
 */
public void write(String fileName, WriteParams params)
  throws IOException, F1Exception
{
  checkFillType(params.fileType);
  getLock();
  try {
    (view.getBook()).write(view.getSheet(), fileName, params);
  }
  finally {
    releaseLock();
  }
}


public void write(String fileName, short fileType)
  throws IOException, F1Exception
{
  write(fileName, new WriteParams(fileType));
}


/**
 * Write the book to a byte array in memory.
 * @param params the file type and encoding to write.
 * @return a byte array containing the spreadsheet in the specified format
 * @exception IOException, F1Exception
 */
public byte [] writeToBlob(WriteParams params) throws IOException, F1Exception
{
  getLock();
  try {
    return (view.getBook()).writeToBlob(view.getSheet(), params);
  }
  finally {
    releaseLock();
  }
}


/**
 * Write the book to a byte array with default parameters.
 * @return a byte array containing the spreadsheet
 * @exception IOException, F1Exception
 */
public byte [] writeToBlob() throws IOException, F1Exception
{
  // Uses a WriteParams built with its no-argument constructor.
  return writeToBlob(new WriteParams());
}


/**
 * Write to a URL over an HTTP connection.
 *
 * @param fileName The target filename and URL
 * @param params specify the format to write
 * @exception   F1Exception
 */
public void writeURL( String fileName, WriteParams params) throws MalformedURLException, IOException, F1Exception
{
  // The file type is checked before the lock is taken.
  checkFillType(params.fileType);

  getLock();
  try {
    ((BookImpl)view.getBook()).writeURL(view.getSheet(), fileName, params);
  }
  finally {
    releaseLock();
  }
}


/**
 * Write to a URL over an HTTP connection.
 *
 * @param fileName The target filename and URL
 * @param fileType the target file type
 * @exception   F1Exception
 */
public void writeURL( String fileName, short fileType) throws MalformedURLException, IOException, F1Exception
{
  writeURL(fileName, new WriteParams(fileType));
}


/**
 * Write to a URL over an HTTP connection.
 *
 * @param url The host of the server
 * @param port The port of the server
 * @param service The service name
 * @param fileName The target filename
 * @param params specify the format to write
 * @exception   F1Exception
 */
public void writeURL( String url, int port, String service, String fileName, WriteParams params) throws MalformedURLException, IOException, F1Exception
{
  checkFillType(params.fileType);
  getLock();
  try {
    ((BookImpl)view.getBook()).writeURL(view.getSheet(), url, port, service, fileName, params);
  }
  finally {
    releaseLock();
  }
}


/**
 * Write to a URL over an HTTP connection.
 *
 * @param url The host of the server
 * @param port The port of the server
 * @param service The service name
 * @param fileName The target filename
 * @param fileType the target file type
 * @exception   F1Exception
 */
public void writeURL( String url, int port, String service, String fileName, short fileType) throws MalformedURLException, IOException, F1Exception
{
  writeURL(url, port, service, fileName, new WriteParams(fileType));
}


/**
 * Write a range of cells of one or more sheets to a service over an HTTP connection.
 *
 * @param url The host of the server
 * @param port The port of the server
 * @param service The service name
 * @param fileName The target filename
 * @param firstSheet First sheet to output.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param params specify the format to write
 * @exception   F1Exception
 */
public void writeURL( String url, int port, String service, String fileName,
			int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol, WriteParams params)
  throws MalformedURLException, IOException, F1Exception
{
  // The file name is appended after "?file=" exactly as given, with no URL encoding.
  writeToStream(new HttpConnection(url, port, service, "?file=" + fileName), firstSheet, startRow, startCol,
			lastSheet, endRow, endCol, params);
}


/**
 * Write a range of cells of one or more sheets to a service over an HTTP connection.
 *
 * @param url The host of the server
 * @param port The port of the server
 * @param service The service name
 * @param fileName The target filename
 * @param firstSheet First sheet to output.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param fileType the target file type
 * @exception   F1Exception
 */
public void writeURL( String url, int port, String service, String fileName,
			int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol, short fileType)
  throws MalformedURLException, IOException, F1Exception
{
  writeURL(url, port, service, fileName, firstSheet, startRow, startCol,
		lastSheet, endRow, endCol, new WriteParams(fileType));
}


/**
 * Write a range of cells of one or more sheets to the writeurl servlet
 * on the host of the given URL.
 * The working path of the book is then set to the directory of the servlet URL.
 *
 * @param url The target URL; its file part names the file to save.
 * @param firstSheet First sheet to output.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param params specify the format to write
 * @exception   F1Exception
 */
public void writeURL( String url,int firstSheet, int startRow, int startCol,
			int lastSheet, int endRow, int endCol,  WriteParams params)
  throws MalformedURLException, IOException, F1Exception
{
  URL target = new URL(url);
  URL servlet = new URL(target.getProtocol(), target.getHost(),
			"/servlet/f1j_writeurl?file=" + target.getFile());
  // The working path is set only after the write and the reply read complete without an exception.
  // It is everything before the last '/' in the full servlet URL string, query included.
  writeToStream(new HttpConnection(servlet), firstSheet, startRow,startCol,
			lastSheet, endRow, endCol, params);
  ((BookImpl)view.getBook()).setWorkingPath(servlet.toString().substring(0, servlet.toString().lastIndexOf('/')));
}


/**
 * Write a range of cells of one or more sheets to the writeurl servlet
 * on the host of the given URL.
 *
 * @param url The target URL; its file part names the file to save.
 * @param firstSheet First sheet to output.
 * @param startRow The first row in range of cells to store.
 * @param startCol The first column in range of cells to store.
 * @param lastSheet Last sheet to output.
 * @param endRow The last row in the range of cells to store.
 * @param endCol The last column in the range of cells to store.
 * @param fileType  the target file type
 * @exception   F1Exception
 */
public void writeURL( String url, int firstSheet, int startRow, int startCol,
				  int lastSheet, int endRow, int endCol, short fileType)
  throws MalformedURLException, IOException, F1Exception
{
  writeURL(url, firstSheet, startRow, startCol, lastSheet, endRow, endCol,
		new WriteParams(fileType));
}


/**
 * Write the book to a URL over an HTTP connection.
 *
 * @param url The target URL
 * @param params specify the format to write
 * @exception IOException
 * @exception F1Exception
 */
public void writeURL(URL url, WriteParams params) throws IOException, F1Exception
{
  checkFillType(params.fileType);
  getLock();
  try {
    ((BookImpl)view.getBook()).writeURL(view.getSheet(), url, params);
  }
  finally { releaseLock(); }
}


/**
 * Write the book to a URL over an HTTP connection.
 *
 * @param url The target URL
 * @param fileType the target file type
 * @exception IOException
 * @exception F1Exception
 */
public void writeURL( URL url, short fileType) throws IOException, F1Exception
{
  writeURL(url, new WriteParams(fileType));
}


/**
 * Write a range of cells to a URL over an HTTP connection.
 *
 * @param url The Target URL
 * @param firstSheet The first sheet
 * @param startRow The first row to write within the range
 * @param startCol The first column to write within the range
 * @param lastSheet The last sheet
 * @param endRow The last row to write within the range
 * @param endCol The last column to write within the range
 * @param params the target format to write
 * @exception IOException
 * @exception F1Exception
 */
public void writeURL(URL url, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, WriteParams params) throws IOException, F1Exception
{
  // Writes the range through a connection to the given URL and reads the server's reply before
  // closing.
  writeToStream(new HttpConnection(url), firstSheet, startRow,startCol, lastSheet,
							endRow, endCol, params);
}


/**
 * Write a range of cells to a URL over an HTTP connection.
 *
 * @param url The Target URL
 * @param firstSheet The first sheet
 * @param startRow The first row to write within the range
 * @param startCol The first column to write within the range
 * @param lastSheet The last sheet
 * @param endRow The last row to write within the range
 * @param endCol The last column to write within the range
 * @param fileType the target format to write
 * @exception IOException
 * @exception F1Exception
 */
public void writeURL(URL url, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, short fileType) throws IOException, F1Exception
{
  writeURL(url, firstSheet, startRow, startCol, lastSheet, endRow, endCol,
		new WriteParams(fileType));
}


/**
 * This takes no lock itself; the range write it calls acquires and releases the lock. The
 * connection is closed in every case, including when the write or the reply read fails.
 */
private void writeToStream(HttpConnection http, int firstSheet, int startRow,
			int startCol, int lastSheet, int endRow,
			int endCol, WriteParams params) throws IOException,
								F1Exception
{
  try {
    write(http.getOutputStream(), firstSheet, startRow, startCol, lastSheet, endRow, endCol, params);
    // The reply is read only after the whole range has been written to the connection's output
    // stream.
    http.readString(); // read the server's reply
  }
  finally {
    http.close();
  }
}


}
