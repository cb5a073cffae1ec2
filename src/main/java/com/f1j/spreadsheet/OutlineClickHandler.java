/*
 * Handles a click in the outline area beside the headers. Above the column headers it toggles a
 * column group's button or shows all columns at one outline level, and left of the row headers it
 * does the same for rows. The level comes from the pointer offset and the hit cell from
 * Painter.setSelection, and the sheet is notified after each change. The context is reset to 0
 * whatever happens. hitTest accepts every point except those at or past both header starts.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;

class OutlineClickHandler extends MouseAction
{
  CellPosition hitPoint;

  OutlineClickHandler(Controller controller)
  {
    super(controller, (short)0, false);
    hitPoint = new CellPosition();
  }

  public boolean finish()
  {
    View view = (View)getView();
    Controller controller = view.getController();
    SheetImpl sheet = (SheetImpl)view.getSheet();
    try
    {
      // A protected sheet reports error 71 and nothing changes; a click made while editing is
      // ignored.
      if (sheet.isEnableProtection())
        view.showError((short)71);
      else
      if (!controller.isEditing())
      {
        MergeList selection;
        Painter paintvisitor;

        view.requestFocus();
        selection = view.getSelection();
        paintvisitor = view.getPainter(63);
        int x = getMouseX();
        int y = getMouseY();
        hitPoint.set(-1, -1);
        paintvisitor.setSelection(x, y, hitPoint, false, false);
        int target;
        int level;
        if (x >= paintvisitor.colAxis.headerStart && y < paintvisitor.rowAxis.headerStart)
        {
          // outline level buttons are 13 pixels apart
          level = (y - paintvisitor.rowAxis.outlineStart - 2) / 13;
          // When no column is hit, every column is shown at the clicked level through
          // showOutlineLevel.
          if (hitPoint.col >= 0)
          {
            short state = sheet.m_colInfo.getOutlineButton(hitPoint.col);
            // A column toggles only when the clicked level equals its outline level and its button
            // state is not 0; state 1 is passed to toggleOutline as true.
            if (level == sheet.getColOutlineLevel(hitPoint.col) && state != 0)
            {
              target = sheet.m_colInfo.toggleOutline(hitPoint.col, state == 1);
              sheet.notifySheetChanged(false, true);
              // For state 2, the column returned by toggleOutline and then the clicked column are
              // scrolled into view, each only after a startPaint and endPaint pair has succeeded.
              if (state == 2 && view.startPaint(null, 63))
              {
                view.endPaint();
                paintvisitor.colAxis.ensureVisible(target);
                if (view.startPaint(null, 63))
                {
                  view.endPaint();
                  paintvisitor.colAxis.ensureVisible(hitPoint.col);
                }
              }
            }
          } else
          {
            sheet.m_colInfo.showOutlineLevel(level);
            sheet.notifySheetChanged(false, true);
          }
        } else
        if (y >= paintvisitor.rowAxis.headerStart && x < paintvisitor.colAxis.headerStart)
        {
          // Rows follow the same steps, with x measured from the column axis outline start.
          level = (x - paintvisitor.colAxis.outlineStart - 2) / 13;
          if (hitPoint.row >= 0)
          {
            short state = sheet.m_rowInfo.getOutlineButton(hitPoint.row);
            if (level == sheet.getRowOutlineLevel(hitPoint.row) && state != 0)
            {
              target = sheet.m_rowInfo.toggleOutline(hitPoint.row, state == 1);
              sheet.notifySheetChanged(false, true);
              if (state == 2 && view.startPaint(null, 63))
              {
                view.endPaint();
                paintvisitor.rowAxis.ensureVisible(target);
                if (view.startPaint(null, 63))
                {
                  view.endPaint();
                  paintvisitor.rowAxis.ensureVisible(hitPoint.row);
                }
              }
            }
          } else
          {
            sheet.m_rowInfo.showOutlineLevel(level);
            sheet.notifySheetChanged(false, true);
          }
        }
      }
    }
    catch (Throwable throwable)
    {
      // failures are ignored; the context is reset below
    }

    getView().setContext(0);
    return true;
  }

  public boolean hitTest()
  {
    View view = (View)getView();
    boolean flag = false;
    if (getMouseX() >= view.getPainter(63).colAxis.headerStart && getMouseY() >= view.getPainter(63).rowAxis.headerStart)
      flag = true;
    // True everywhere except where x and y are both at or past the header starts.
    return !flag;
  }
}
