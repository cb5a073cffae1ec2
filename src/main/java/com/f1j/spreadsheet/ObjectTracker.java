/*
 * Lets the mouse act on drawn graphic objects: hitTest picks the object under the pointer, and
 * start, drag, finish and isCancellable each pass the pointer to that object while target is set.
 * Each of those four first asks the object, through isNeither, whether to act, given whether the
 * current selection holds it and whether Control is down, and does nothing when it declines.
 * target is written only by hitTest.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.f1j.paint.Insets2;

// Mouse action to move a graphic object
class ObjectTracker
    extends MouseAction
{
    GRObject target; // target to resize or move

    ObjectTracker(Controller controller)
    {
        super(controller, (short) 12, false);
    }

    public boolean start()
    {
        View view = (View)getView();

        // When object selection is on and the object yields a component for its drawn node, the
        // action ends there. Otherwise a control-type object stops with false, and any other
        // object is reported to the controller as double-clicked.
        if ((target != null) && target.isNeither(view.getSelection().containsObject(target), isControlDown()))
        {
            if (view.doObjSelection())
            {
                if (target.createComponent(((View)getView()).getPainter(63).findObjectNode(target)) !=
                    null)
                {
                    return true;
                }
            }
            if (target.isControlType())
            {
                return false;
            }
            ((Controller)getController()).notifyObjectDoubleClicked(target);
        }
        return true;
    }

    public boolean finish()
    {
        View view = (View)getView();
        ObjectHandle p;

        // The context is reset to 0 before the move, whether or not an object was hit.
        view.setContext(0);
        if (target != null)
        {
            p = view.getPainter(63).findObjectNode(target);

            if ((p != null) && target.isNeither(((View)getView()).getSelection().containsObject(target), isControlDown()))
            {
                return target.moveTo(view.getController(), p.bounds, getMouseX(), getMouseY());
            }
        }
        return true;

    }


    public boolean hitTest()
    {
        ObjectHandle p;
        View view = (View)getView();
        Controller controller = view.getController();

        target = null;
        // type is reset to 12 so the walk can run. The walk ends early if type changes, and this
        // tracker is one of the arguments passed to hitTestWithHandle.
        this.type = 12;

        for (p = view.getPainter(63).drawnObjects;
            p != null && this.type == 12;
            p = p.next)
        {
            GRObject gobj = p.object;
            int wid, hgt;

            wid = p.bounds.getWidth();
            hgt = p.bounds.getHeight();

            // Objects with no area are skipped unless their type is 1. A later hit in the list
            // replaces an earlier one while type stays 12, and the handle test gets the pointer
            // relative to the object's top-left corner.
            if ((gobj.getType() == 1 || (wid > 0 && hgt > 0)) &&
                gobj.isNeither(((View)getView()).getSelection().containsObject(gobj), isControlDown()))
            {
                if (p.getClipBounds().contains(getMouseX(), getMouseY()))
                {
                    if (gobj.hitTestWithHandle(
                        controller, wid, hgt, getMouseX() - p.bounds.left,
                        getMouseY() - p.bounds.top, false, this))
                    {
                        target = gobj;
                    }
                }
            }
        }
        if (target == null)
        {
            return false; // not hit
        }
        return true;
    }

    public boolean drag()
    {
        if ((target != null) && target.isNeither(((View)getView()).getSelection().containsObject(target), isControlDown()))
        {
            return target.dragBy((Controller)getController(), getMouseX(), getMouseY());
        }
        return true;
    }

    public boolean isCancellable()
    {
        if ((target != null) && target.isNeither(((View)getView()).getSelection().containsObject(target), isControlDown()))
        {
            return target.clickAt(((Controller)getController()), getMouseX(), getMouseY());
        }
        return true;
    }

}
