/*
 * Handles mouse actions in the top-left header region of a view. start finds the hit row or column
 * through the painter. On a row or column label inside that region, and with the getShowHScrollBar
 * setting on, it prompts for new label text and stores it through the controller's
 * SelectionWriter. Elsewhere in the region, with outline symbols shown, it starts an edit. hitTest
 * limits the action to the header rectangle, and isCancellable runs the format-paint step and
 * reports any failure.
 */
package com.f1j.spreadsheet;

import com.grid.mvc.MouseAction;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.RscBase;

class HeaderEditHandler extends MouseAction
{
  HeaderEditHandler(Controller controller, short mode, boolean flag)
  {
    super(controller, mode, flag);
  }

  HeaderEditHandler(Controller controller, boolean flag)
  {
    this(controller, (short)0, flag);
  }

  public boolean start()
  {
    CellPosition cellposition = new CellPosition(-1, -1);
    View view = (View)getView();
    Controller controller = view.getController();
    SheetSettings settings = view.getSheetViewInfo();
    Painter paintvisitor = view.getPainter(63);
    Sheet sheet = view.getSheet();
    // cellposition starts at (-1, -1) and is filled from the mouse position; a coordinate left at
    // -1 makes the code below fall back to the row text or the top-left text.
    paintvisitor.setSelection(getMouseX(), getMouseY(), cellposition, false, false);
    boolean inHeader = getMouseX() <= paintvisitor.colAxis.headerEnd && getMouseY() <= paintvisitor.rowAxis.headerEnd;
    boolean onColLabel = getMouseX() >= paintvisitor.colAxis.headerStart && getMouseX() < paintvisitor.colAxis.headerEnd;
    boolean onRowLabel = getMouseY() >= paintvisitor.rowAxis.headerStart && getMouseY() < paintvisitor.rowAxis.headerEnd;
    if (settings.getShowHScrollBar() && (onColLabel | onRowLabel) && inHeader)
    {
      // A protected sheet shows error 30 instead of the prompt.
      if (sheet.isEnableProtection())
        view.showError((short)30);
      else
      try
      {
        RscBase rscbase = Resources.getResources(view.getGroup(), view.getAdapter().getUILocale());
        // The prompt shows the column text when a column was hit, otherwise the row text,
        // otherwise the top-left text.
        String s = view.getAdapter().editText(rscbase.getString(23), cellposition.getCol() > -1 ? sheet.getColText(cellposition.getCol()) : cellposition.getRow() > -1 ? sheet.getRowText(cellposition.getRow()) : sheet.getTopLeftText(), 4, 50, -1, -1);
        if (s != null)
        {
          // An empty reply is stored as null, while a null reply changes nothing.
          if (s.length() == 0)
            s = null;
          SelectionWriter action = controller.getAction();
          if (cellposition.getCol() > -1)
            action.setColumnText(cellposition.getCol(), s);
          else
          if (cellposition.getRow() > -1)
            action.setRowText(cellposition.getRow(), s);
          else
            action.setTopLeftText(s);
        }
      }
      catch (F1Exception e)
      {
        view.showError(e);
      }
    } else
    if (settings.getShowOutlineSymbols() && inHeader && !onColLabel && !onRowLabel)
    {
      controller.startEdit(false, true, false, 0, null);
    }
    return true;
  }

  public boolean hitTest()
  {
    View v = (View)getView();
    int i = getMouseX();
    int j = getMouseY();
    Painter paintvisitor = v.getPainter(63);
    return i >= paintvisitor.colAxis.headerStart && i <= paintvisitor.colAxis.headerEnd && j >= paintvisitor.rowAxis.headerStart && j <= paintvisitor.rowAxis.headerEnd;
  }

  public boolean isCancellable()
  {
    boolean flag;
    try
    {
      ((Controller)controller).doFormatPaint(true);
      flag = true;
    }
    catch (OutOfMemoryError oom)
    {
      getView().showError(new F1Exception((short)3));
      flag = false;
    }
    catch (F1Exception e)
    {
      getView().showError(e);
      flag = false;
    }
    return flag;
  }
}
