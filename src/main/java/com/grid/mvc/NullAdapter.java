/*
 * Adapter that does nothing: each void method is empty, each boolean query returns false, mouse
 * position, mouse button and setCursor give 0, and the canvas, mouse component and panel are null.
 * Only the two locale methods reach out, to the shared locale factory. A view built on it can lay
 * out and paint without a real component, as long as its callers accept these empty answers.
 */
package com.grid.mvc;

import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.ViewHost;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.Locale;

import java.awt.Dialog;
import java.awt.Dimension;

class NullAdapter extends Adapter
{
    public void add(Object obj, boolean flag, int i)
    {
    }

    public void addListeners(Object obj)
    {
    }

    public void childIsActive()
    {
    }

    public void doModal(Dialog dialog)
    {
    }

    public BasicLocaleInfo getBasicLocaleInfo()
    {
        return Locale.s_localeInfoFactory.getBasicLocaleInfo(null, 0, 0);
    }

    /**
     * Leaves the caller's rectangle holding whatever it held before.
     */
    public void getBounds(Rect rect)
    {
    }

    public Canvas getDC()
    {
        // Callers that paint must cope with having no canvas.
        return null;
    }

    public int getMouseButton()
    {
        return 0;
    }

    public TextAreaView getMouseComponent()
    {
        return null;
    }

    public int getMouseX()
    {
        return 0;
    }

    public int getMouseY()
    {
        return 0;
    }

    public ViewHost getPanel()
    {
        return null;
    }

    public Dimension getPreferredSize()
    {
        // A new Dimension is 0 by 0, so anything sized from it gets no size.
        return new Dimension();
    }

    public int getUILocale()
    {
        return Locale.s_localeInfoFactory.getDefault();
    }

    public boolean isActive()
    {
        return false;
    }

    public boolean isAltDown()
    {
        return false;
    }

    public boolean isControlDown()
    {
        return false;
    }

    public boolean isFocus()
    {
        return false;
    }

    public boolean isInvertOnDrag()
    {
        return false;
    }

    public boolean isMouseClick()
    {
        return false;
    }

    public boolean isMouseDown()
    {
        return false;
    }

    public boolean isPopupTrigger()
    {
        return false;
    }

    public boolean isShiftDown()
    {
        return false;
    }

    public boolean isShowing()
    {
        return false;
    }

    public void release(Canvas canvas)
    {
    }

    public void remove(Object obj, boolean flag)
    {
    }

    public void removeListeners(Object obj)
    {
    }

    public void repaint(int i, int j, int k, int l)
    {
    }

    public void requestFocus()
    {
    }

    public void setBounds(int i, int j, int k, int l)
    {
    }

    /**
     * Reports 0 whatever shape is asked for; Controller2.setCursorShape does not read the result.
     */
    public short setCursor(short word0)
    {
        return 0;
    }

    public void setVisible(boolean flag)
    {
    }

    public void updateGUILater()
    {
    }
}
