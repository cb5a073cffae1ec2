/*
 * Reports a click on a cell that carries a hyperlink to the controller. Both hitTest and finish
 * call findHyperlink. It maps the mouse position to a cell and, if one of the sheet's recalc
 * ranges contains that cell, moves to the range's top-left cell. It then keeps the single link
 * found there in the hyperlink field. While a link is held, drag consumes the gesture;
 * isCancellable clears the link, and getLabel reads the same field for tooltip text.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;

class HyperlinkTool extends DragSelectHandler
{
	
	/**
	 * Reused by every lookup: the column axis fills it from x, then the row axis fills it from y.
	 */
	private CellPosition hitRegion;
	/**
	 * Link found by the most recent findHyperlink call, or null when none was found.
	 */
	private AutoFilterWriter hyperlink;

    HyperlinkTool(Controller pc)
    {
        super(pc, (short)12, false);
        hitRegion = new CellPosition();
    }

    public boolean finish()
    {
        boolean handled = super.finish();
        // The link fires only on a plain press with no Control or Shift key that is not the popup
        // trigger. findHyperlink runs again here at the current mouse position. When it finds
        // nothing, the result of super.finish() is returned unchanged.
        if(!isControlDown() && !isShiftDown() && !((View)getView()).getAdapter().isPopupTrigger() && findHyperlink())
        {
            // The link is marked visited before the controller is told about the click.
            hyperlink.applyVisitedFormat();
            Controller pc = (Controller)getView().getController();
            pc.notifyHyperlinkClicked(hyperlink.getAddress(), hyperlink.getKind());
            handled = true;
        }
        return handled;
    }

    /**
     * Checks the recalc ranges in index order and returns the first whose inclusive row and column
     * bounds hold row i, column j, or null when none does.
     */
    private Bounds findObjectAt(int i, int j)
    {
        Painter p = ((View)getView()).getPainter(63);
        SheetImpl s = (SheetImpl)p.sheet;
        for(int k = 0; k < s.getRecalcRangeCount(); k++)
        {
            Bounds bounds = s.getRecalcRange(k);
            if(i >= bounds.firstRow && i <= bounds.lastRow && j >= bounds.firstCol && j <= bounds.lastCol)
                return bounds;
        }

        return null;
    }

    public String getLabel()
    {
        // With no link held there is no label.
        if(hyperlink == null)
            return null;
        // The tooltip text is preferred; the link string is used only when the tooltip is null.
        String s = hyperlink.getToolTipString();
        if(s == null)
            s = hyperlink.getLinkString();
        return s;
    }

    /** Outside the header corner, a link under the mouse takes the click. */
    public boolean hitTest()
    {
        // When the inherited hit test succeeds, this returns false without searching; otherwise
        // the result is whether findHyperlink found a link.
        if(!super.hitTest())
        {
            if(findHyperlink())
               return true;
        }
        return false;
    }

    public boolean drag()
    {
        // While a link is held, the drag is consumed here and the inherited drag handling is
        // skipped.
        if(hyperlink == null)
            return super.drag();
        else
            return true;
    }

    public boolean isCancellable()
    {
        // The held link is dropped before the inherited cancel check runs.
        hyperlink = null;
        return super.isCancellable();
    }

    private boolean findHyperlink()
    {
        // Cleared first, so every false return leaves no link held.
        hyperlink = null;
        Painter p = ((View)getView()).getPainter(63);
        if(p.sheet.getHyperlinks() == null)
            return false;
        int i = getMouseX();
        int j = getMouseY();
        // The mouse must lie inside the painter's clip rectangle, edges included.
        if(i >= p.clipRect.left && i <= p.clipRect.right && j >= p.clipRect.top && j <= p.clipRect.bottom)
        {
            // Either axis failing to map the coordinate to a column or row ends the search.
            if(!p.colAxis.locate(i, hitRegion, false) || !p.rowAxis.locate(j, hitRegion, false))
                return false;
            int k = hitRegion.getRow();
            int l = hitRegion.getCol();
            Bounds bounds = findObjectAt(k, l);
            // A cell inside a matching range is looked up by the range's top-left cell. For
            // example, a hit at row 5, column 3 inside rows 4 to 6 and columns 2 to 3 searches row
            // 4, column 2.
            if(bounds != null)
            {
                k = bounds.firstRow;
                l = bounds.firstCol;
            }
            Hyperlink hyperlinks[] = ((SheetImpl)p.sheet).getHyperlinksInRange(k, l, k, l);
            // Only a single link in that one-cell range is taken; zero links or several links
            // leave hyperlink null.
            if(hyperlinks != null && hyperlinks.length == 1)
                hyperlink = (AutoFilterWriter)hyperlinks[0];
            if(hyperlink == null)
                return false;
            else
                return true;
        } else
        {
            return false;
        }
    }
}
