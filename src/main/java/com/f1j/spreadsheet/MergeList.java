/*
 * Tracks a sheet's current selection: the cell ranges kept by RangeList with one of them active,
 * the active cell (cursor), the anchor cell, flags for whole rows, columns or sheet, and a singly
 * linked list of selected graphic objects. Cell and object selections replace each other:
 * applySelection and select clear the object list, and addObject clears the cell ranges. Edits to
 * the active range go through rangeStart and rangeEnd. refreshRange copies them back into the
 * stored Bounds, and syncFromRange copies the other way after activeIndex changes. Most changes
 * end in notifyModified, which reports code 256 to the view's listener.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;

import java.io.Serializable;

public class MergeList extends RangeList implements Serializable {
    /**
     * Saved position stored by setPosition and returned by getSavedRow/getSavedCol; -1 means
     * unset, and clear and selectRangeAt reset it to -1.
     */
    int row;
    int col;
    /**
     * Turning any of these three flags on through setWholeFlags discards the cell ranges;
     * hasSelection counts any set flag as a selection.
     */
    boolean wholeRows;
    boolean wholeCols;
    boolean wholeSheet;
    /**
     * Index of the active range in the inherited list; getActiveRange reads it directly, so it
     * must stay within 0..size()-1 whenever that is called.
     */
    int activeIndex;
    /**
     * Active cell; refreshRange moves it to the top-left corner of a sheet range that contains it.
     */
    CellPosition cursor;
    /**
     * rangeStart and rangeEnd are the working corners of the active range; they may be in any
     * order, because refreshRange normalizes only the stored copy.
     */
    CellPosition rangeStart;
    CellPosition rangeEnd;
    /**
     * Fixed corner of the selection; moveSelection starts stepping from it and stops there when a
     * full cycle finds no other stop.
     */
    CellPosition anchor;
    /** The selected characters of the text being edited in the active cell: selStart..selEnd. */
    int selStart;
    int selEnd;
    /**
     * Skipped by Java serialization; getNotifier, clampColumns and select allow it to be null,
     * while other methods dereference it directly.
     */
    transient SheetSettings sheetView;
    /**
     * Head of the selected-object list in order of addition; null means no objects are selected.
     */
    ObjectNode objects;
    /**
     * Single iteration position shared by firstObject, nextObject and objectAt, so interleaved
     * walks over the objects disturb each other.
     */
    ObjectNode objectCursor;
    /**
     * When true, refreshRange writes the range back but does not grow it over sheet ranges and
     * does not snap the cursor.
     */
    boolean suppressSync;
    /** True while the selected range is dragged to a new place. */
    boolean moving;
    /**
     * Reused Bounds for the intersection test in refreshRange, so the loop does not allocate.
     */
    Bounds scratch;

    /**
     * Position objects are created once here and are later changed only through set, never
     * replaced.
     */
    public MergeList(final SheetSettings settings) {
        this.row = -1;
        this.col = -1;
        this.scratch = new Bounds();
        this.sheetView = settings;
        this.cursor = new CellPosition();
        this.rangeStart = new CellPosition();
        this.rangeEnd = new CellPosition();
        this.anchor = new CellPosition();
        this.resetSelectFlags();
    }

    /**
     * Adds a one-cell range with the cursor and anchor both on that cell.
     */
    public void addPoint(final int row, final int col) {
        this.applySelection(row, col, row, col, row, col, row, col);
    }

    /**
     * Adds a new range with the cursor and anchor on the first corner given, not necessarily the
     * top-left corner.
     */
    public void addRange(final int row1, final int col1, final int row2, final int col2) {
        this.applySelection(row1, col1, row2, col2, row1, col1, row1, col1);
    }

    /**
     * Appends a range, keeping the existing ones, and makes it active after clearing objects. The
     * corners pass through rangeStart/rangeEnd so that clampColumns can widen them before
     * addBlocks stores them; refreshRange then normalizes and expands the stored copy. If an
     * OutOfMemoryError occurs, the method returns quietly after whatever steps have finished.
     */
    public void applySelection(final int row1, final int col1, final int row2, final int col2, final int cursorRow, final int cursorCol, final int anchorRow, final int anchorCol) {
        this.clearObjects();
        try {
            this.cursor.set(cursorRow, cursorCol);
            this.rangeStart.set(row1, col1);
            this.rangeEnd.set(row2, col2);
            this.anchor.set(anchorRow, anchorCol);
            this.clampColumns(this.rangeStart, this.rangeEnd);
            super.addBlocks(this.rangeStart, this.rangeEnd);
            // The new block is taken to be the last entry of the list.
            this.activeIndex = this.size() - 1;
            this.refreshRange();
        }
        catch (OutOfMemoryError outOfMemoryError) {}
    }

    /**
     * Because this goes through addRange, the cursor and anchor land on (firstRow, firstCol).
     */
    public void add(final Bounds bounds) {
        this.addRange(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol);
    }

    /**
     * Does nothing for an object already in the list (compared by identity). Otherwise it clears
     * the whole-area flags and the cell ranges, then appends the object at the tail.
     */
    public void addObject(final GRObject grObject) {
        if (!this.containsObject(grObject)) {
            this.resetSelectFlags();
            this.clearCells();
            final ObjectNode objectNode = new ObjectNode(grObject);
            if (this.objects != null) {
                ObjectNode objects;
                // Walks to the tail; the cost grows with the number of selected objects.
                for (objects = this.objects; objects.next != null; objects = objects.next) {}
                objects.next = objectNode;
            }
            else {
                this.objects = objectNode;
            }
            this.notifyModified();
        }
    }

    // Steps the active cell through the selection, wrapping across ranges and
    // skipping locked cells on protected sheets and the inner cells of merges.
    public void moveSelection(final boolean horizontal, final boolean backward) {
        final Sheet workbook = this.sheetView.sheet;
        SheetImpl sheetImpl = null;
        Bounds anchorMerge = null;
        final Book book = workbook.getBook();
        // A copy of the anchor. The loop ends when the stepping position returns to it.
        final CellPosition start = new CellPosition(this.anchor);
        final int previousIndex = this.activeIndex;
        if (workbook instanceof SheetImpl) {
            sheetImpl = (SheetImpl)workbook;
            // The sheet range holding the anchor, so a selection equal to that range is treated
            // like a single cell.
            anchorMerge = sheetImpl.findRangeContaining(start.row, start.col);
        }
        final Bounds bounds = new Bounds(this.getActiveRange());
        boolean withinSelection = true;
        // With a single-cell (or anchor-range) selection and only one range, horizontal moves, or
        // any move when printHeaders is set, step over the whole sheet. The bounds become rows
        // 0..1073741823 and columns 0..32767, and withinSelection becomes false.
        if ((bounds.isSingleCell() || (anchorMerge != null && bounds.isSameRange(anchorMerge))) && this.size() == 1 && (horizontal || this.sheetView.printHeaders)) {
            bounds.set(0, 0, 1073741823, 32767);
            withinSelection = false;
        }
        // Full-width or full-height spans are cut to the view's effective limits so the walk does
        // not run to the sheet maximum.
        if (bounds.spansAllCols()) {
            bounds.setCols(this.sheetView.getEffectiveMinCol(), this.sheetView.maxCol);
        }
        if (bounds.spansAllRows()) {
            bounds.setRows(this.sheetView.getEffectiveMinRow(), this.sheetView.maxRow);
        }
        // Makes sure the start lies inside the bounds so the stepping cycle can come back to it
        // and end.
        bounds.include(start);
        final CellPosition cellPosition = new CellPosition(start);
        boolean limitCols = false;
        boolean limitRows = false;
        final boolean enableProtection = workbook.isEnableProtection();
        final RangeRef activeRange = workbook.getActiveRange();
        // On a protected sheet, trailing locked row blocks are cut from the bottom of the bounds.
        // The cut never goes above minRow, the largest of the bounds' first row, the start row and
        // the active range's row2. limitRows records whether this cut applies.
        if (enableProtection) {
            if (limitRows = ((SheetImpl)workbook).m_colInfo.isEnabled(((SheetImpl)workbook).m_book)) {
                int minRow = bounds.firstRow;
                if (minRow < start.getRow()) {
                    minRow = start.getRow();
                }
                if (minRow < activeRange.getRow2()) {
                    minRow = activeRange.getRow2();
                }
                // Each pass drops the whole block holding the last row. Example: lastRow 100 in a
                // locked block 80..100 gives lastRow 79; if minRow is 90 it is clamped to 90, and
                // the loop ends.
                while (bounds.lastRow > minRow) {
                    final ColumnBlock block = workbook.getRowInfo(bounds.lastRow);
                    if (!block.format.locked) {
                        break;
                    }
                    bounds.setRow2(block.first - 1);
                    if (bounds.lastRow < minRow) {
                        bounds.setRow2(minRow);
                    }
                }
            }
            // The same trimming of trailing locked blocks, applied to columns; minCol is the
            // largest of the first column, the start column and the active range's col2.
            if (limitCols = ((SheetImpl)workbook).m_rowInfo.isEnabled((BookImpl)book)) {
                int minCol = bounds.firstCol;
                if (minCol < start.getCol()) {
                    minCol = start.getCol();
                }
                if (minCol < activeRange.getCol2()) {
                    minCol = activeRange.getCol2();
                }
                while (bounds.lastCol > minCol) {
                    final ColumnBlock block = workbook.getColInfo(bounds.lastCol);
                    if (!block.format.locked) {
                        break;
                    }
                    bounds.setCol2(block.first - 1);
                    if (bounds.lastCol < minCol) {
                        bounds.setCol2(minCol);
                    }
                }
            }
        }
        // Each pass moves one step, then decides whether to stop on the new cell or keep stepping.
        while (true) {
            if (backward) {
                // Going backward from the first corner switches to the previous range (wrapping to
                // the last range) when there are several, then continues from its last cell.
                if (cellPosition.isAt(bounds.firstRow, bounds.firstCol)) {
                    if (this.size() > 1) {
                        if (--this.activeIndex < 0) {
                            this.activeIndex = this.size() - 1;
                        }
                        bounds.set(this.getActiveRange());
                        if (bounds.spansAllCols()) {
                            bounds.setCols(this.sheetView.getEffectiveMinCol(), this.sheetView.maxCol);
                        }
                        if (bounds.spansAllRows()) {
                            bounds.setRows(this.sheetView.getEffectiveMinRow(), this.sheetView.maxRow);
                        }
                    }
                    cellPosition.set(bounds.lastRow, bounds.lastCol);
                }
                else if (horizontal) {
                    // Left, wrapping from the first column to the last column of the row above.
                    if (cellPosition.moveLeft() < bounds.firstCol) {
                        cellPosition.setCol(bounds.lastCol);
                        cellPosition.moveUp();
                    }
                }
                else if (cellPosition.moveUp() < bounds.firstRow) {
                    cellPosition.setRow(bounds.lastRow);
                    cellPosition.moveLeft();
                }
            }
            else if (cellPosition.isAt(bounds.lastRow, bounds.lastCol)) {
                if (this.size() > 1) {
                    if (++this.activeIndex == this.size()) {
                        this.activeIndex = 0;
                    }
                    bounds.set(this.getActiveRange());
                    if (bounds.spansAllCols()) {
                        bounds.setCols(this.sheetView.getEffectiveMinCol(), this.sheetView.maxCol);
                    }
                    if (bounds.spansAllRows()) {
                        bounds.setRows(this.sheetView.getEffectiveMinRow(), this.sheetView.maxRow);
                    }
                }
                cellPosition.set(bounds.firstRow, bounds.firstCol);
            }
            else if (horizontal) {
                // Right, wrapping to the first column of the next row. Example: with columns 2..4,
                // a step from (5,4) gives (6,2).
                if (cellPosition.moveRight() > bounds.lastCol) {
                    cellPosition.setCol(bounds.firstCol);
                    cellPosition.moveDown();
                }
            }
            else if (cellPosition.moveDown() > bounds.lastRow) {
                cellPosition.setRow(bounds.firstRow);
                cellPosition.moveRight();
            }
            // Back at the start after a full cycle with no valid stop, so the start cell stays
            // active.
            if (cellPosition.compareTo(start) == 0) {
                break;
            }
            if (enableProtection) {
                final Cell cell = workbook.getCell(cellPosition.getRow(), cellPosition.getCol());
                if (cell != null) {
                    // An existing locked cell is skipped, and stepping continues.
                    if (cell.format.locked) {
                        continue;
                    }
                }
                else if (limitCols && limitRows || ((SheetImpl)workbook).getFormatAt(cellPosition.getRow(), cellPosition.getCol(), 2).locked) {
                    int targetRow = cellPosition.getRow();
                    int targetCol = cellPosition.getCol();
                    // Backward: jump to the first column of the column block, but never past the
                    // start column on the start row and never to or left of col2+1 of the sheet's
                    // active range. On reaching the bounds' first column, the same kind of jump is
                    // made to the first row of the row block.
                    if (backward) {
                        if (horizontal) {
                            if (targetCol > activeRange.getCol2() + 1) {
                                targetCol = sheetImpl.getColInfo(targetCol).first;
                                if (targetRow == start.getRow() && cellPosition.getCol() > start.getCol() && targetCol <= start.getCol()) {
                                    targetCol = start.getCol() + 1;
                                }
                                if (targetCol <= activeRange.getCol2()) {
                                    targetCol = activeRange.getCol2() + 1;
                                }
                            }
                            if (targetCol <= bounds.firstCol) {
                                targetCol = bounds.firstCol;
                                if (targetRow > activeRange.getRow2() + 1 && targetRow > bounds.firstRow) {
                                    targetRow = sheetImpl.getRowInfo(targetRow).first;
                                    if (cellPosition.getRow() > start.getRow() && targetRow <= start.getRow() && bounds.contains(start)) {
                                        targetRow = start.getRow() + 1;
                                    }
                                    if (targetRow <= activeRange.getRow2()) {
                                        targetRow = activeRange.getRow2() + 1;
                                    }
                                    if (targetRow < bounds.firstRow) {
                                        targetRow = bounds.firstRow;
                                    }
                                }
                            }
                        }
                        else {
                            // Backward vertical: jump to the first row of the row block with the
                            // same guards. On reaching the bounds' first row, jump to the first
                            // column of the column block.
                            if (targetRow > activeRange.getRow2() + 1) {
                                targetRow = sheetImpl.getRowInfo(targetRow).first;
                                if (targetCol == start.getCol() && cellPosition.getRow() > start.getRow() && targetRow <= start.getRow()) {
                                    targetRow = start.getRow() + 1;
                                }
                                if (targetRow <= activeRange.getRow2()) {
                                    targetRow = activeRange.getRow2() + 1;
                                }
                            }
                            if (targetRow <= bounds.firstRow) {
                                targetRow = bounds.firstRow;
                                if (targetCol > activeRange.getCol2() + 1 && targetCol > bounds.firstCol) {
                                    targetCol = sheetImpl.getColInfo(targetCol).first;
                                    if (cellPosition.getCol() > start.getCol() && targetCol <= start.getCol() && bounds.contains(start)) {
                                        targetCol = start.getCol() + 1;
                                    }
                                    if (targetCol <= activeRange.getCol2()) {
                                        targetCol = activeRange.getCol2() + 1;
                                    }
                                    if (targetCol < bounds.firstCol) {
                                        targetCol = bounds.firstCol;
                                    }
                                }
                            }
                        }
                    }
                    else if (horizontal) {
                        // Forward: jump to the last column of the column block, stopping just
                        // before the start column on the start row so the start cell is not
                        // skipped.
                        if (targetCol > activeRange.getCol2()) {
                            targetCol = sheetImpl.getColInfo(targetCol).last;
                            if (targetRow == start.getRow() && cellPosition.getCol() < start.getCol() && targetCol >= start.getCol()) {
                                targetCol = start.getCol() - 1;
                            }
                        }
                        // On reaching the last column, jump to the last row of the row block, kept
                        // before the start row and inside the bounds.
                        if (targetCol >= bounds.lastCol) {
                            targetCol = bounds.lastCol;
                            if (targetRow > activeRange.getRow2() && targetRow > bounds.firstRow) {
                                targetRow = sheetImpl.getRowInfo(targetRow).last;
                                if (cellPosition.getRow() < start.getRow() && targetRow >= start.getRow() && bounds.contains(start)) {
                                    targetRow = start.getRow() - 1;
                                }
                                if (targetRow > bounds.lastRow) {
                                    targetRow = bounds.lastRow;
                                }
                            }
                        }
                    }
                    else {
                        // Forward vertical: jump to the last row of the row block, stopping just
                        // above the start row in the start column.
                        if (targetRow > activeRange.getRow2()) {
                            targetRow = sheetImpl.getRowInfo(targetRow).last;
                            if (targetCol == start.getCol() && cellPosition.getRow() < start.getRow() && targetRow >= start.getRow()) {
                                targetRow = start.getRow() - 1;
                            }
                        }
                        if (targetRow >= bounds.lastRow) {
                            targetRow = bounds.lastRow;
                            if (targetCol > activeRange.getCol2() && targetCol > bounds.firstCol) {
                                targetCol = sheetImpl.getColInfo(targetCol).last;
                                if (cellPosition.getCol() < start.getCol() && targetCol >= start.getCol() && bounds.contains(start)) {
                                    targetCol = start.getCol() - 1;
                                }
                                if (targetCol > bounds.lastCol) {
                                    targetCol = bounds.lastCol;
                                }
                            }
                        }
                    }
                    // The jump lands on the block's far edge; the next pass steps off it.
                    cellPosition.set(targetRow, targetCol);
                    continue;
                }
            }
            if (sheetImpl == null) {
                continue;
            }
            // A cell outside any sheet range is a valid stop.
            final Bounds merge = sheetImpl.findRangeContaining(cellPosition.getRow(), cellPosition.getCol());
            if (merge == null) {
                break;
            }
            // Inside the selection, a range is entered only at its top-left cell, so its other
            // cells are skipped.
            if (withinSelection) {
                if (cellPosition.isAt(merge.firstRow, merge.firstCol)) {
                    break;
                }
            }
            else if (backward) {
                if (horizontal) {
                    if (cellPosition.getCol() == merge.lastCol) {
                        break;
                    }
                }
                else if (cellPosition.getRow() == merge.lastRow) {
                    break;
                }
            }
            else if (horizontal) {
                if (cellPosition.getCol() == merge.firstCol) {
                    break;
                }
            }
            else if (cellPosition.getRow() == merge.firstRow) {
                break;
            }
        }
        final int newIndex = this.activeIndex;
        // A range switch happened during the walk, so the working corners are reloaded from the
        // new active range.
        if (newIndex != previousIndex) {
            this.syncFromRange();
        }
        int index = -1;
        // If the cell lies outside the active range (as in a whole-sheet walk), -1 makes
        // selectCellInRange search the ranges, or collapse the selection to that cell.
        if (this.getActiveRange().contains(cellPosition)) {
            index = newIndex;
        }
        this.selectCellInRange(cellPosition.getRow(), cellPosition.getCol(), index);
    }

    // 0 when the selection is exactly one cell whose value has type 2, otherwise error code 35.
    int validateSelection(final Sheet sheet) {
        // Any selected object, whole-area flag or second range fails the check.
        if (!this.hasSelection() || this.countObjects() > 0 || this.wholeRows || this.wholeCols || this.wholeSheet || this.size() > 1) {
            return 35;
        }
        final Bounds value = this.get(0);
        if (value.getColCount() != 1 || value.getRowCount() != 1) {
            return 35;
        }
        // The answer depends on the type of the cell's value, so an empty cell (null) fails.
        final CellValue cellValue = sheet.getCell(value.firstRow, value.firstCol);
        if (cellValue != null && cellValue.type == 2) {
            return 0;
        }
        return 35;
    }

    /**
     * Removes ranges, flags and objects, and forgets the saved position.
     */
    public void clear() {
        this.clearCells();
        this.resetSelectFlags();
        this.clearObjects();
        this.row = -1;
        this.col = -1;
    }

    /**
     * Returns whether any flag was set before the reset, so callers such as select can OR it into
     * their change flag.
     */
    public boolean resetSelectFlags() {
        final boolean b = this.wholeRows | this.wholeCols | this.wholeSheet;
        this.wholeSheet = false;
        this.wholeCols = false;
        this.wholeRows = false;
        return b;
    }

    /**
     * Unlinks the first node holding this exact object. If the object is absent, nothing happens;
     * no notification is sent in either case.
     */
    void removeObject(final GRObject object) {
        if (this.objects != null) {
            if (this.objects.object == object) {
                this.objects = this.objects.next;
                return;
            }
            ObjectNode objects;
            for (objects = this.objects; objects.next != null; objects = objects.next) {
                if (objects.next.object == object) {
                    objects.next = objects.next.next;
                    return;
                }
            }
        }
    }

    /**
     * Returns true only when objects were present.
     */
    public boolean clearObjects() {
        final boolean b = this.objects != null;
        this.objects = null;
        return b;
    }

    public void clearCells() {
        super.clear();
    }

    /**
     * Builds a new list bound to the given view and copies this list's state into it.
     */
    public MergeList snapshot(final SheetSettings sheetSettings) {
        final MergeList list = new MergeList(sheetSettings);
        list.copyFrom(this);
        return list;
    }

    /**
     * Copies ranges, flags, active index and the four positions. The objects handling follows the
     * branches below. If an OutOfMemoryError occurs, or nothing ends up selected, the method falls
     * back to selecting row 0, column 0.
     */
    public void copyFrom(final MergeList list) {
        try {
            super.copyFrom(list);
            this.row = list.row;
            this.col = list.col;
            this.wholeRows = list.wholeRows;
            this.wholeCols = list.wholeCols;
            this.wholeSheet = list.wholeSheet;
            this.activeIndex = list.activeIndex;
            this.cursor.set(list.cursor);
            this.rangeStart.set(list.rangeStart);
            this.rangeEnd.set(list.rangeEnd);
            this.anchor.set(list.anchor);
            final Sheet sheet = this.sheetView.sheet;
            // Object nodes are copied only when both lists view the same sheet.
            if (sheet == list.sheetView.sheet) {
                ObjectNode objectNode = null;
                for (ObjectNode nextNode = list.objects; nextNode != null; nextNode = nextNode.next) {
                    // Each copy is appended after the previous one, so the original order is kept.
                    final ObjectNode copy3 = nextNode.copy();
                    if (objectNode != null) {
                        objectNode.next = copy3;
                    }
                    else {
                        this.objects = copy3;
                    }
                    objectNode = copy3;
                }
            }
            else if (!this.hasSelection()) {
                final ObjectWriteCursor objectWriteCursor = new ObjectWriteCursor(((SheetImpl)sheet).grObjects);
                if (objectWriteCursor.startLeft()) {
                    do {
                        if (((GRObject)(Object)objectWriteCursor.current).locked) {
                            this.addObject((GRObject)(Object)objectWriteCursor.current);
                        }
                    } while (objectWriteCursor.advanceLeft());
                }
            }
        }
        catch (OutOfMemoryError outOfMemoryError) {
            this.selectSingleCell(0, 0);
        }
        if (!this.hasSelection()) {
            this.selectSingleCell(0, 0);
        }
    }

    /**
     * With exactly one range, that range is edited in place, and refresh and notification happen
     * only when something changed. With any other count, everything is cleared and a fresh range
     * is added.
     */
    public void select(final int row1, final int col1, final int row2, final int col2, final int cursorRow, final int cursorCol, final int anchorRow, final int anchorCol) {
        if (this.size() != 1) {
            this.clear();
            this.applySelection(row1, col1, row2, col2, cursorRow, cursorCol, anchorRow, anchorCol);
            return;
        }
        boolean changed = this.resetSelectFlags() | this.clearObjects();
        int startCol = col1;
        int endCol = col2;
        // When tracking changes, a single-row range covers columns 0..32767, matching
        // clampColumns.
        if (this.sheetView != null && this.sheetView.trackChanges && row1 == row2) {
            startCol = 0;
            endCol = 32767;
        }
        // Comparing the raw corners lets a repeat call with the same arguments skip the refresh.
        if (!this.rangeStart.isAt(row1, startCol) || !this.rangeEnd.isAt(row2, endCol) || !this.cursor.isAt(cursorRow, cursorCol) || !this.anchor.isAt(anchorRow, anchorCol)) {
            this.rangeStart.set(row1, startCol);
            this.rangeEnd.set(row2, endCol);
            this.cursor.set(cursorRow, cursorCol);
            this.anchor.set(anchorRow, anchorCol);
            changed = true;
        }
        if (changed) {
            this.refreshRange();
        }
    }

    /**
     * Replaces the selection with count ranges from the array and makes the first one active, with
     * the cursor and anchor on its first corner. ranges must hold at least one element, or
     * ranges[0] throws.
     */
    public void setRanges(final int count, final Bounds[] ranges) {
        this.clear();
        super.addRanges(count, ranges);
        this.activeIndex = 0;
        this.rangeStart.set(ranges[0].firstRow, ranges[0].firstCol);
        this.rangeEnd.set(ranges[0].lastRow, ranges[0].lastCol);
        this.cursor.set(this.rangeStart);
        this.anchor.set(this.rangeStart);
        this.refreshRange();
    }

    /**
     * Moves the end corner to (row, col). The column is kept when the range spans all columns
     * 0..32767, and the row is kept when it spans all rows 0..1073741823. Example: start column 0
     * and end column 32767 means only the row may change.
     */
    public void clampRange(final int row, final int col) {
        boolean changed = false;
        if ((this.rangeStart.getCol() != 0 || this.rangeEnd.getCol() != 32767) && this.rangeEnd.getCol() != col) {
            this.rangeEnd.setCol(col);
            changed = true;
        }
        if ((this.rangeStart.getRow() != 0 || this.rangeEnd.getRow() != 1073741823) && this.rangeEnd.getRow() != row) {
            this.rangeEnd.setRow(row);
            changed = true;
        }
        if (changed) {
            this.refreshRange();
        }
    }

    public void selectSingleCell(final int row, final int col) {
        this.select(row, col, row, col, row, col, row, col);
    }

    /**
     * Replaces any cell or object selection with this one object.
     */
    public void selectObject(final GRObject object) {
        this.clear();
        this.addObject(object);
    }

    public void restoreFrom(final RangeList list) {
        // Reads the other list's ranges array directly, using its size as the count.
        this.setRanges(list.size(), list.ranges);
    }

    /**
     * Stores the position only when validateSelection passes; otherwise throws F1Exception
     * carrying that code.
     */
    public void setPosition(final Sheet sheet, final int row, final int col) throws F1Exception {
        final int validateSelection = this.validateSelection(sheet);
        if (validateSelection != 0) {
            throw new F1Exception((short)validateSelection);
        }
        this.row = row;
        this.col = col;
    }

    /**
     * The notification goes out before the widening below. Every stored single-row range is
     * widened to columns 0..32767, whether or not trackChanges is set.
     */
    public void refreshAll() {
        this.notifyModified();
        this.clampColumns(this.rangeStart, this.rangeEnd);
        for (int i = 0; i < this.size(); ++i) {
            final Bounds value = this.get(i);
            if (value.firstRow == value.lastRow) {
                value.setCols(0, 32767);
            }
        }
    }

    public void setWholeRows(final boolean b) {
        this.setWholeFlags(b, this.wholeCols, this.wholeSheet);
    }

    public void setWholeSheet(final boolean b) {
        this.setWholeFlags(this.wholeRows, this.wholeCols, b);
    }

    public void setWholeCols(final boolean b) {
        this.setWholeFlags(this.wholeRows, b, this.wholeSheet);
    }

    /**
     * Does nothing when no flag changes. Turning any flag on drops the cell ranges; turning all of
     * them off leaves the ranges as they are.
     */
    public void setWholeFlags(final boolean wholeRows, final boolean wholeCols, final boolean wholeSheet) {
        if (this.wholeRows != wholeRows || this.wholeCols != wholeCols || this.wholeSheet != wholeSheet) {
            if (wholeRows || wholeCols || wholeSheet) {
                this.clearCells();
            }
            this.wholeRows = wholeRows;
            this.wholeCols = wholeCols;
            this.wholeSheet = wholeSheet;
            this.notifyModified();
        }
    }

    // When tracking changes, a range within one row is widened to the full row.
    void clampColumns(final CellPosition start, final CellPosition end) {
        if (this.sheetView != null && this.sheetView.trackChanges && start.getRow() == end.getRow()) {
            start.setCol(0);
            end.setCol(32767);
        }
    }

    /**
     * Moves the cursor and anchor to the same cell; an index of -1 asks selectRangeAt to search
     * for the range.
     */
    public void selectCellInRange(final int row, final int col, final int index) {
        this.selectRangeAt(row, col, row, col, index);
    }

    /**
     * Always clears the saved position. Switching the active range reloads the working corners
     * without notifying. A notification is sent only when the cursor or anchor moves.
     */
    public void selectRangeAt(final int row, final int col, final int anchorRow, final int anchorCol, int activeIndex) {
        this.row = -1;
        this.col = -1;
        // With -1, the index is advanced from 0 to the first range containing the cell. If none
        // contains it, the selection collapses to that single cell, with the anchor kept at the
        // given anchor position.
        if (activeIndex == -1) {
            int i = 0;
            while (true) {
                ++activeIndex;
                if (activeIndex == this.size()) {
                    break;
                }
                if (this.get(activeIndex).contains(row, col)) {
                    i = 1;
                    break;
                }
            }
            if (i == 0) {
                this.select(row, col, row, col, row, col, anchorRow, anchorCol);
                return;
            }
        }
        if (this.activeIndex != activeIndex) {
            this.activeIndex = activeIndex;
            this.syncFromRange();
        }
        if (!this.cursor.isAt(row, col) || !this.anchor.isAt(anchorRow, anchorCol)) {
            this.cursor.set(row, col);
            this.anchor.set(anchorRow, anchorCol);
            this.notifyModified();
        }
    }

    public void setCell(final int row, final int col) {
        this.selectCellInRange(row, col, -1);
    }

    // Writes the edited range back and grows it over any merged areas it partly covers.
    void refreshRange() {
        // When activeIndex is out of range, the write-back is skipped, but listeners are still
        // notified.
        if (this.activeIndex >= 0 && this.activeIndex < this.size()) {
            final Bounds value = this.get(this.activeIndex);
            value.set(this.rangeStart, this.rangeEnd);
            value.normalize();
            if (!this.suppressSync && this.sheetView.sheet instanceof SheetImpl) {
                final SheetImpl sheetImpl = (SheetImpl)this.sheetView.sheet;
                for (int i = 0; i < sheetImpl.getRecalcRangeCount(); ++i) {
                    final Bounds merge = sheetImpl.getRecalcRange(i);
                    // Sheet ranges already inside the active range are ignored.
                    if (!value.contains(merge)) {
                        this.scratch.set(value);
                        if (this.scratch.intersects(merge)) {
                            // A band spanning all columns or all rows (but not both) gets the
                            // overlapping sheet range added as a separate range. Any other range
                            // grows to the union, and i = -1 rechecks every sheet range against
                            // the larger area. Example: rows 2..3, columns 0..0 united with rows
                            // 3..5, columns 0..1 gives rows 2..5, columns 0..1.
                            if (value.spansAllCols() ^ value.spansAllRows()) {
                                super.add(merge);
                            }
                            else {
                                value.union(value, merge);
                                i = -1;
                            }
                        }
                    }
                }
                // The cursor snaps to the top-left corner of a sheet range that contains it.
                final Bounds cursorMerge = sheetImpl.findRangeContaining(this.cursor.row, this.cursor.col);
                if (cursorMerge != null) {
                    this.cursor.set(cursorMerge.firstRow, cursorMerge.firstCol);
                }
            }
        }
        this.notifyModified();
    }

    public int getAnchorCol() {
        return this.anchor.col;
    }

    public int getAnchorRow() {
        return this.anchor.row;
    }

    public int getCursorCol() {
        return this.cursor.col;
    }

    public int getCursorRow() {
        return this.cursor.row;
    }

    /**
     * Null when the list is not attached to a view.
     */
    public ModifyListener getNotifier() {
        if (this.sheetView != null) {
            return this.sheetView.notifier;
        }
        return null;
    }

    public int getActiveIndex() {
        return this.activeIndex;
    }

    public int getRangeEndCol() {
        return this.rangeEnd.col;
    }

    public int getRangeEndRow() {
        return this.rangeEnd.row;
    }

    /**
     * Starts an object walk; returns null when no objects are selected.
     */
    public GRObject firstObject() {
        if ((this.objectCursor = this.objects) != null) {
            return this.objectCursor.object;
        }
        return null;
    }

    /**
     * Must follow firstObject and must not be called again after it returned null, because
     * objectCursor is then null.
     */
    public GRObject nextObject() {
        if ((this.objectCursor = this.objectCursor.next) != null) {
            return this.objectCursor.object;
        }
        return null;
    }

    /**
     * Steps index times from the first object. It returns null when index reaches the object
     * count, and returns the first object for a negative index.
     */
    public GRObject objectAt(final int index) {
        GRObject object;
        int remaining;
        for (object = this.firstObject(), remaining = index; remaining-- > 0 && object != null; object = this.nextObject()) {}
        return object;
    }

    public int countObjects() {
        int n = 0;
        for (ObjectNode nextNode = this.objects; nextNode != null; nextNode = nextNode.next) {
            ++n;
        }
        return n;
    }

    public Bounds getActiveRange() {
        return this.get(this.activeIndex);
    }

    public int getSavedCol(final Sheet sheet) throws F1Exception {
        final int validateSelection = this.validateSelection(sheet);
        if (validateSelection != 0) {
            throw new F1Exception((short)validateSelection);
        }
        return this.col;
    }

    public int getSavedRow(final Sheet sheet) throws F1Exception {
        final int validateSelection = this.validateSelection(sheet);
        if (validateSelection != 0) {
            throw new F1Exception((short)validateSelection);
        }
        return this.row;
    }

    boolean hasSelection() {
        return this.size() > 0 || this.objects != null || (this.wholeRows | this.wholeCols | this.wholeSheet);
    }

    /**
     * Requires both a saved, non-negative position and a selection that passes validateSelection.
     */
    public boolean isPositionValid(final Sheet sheet) {
        return this.row >= 0 && this.col >= 0 && this.validateSelection(sheet) == 0;
    }

    public void notifyModified() {
        final ModifyListener notifier = this.getNotifier();
        if (notifier != null) {
            notifier.modified(256, 0);
        }
    }

    public boolean isWholeSheet() {
        return this.wholeSheet;
    }

    public boolean isWholeCols() {
        return this.wholeCols;
    }

    public boolean containsObject(final GRObject object) {
        for (ObjectNode nextNode = this.objects; nextNode != null; nextNode = nextNode.next) {
            if (nextNode.object == object) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when there is exactly one range and it is either a single cell or identical to one
     * of the sheet's ranges from getRecalcRange; the object list plays no part.
     */
    public boolean isObjectSelected() {
        if (this.size() == 1) {
            final Bounds value = this.get(0);
            if (value.isSingleCell()) {
                return true;
            }
            if (this.sheetView.sheet instanceof SheetImpl) {
                final SheetImpl sheetImpl = (SheetImpl)this.sheetView.sheet;
                for (int i = 0; i < sheetImpl.getRecalcRangeCount(); ++i) {
                    if (sheetImpl.getRecalcRange(i).isSameRange(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isWholeRows() {
        return this.wholeRows;
    }

    /**
     * The reverse of refreshRange: loads the working corners from the stored active range.
     */
    private void syncFromRange() {
        final Bounds activeRange = this.getActiveRange();
        this.rangeStart.set(activeRange.firstRow, activeRange.firstCol);
        this.rangeEnd.set(activeRange.lastRow, activeRange.lastCol);
    }
}
