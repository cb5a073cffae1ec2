/*
 * Drives a spreadsheet component's right-click menus. showPopupMenu turns a menu id into an insert
 * and a delete command, builds the menu and shows it. updateItem then enables and labels the items
 * from the current selection and sheet protection. executeCommand runs the chosen item, either
 * locally or by passing it to an undo listener found on the book. The command ids, popup id and
 * listener are all set while a popup is built and read afterward, so showPopupMenu must run before
 * the other two. Both of those swallow every Throwable and return true.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.data.DataRangeCollectionImpl;
import com.grid.mvc.CommandListener;
import com.grid.mvc.ListenerList;
import com.grid.mvc.ViewConstants;
import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.BookViewInfo;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.Controller;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.MergeList;
import com.f1j.spreadsheet.SelectionWriter;
import com.f1j.spreadsheet.ViewUndoAction;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ContextMenu;
import com.f1j.swing.tools.KeyMap;
import com.f1j.swing.tools.Labels;
import com.f1j.swing.tools.MenuBuilder;
import com.f1j.swing.tools.MenuHandler;
import com.f1j.swing.tools.MenuItemState;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

/**
 * Acts as the MenuHandler for popups it builds itself, so the same instance answers their update
 * and execute callbacks.
 */
public class UIFactory extends Obj implements MenuHandler, ViewConstants, Constants
{
    private ListenerList listeners;

    /**
     * Looked up again on each popup build. When non-null, most commands go to it as a MenuHandler,
     * and createAction makes actions only while it is active.
     */
    private CommandListener undoListener;

    private JBook book;

    private ContextMenu popupMenu;

    /**
     * Insert command offered by the current popup: 406, 407 or 408, or -1000 when the popup has
     * none. Both updateItem (for the label) and executeCommand (for item 401) read it.
     */
    private int cellCommandId;

    /**
     * Delete counterpart of cellCommandId: 409, 410 or 411, or -1000, used by item 402.
     */
    private int pasteCommandId;

    private int popupId;

    /**
     * Screen size less ten percent, computed once. adjustPopupLocation keeps the popup's far edge
     * inside these limits.
     */
    private int maxWidth;

    private int maxHeight;

    Resources resources;

    /**
     * Holds the caller's Point object itself, not a copy, so the in-place shift in
     * adjustPopupLocation also changes the caller's point.
     */
    private Point popupLocation;

    public UIFactory(JBook book)
    {
        this.book = book;
        listeners = new ListenerList();
        
        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
        maxWidth = d.width;
        maxHeight = d.height;
        
        // For a 1920x1080 screen: 1920 - floor(192.0) = 1728 and 1080 - floor(108.0) = 972.
        maxWidth -= Math.floor(maxWidth * 0.10);
        maxHeight -= Math.floor(maxHeight * 0.10);
        
        // Resources come from the book's group; they supply undo action names and item labels.
        resources = Resources.getResources(this.book.getBook().getGroup());
    }

    /**
     * Needs a built popupMenu and a stored popupLocation. A popup that would cross a limit flips
     * to the other side of the click point, then the point is turned into screen coordinates.
     * Example: book at x=1500, click x=200, width 150 gives 1850 > 1728, so x becomes 50 and then
     * 1550.
     */
    public void adjustPopupLocation(int type)
    {
        Point p = book.getLocationOnScreen();
        Dimension d = popupMenu.getPreferredSize();
        if(p.x + popupLocation.x + d.width > maxWidth)
        {
            popupLocation.x = popupLocation.x - d.width;
        }
        if(p.y + popupLocation.y + d.height > maxHeight)
        {
            popupLocation.y = popupLocation.y - d.height;
        }
        popupLocation.x += p.x;
        popupLocation.y += p.y;
        popupMenu.setLocation(popupLocation);
    }

    /**
     * Drops the menu and the book reference; after this the factory can no longer build or run
     * menus.
     */
    public void clear()
    {
        if (popupMenu != null)
        {
            popupMenu.removeAll();
            popupMenu.setInvoker(null);
            popupMenu = null;
        }
        book = null;
    }

    private void buildPopupMenu()
    {
        MenuBuilder menuBuilder = new MenuBuilder(book.getAdapter()
            .getGroup());

        // Ids 1000 to 1002 are cell popups built from resources 403 and 405; 1003 uses 404 and
        // 405. Any other id leaves no menu, so showPopupMenu shows nothing.
        switch (popupId)
        {
        case 1000:
        case 1001:
        case 1002:
            if (cellCommandId != -1000)
            {
                popupMenu = menuBuilder.buildPopupMenu(this, 403,
                    405);
            }
            break;
        case 1003:
            popupMenu = menuBuilder.buildPopupMenu(this,
                404, 405);
            break;
        default:
            popupMenu = null;
        }

        // Fetched on every build, so the local or forwarded choice in executeCommand follows the
        // book's current listener.
        undoListener = book.findUndoableEditListener();
    }

    protected ViewUndoAction createActionFromResource(int commandId,
        int resourceId) throws F1Exception
    {
        return createAction(commandId, resources
            .getString(resourceId));
    }
    
    /**
     * With a listener, an action is created and handed to it only while it is active; otherwise
     * null is returned. Without a listener, a new action is always returned.
     */
    ViewUndoAction createAction(int commandId, String name)
        throws F1Exception
    {
        ViewUndoAction vua = null;
        if (undoListener != null)
        {
            if (undoListener.isActive())
            {
                vua = new ViewUndoAction(book.getSSController(), null,
                    null, commandId, name);
                undoListener.handle(vua);
            }
        }
        else
        {
            vua = new ViewUndoAction(book.getSSController(), null, null,
                commandId, name);
        }
        return vua;
    }

    public int getCommandStatus(int id)
    {
        return 0;
    }

    public KeyMap getActiveKeyBindings()
    {
        return null;
    }

    /**
     * nameId is the insert or delete command id, also used as the resource id for the undo
     * action's name. The book lock is held for the whole edit.
     */
    private void applyCellAttribute(int nameId, boolean insert, int commandId, short direction)
        throws F1Exception
    {
        book.getLock();
        try
        {
            ViewUndoAction vua = createActionFromResource(commandId, nameId);
            
            // Only the first selection range is used. updateItem enables 401 and 402 only
            // when exactly one range is selected.
            Bounds bounds = ((BookModelImpl) book.getBookModel())
                .getSelectionModel().get(0);
            // insert selects insertRange, otherwise deleteRange, both with the same bounds,
            // direction and undo action.
            if (insert)
                ((BookModelImpl) book.getBookModel()).getAction().insertRange(bounds.firstRow,
                    bounds.firstCol, bounds.lastRow, bounds.lastCol, direction, vua);
            else
                ((BookModelImpl) book.getBookModel()).getAction().deleteRange(bounds.firstRow,
                    bounds.firstCol, bounds.lastRow, bounds.lastCol, direction, vua);
            
        }
        finally
        {
            // In finally, so a failure inside the edit still releases the lock.
            book.releaseLock();
        }
    }
    /**
     * True as soon as any sheet selected in the view's BookViewInfo has protection enabled; with
     * no selected sheets it is false.
     */
    boolean hasProtectedSheet()
    {
        Book book = this.book.getSSView().getBook();
        BookViewInfo bvi = this.book.getSSView().getBookViewInfo();

        int i;
        for (i = 0; i < book.getSheetCount(); i++)
        {
            if (bvi.isSelected(i))
            {
                if (book.getSheet(i).isEnableProtection())
                {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean executeCommand(int commandId, int time, Component src)
    {
    try
    {
        // Without a listener every command is handled here. Ids not listed fall through and do
        // nothing.
        if (undoListener == null)
        {
            switch (commandId)
            {
            case 260:
                book.editCut();
                break;
            case 261:
                book.editCopy();
                break;
            case 262:
                book.editPaste();
                break;
            case 263:
                (new PasteSpecialDlg(book)).setVisible(true);
                break;
            case 264:
                // Toggles format-paint mode: starts it when off, cancels it when on.
                if (!book.getSSController().isFormatPaintMode())
                    book.getSSController().startFormatPaint();
                else
                    book.getSSController().cancelFormatPaint();
                break;
            case 273:
                // Applies the same range-format call to each selected range in turn.
                for (int i = 0; i < book.getSSView().getSelection().size(); i++)
                    book.getSSController().getAction().applyCellRangeFormat(
                        book.getSSView().getSelection().get(i),
                        false, (short) 6,
                        (short) 2, true);
                break;
            case 310:
                (new FormatCellsDlg(book)).setVisible(true);
                break;
            case 326:
                (new FormatObjectDlg(book)).setVisible(true);
                break;
            case 327:
                book.getSSController().getAction().visitObjectsForward();
                break;
            case 328:
                book.getSSController().getAction()
                    .visitObjectsBackward();
                break;
            // On a protected sheet the F1Exception ends the command and is swallowed below.
            // Otherwise it reads firstObject again after each removal until none is left.
            case 274:
                if (book.getSSController().isSelectedSheetProtected())
                {
                    throw new F1Exception((short)29);
                }
                GRObject o;
                while ((o = getSelection2().firstObject()) != null)
                    book.getSSView().getSheet().removeGRObject(o);
                break;
            case 401:
                // 406 and 407 insert directly with fixed undo name ids; 408 opens a dialog
                // instead. -1000 matches no case and does nothing.
                switch (cellCommandId)
                {
                case 406:
                    applyCellAttribute(cellCommandId, true, 71303182, (short) 4);
                    break;
                case 407:
                    applyCellAttribute(cellCommandId, true, 71303181, (short) 3);
                    break;
                case 408:
                    (new InsertDlg(book)).setVisible(true);
                    break;
                default:
                }
                break;
            case 402:
                // Same shape for deletes: 409 and 410 act directly and 411 opens a dialog.
                switch (pasteCommandId)
                {
                case 409:
                    applyCellAttribute(pasteCommandId, false, 71303191, (short) 4);
                    break;
                case 410:
                    applyCellAttribute(pasteCommandId, false, 71303191, (short) 3);
                    break;
                case 411:
                    (new DeleteDlg(book)).setVisible(true);
                    break;
                default:
                }
                break;
            }
        }
        else
        {
            switch(commandId)
            {
            // Maps insert ids to the listener's ids: 406 to 289, 407 to 288, 408 to 287. With
            // -1000, commandId2 stays 0 and 0 is forwarded.
            case 401:
            {
                int commandId2 = 0;
                switch (cellCommandId)
                {
                case 406:
                    commandId2 = 289;
                    break;
                case 407:
                    commandId2 = 288;
                    break;
                case 408:
                    commandId2 = 287;
                    break;
                }
                ((MenuHandler) undoListener).executeCommand(commandId2,
                    time, src);
                break;
            }
            case 402:
                switch (pasteCommandId)
                {
                // Deletes are still done locally even when a listener is present.
                case 409:
                    applyCellAttribute(pasteCommandId, false, 71303191, (short) 4);
                    break;
                case 410:
                    applyCellAttribute(pasteCommandId, false, 71303191, (short) 3);
                    break;
                // Delete with a dialog is passed on as command 274.
                case 411:
                ((MenuHandler) undoListener).executeCommand(
                    274, time, src);
                    break;
                }
                break;
            default:
                ((MenuHandler) undoListener).executeCommand(commandId,
                    time, src);
                break;
            }
        }
    }
    catch(Throwable e2)
    {
    }
    // Reached on success and after any swallowed failure alike, so the result says nothing about
    // whether the command ran.
    return true;
    }
    
    public void forwardCommand(int id)
    {
    }

    MergeList getSelection2()
    {
        return book.getSSView().getSelection();
    }

    /**
     * Counts ranges in the view's current selection; graphic objects are counted separately with
     * countObjects.
     */
    int getSelectionCount()
    {
        return getSelection2().size();
    }

    /**
     * Example: menuID 1001 sets 406 and 409 and builds the 403/405 menu. 1003 sets -1000 for both
     * but still gets the 404/405 menu.
     */
    public void showPopupMenu(Point location, Integer menuID)
    {
        popupId = menuID.intValue();

        // pick the insert and delete commands offered by this popup
        switch (popupId)
        {
        case 1000:
            cellCommandId = 408;
            pasteCommandId = 411;
            break;
        case 1001:
            cellCommandId = 406;
            pasteCommandId = 409;
            break;
        case 1002:
            cellCommandId = 407;
            pasteCommandId = 410;
            break;
        default:
            cellCommandId = -1000;
            pasteCommandId = -1000;
        }

        buildPopupMenu();

        // Stored even when no menu is built, for a later adjustPopupLocation.
        popupLocation = location;
        if(popupMenu != null)
            popupMenu.show(book, location.x, location.y);
    }

    /**
     * Ids not listed leave the state untouched. As in executeCommand, any failure is swallowed and
     * true is returned.
     */
    public boolean updateItem(MenuItemState state, Component src)
    {
    try
    {
        switch (state.id)
        {
        case 260:
        {
            SelectionWriter action = book.getSSController().getAction();
            CellFormat wrcf = (new CellFormat(action));
            // Cut needs a selected range or object. If any selected sheet is protected, the
            // selection's format must have attribute 33 defined and must not be locked.
            state.enabled = (getSelectionCount() > 0 || getSelection2()
                .countObjects() > 0)
                && (!hasProtectedSheet() || !wrcf.isUndefined((short) 33) && !wrcf.isLocked());
        }
            break;
        case 261:
            state.enabled = getSelectionCount() > 0 || getSelection2().countObjects() > 0;
            break;
        case 262:
            state.enabled = book.isCanEditPaste();
            break;
        case 263:
            state.enabled = book.isCanEditPasteSpecial();
            break;
        case 273:
            state.enabled = getSelectionCount() > 0 && !hasProtectedSheet();
            break;
        case 274:
            state.enabled = !hasProtectedSheet()
                && getSelection2().countObjects() > 0;
            break;
        case 264:
            // Format painting starts only from exactly one range.
            state.enabled = getSelectionCount() == 1 && !hasProtectedSheet();
            break;
        case 310:
            {
                SelectionWriter action = book.getSSController().getAction();
                CellFormat wrcf = (new CellFormat(action));
    
                // Unlike cut, also enabled for whole-row, whole-column or whole-sheet selections,
                // under the same protection rule.
                state.enabled = (getSelectionCount() > 0 || getSelection2().isWholeCols()
                    || getSelection2().isWholeSheet() || getSelection2().isWholeRows())
                    && (!hasProtectedSheet() || !wrcf.isUndefined((short) 33) && !wrcf.isLocked());
            }
            break;
        case 326:
            state.enabled = !hasProtectedSheet()
                && getSelection2().countObjects() == 1;
            break;
        case 327:
        case 328:
            // Object navigation needs exactly one selected object and, unlike 326, ignores
            // protection.
            state.enabled = getSelection2().countObjects() == 1;
            break;
        case 342:
            int row = book.getRow();
            int col = book.getCol();

            int i = 0;

            // Looks up the active cell in the active sheet's data ranges. When it is in none, the
            // item is hidden as well as disabled.
            Object o = ((DataRangeCollectionImpl) book.getBook()
                .getSheet(book.getSheet()).getDataRangeCollection())
                .find(row, col);

            if (o == null)
            {
                state.enabled = state.visible = false;
            }
            else
            {
                boolean enableCell = true;
                boolean enableProtection = true;

                // Disabled while the controller is in mode 9. The loop below checks protection
                // through book.isSheetSelected, not through the view info used by
                // hasProtectedSheet.
                enableCell = book.getSSView().getController().getMode() != 9;

                for (int j = 0, cnt = book.getBook().getSheetCount(); j < cnt; j++)
                {
                    if (book.isSheetSelected(j))
                    {
                        if (book.getBook().getSheet(j).isEnableProtection())
                        {
                            enableProtection = false;
                        }
                    }
                }

                state.enabled = enableCell & enableProtection;
                state.visible = state.enabled;
            }
            break;
        case 401:
            // Both insert and delete need exactly one range on unprotected sheets, matching
            // applyCellAttribute's use of the first range. Labels come from the current command
            // ids, so the text follows the popup type.
            state.enabled = getSelectionCount() == 1 && !hasProtectedSheet();
            state.text = Labels.getLabel(resources,
                cellCommandId);
            break;
        case 402:
            state.enabled = getSelectionCount() == 1 && !hasProtectedSheet();
            state.text = Labels.getLabel(resources,
                pasteCommandId);
            break;
        }
    }
    catch(Throwable e2)
    {
    }
    return true;
    }
}
