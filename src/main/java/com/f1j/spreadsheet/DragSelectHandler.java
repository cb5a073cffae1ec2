/*
 * Handles range selection with the mouse. finish works out which cell or header the pointer is on.
 * For a popup trigger over the current selection it only sets the view context. Otherwise it
 * builds dragRange and cellPoint, updates the selection according to Control and Shift, and sets
 * the context. It also sets the ready and tracking flags, which drag later passes to the painter
 * while it extends the current range to the pointer.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;
import com.f1j.ui.TextControl;

class DragSelectHandler extends HeaderEditHandler
{
  Bounds dragRange = new Bounds();
  CellPosition cellPoint = new CellPosition();

  DragSelectHandler(Controller controller)
  {
    super(controller, true);
  }

  DragSelectHandler(Controller controller, short mode, boolean flag)
  {
    super(controller, mode, flag);
  }

  public boolean finish()
  {
    View v = (View)getView();
    Controller controller = v.getController();
    MergeList sel;
    Painter paintvisitor;
    boolean inTextControl = v.getAdapter().getMouseComponent() instanceof TextControl;
    // While a cell is being edited and the mouse is over a text control, the event is left to that
    // control.
    if (controller.isEditing() && inTextControl)
      return true;
    v.requestFocus();
    sel = v.getSelection();
    paintvisitor = v.getPainter(63);
    // Both flags are set again on every call; the header branches below clear ready or tracking.
    ready = true;
    tracking = true;
    boolean onSelection = false;
    int context = 0;
    int x = getMouseX();
    int y = getMouseY();
    // A popup trigger with no selected objects and at least one range only checks whether the
    // pointer lies on the selection, and leaves the selection unchanged.
    if (v.getAdapter().isPopupTrigger() && sel.countObjects() == 0 && sel.size() > 0)
    {
      int col;
      int row;
      // -1 stands for the header band along that axis; a position that locates no cell ends the
      // handling.
      if (x >= paintvisitor.clipRect.left && x <= paintvisitor.colAxis.headerEnd)
        col = -1;
      else
      if (paintvisitor.colAxis.locate(x, cellPoint, false))
        col = cellPoint.getCol();
      else
        return true;
      if (y <= paintvisitor.rowAxis.headerEnd)
        row = -1;
      else
      if (paintvisitor.rowAxis.locate(y, cellPoint, false))
        row = cellPoint.getRow();
      else
        return true;
      for (int n = 0; n < sel.size(); n++)
      {
        Bounds range = sel.get(n);
        boolean wholeRows = range.isEntireRows();
        boolean wholeCols = range.isEntireCols();
        // With a cell hit, the first range containing that cell sets the context from whether it
        // spans whole rows, whole columns or both. A header hit matches only a range of whole rows
        // or whole columns that covers the hit row or column.
        if (col > -1 && row > -1)
        {
          if (col >= range.firstCol && col <= range.lastCol && row >= range.firstRow && row <= range.lastRow)
          {
            onSelection = true;
            if (wholeRows && wholeCols)
              context = 1000;
            else
            if (wholeRows)
              context = 1002;
            else
            if (wholeCols)
              context = 1001;
            else
              context = 1000;
            break;
          }
          continue;
        }
        if (wholeRows && row >= range.firstRow && row <= range.lastRow)
        {
          onSelection = true;
          context = 1002;
          break;
        }
        if (wholeCols && col >= range.firstCol && col <= range.lastCol)
        {
          onSelection = true;
          context = 1001;
          break;
        }
      }

    }
    if (onSelection)
    {
      // The existing selection is kept and may not change; only the context is set.
      v.getAdapter().setAllowChangeSelection(false);
      v.setContext(context);
    } else
    {
      if (x >= paintvisitor.clipRect.left && x <= paintvisitor.colAxis.headerEnd)
      {
        // A row-header click spans columns 0 to 32767 and clears ready, which drag passes
        // on to setSelection.
        dragRange.setCols(0, 32767);
        cellPoint.setCol(paintvisitor.colAxis.firstVisible());
        ready = false;
      } else
      if (paintvisitor.colAxis.locate(x, cellPoint, false))
        dragRange.setCols(cellPoint.getCol(), cellPoint.getCol());
      else
        return true;
      if (y <= paintvisitor.rowAxis.headerEnd)
      {
        // A column-header hit spans every row and clears tracking, and cellPoint moves to the
        // first visible row.
        dragRange.setRows(0, 0x3fffffff);
        cellPoint.setRow(paintvisitor.rowAxis.firstVisible());
        tracking = false;
      } else
      if (paintvisitor.rowAxis.locate(y, cellPoint, false))
        dragRange.setRows(cellPoint.getRow(), cellPoint.getRow());
      else
        return true;
      boolean wholeRows = dragRange.isEntireRows();
      boolean wholeCols = dragRange.isEntireCols();
      // Control plus Shift on a header selects whole rows, whole columns or the whole sheet
      // through flags on the selection.
      if (isControlDown() && isShiftDown() && (wholeRows || wholeCols))
      {
        if (wholeRows)
        {
          if (wholeCols)
            sel.setWholeSheet(true);
          else
            sel.setWholeRows(true);
        } else
          sel.setWholeCols(true);
      } else
      {
        boolean setNew = true;
        // Without modifiers the selection is cleared unless it is exactly one range with no first
        // object, and setSelection then installs dragRange.
        if (!isControlDown() && !isShiftDown())
        {
          if (sel.size() != 1 || sel.firstObject() != null)
            sel.clear();
        } else
        if (sel.size() > 0)
        {
          setNew = false;
          // Shift passes dragRange's first row and column to clampRange. Control adds dragRange as
          // a further range and makes the hit cell active in the active range.
          if (isShiftDown())
          {
            sel.clampRange(dragRange.firstRow, dragRange.firstCol);
          } else
          {
            sel.add(dragRange);
            sel.selectCellInRange(cellPoint.getRow(), cellPoint.getCol(), sel.getActiveIndex());
          }
        }
        // With a modifier but an empty selection, this falls through to setSelection just like a
        // plain click.
        if (setNew)
          v.setSelection(dragRange.firstRow, dragRange.firstCol, dragRange.lastRow, dragRange.lastCol, cellPoint.getRow(), cellPoint.getCol(), cellPoint.getRow(), cellPoint.getCol(), true);
      }
      // wholeRows and wholeCols describe dragRange, not the resulting selection, even after Shift
      // has clamped the selection.
      if (wholeRows && wholeCols || sel.size() > 1)
        v.setContext(1000);
      else
      if (wholeRows)
        v.setContext(1002);
      else
      if (wholeCols)
        v.setContext(1001);
      else
      if (sel.size() > 0)
        v.setContext(1000);
      else
        v.setContext(0);
    }
    return true;
  }

  public boolean drag()
  {
    View view = (View)getView();
    MergeList selection = view.getSelection();
    boolean inTextControl = view.getAdapter().getMouseComponent() instanceof TextControl;
    if (((Controller)controller).isEditing() && inTextControl)
      return true;
    // There is no range to extend when the selection is empty.
    if (selection.size() == 0)
    {
      return true;
    } else
    {
      // The painter updates this copy of rangeEnd from the mouse position, and moveCurExtent then
      // extends the current range to it.
      CellPosition cellposition = selection.rangeEnd.copy();
      Painter paintvisitor = view.getPainter(63);
      paintvisitor.setSelection(getMouseX(), getMouseY(), cellposition, tracking, ready);
      ((Controller)controller).moveCurExtent(cellposition.getRow(), cellposition.getCol(), true);
      return true;
    }
  }
}
