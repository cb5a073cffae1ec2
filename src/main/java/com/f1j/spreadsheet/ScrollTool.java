/*
 * Claims the mouse whenever the view is in scroll mode, and otherwise lets other tools take it;
 * finish, drag and isCancellable all just return true, so a claimed gesture triggers no further
 * action here.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;

class ScrollTool extends MouseAction implements Constants
{
    ScrollTool(Controller pc)
    {
        super(pc, (short)18, true);
    }

    public boolean finish()
    {
        return true;
    }

    public boolean hitTest()
    {
        Controller pc = (Controller)super.controller;
        View view = (View)getView();
        if(view.m_bInScrollMode)
            return true;
        else
            return false;
    }

    public boolean drag()
    {
        return true;
    }

    public boolean isCancellable()
    {
        return true;
    }
}
