/*
 * JList for a ListBox that lets the owning view's SwingAdapter veto mouse and motion events
 * through getStatus. Popup triggers go by reflection to callUIFactory with a Point, but only when
 * the ListBox's parent has the class named by a Mapper entry.
 */
package com.f1j.swing;

import com.zenvarix.util.Mapper;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JList;

class ListBoxList extends JList
{
  transient private ListBox	listBox;

  public ListBoxList(ListBox aListBox)
  {
    listBox	= aListBox;
  }

  public void processMouseEvent(MouseEvent mouseEvent)
  {
    // With Alt and Ctrl both held, the adapter is skipped and the event always reaches JList.
    if (!(mouseEvent.isAltDown() && mouseEvent.isControlDown()))
    {
      if (((SwingAdapter)listBox.getView().getAdapter()).getStatus(mouseEvent))
      {
        mouseEvent.consume();
      }
      else
      {
        super.processMouseEvent(mouseEvent);
      }
    }
    else
    {
      super.processMouseEvent(mouseEvent);
    }

    if (mouseEvent.isPopupTrigger())
    {
      java.awt.Component listComponent = listBox,
                         parent = listComponent.getParent();

      if (parent.getClass().getName().equals(Mapper.m_strMap[63]))
      {
        // Converts the event point to screen coordinates and then to the parent's coordinates;
        // e.g. list at screen (100,50), click at (10,5) and parent at (90,40) give (20,15).
        Point lPoint = getLocationOnScreen();

        lPoint.x += mouseEvent.getX();
        lPoint.y += mouseEvent.getY();

        Point lPoint1 = parent.getLocationOnScreen();

        lPoint.x -= lPoint1.x;
        lPoint.y -= lPoint1.y;

        // Any failure of the reflective lookup or call is ignored.
        try
        {
          Class  lClass[] =
          {
            lPoint.getClass()
          };

          parent.getClass().getMethod("callUIFactory", lClass).invoke(parent, lPoint);
        }
        catch (Exception exp)
        {
        }
      }
    }
  }

  public void processMouseMotionEvent(MouseEvent mouseEvent)
  {
    if (((SwingAdapter)listBox.getView().getAdapter()).getStatus(mouseEvent))
    {
      mouseEvent.consume();
    }
    else
    {
      super.processMouseMotionEvent(mouseEvent);
    }
  }
}
