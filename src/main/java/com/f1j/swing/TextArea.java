/*
 * Single-line Swing text field used as a TextControl. It passes document edits, and caret moves
 * made while focused, to registered FieldUpdateListener objects, each call made under that
 * listener's lock and carrying an event code, offset and length. It listens to its own document
 * and caret only while at least one listener is registered. It also tracks focus itself, caches
 * its preferred size and can clip painting to a rectangle set through setBoundsWithClip.
 */
package com.f1j.swing;

import com.f1j.paint.Rect;
import com.f1j.ui.FieldUpdateListener;
import com.f1j.ui.TextControl;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.FocusEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

public class TextArea extends JTextField implements TextControl, DocumentListener, CaretListener
{
  public static final long serialVersionUID = 1L;
  /**
   * Set and cleared by processEvent from focus events; caret notifications are sent only while it
   * is true.
   */
  transient private boolean focused;
  /**
   * Cached on the first request; this class never recomputes it.
   */
  transient private Dimension preferredSize;
  /**
   * Clip rectangle in the same parent coordinates as getBounds; a zero width or height turns
   * clipping off.
   */
  transient private Rectangle clipBounds = new Rectangle();
  transient private boolean mouseEventsWanted = true;
  transient private Object viewData;
  /**
   * Null exactly when no listener is registered, which is also when the document and caret
   * listeners are detached.
   */
  transient private java.util.Vector listeners;

  public TextArea()
  {
    setBorder(BorderFactory.createEtchedBorder());
  }

  /**
   * Shares the other field's document instead of copying its text, so edits show in both.
   */
  public TextArea(TextArea pe)
  {
    this();

    setDocument(pe.getDocument());
  }

  public void addListener(FieldUpdateListener fieldUpdateListener)
  {
    // Duplicates are ignored, and the first registration attaches this object to the document and
    // the caret.
    if (indexOfListener(fieldUpdateListener) < 0)
    {
      if (listeners == null)
      {
        getDocument().addDocumentListener(this);
        addCaretListener(this);
        listeners = new java.util.Vector();
      }

      listeners.addElement(fieldUpdateListener);
    }
  }

  private void notifyListeners(int eventType, int start, int length)
  {
    if (listeners != null)
    {
      // Each acquireLock is paired with releaseLock in finally, so the lock is released even if
      // update throws.
      for (int nl = 0; nl < listeners.size(); nl++)
      {
        FieldUpdateListener fieldUpdateListener = (FieldUpdateListener)listeners.elementAt(nl);

        fieldUpdateListener.acquireLock();

        try
        {
          fieldUpdateListener.update(this, eventType, start, length);
        }
        finally
        {
          fieldUpdateListener.releaseLock();
        }
      }
    }
  }

  public void caretUpdate(CaretEvent caretEvent)
  {
    // Length is mark minus dot, so it is negative when the selection lies left of the caret; e.g.
    // dot 7 and mark 3 give start 7 and length -4.
    if (isFocus())
    {
      // 4: caret moved
      notifyListeners(4, caretEvent.getDot(), caretEvent.getMark() - caretEvent.getDot());
    }
  }

  public void changedUpdate(DocumentEvent documentEvent)
  {
    // 1: text changed
    notifyListeners(1, documentEvent.getOffset(), documentEvent.getLength());
  }

  public char charAt(int position)
  {
    char chr = 0;

    try
    {
      // A position outside the text yields the char 0 instead of an exception.
      chr = getDocument().getText(position, 1).charAt(0);
    }
    catch (javax.swing.text.BadLocationException ble)
    {
    }

    return chr;
  }

  public void copy(Object unused)
  {
    copy();
  }

  public void cut(Object unused)
  {
    cut();
  }

  public void destroy()
  {
    removeAllListeners();
  }

  private int indexOfListener(FieldUpdateListener fieldUpdateListener)
  {
    if (listeners != null)
    {
      for (int nl = 0; nl < listeners.size(); nl++)
      {
        if (fieldUpdateListener == listeners.elementAt(nl))
        {
          return nl;
        }
      }

      return -1;
    }

    return -1;
  }

  public void getBounds(Rect rectangle)
  {
    rectangle.setBounds(clipBounds.x, clipBounds.y, clipBounds.width, clipBounds.height);
  }

  public Dimension getPreferredSize()
  {
    if (preferredSize == null)
    {
      preferredSize = super.getPreferredSize();
    }

    return preferredSize;
  }

  public Object getViewData()
  {
    return viewData;
  }

  public int indexOf(char chr)
  {
    return getText().indexOf(chr);
  }

  public void insert(int offset, String string)
  {
    // Invalid offsets are ignored, leaving the text unchanged.
    try
    {
      getDocument().insertString(offset, string, null);
    }
    catch (Exception le)
    {
    }
  }

  public void insertUpdate(DocumentEvent documentEvent)
  {
    // 2: text inserted
    notifyListeners(2, documentEvent.getOffset(), documentEvent.getLength());
  }

  public boolean isFocus()
  {
    return focused;
  }

  public boolean isManagingFocus()
  {
    return true;
  }

  public void paint(Graphics graphics)
  {
    Shape clip = null;

    // Clipping applies only when the clip rectangle overlaps the bounds without covering them
    // fully; e.g. bounds (10,10,100,20) and clip (10,10,50,20) give a local clip of (0,0,50,20).
    if ((clipBounds.width != 0) && (clipBounds.height != 0))
    {
      Rectangle bounds = getBounds();

      if (bounds.intersects(clipBounds))
      {
        if (!bounds.intersection(clipBounds).equals(bounds))
        {
          // The old clip is saved and restored after painting, so the caller's Graphics is left as
          // it was.
          clip = graphics.getClip();
          graphics.setClip(clipBounds.x - bounds.x, clipBounds.y - bounds.y, clipBounds.width, clipBounds.height);
        }
      }
    }

    super.paint(graphics);

    if (clip != null)
    {
      graphics.setClip(clip);
    }
  }

  public void paste(Object unused)
  {
    paste();
  }

  protected void processEvent(AWTEvent awtEvent)
  {
    // Focus is recorded before the superclass handles the event, so isFocus already reports the
    // new state during that handling.
    switch (awtEvent.getID())
    {
    case FocusEvent.FOCUS_GAINED:
      focused = true;
      break;

    case FocusEvent.FOCUS_LOST:
      focused = false;
      break;

    }

    super.processEvent(awtEvent);
  }

  public void remove(int start, int length)
  {
    try
    {
      getDocument().remove(start, length);
    }
    catch (Exception le)
    {
    }
  }

  public void removeAllListeners()
  {
    // Detaches from the document and the caret as well; a second call does nothing.
    if (listeners != null)
    {
      while (listeners.size() > 0)
      {
        listeners.removeElementAt(0);
      }

      getDocument().removeDocumentListener(this);
      removeCaretListener(this);
      listeners = null;
    }
  }

  public void removeListener(FieldUpdateListener fieldUpdateListener)
  {
    if (indexOfListener(fieldUpdateListener) >= 0)
    {
      listeners.removeElement(fieldUpdateListener);

      // Removing the last listener detaches from the document and the caret, as removeAllListeners
      // does.
      if (listeners.size() < 1)
      {
        getDocument().removeDocumentListener(this);
        removeCaretListener(this);
        listeners = null;
      }
    }
  }

  public void removeUpdate(DocumentEvent documentEvent)
  {
    // 3: text removed
    notifyListeners(3, documentEvent.getOffset(), documentEvent.getLength());
  }

  public void replaceSelection(String w)
  {
    super.replaceSelection(w);

    setCaretPosition(getSelectionEnd());
  }

  public void select(int start, int length)
  {
    // The two arguments are swapped when the first is larger and then passed to JTextField.select
    // as start and end; e.g. (8,3) selects 3 to 8.
    if (start > length)
    {
      int temp = length;
      length = start;
      start = temp;
    }

    super.select(start, length);
  }

  public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight)
  {
    // The clip is stored before setBounds, so any paint after the move already uses it.
    clipBounds.setBounds(clipX, clipY, clipWidth, clipHeight);

    setBounds(x, y, width, height);
  }

  public void setCheckedText(String string)
  {
    // The text is replaced only when it differs, so an unchanged value causes no document events
    // or listener notifications.
    if (!getText().equals(string))
    {
      setText(string);
    }
  }

  public void setViewData(Object object)
  {
    viewData = object;
  }

  public void setWantsMouseEvents(boolean wantsMouseEvents)
  {
    mouseEventsWanted = wantsMouseEvents;
  }

  public boolean wantsMouseEvents()
  {
    return mouseEventsWanted;
  }
}
