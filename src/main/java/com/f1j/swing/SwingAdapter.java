/*
 * Adapts the Adapter base to Swing. It installs a RepaintManager at class load and caches Swing's
 * current RepaintManager when a non-null container is set. updateView flushes that manager's dirty
 * regions, so setContainer must have been called with a container first. Locale queries delegate
 * to the group, GUI updates are queued on the event thread, and painting is allowed only on that
 * thread.
 */
package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.zenvarix.util.BasicLocaleInfo;

import java.awt.Container;
import java.awt.event.InputEvent;

import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/**
 * Swing AWT Bridge.
 */
public abstract class SwingAdapter extends Adapter
{
  transient javax.swing.RepaintManager repaintManager;

  /**
   * Installs this package's RepaintManager once, when the class loads.
   */
  static
  {
    RepaintManager.install();
  }

  public void checkSafeThread()
  {
  }

  /**
   * Return the locale information of the group.
   */
  public BasicLocaleInfo getBasicLocaleInfo()
  {
    return getGroup().getBasicLocaleInfo();
  }

  public boolean getStatus(InputEvent inputEvent)
  {
    return super.getStatus(inputEvent);
  }

  public int getUILocale()
  {
    return getGroup().getUILocale();
  }

  /**
   * @return <code>true</code>
   *   Invert the selection when dragging across entries of a ListBox.
   */
  public boolean isInvertOnDrag()
  {
    return true;
  }

  protected boolean isReadyToPaint()
  {
    // Painting needs a positive client width and height and a showing container, and must also run
    // on the event dispatch thread.
    if ((((com.grid.mvc.Adapter)this).clientWidth > 0) && (((com.grid.mvc.Adapter)this).clientHeight > 0) && (container != null) && container.isShowing())
    {
      return SwingUtilities.isEventDispatchThread();
    }
    else
    {
      return false;
    }
  }

  /**
   * Swing-specific method.
   */
  public void registerToolTips(boolean enable)
  {
    Panel lPanel = (Panel)container;

    if (enable)
    {
      ToolTipManager.sharedInstance().registerComponent(lPanel);
    }
    else
    {
      ToolTipManager.sharedInstance().unregisterComponent(lPanel);
    }
  }

  public void setContainer(Container lContainer)
  {
    if (lContainer != null)
    {
      repaintManager = javax.swing.RepaintManager.currentManager(lContainer);
    }

    super.setContainer(lContainer);
  }

  public void updateGUILater()
  {
    // updatePending turns repeated requests into one queued run; when updates are disabled the
    // flag is still set, but nothing is queued.
    if (!updatePending)
    {
      updatePending = true;

      if (updatesEnabled)
      {
        SwingUtilities.invokeLater(this);
      }
    }
  }

  public void updateView()
  {
    repaintManager.paintDirtyRegions();
  }
}
