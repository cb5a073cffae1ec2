/*
 * Extends a single selected range by grabbing the small area at its bottom-right corner and
 * dragging, then copies the original cells into the added area on release. hitTest records the
 * original range in cell and its bottom-right cell in bounds. finish snapshots the selection and
 * picks a snap step. drag moves the extent in whole steps, and isCancellable applies the copy and
 * fill. The fields carry state between these calls in that order.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;
import com.zenvarix.util.F1Exception;

class RangeDragTracker
    extends MouseAction
    implements Constants
{
    /**
     * Copy of the selection taken at the press. Its first range anchors the snapping and is stored
     * with the undo record.
     */
    MergeList selectionRange;
    CellPosition bounds = new CellPosition();
    Bounds cell = new Bounds();
    /**
     * Snap step in rows (stepX) and in columns (stepY); both default to 1.
     */
    int stepX;
    int stepY;

    RangeDragTracker(Controller ctl)
    {
        super(ctl, (short) 9, true);
    }

    public boolean finish()
    {
        View view;
        MergeList selectionlist;

        view = (View)controller.getView();
        selectionlist = view.getSelection();
        selectionRange = selectionlist.snapshot(view.getSheetViewInfo());

        // The drag snaps to the size of the last sheet region that
        // intersects the first selected range.

        // Default is 1,1.
        stepY = 1;
        stepX = 1;

        if (view.getSheet() instanceof SheetImpl)
        {
            Bounds iD;
            SheetImpl sheet;

            sheet = (SheetImpl)view.getSheet();
            iD = selectionRange.get(0);
            // Scans recalc ranges from last to first, so the highest-indexed one that meets the
            // first selected range sets the step. For a range of 3 rows by 2 columns, stepX is 3
            // and stepY is 2.
            for (int i = sheet.getRecalcRangeCount(); i-- > 0; )
            {
                boolean result;

                result = iD.intersects(sheet.getRecalcRange(i));
                if (result == true)
                {
                    stepX = sheet.getRecalcRange(i).getRowCount();
                    stepY = sheet.getRecalcRange(i).getColCount();
                    break;
                }
            }
        }
        return true; // true = finished.
    }


    public boolean hitTest()
    {
        boolean retval = false;
        Controller ctl = (Controller)controller;
        View view = (View)getView();
        MergeList selectionlist = view.getSelection();
        Insets2 dbounds; // display bounds

        dbounds = new Insets2();
        // Works only when the vertical scroll bar is shown, no cell edit is open and exactly one
        // range is selected.
        if (view.getSheetViewInfo().getShowVScrollBar() &&
            ctl.isEditing() == false)
        {
            if (selectionlist.size() == 1)
            {
                cell.set(selectionlist.get(0));
                if (view.getPainter(63)
                        .hitTestRange(
                        cell.firstRow,
                        cell.firstCol,
                        cell.lastRow,
                        cell.lastCol, dbounds, true, true))
                {
                    // Stretch the bounds off a bit, so we can hold on the
                    // outside as well as the inside.
                    dbounds.left = dbounds.right - 1;
                    dbounds.right += 5;
                    dbounds.top = dbounds.bottom - 1;
                    dbounds.bottom += 5;

                    // The hit area runs from the range's last pixel column and row to five pixels
                    // beyond, so the grab works just inside or just outside the corner.
                    if (dbounds.contains(getMouseX(), getMouseY()) == true)
                    {
                        // we need to preserve a copy of the current bounds.
                        this.bounds.set(cell.lastRow,
                            cell.lastCol);

                        // Reselects the same range with the same cursor and range end. bounds
                        // keeps the bottom-right cell as the floor for dragging.
                        selectionlist.select(
                            cell.firstRow,
                            cell.firstCol,
                            cell.lastRow,
                            cell.lastCol,
                            selectionlist.getCursorRow(),
                            selectionlist.getCursorCol(),
                            selectionlist.getRangeEndRow(),
                            selectionlist.getRangeEndCol());
                        retval = true; // true = hit test succeeded.
                    }
                }
            }
        }
        return retval;
    }


    public boolean drag()
    {
        if (isClick() == true)
        {
            return false; // a click is not drag.
        }

        View view = (View)getView();
        int x1;
        int y1;
        // The painter overwrites this copy of the cursor with the cell under the mouse.
        CellPosition rect = view.getSelection().cursor.copy();

        view.getPainter(63)
            .setSelection(getMouseX(), getMouseY(), rect, super.tracking, super.ready);

        x1 = rect.getRow();
        y1 = rect.getCol();

        // The extent never shrinks below the original bottom-right cell.
        if (y1 < this.bounds.getCol())
        {
            y1 = this.bounds.getCol();
        }
        if (x1 < this.bounds.getRow())
        {
            x1 = this.bounds.getRow();
        }
        // Extend in one direction only
        if ((y1 - this.bounds.getCol()) >= (x1 - this.bounds.getRow()))
        {
            // Ties go to columns: moving 3 rows down and 3 columns right extends only the columns.
            x1 = this.bounds.getRow();
        }
        else
        {
            y1 = this.bounds.getCol();
        }

        // Snap the extent to whole steps from the first range
        Bounds iD = this.selectionRange.get(0);
        // Rounds the end up to a whole step. With firstRow 10 and stepX 3, x1 = 12 gives 12, and
        // x1 = 13 gives 15, so rows 10..15 hold two whole steps.
        int row = iD.firstRow + ((x1 - iD.firstRow + stepX) / stepX) * stepX - 1;
        int col = iD.firstCol + ((y1 - iD.firstCol + stepY) / stepY) * stepY - 1;

        ((Controller)controller).moveCurExtent(row, col, true);

        return true; // true = finished.
    }

    public boolean isCancellable()
    {
        Controller controller = (Controller)this.controller;
        View view = controller.view;

        Bounds[] smallerRanges;
        Bounds startOfIdle = view.getSelection().get(0);

        // The area added by the drag is the current first range minus the original one. If nothing
        // was added, the release does nothing.
        smallerRanges = startOfIdle.subtract(this.cell);
        view.getSheet();

        if (smallerRanges.length == 0)
        {
            return false;
        }

        try
        {
            SelectionWriter action = controller.getAction();
            action.applyToCellRange(this.cell, (short) 7);
            action.applyToCellRange(smallerRanges[0], (short) 7);

            if (controller.isUndoEnabled() == true)
            {
                controller.addUndoAction(
                    new ViewUndoAction(
                    controller,
                    smallerRanges[0],
                    this.selectionRange,
                    335544336));
            }
            action.applyCellRangeFormat(smallerRanges[0],
                smallerRanges[0].isEntireRows(), (short) 7,
                (short) 3,
                false);
            // The added piece is the first argument and the original range the second, the same
            // order the move tracker uses to copy a range into its new place.
            action.copyCellRange(smallerRanges[0],
                this.cell, (short) 0, false,
                (short) 7);

            // Extra filling runs only when row headers are shown. The branch depends on whether
            // the original range's first row, or else its first column, equals the added piece's
            // last row or last column.
            if (view.getSheetViewInfo().getShowRowHeaders() == true)
            {
                // Manually fill in the cells
                if (this.cell.firstRow == smallerRanges[0].lastRow)
                {
                    action.fillRange(smallerRanges[0].firstRow, smallerRanges[0].firstCol - 1,
                        0, smallerRanges[0].getColCount(),
                        0, smallerRanges[0].firstCol - 1,
                        this.cell.getColCount());
                }
                else if (this.cell.firstCol == smallerRanges[0].lastCol)
                {
                    action.fillRange(smallerRanges[0].firstRow - 1, smallerRanges[0].firstCol,
                        smallerRanges[0].getRowCount(), 0,
                        smallerRanges[0].firstRow - 1, 0,
                        this.cell.getRowCount());
                }
            }
        }
        catch (F1Exception error)
        {
            // Errors with code 1 are dropped silently; any other error is shown.
            if (error.getError() != 1)
            {
                view.showError(error);
            }
        }
        return true; // true = finished.
    }
}
