/*
 * Connects a drawing object to a lightweight component in a painter's view and keeps the
 * component's place and clip in step with the sheet. The constructor creates the component only if
 * the view is showing and not printing, adds it to the view, sizes it and registers the handle as
 * a link of the object. setBounds is called as the object moves: it applies auto-size rules, clips
 * the rectangle to the visible pane and skips work when nothing changed. setClip stores the clip
 * that paintDirty uses to add the visible part of the object to a list of cells to repaint, and
 * dispose takes the component out of the view.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.f1j.ui.LabelControl;
import com.f1j.ui.MultiSelectControl;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.ToggleControl;
import com.f1j.ui.UiExtensionInterface;
import com.f1j.ui.UiMarkerInterface;
import com.f1j.ui.WizardHost;

class ObjectHandle
{
    /**
     * The object's rectangle in view coordinates, stored by setBounds before any auto-size
     * changes.
     */
    Insets2 bounds;
    /**
     * Set only by setClip and read by paintDirty and getClipBounds.
     */
    private Insets2 cachedBounds;   // graphics clip
    protected TextAreaView component;
    GRObject object;
    Point2 drawState;
    /**
     * The clip last handed to the component, kept to skip repeated updates.
     */
    private Insets2 lastClip;       // current cliprect
    /**
     * Scratch rectangle that setBounds fills with the component's current geometry.
     */
    Rect boundsBuffer;
    private Insets2 dirtyRect;      // dirty drawing area
    ObjectHandle prev;
    ObjectHandle next;
    /** The next handle of the same object (its links); next and prev chain the painter's list. */
    ObjectHandle nextLink;
    Painter sheetView;
    private Rect boundsCache;

    private Insets2 autoSizeBounds;

    ObjectHandle(Painter sheetView, GRObject object, int left, int top, int right, int bottom)
    {
        this.object = object;
        this.bounds = new Insets2(left, top, right, bottom);
        this.cachedBounds = new Insets2();
        this.drawState = new Point2();
        this.lastClip = new Insets2();
        this.boundsBuffer = new Rect();
        this.dirtyRect = new Insets2();

        this.sheetView = sheetView;
        this.createComponent(left, top, right, bottom);
    }


    protected void createComponent(int left, int top, int right, int bottom)
    {
        // Runs once: a handle that already has a component, or whose view can't attach one, is
        // left alone.
        if(this.component == null && canAttach())
        {
            this.component = this.object.createLightweightComponent(this.sheetView.getAdapter());
            this.sheetView.view.add(this.component, true);

            // Sized after it is added to the view, while component is non-null and canAttach is
            // true, so setBounds can go through.
            this.setBounds(left, top, right, bottom);
            this.object.addLink(this);
        }
    }


    void dispose()
    {
        if(this.component != null)
        {
            // detach type-specific controls before the component is removed
            switch( this.object.getType() )
            {
                // Each listed type code expects its component to be the matching control class:
                // 7 Button, 12 RadioButton, 101 DropDown, 102 CheckBox, 104 ListBox.
                case 5:
                    WizardHost wizard = (WizardHost)component;
                    wizard.remove();
                    break;

                case 102:
                    ToggleControl toggle = (ToggleControl)component;
                    toggle.remove();
                    break;

                case 104:
                    MultiSelectControl multi = (MultiSelectControl)component;
                    multi.remove();
                    break;

                case 7:
                    LabelControl label = (LabelControl)component;
                    label.remove();
                    break;

            case 12:
                UiMarkerInterface marker = (UiMarkerInterface)component;
                marker.remove();
                break;

            case 101:
                UiExtensionInterface extension = (UiExtensionInterface)component;
                extension.remove();
                break;
            }

            this.sheetView.view.remove(this.component, true);
            // Nulled so that a later createComponent can build a new one.
            this.component = null;
        }
    }


    void paintDirty(CellBoundsList cells)
    {           
        switch(this.object.getType())
        {   
        case 2:
            // fill => update in paint
            if(object.getBrush().isFilled())
            {
                return;
            }
        case 5:
        case 6:
        case 7:
        case 12:
        case 101:
        case 102:
        case 104:
            this.dirtyRect.copyFrom(bounds);
            // Only the part of bounds inside the last clip from setClip is added. If they don't
            // overlap, nothing is added.
            if(dirtyRect.intersect(cachedBounds))
            {
                cells.add(dirtyRect);
            }
            break;
        }
    }


    ObjectHandle findAt(TextAreaView textarea)
    {
        if(textarea == component)
        {
            return this;
        }
        return null;
    }


    Rect getBounds()
    {
        // Without a component there are no bounds.
        if(component == null)
            return null;
        if(this.boundsCache == null)
            boundsCache = new Rect();

        // The same Rect is refilled on each call, so a caller that keeps it must copy it.
        fillBounds(boundsCache);
        return boundsCache;
    }

    /**
     * fill in the rectangle with the component's bounds
     */
    void fillBounds(Rect r)
    {
        if(this.component == null)
        {
            r.setBounds(0, 0, 0, 0);
            return;
        }
        this.component.getBounds(r);
    }


    int getLeft()
    {
        return bounds.left;
    }


    Insets2 getClipBounds()
    {
        return cachedBounds;
    }


    int getTop()
    {
        return bounds.top;
    }


    boolean setBounds(int left, int top, int right, int bottom)
    {
        // Nothing moves while the object is being interacted with.
        if(this.object.isInteracting())
        {
            return false;
        }
        // Fails when the attach state no longer matches the view, such as a component that exists
        // while the view is hidden or printing.
        if((this.component != null) != canAttach())
        {   
            return false;
        }
        this.bounds.setBounds(left, top, right, bottom);
        if(this.component != null)
        {
            switch(this.object.getType())
            {               
                case 1:
                case 2:
                case 3:
                case 4:
                case 9:
                    {
                        if(autoSizeBounds == null)
                        {
                            autoSizeBounds = new Insets2();
                        }
                        autoSizeBounds.setBounds(left, top, right, bottom);

                        // The painter's canvas is used when it has one; otherwise the view lends a
                        // DC that is released right after resetBounds.
                        Canvas dc = this.sheetView.cellPainter == null ? this.sheetView.view.getDC() : this.sheetView.cellPainter;
                        this.object.resetBounds(dc, autoSizeBounds);
                        if(this.sheetView.cellPainter == null)
                        {
                            this.sheetView.view.release(dc);
                        }

                        // The amounts resetBounds left in autoSizeBounds push each edge outward:
                        // with 2 on every side, 100..200 becomes 98..202.
                        left -= autoSizeBounds.left;
                        top -= autoSizeBounds.top;
                        right += autoSizeBounds.right;
                        bottom += autoSizeBounds.bottom;
                    }
                    break;

                case 101:
                    {
                        boolean autoSize = false;

                        try
                        {
                            // Any throwable from isAutoSize counts as no auto size.
                            autoSize = this.object.isAutoSize();
                        }
                        catch(Throwable err)
                        {
                        }

                        if(autoSize)
                        {
                            TextAreaView nc = this.component;
                            // Height comes from the component's preferred size plus one; the
                            // painter is told only when bottom actually changes.
                            bottom = top + nc.getPreferredSize().height + 1;
                            if (this.bounds.bottom != bottom)
                            {
                                this.bounds.bottom = bottom;
                                this.sheetView.setCellPosition(this.object.m_pos, left, top, right - 1, bottom);
                            }
                        }
                    }
                    break;
            }

            int currentUserUnitWidth = this.object.getAutoSizeWidth();
            int currentUserUnitHeight = this.object.getAutoSizeHeight();
            // A positive auto-size width and height override the rectangle: left 10 with width 50
            // makes right 60, reported to the painter if it differs.
            if(currentUserUnitWidth > 0 && currentUserUnitHeight > 0 && (left + currentUserUnitWidth != right || top + currentUserUnitHeight != bottom))
            {
                right = left + currentUserUnitWidth;
                bottom = top + currentUserUnitHeight;
                this.sheetView.setCellPosition(this.object.m_pos, left, top, right, bottom);
            }

            // clip to drawing area
            int clipLeft = this.sheetView.colAxis.headerEnd + 1;
            int clipTop = this.sheetView.rowAxis.headerEnd + 1;
            int clipRight = this.sheetView.colAxis.clientEnd + 1;
            int clipBottom = this.sheetView.rowAxis.clientEnd + 1;

            // The client end can pass the pane end, so the clip is capped there.
            if(clipRight > this.sheetView.colAxis.paneEnd)
            {
                clipRight = this.sheetView.colAxis.paneEnd;
            }
            if(clipBottom > this.sheetView.rowAxis.paneEnd)
            {
                clipBottom = this.sheetView.rowAxis.paneEnd;
            }
            if(this.sheetView.frozenPane)
            {

                // On a chart sheet the clip is the whole view, the area the painter gives its chart.
                clipLeft = this.sheetView.colAxis.viewStart;
                clipRight = this.sheetView.colAxis.viewEnd;

                clipTop = this.sheetView.rowAxis.viewStart;
                clipBottom = this.sheetView.rowAxis.viewEnd;

            }

            // The clip is then narrowed to the object's own rectangle. With the column header
            // ending at 20 the clip starts at 21, so an object at left 15 loses its first 6
            // pixels.
            if(left > clipLeft)
                clipLeft = left;
            if(right < clipRight)
                clipRight = right;
            if(top > clipTop)
                clipTop = top;
            if(bottom < clipBottom)
                clipBottom = bottom;


            int width = right - left;


            int height = bottom - top;

            this.component.getBounds(this.boundsBuffer);
            // Changed geometry always goes on to the update; unchanged geometry returns early only
            // when the clip matches lastClip too.
            if(boundsBuffer.left != left || boundsBuffer.top != top || boundsBuffer.width != width || boundsBuffer.height != height)
            {
                // set new bounds
            }
            else if(this.lastClip.left == clipLeft && this.lastClip.top == clipTop && this.lastClip.right == clipRight && this.lastClip.bottom
                    == clipBottom)
            {
                // no change
                return true;
            }
            this.lastClip.setBounds(clipLeft, clipTop, clipRight, clipBottom);
            // The clip is passed as origin and size, converted from its right and bottom edges.
            this.component.setBoundsWithClip(left, top, width, height, clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        }
        return true;
    }


    void setVisible(boolean vis)
    {
    }


    void setZoom(int scale)
    {
        try
        {
            // Only type 5 handles with a component take a zoom; throwables from the cast or call
            // are ignored.
            if((this.object == null) || (this.object.getType() != 5) || (this.component == null))
                return;

            WizardHost form = (WizardHost)this.component;
            form.setViewScale(scale);
        }
        catch(Throwable err)
        {
        }
    }


    void setClip(Insets2 rect)
    {
        // Only stored here; paintDirty intersects the object's bounds with it later.
        this.cachedBounds.copyFrom(rect);
    }


    protected boolean canAttach()
    {
        // A view that is missing, hidden or printing gets no component.
        if(this.sheetView.view == null || !this.sheetView.view.isShowing() || this.sheetView.isPrintMode())
        {
            return false;
        }
        return true;
    }

}
