/*
 * Implements the book, object and view listener interfaces with callbacks that do nothing, so an
 * instance can stand wherever a listener is required. Query methods hand back the answer they were
 * given: validationFailed returns result, and acceptRange and acceptSelection return accept.
 * createPalette, getBookModel and createTextLayout return null. setColumnWidthAuto and isValidName
 * return false.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.PaintContext;
import com.f1j.paint.Palette;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public class NullBookListener extends Obj implements BookListener, ObjectListener, ViewListener
{
    public void showError(String message)
    {
    }

    public void startRecalc()
    {
    }

    public void endRecalc(boolean completed)
    {
    }

    public short validationFailed(Sheet sheet, int row, int col, short result, BaseFormat text, BaseFormat message)
    {
        return result;
    }

    public boolean acceptRange(BaseFormat text, boolean accept)
    {
        return accept;
    }

    public boolean acceptSelection(BaseFormat text, boolean accept)
    {
        return accept;
    }

    public Palette createPalette()
    {
        return null;
    }

    public Object getBookModel()
    {
        return null;
    }

    public void onIdle()
    {
    }

    public void onSheetClosed()
    {
    }

    public void onBookClosed()
    {
    }

    public PaintContext createTextLayout()
    {
        return null;
    }

    public void onBeginUpdate()
    {
    }

    /**
     * Forwards to the eight-argument form with fixed bounds 32768, 1073741824 and 32768, then -2
     * for the last three; overriding only that form therefore also catches two-argument calls.
     */
    public void modified(int kind, int detail)
    {
        this.modified(kind, detail, 32768, 1073741824, 32768, -2, -2, -2);
    }

    public void objectAdded(GRObject object)
    {
    }

    public void objectRemoved(GRObject object)
    {
    }

    public void objectResized(GRObject object)
    {
    }

    public void objectMoved(GRObject object)
    {
    }

    public void objectValueChanged(GRObject object)
    {
    }

    public boolean setColumnWidthAuto(Sheet sheet, int row1, int col1, int row2, int col2, boolean visibleOnly) throws F1Exception
    {
        return false;
    }

    public void onEndUpdate()
    {
    }

    public boolean isValidName(String name, int index)
    {
        return false;
    }

    public void modified(int kind, int detail, int row1, int col1, int row2, int col2, int sheet1, int sheet2)
    {
    }

    public void invalidateObject(GRObject object, boolean erase, boolean repaint)
    {
    }

    public void invalidateObjects(Sheet sheet, boolean erase, boolean repaint)
    {
    }
}
