/*
 * Creates a drawing object on the sheet with the mouse and drags it into shape. hitTest accepts a
 * press only in a create mode and only inside the grid area past both headers. finish records the
 * press point, creates an object from the controller's mode if none is held, and begins its drag;
 * drag passes offsets from the press point, and isCancellable releases the object. finishDrag ends
 * the drag: it clears dragObject and, if the sheet still lists the object, updates it and records
 * undo when the controller allows. It then sets the mode back to 0.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.zenvarix.util.F1Exception;

import java.awt.Toolkit;

class ObjectDragTool extends MouseAction
{

    /**
     * Press point; drag and isCancellable measure offsets from it, not from the last position.
     */
    Point2 dragStart;
    /**
     * Last mouse point passed to the object, so drag can skip events that did not move.
     */
    Point2 dragLast;
    /**
     * Object being created; null when no creation drag is active.
     */
    GRObject dragObject;

    ObjectDragTool(Controller pc)
    {
        super(pc, (short)9, true);
        dragStart = new Point2();
        dragLast = new Point2();
    }

    /**
     * Drops the held object without an undo record and without resetting the mode. It notifies
     * selection, repaints the object, then unlinks it from the sheet's object list if the list
     * still holds it.
     */
    void detachObject()
    {
        GRObject object = dragObject;
        if(object != null)
        {
            // Cleared before the callbacks, so hasObject already reports false while they run.
            dragObject = null;
            Controller pc = (Controller)getController();
            object.onSelectionChanged(pc);
            object.paintObject(pc);
            SheetImpl s = (SheetImpl)pc.getSheet();
            if(s.grObjects.containsObject(object) != null)
            {
                object.interacting = false;
                s.grObjects.unlink(object);
            }
        }
    }

    void paintDrag(Controller pc, Canvas dc)
    {
        if(dragObject != null)
            dragObject.paintObjectWith(pc, dc);
    }

    /**
     * Any earlier drag is ended, with a selection notification, before the tool accepts the new
     * press.
     */
    public boolean start()
    {
        endDrag();
        return true;
    }

    public boolean finish()
    {
        View view = (View)getView();
        Controller pc = view.getController();
        dragStart.set(getMouseX(), getMouseY());
        dragLast.set(getMouseX(), getMouseY());
        Book book = (Book)getView().getModel();
        // Objects are created only when the painter's fitsShortRange check passes; otherwise the
        // press only beeps.
        if(view.getPainter(63).fitsShortRange())
        {
            if(dragObject == null)
            {
                try
                {
                    // On failure the error is shown and dragObject stays null, so the steps below
                    // are skipped.
                    dragObject = ((SheetImpl)view.getSheet()).createGRObject(pc.getMode());
                }
                catch(F1Exception exception)
                {
                    view.showError(exception);
                }
            }
            if(dragObject != null)
            {
                dragObject.interacting = true;
                // When beginDragAt returns true, the drag ends at once without a selection
                // notification.
                if(dragObject.beginDragAt(pc, getMouseX(), getMouseY()))
                    finishDrag(false);
            }
        } else
        {
            Toolkit.getDefaultToolkit().beep();
        }
        return true;
    }

    void endDrag()
    {
        finishDrag(true);
    }

    void finishDrag(boolean notifySelection)
    {
        GRObject object = dragObject;
        if(object != null)
        {
            dragObject = null;
            Controller pc = (Controller)getController();
            Sheet sheet = pc.getSheet();
            // endDrag passes true; the paths that end the drag immediately after beginDragAt or
            // releaseAt pass false.
            if(notifySelection)
                object.onSelectionChanged(pc);
            // The update and the undo record happen only while the sheet's object list still
            // contains the object.
            if(((SheetImpl)sheet).grObjects.containsObject(object) != null)
            {
                object.interacting = false;
                object.update(true);
                if(pc.canUndo())
                {
                    try
                    {
                        // If building the undo action fails, the error is shown and the mode reset
                        // below still runs.
                        pc.addUndoAction(new ViewUndoAction(pc, 0x2000018, object));
                    }
                    catch(Exception exception)
                    {
                        getView().showError(exception);
                    }
                }
            }
            // The mode is set back to 0 whenever an object was held, whether or not it stayed on
            // the sheet.
            pc.setMode((short)0);
        }
    }

    public boolean hitTest()
    {
        View view = (View)getView();
        Controller pc = (Controller)super.controller;
        Painter p = view.getPainter(63);
        // Each coordinate must be strictly past its axis headerEnd and at most its clientEnd. For
        // example, with a column headerEnd of 40 and a clientEnd of 600, an x of 40 fails and 600
        // passes.
        if(((pc.isCreateMode(pc.getMode())) && (getMouseX() > p.colAxis.headerEnd) && (getMouseX() <= p.colAxis.clientEnd)) && (getMouseY() > p.rowAxis.headerEnd) && (getMouseY() <= p.rowAxis.clientEnd))
            return true;
        else
            return false;
    }

    boolean hasObject()
    {
        if(dragObject == null)
            return false;
        else
            return true;
    }

    public boolean drag()
    {
        // Events at the same point as the last one are ignored; the object always gets the total
        // offset from the press point.
        if(dragObject != null && (dragLast.x != getMouseX() || dragLast.y != getMouseY()))
        {
            Controller pc = (Controller)getController();
            dragObject.moveInteractively(pc, getMouseX() - dragStart.x, getMouseY() - dragStart.y);
            dragLast.set(getMouseX(), getMouseY());
        }
        return true;
    }

    /**
     * Shifts both the last point and the object's bounds by the same amount; dragStart is left as
     * it was.
     */
    public void move(int i, int j)
    {
        if(dragObject != null)
        {
            dragLast.x += i;
            dragLast.y += j;
            dragObject.shiftBounds(i, j);
        }
    }

    public boolean isCancellable()
    {
        if(dragObject != null)
        {
            Controller pc = (Controller)getController();
            int i = getMouseX() - dragStart.x;
            int j = getMouseY() - dragStart.y;
            // A click releases at zero offset, whatever small movement occurred.
            if(isClick())
            {
                i = j = 0;
            }
            if(dragObject.releaseAt(pc, i, j))
                finishDrag(false);
        }
        return true;
    }

    public boolean isBlocking()
    {
        // The drag blocks only while the held object's type is 9.
        if(dragObject != null && dragObject.getType() == 9)
            return true;
        else
            return false;
    }
}
