package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Canvas;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

// Mouse action to resize a column
class ColumnResizeTracker
    extends MouseAction
{

    // column being resized, -1 for the header
    int trackIndex;
    // starting point
    int startPos;
    // and width
    int startWidth;
    // anchor pos as the mouse moves
    int autoFit;

    /**
     * The short argument is passed to MouseAction as this action's kind; the false flag is passed
     * as is.
     */
    ColumnResizeTracker(Controller controller)
    {
        super(controller, (short) 11, false);
    }

    /**
     * Runs the auto-fit for a double click on a column edge. With the tracked column inside an
     * entire-column selection, every entire-column range is auto-fitted; otherwise only the
     * tracked column is, and never the header (-1).
     */
    public boolean start()
    {
        RangeList selectionList;
        View view;

        view = (View)getView();
        selectionList = view.getSelection();
        try
        {
            if (!isIndexSelected())
            {
                for (int i = 0; i < selectionList.size(); i++)
                {
                    if (selectionList.get(i).isEntireCols())
                    {
                        // Row span 0 to 1073741823 covers every row, so the fit considers the
                        // whole column.
                        view.setColWidthAuto(0,
                            selectionList.get(i).firstCol,
                            1073741823,
                            selectionList.get(i).lastCol,
                            true);
                    }
                }
            }
            else
            {
                if (this.trackIndex >= 0)
                {
                    view.setColWidthAuto(0,
                        this.trackIndex, 1073741823,
                        this.trackIndex, true);
                }
            }
        }
        catch (F1Exception e)
        {
            view.showError(e);
        }
        return true; // true = finished.
    }


    public boolean finish()
    {
        // A second invert erases the guide that drag left behind, since inverting twice restores
        // the pixels.
        drawGuide();
        return true; // true = finished.
    }


    // Hit Test to see if the mouse was originally clicked on a resize range.
    // This gets the index that will eventually be processed.
    public boolean hitTest()
    {
        int mouseY;
        Axis pC;
        Controller ctl = (Controller)this.controller; Painter fPainter; View view;

        view = (View)getView();
        view.getSelection();
        fPainter = view.getPainter(63);

        mouseY = getMouseY();

        if ((ctl.isEditing()) ||
            (mouseY < fPainter.rowAxis.headerStart) ||
            (mouseY >= fPainter.rowAxis.headerEnd))
        {
            return false;
        }
        pC = view.getPainter(0).colAxis;

        for (int i = -1; i < pC.spanCount; i++)
        {
            int delta;

            if (i == -1)
            {
                this.trackIndex = -1;
                // The header edge is stored as index -1, and isCancellable treats that index
                // differently.
                this.autoFit = this.startPos = pC.headerEnd;
                this.startWidth = pC.headerEnd - pC.headerStart;
            }
            else
            {
                this.trackIndex = pC.spans[i].index;
                this.autoFit = this.startPos = pC.spans[i].end;
                this.startWidth = pC.spans[i].getSize();
            }

            delta = getMouseX() - this.autoFit;
            // Only for a press right of the edge, hidden columns after this one are skipped so the
            // next visible one gets resized; its start width becomes 0 because hidden columns have
            // no width on screen.
            if ((delta >= -4) && (delta <= 4))
            {
                // adjust trackIndex if it's hidden. this has the effect
                // of resizing the next visible column.
                while (delta > 0 && this.trackIndex < 32767 &&
                    this.trackIndex >= pC.firstIndex && !pC.isVisible(this.trackIndex + 1)) // user invisible?
                {
                    this.trackIndex++;
                    this.startWidth = 0;
                }
                return true; // true = hit test succeeded.
            }
        }

        return false; // false = hit test failed.
    }


    // Draw a guide mark at the position of this.autoFit
    void drawGuide()
    {
        if (getView().getAdapter().isInvertOnDrag() ==  true)
        {
            Canvas DC = getView().getDC();
            // Draws a 1-pixel-wide vertical line; 32000 is simply taller than any view.
            DC.invertRect(this.autoFit, 0, 1, 32000);
            getView().release(DC);
        }
    }

    /**
     * Despite the name, this returns false when trackIndex falls inside an entire-column selection
     * and true otherwise. The callers rely on that inverted sense.
     */
    boolean isIndexSelected()
    {
        RangeList selectionList;
        selectionList = ((View)getView()).getSelection();

        for (int i = 0; i < selectionList.size(); i++)
        {
            if (selectionList.get(i).isEntireCols())
            {
                int topLeftIndex;
                int bottomRightIndex;

                topLeftIndex = selectionList.get(i).firstCol;
                bottomRightIndex = selectionList.get(i).lastCol;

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
        if (isClick() == true || (getMouseX() == this.autoFit))
        {
            return true; // true = finished.
        }

        // Hide the Guide
        drawGuide();

        // Move the Guide
        this.autoFit = getMouseX();

        // Draw the guide
        drawGuide();
        if (getView().getAdapter().isInvertOnDrag() ==  false)
        {
            // Without the inverted guide the width is applied live on every move rather than only
            // at release.
            isCancellable();
        }
        return true;
    }


    public boolean isCancellable()
    {
        int newWidth;

        View view = (View)getView();
        Controller controller = (Controller)this.controller;
        RangeList selectionList = view.getSelection();
        // The release of a double click: start fitted the size, and the release keeps it.
        if (isClick())
        {
            return true;
        }
        // Hide the Guide
        drawGuide();

        if (view.getBook().isColWidthInTwips())
        {
            double mag = 100.0 / (double) view.getSheetViewInfo().getZoom();
            int oldWidth = this.startWidth + (this.autoFit - this.startPos);
            newWidth = (int) ((oldWidth * 1440 + Obj.SCREEN_XPI / 2) / Obj.SCREEN_XPI * mag + 0.5);
        }
        else
        {
            int d = view.getPainter(63).columnRuns.colWidthPixels;
            // Here d is the pixel width of one character as the view draws it, and the result is in 1/256
            // of a character, rounded. Example with d = 7: 70 pixels gives (70*256+3)/7 = 2560,
            // which is 10 characters.
            newWidth = ((this.startWidth + (this.autoFit - this.startPos)) * 256 + d / 2) / d;
            // 'newWidth' is now in units of 1/256 of a character.
        }

        // We need to constrain...
        if (newWidth > 256 * 255)
        {
            newWidth = 256 * 255;
        }
        else if (newWidth < 0)
        {
            newWidth = 0;
        }


        SelectionWriter action = controller.getAction();
        if (this.trackIndex == -1)
        {
            action.showRows(newWidth);
        }
        else
        {
            try
            {
                ViewUndoAction undoaction = null;

                if (controller.isUndoEnabled() == true)
                {
                    // The undo record is built before any width changes so it can hold the old
                    // state. It is added only when every change succeeds.
                    undoaction = new ViewUndoAction(controller, 75497475);
                }
                if (!isIndexSelected())
                {
                    for (int i = 0; i < selectionList.size(); i++)
                    {
                        if (selectionList.get(i).isEntireCols())
                        {
                            action.setRowHeight(selectionList.get(i).firstCol,
                                selectionList.get(i).lastCol,
                                newWidth, false);
                        }
                    }
                }
                else
                {
                    action.setRowHeight(this.trackIndex, this.trackIndex, newWidth, false);
                }
                if (undoaction != null)
                {
                    controller.addUndoAction(undoaction);
                }
            }
            catch (F1Exception e)
            {
                view.showError(e);
            }
        }
        return true; // true = successful termination.
    }
}
