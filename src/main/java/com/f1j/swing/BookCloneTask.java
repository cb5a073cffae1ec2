/*
 * Clones a JBook and queues a DesignerOpenTask for the copy on the Swing event thread, passing
 * null as its second argument. When separate is set, the copy's view is first linked to a parent
 * info view. A static helper finds the nearest Designer ancestor of a book and asks it to open a
 * URL.
 */
package com.f1j.swing;

import com.f1j.swing.designer.Designer;
import com.f1j.swing.designer.DesignerOpenTask;
import com.zenvarix.util.Obj;

import javax.swing.SwingUtilities;

class BookCloneTask extends Obj implements Runnable
{
  transient JBook			book;
  transient boolean		separate;
	
  BookCloneTask(JBook aBook, boolean aSeparate)
  {
    book		= aBook;
    separate	= aSeparate;
  }

  public static JBook findDesignerItem(JBook aBook, String anURL)
  {
    Designer lDesigner = null;
    // Walks up the AWT parent chain starting from the book itself; the first Designer found is
    // used, and null is returned when there is none.
    for (java.awt.Component lComponent = aBook; lComponent != null; lComponent = lComponent.getParent())
    {
      if (lComponent instanceof Designer)
      {
        lDesigner = (Designer)lComponent;
        break;
      }
    }

    if (lDesigner == null)
    {
      return null;
    }
    else
    {
      return lDesigner.openBook(anURL, (short)103);
    }
  }

  public void run()
  {
    JBook lBook = (JBook)book.clone();

    if (separate)
    {
      // A clone of a clone links to the same parent view as its source, not to the source's own
      // view.
      lBook.view.m_parentInfoView	= (book.view.m_parentInfoView == null) ? book.view : book.view.m_parentInfoView;
    }

    SwingUtilities.invokeLater(new DesignerOpenTask(lBook, null));
  }
}
