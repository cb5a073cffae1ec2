/*
 * Resizes rows by dragging the boundary below a row in the row-header strip, and fits heights
 * automatically when start runs. hitTest picks the boundary and records trackIndex, startPos,
 * startHeight and anchorPos. finish draws the first guide line, and drag moves it, or applies the
 * height at once when the adapter does not invert on drag. isCancellable turns the guide's offset
 * into a height in twips and applies it to the tracked row. If a whole-row selection range
 * contains that row, it applies the height to every whole-row range in the selection instead.
 * Index -1 is the header band itself.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Canvas;
import com.zenvarix.util.F1Exception;

// Mouse action to resize a row
class RowResizeTracker
    extends MouseAction
{
    // row being resized, -1 for the header
    int trackIndex;
    // anchor position
    int startPos;
    // and height
    int startHeight;
    // anchor pos as the mouse moves
    int anchorPos;

    RowResizeTracker(Controller controller)
    {
        super(controller, (short) 10, false);
    }

    public boolean start()
    {
        View view;
        RangeList selectionList;

        view = (View)getView();
        try
        {
            // isIndexSelected is false when trackIndex lies inside a selected range of whole rows.
            // In that case every whole-row range in the selection is fitted; otherwise only the
            // tracked row is fitted, and never the header (-1).
            if (!isIndexSelected())
            {
                selectionList = view.getSelection();
                for (int i = 0; i < selectionList.size(); i++)
                {
                    if (selectionList.get(i).isEntireRows())
                    {
                        view.setRowHeightAuto(selectionList.get(i).firstRow,
                            0, selectionList.get(i).lastRow,
                            32767,
                            true, false);
                    }
                }
            }
            else
            {
                if (this.trackIndex >= 0)
                {
                    view.setRowHeightAuto(this.trackIndex, 0, this.trackIndex,
                        32767,
                        true, false);
                }
            }
        }
        catch (F1Exception e)
        {
            getView().showError(e);
        }
        return true; // true = finished.
    }


    public boolean finish()
    {
        drawGuide();
        return true; // true = finished.
    }


    public boolean hitTest()
    {
        boolean hitTest = false;
        View view = (View)getView();
        Painter fPainter = view.getPainter(63);

        view.getSelection();
        Axis pR;

        int mouseX = getMouseX();

        pR = fPainter.colAxis;
        // The pointer must lie horizontally within the row-header strip, whose extent comes from
        // the column axis's header bounds, and no cell edit may be open.
        if (((Controller)this.controller).isEditing() == true ||
            mouseX < pR.headerStart ||
            mouseX >= pR.headerEnd)
        {
            return false;
        }
        pR = fPainter.rowAxis;

        // The header's own lower edge is tested first, then the bottom edge of each visible row
        // span.
        for (int i = -1; i < pR.spanCount; i++)
        {
            if (i == -1)
            {
                this.trackIndex = -1;
                this.anchorPos = this.startPos = pR.headerEnd;
                this.startHeight = pR.headerEnd - pR.headerStart;
            }
            else
            {
                this.trackIndex = pR.spans[i].index;
                this.anchorPos = this.startPos = pR.spans[i].end;
                this.startHeight = pR.spans[i].getSize();
            }

            int delta;

            delta = getMouseY() - this.anchorPos;
            // A hit is any pointer within 4 pixels either side of an edge, and the first edge in
            // reach wins.
            if ((delta >= -4) && (delta <= 4))
            {
                // adjust trackIndex if it's hidden. this has the effect
                // of resizing the next visible row.
                while ((delta > 0) &&
                    (this.trackIndex < pR.getMaxIndex()) &&
                    (this.trackIndex >= pR.firstIndex) &&
                    pR.isVisible(this.trackIndex + 1) == false) // user-invisible?
                {
                    // Below a boundary whose next row is hidden, trackIndex moves forward through
                    // pR.next, capped at getMaxIndex. startHeight becomes 0, so the drag measures
                    // from a zero-height row.
                    this.trackIndex = Math.min(pR.getMaxIndex(), pR.next(this.trackIndex + 1) - 1);
                    this.startHeight = 0;
                }
                return true;
            }
        }
        return hitTest;
    }

    public void drawGuide()
    {
        if (getView().getAdapter().isInvertOnDrag() == true)
        {
            Canvas DC = getView().getDC();
            // Inverting a one-pixel line twice restores the screen, so each call toggles the
            // guide: finish draws it, drag hides and redraws it, and isCancellable hides it.
            DC.invertRect(0, this.anchorPos, 32000, 1);
            getView().release(DC);
        }
    }

    boolean isIndexSelected()
    {
        RangeList selectionList;

        selectionList = ((View)getView()).getSelection();

        for (int i = 0; i < selectionList.size(); i++)
        {
            if (selectionList.get(i).isEntireRows())
            {
                int topLeftIndex;
                int bottomRightIndex;

                topLeftIndex = selectionList.get(i).firstRow;
                bottomRightIndex = selectionList.get(i).lastRow;

                if ((topLeftIndex <= trackIndex) && (bottomRightIndex >= trackIndex))
                {
                    return false;
                }
            }
        }
        return true;
    }


    public boolean drag()
    {
        // Easy case -- bailout
        if (isClick() == true || (getMouseY() == this.anchorPos))
        {
            return true; // true = finished.
        }

        // Hide the Guide
        drawGuide();

        // Move the Guide
        this.anchorPos = getMouseY();

        // Draw the guide
        drawGuide();

        // Without inversion no guide is drawn, so the new height is applied on each move instead.
        if (getView().getAdapter().isInvertOnDrag() == false)
        {
            isCancellable();
        }
        return true;
    }


    public boolean isCancellable()
    {
        // The release of a double click: start fitted the size, and the release keeps it.
        if (isClick())
        {
            return true;
        }
        // Hide the Guide
        drawGuide();

        int mag = 0;
        int twips = ((View)this.getView()).getPainter(63).columnRuns.rowHeightTwips;

        // The new height in pixels is startHeight plus the guide's move; it is scaled by 1440 over
        // the per-inch count, rounded. For example, 20 pixels dragged 10 lower at 96 per inch
        // gives (30*1440+48)/96 = 450 twips.
        mag = ((this.startHeight + (this.anchorPos - this.startPos)) * 1440 + twips / 2) /
            twips;
        // 'mag' is in twips now.

        if (mag > 28800)
        {
            // Heights are kept between 0 and 28800 twips.
            mag = 28800;
        }

        if (mag < 0)
        {
            mag = 0;
        }

        boolean valid = true;
        Controller controller = (Controller)this.controller;
        RangeList selectionList = controller.view.getSelection();

        SelectionWriter action = controller.getAction();

        // valid repeats the isIndexSelected test: it is true when no whole-row selection range
        // contains trackIndex.
        if (this.trackIndex != -1)
        {
            // See if any of the ranges intersect with the trackIndex
            for (int i = 0; i < selectionList.size(); i++)
            {
                if (selectionList.get(i).isEntireRows())
                {
                    int topLeftIndex;
                    int bottomRightIndex;

                    topLeftIndex = selectionList.get(i).firstRow;
                    bottomRightIndex = selectionList.get(i).lastRow;

                    if ((topLeftIndex <= this.trackIndex) && (bottomRightIndex >= this.trackIndex))
                    {
                        valid = false;
                        break;
                    }
                }
            }

            try
            {
                // The undo record is added before the heights change.
                if (controller.isUndoEnabled() == true)
                {
                    ViewUndoAction undoaction;
                    undoaction = new ViewUndoAction(controller, 83886082);
                    controller.addUndoAction(undoaction);
                }

                if (valid == true)
                {
                    action.setRangeStyle(this.trackIndex,
                        this.trackIndex,
                        mag,
                        false, false);
                }
                else
                {
                    for (int i = 0; i < selectionList.size(); i++)
                    {
                        if (selectionList.get(i).isEntireRows())
                        {
                            // Change the height of the row.
                            action.setRangeStyle(selectionList.get(i).firstRow,
                                selectionList.get(i).lastRow,
                                mag,
                                false, false);
                        }
                    }
                }
            }
            catch (F1Exception e)
            {
                getView().showError(e);
            }
        }
        else
        {
            // For the header, mag goes to hideRows without the undo record or error handling used
            // for rows.
            action.hideRows(mag);
        }
        return true;
    }
}
