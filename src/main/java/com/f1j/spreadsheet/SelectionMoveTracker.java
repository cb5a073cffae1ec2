/*
 * Moves or copies a single selected range by dragging its border. hitTest accepts a pointer on the
 * range's edge or up to three pixels outside it, and records the range, its corners, the cursor
 * and the grabbed cell. finish marks the selection as moving and snapshots it. drag turns the
 * pointer's cell into a row and column offset, keeps the moved range on the sheet and reselects it
 * there. isCancellable performs the move or copy with undo, or restores the selection on failure.
 * hitTest and drag write the fields that the release reads, so the calls must come in that order.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;
import com.zenvarix.util.F1Exception;

class SelectionMoveTracker
    extends MouseAction
    implements Constants
{
    // offset of the move, bounded to the sheet limits
    CellPosition origRect;
    // active cell when the move began
    CellPosition startRange;
    // top-left corner of the range being moved
    CellPosition anchorRange = new CellPosition();
    // bottom-right corner of the range being moved
    CellPosition endRange;
    /**
     * Selection as it stood at the press, stored with the undo record.
     */
    MergeList selectionRange;
    CellPosition snapshot; // cell under the mouse
    CellPosition delta; // cell under the mouse when the move began
    Bounds cellRect = new Bounds(); // the range being moved

    boolean copyMode; // duplicate rather than move, if set.

    SelectionMoveTracker(Controller controller)
    {
        super(controller, (short) 13, true);
        origRect = new CellPosition();
        snapshot = new CellPosition();
        delta = new CellPosition();
        startRange = new CellPosition();
        endRange = new CellPosition();
    }

    public boolean finish()
    {
        View view;
        MergeList selectionlist;

        // Copy or move is fixed at the press from the controller's state.
        copyMode = ((Controller) controller).isCopyMode();
        view = (View)controller.getView();
        selectionlist = view.getSelection();
        // The press sets the selection's range to the cell that was grabbed; the hit test only
        // finds it, as the mouse passing over the border asks it too.
        selectionlist.get(0).setCell(delta.row, delta.col);
        selectionRange = selectionlist.snapshot(view.getSheetViewInfo());
        // moving stays true until isCancellable clears it.
        selectionlist.moving = true;
        return true; // true = finished.
    }


    public boolean hitTest()
    {
        MergeList selectionlist;
        View view = (View)controller.getView();
        selectionlist = view.getSelection();
        Controller ctl = (Controller)controller;
        boolean retval = false; // assume failure
        Insets2 dbounds; // display bounds

        dbounds = new Insets2();
        // Works only when showObjects is set, no cell edit is open and exactly one range is
        // selected.
        if (view.getSheetViewInfo().showObjects &&
            ctl.isEditing() == false)
        {
            if (selectionlist.size() == 1)
            {
                Bounds iD;

                iD = selectionlist.get(0);

                // The cursor, corners and range are recorded on every test that gets this far, hit
                // or not, so later calls use the values from the last such test.
                startRange.set(selectionlist.cursor);
                anchorRange.set(iD.firstRow,
                    iD.firstCol);
                endRange.set(iD.lastRow,
                    iD.lastCol);

                cellRect.set(iD);
                origRect.set(0, 0);

                if (view.getPainter(63)
                        .hitTestRange(
                        cellRect.firstRow,
                        cellRect.firstCol,
                        cellRect.lastRow,
                        cellRect.lastCol,
                        dbounds,
                        true, true))
                {
                    // An edge is stretched out to the pointer when the pointer lies 1 to 3 pixels
                    // outside it. For example, a pointer at left-2 moves left to it and so lands
                    // on the border.
                    if ((dbounds.left > getMouseX()) && ((dbounds.left - getMouseX()) < 4))
                    {
                        dbounds.left = getMouseX();
                    }
                    else if ((getMouseX() > (dbounds.right - 1)) &&
                        (getMouseX() - (dbounds.right - 1)) < 4)
                    {
                        dbounds.right = getMouseX() + 1;
                    }
                    if ((dbounds.top > getMouseY()) && ((dbounds.top - getMouseY()) < 4))
                    {
                        dbounds.top = getMouseY();
                    }
                    else if ((getMouseY() > (dbounds.bottom - 1)) &&
                        (getMouseY() - (dbounds.bottom - 1)) < 4)
                    {
                        dbounds.bottom = getMouseY() + 1;
                    }

                    // Only the outermost pixel rows and columns count: the pointer must sit
                    // exactly on left, right-1, top or bottom-1.
                    if (dbounds.contains(getMouseX(), getMouseY()) == true &&
                        (getMouseX() == dbounds.left || getMouseX() == dbounds.right - 1 ||
                        getMouseY() == dbounds.top || getMouseY() == dbounds.bottom - 1))
                    {
                        // delta starts as the cursor and is then overwritten with the cell under
                        // the pointer, which is the grabbed cell.
                        delta.set(startRange);

                        // Find the cell under the mouse
                        view.getPainter(0).setSelection(getMouseX(), getMouseY(), delta, false, false);

                        this.snapshot.set(delta);
                        this.origRect.set(0, 0);

                        retval = true; // true = hit test succeeded.
                    }
                }
            }
        }
        return retval;
    }

    public boolean drag()
    {
        int tX;
        int tY;
        CellPosition corner;
        View view;
        int rowMinimum;
        int columnMinimum;

        MergeList sel;

        view = (View)controller.getView();
        if (isClick() == true)
        {
            return true; // true = finished.
        }

        // snapshot is reset to the grabbed cell before the painter fills in the cell now under the
        // pointer.
        snapshot.set(delta);

        view.getPainter(63)
            .setSelection(getMouseX(), getMouseY(), this.snapshot, super.tracking, super.ready);

        // origRect becomes the row and column offset between those two cells.
        origRect.setDifference(this.snapshot, this.delta);

        corner = new CellPosition();

        corner.setOffset(cellRect.firstRow,
            cellRect.firstCol, origRect);

        rowMinimum = view.getPainter(0).rowAxis.getMinIndex();
        columnMinimum = view.getPainter(0).colAxis.getMinIndex();

        // Ensure that we have not gone off the top/left of the sheet
        if (corner.getCol() < columnMinimum)
        {
            // Pulls the offset back so the top-left corner sits on the first index, never making
            // it positive. With firstCol 2, minimum 0 and offset -5, the corner is -3, so the
            // offset becomes -2.
            origRect.col += columnMinimum - corner.getCol();
            if (origRect.col > 0)
            {
                origRect.col = 0;
            }
        }
        if (corner.getRow() < rowMinimum)
        {
            origRect.row += rowMinimum - corner.getRow();
            if (origRect.row > 0)
            {
                origRect.row = 0;
            }
        }

        // Ensure that we have not gone off the bottom/right
        corner.setOffset(cellRect.lastRow,
            cellRect.lastCol, origRect);
        // The bottom-right corner is capped at column 32767 and row 1073741823 by shrinking the
        // offset by the overshoot.
        if (corner.getCol() > 32767)
        {
            origRect.col -= corner.getCol() - 32767;
        }
        if (corner.getRow() > 1073741823)
        {
            origRect.row -= corner.getRow() - 1073741823;
        }

        // The cursor moves by the same offset as the range, and the range end is set to the
        // cursor.
        tX = startRange.getRow() + origRect.getRow();
        tY = startRange.getCol() + origRect.getCol();

        sel = view.getSelection();

        sel.select(
            anchorRange.getRow() + origRect.getRow(),
            anchorRange.getCol() + origRect.getCol(),
            endRange.getRow() + origRect.getRow(),
            endRange.getCol() + origRect.getCol(),
            tX, tY,
            tX, tY);

        view.invalidateSelection();
        return true; // true = finished.
    }


    public boolean isCancellable()
    {
        Controller controller = (Controller)this.controller;
        View view = controller.view;

        MergeList sel = view.getSelection();

        sel.moving = false;

        // A drop on the starting place changes nothing except clearing moving.
        if (origRect.getRow() != 0 || origRect.getCol() != 0)
        {
            Bounds[] smallerRanges;
            // These are the parts of the destination that the source does not cover. Only they are
            // reformatted, with codes 0 and 3, before the copy or shift.
            smallerRanges = sel.get(0).subtract(this.cellRect);

            SelectionWriter action = controller.getAction();
            try
            {
                action.applyToCellRange(this.cellRect, (short) 7);
                action.applyToCellRange(sel.get(0), (short) 7);

                ViewUndoAction undoaction = null;

                if (controller.isUndoEnabled() == true)
                {
                    if (this.copyMode == true)
                    {
                        // In copy mode the undo record gets no source range; a move passes
                        // cellRect, and each mode uses its own code.
                        undoaction = new ViewUndoAction(controller, null, this.selectionRange, 335544324);
                    }
                    else
                    {
                        undoaction = new ViewUndoAction(controller, this.cellRect, this.selectionRange, 335544325);
                    }
                    controller.addUndoAction(undoaction);
                }

                for (int i = 0; i < smallerRanges.length; i++)
                {
                    action.applyCellRangeFormat(smallerRanges[i],
                        smallerRanges[i].isEntireRows(), (short) 0,
                        (short) 3,
                        false);
                }

                if (copyMode == true)
                {
                    action.copyCellRange(sel.get(0),
                        this.cellRect, (short) 0, false,
                        (short) 7);
                }
                else
                {
                    // A move shifts the source by the offset and receives the undo record made
                    // above, which is null when undo is off.
                    action.shiftRange(cellRect.firstRow,
                        cellRect.firstCol,
                        cellRect.lastRow,
                        cellRect.lastCol,
                        origRect.getRow(),
                        origRect.getCol(),
                        false,
                        false,
                        0, undoaction);
                }
                sel.refreshRange();
            }
            catch (F1Exception error)
            {
                // Restore the selection range on error, so we don't lose the original selection range.
                sel.select(
                    anchorRange.getRow(),
                    anchorRange.getCol(),
                    endRange.getRow(),
                    endRange.getCol(),
                    startRange.getRow(),
                    startRange.getCol(),
                    startRange.getRow(),
                    startRange.getCol());

                view.showError(error);
            }
            // The edit is invalidated after any drop with a nonzero offset, whether it succeeded
            // or failed.
            controller.invalidateEdit();
        }
        return true; // true = finished.
    }
}
