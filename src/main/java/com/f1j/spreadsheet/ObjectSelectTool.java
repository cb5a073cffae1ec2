/*
 * Selects an existing drawing object under the mouse and drags it. hitTest walks the painter's
 * drawn-object handles and keeps the last object whose own hit test succeeds. finish begins that
 * object's drag from its handle bounds and prepares an undo action. drag and move pass offsets and
 * shifts to the object. isCancellable ends the drag and adds the undo action only when the release
 * was not a click.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;
import com.f1j.paint.Point2;
import com.zenvarix.util.F1Exception;

class ObjectSelectTool extends MouseAction
{

    /**
     * Press point; offsets for processPress and processDrag are measured from it.
     */
    Point2 dragStart;
    /**
     * Object found by hitTest, then the object being dragged; null when no drag is active.
     */
    GRObject selectedObject;
    /**
     * Undo action prepared in finish; it is added only for a release that is not a click.
     */
    ViewUndoAction undoEdit;

    ObjectSelectTool(Controller pc)
    {
        super(pc, (short)13, true);
        dragStart = new Point2();
    }

    public boolean start()
    {
        // With no object or with Control held, start declines. Otherwise it accepts only when the
        // object creates a component for its handle, and every other case returns false.
        if(selectedObject != null && !isControlDown())
        {
            ObjectHandle handle = ((View)getView()).getPainter(63).findObjectNode(selectedObject);
           
            if(selectedObject.createComponent(handle) != null)
                return true;
            
            if(selectedObject.isControlType())
                return false;
        }
        return false;
    }

    public boolean finish()
    {
        View view = (View)getView();
        Controller ctrl = view.getController();
        view.getSheetViewInfo();
        // selectedObject is cleared and set again only once a handle is found. A view that refuses
        // object selection, or an object with no drawn handle, therefore leaves no drag active.
        GRObject target = selectedObject;
        selectedObject = null;
        if(target != null && view.doObjSelection())
        {
            dragStart.set(getMouseX(), getMouseY());
            ObjectHandle handle = view.getPainter(63).findObjectNode(target);
            if(handle != null)
                try
                {
                    selectedObject = target;
                    selectedObject.beginDragWith(ctrl, handle.bounds, getMouseX(), getMouseY());
                    view.setContext(1003);
                    // The undo action is built at the start of the drag; isCancellable decides
                    // whether it is kept.
                    if(ctrl.canUndo())
                        undoEdit = new ViewUndoAction(ctrl, null, null, 35651602);
                }
                catch(F1Exception exception)
                {
                    getView().showError(exception);
                }
        }
        return true;
    }

    public boolean hitTest()
    {
        // Reset on each call, since the loop below stops once type differs from 13.
        selectedObject = null;
        super.type = 13;
        View view = (View)getView();
        ObjectHandle handle = view.getPainter(63).drawnObjects;
        // Walks from drawnObjects through next. A later hit overwrites an earlier one. The loop
        // stops as soon as the hit test changes type from 13.
        while(handle != null && super.type == 13) 
        {
            int i = handle.bounds.getWidth();
            int j = handle.bounds.getHeight();
            boolean isType1 = handle.object.getType() == 1;
            // Handles with a non-positive width or height are skipped, except objects of type 1.
            if(isType1 || i > 0 && j > 0)
            {
                // The mouse must lie inside the handle's clip bounds. The object then tests the
                // point relative to the top-left of the handle bounds, using their width and
                // height and whether the view's selection already holds it.
                if(handle.getClipBounds().contains(getMouseX(), getMouseY()))
                if(handle.object.hitTestWithHandle((Controller)getController(), i, j, getMouseX() - handle.bounds.left, getMouseY() - handle.bounds.top, view.getSelection().containsObject(handle.object), this))
                    selectedObject = handle.object;
            }
           handle = handle.next;
        }
        if(selectedObject == null)
            return false;
        else
            return true;
    }

    public boolean drag()
    {
        // The object gets the total offset from the press point, not the step since the last
        // event.
        if(selectedObject != null)
            selectedObject.processPress((Controller)getController(), getMouseX() - dragStart.x, getMouseY() - dragStart.y);

        return true;
    }

    public void move(int i, int j)
    {
        if(selectedObject != null)
            selectedObject.shiftBounds(i, j);
    }

    public boolean isCancellable()
    {
        // The pending undo is taken and cleared first, so it is discarded whenever it is not added
        // below, including when no object is held.
        ViewUndoAction pendingUndo = undoEdit;
        undoEdit = null;
        if(selectedObject != null)
        {
            Controller pc = (Controller)getController();
            int i = getMouseX() - dragStart.x;
            int j = getMouseY() - dragStart.y;
            // A click releases at zero offset and records no undo; a real drag adds the undo
            // prepared in finish.
            if(isClick())
            {
                i = j = 0;
            } else
            if(pendingUndo != null)
                pc.addUndoAction(pendingUndo);
            selectedObject.processDrag(pc, i, j);
            selectedObject = null;
        }
        return true;
    }
}
