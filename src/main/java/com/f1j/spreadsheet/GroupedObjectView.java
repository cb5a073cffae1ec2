/*
 * Shows an ObjectGroup on a sheet as one handle that owns a handle for each member object, and
 * forwards painting, hit testing, zoom, clipping and disposal to them. createComponent must run
 * first, since it records the group's pixel bounds and builds the child list that every other
 * method reads. When the group is resized, setBounds scales each child rectangle in proportion. It
 * then writes the result back into the child object's anchor, so the model follows what is shown.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Insets2;
import com.f1j.ui.TextAreaView;

import java.util.Vector;

class GroupedObjectView extends ObjectHandle
{
    private Vector children;
    private int left;
    private int top;
    private int right;
    private int bottom;

    GroupedObjectView(Painter painter, ObjectGroup group, int left, int top, int right, int bottom)
    {
        super(painter, group, left, top, right, bottom);
    }

    protected void createComponent(int left, int top, int right, int bottom)
    {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        // Without child handles the list stays empty, so moves, zooms and clips reach no child.
        this.children = new Vector();
        // Children are built only when the group has no formula set and canAttach allows it;
        // otherwise super.createComponent is not called either.
        if (super.object.getFormulaSet() == null && this.canAttach())
        {
            ObjectGroup group = (ObjectGroup)super.object;
            Insets2 childRect = new Insets2();

            for (int index = 0; index < group.getNumObjects(); ++index)
            {
                GRObject child = group.getObject(index);
                ObjectAnchor pos = child.m_pos;
                // Turns the child's anchor, given as cells plus offsets, into pixels in childRect;
                // right and bottom get 1 added when passed to createHandle.
                this.sheetView.setCellRect(pos.firstRow, pos.topOffset, pos.firstCol, pos.leftOffset, pos.lastRow, pos.bottomOffset, pos.lastCol, pos.rightOffset, childRect);
                this.children.addElement(child.createHandle(this.sheetView, childRect.left, childRect.top, 1 + childRect.right, 1 + childRect.bottom));
            }

            super.createComponent(left, top, right, bottom);
        }

    }

    void dispose()
    {
        // Children are disposed and removed from the front; the list is then set to null so the
        // loop is skipped on a later call.
        if (this.children != null)
        {
            while (this.children.size() > 0)
            {
                this.getChild(0).dispose();
                this.children.removeElementAt(0);
            }

            this.children = null;
        }

        super.dispose();
    }

    /**
     * Children exist once createComponent has run; the list is empty when no child was built.
     */
    void paintDirty(CellBoundsList context)
    {
        for (int index = 0; index < this.children.size(); ++index)
        {
            this.getChild(index).paintDirty(context);
        }

    }

    ObjectHandle findAt(TextAreaView view)
    {
        // The group's own hit wins; children are asked only on a miss, and the first child in list
        // order that hits is returned.
        ObjectHandle hit = super.findAt(view);
        if (hit != null)
        {
            return hit;
        }
        else
        {
            for (int index = 0; index < this.children.size(); ++index)
            {
                hit = this.getChild(index).findAt(view);
                if (hit != null)
                {
                    return hit;
                }
            }

            return null;
        }
    }

    ObjectHandle getChild(int index)
    {
        return (ObjectHandle)this.children.elementAt(index);
    }

    boolean setBounds(int newLeft, int newTop, int newRight, int newBottom)
    {
        // Only a real change rescales the children; super.setBounds runs in every case.
        if (newLeft != this.left || newTop != this.top || newRight != this.right || newBottom != this.bottom)
        {
            int newWidth = newRight - newLeft;
            int newHeight = newBottom - newTop;
            int oldWidth = this.right - this.left;
            int oldHeight = this.bottom - this.top;
            if (oldWidth == 0)
            {
                oldWidth = 1;
                newWidth = 1;
            }
            if (oldHeight == 0)
            {
                oldHeight = 1;
                newHeight = 1;
            }
            GRObjectPos pos = new GRObjectPos(0.0, 0.0, 0.0, 0.0);

            // scale each child from the old group bounds to the new ones
            for (int index = 0; index < this.children.size(); ++index)
            {
                // Example: old bounds 10 to 110 (width 100) and new 10 to 210 (width 200) move a
                // child's left edge from 60 to 10 + 50*200/100 + 0.5 = 110.5, truncated to 110.
                ObjectHandle child = this.getChild(index);
                // A zero old width or height moves the children along that axis without scaling.
                child.setBounds((int)(newLeft + (double)((child.bounds.left - this.left) * newWidth) / oldWidth + 0.5D), (int)(newTop + (double)((child.bounds.top - this.top) * newHeight) / oldHeight + 0.5D), (int)(newLeft + (double)((child.bounds.right - this.left) * newWidth) / oldWidth + 0.5D), (int)(newTop + (double)((child.bounds.bottom - this.top) * newHeight) / oldHeight + 0.5D));
                // Converts the child's new pixel rectangle back into a sheet position and copies
                // its corners into the child object's anchor.
                ObjectGroup.setPosFromRect(this.sheetView, pos, child.bounds.left, child.bounds.top, child.bounds.right, child.bounds.bottom);
                child.object.m_pos.setFromRect(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2());
            }

            // The stored bounds change only after the loop, which needs the old ones to scale
            // from.
            this.left = newLeft;
            this.top = newTop;
            this.right = newRight;
            this.bottom = newBottom;
        }

        return super.setBounds(newLeft, newTop, newRight, newBottom);
    }

    void setZoom(int zoom)
    {
        // Children are zoomed before the group itself.
        for (int index = 0; index < this.children.size(); ++index)
        {
            this.getChild(index).setZoom(zoom);
        }

        super.setZoom(zoom);
    }

    void setClip(Insets2 clip)
    {
        super.setClip(clip);

        for (int index = 0; index < this.children.size(); ++index)
        {
            ObjectHandle child = this.getChild(index);
            Insets2 childRect = new Insets2();
            // Each child's visible rectangle comes from its own bounds; only a child whose
            // rectangle meets the group clip gets that rectangle as its clip, and the others keep
            // theirs.
            child.object.computeVisibleRect(this.sheetView, child.bounds, childRect);
            if (childRect.intersects(clip))
            {
                child.setClip(childRect);
            }
        }

    }
}
