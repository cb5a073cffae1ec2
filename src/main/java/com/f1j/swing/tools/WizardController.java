package com.f1j.swing.tools;

import java.awt.CardLayout;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The steps of a wizard: it shows the page at its position and holds which of the Back, Next,
 * Finish and Cancel buttons are enabled. Its listener, the wizard dialog, is told of every change.
 */
public class WizardController extends JPanel {
  public static final long serialVersionUID = 1L;
  private final CardLayout cards = new CardLayout();
  /**
   * Empty until setPageCount sizes it; each slot stays null until setPage fills it.
   */
  private CursorStepper[] pages = new CursorStepper[0];
  /** No page is shown until the wizard sets the first position. */
  private int position = -1;
  private boolean backEnabled;
  private boolean nextEnabled;
  private boolean finishEnabled;
  private boolean cancelEnabled = true;
  /**
   * Holds ChangeListener objects only; each event goes to them in the order they were added.
   */
  private final ArrayList listeners = new ArrayList();
  /** The positions shown, first to last. */
  private final ArrayList shown = new ArrayList();
  /** Set while Back, or Cancel, steps back: a step goes to the page shown before; Cancel starts none. */
  boolean back, cancelled;

  public WizardController() {
    setLayout(cards);
  }

  public void addChangeListener(ChangeListener l) {
    listeners.add(l);
  }

  private void fireChanged() {
    ChangeEvent e = new ChangeEvent(this);
    for (int i = 0; i < listeners.size(); i++) {
      ((ChangeListener) listeners.get(i)).stateChanged(e);
    }
  }

  /**
   * Keeps the first pages that fit: going from 2 to 4 keeps pages 0 and 1 and leaves 2 and 3 null.
   * Shrinking drops the tail from the array, but those pages stay added to this panel.
   */
  public void setPageCount(int count) {
    CursorStepper[] more = new CursorStepper[count];
    System.arraycopy(pages, 0, more, 0, Math.min(count, pages.length));
    pages = more;
  }

  public int getCount() {
    return pages.length;
  }

  /**
   * index must be below getCount(). The card is named by the index as text, which is the name
   * setPosition shows.
   */
  public void setPage(int index, CursorStepper page) {
    pages[index] = page;
    add(page, Integer.toString(index));
  }

  public CursorStepper getPage(int index) {
    return pages[index];
  }

  /**
   * Null before the first setPosition and for a position outside the pages.
   */
  public CursorStepper getCurrentPage() {
    return position >= 0 && position < pages.length ? pages[position] : null;
  }

  public int getPosition() {
    return position;
  }

  /**
   * Shows the page at a position; the page leaving ends and the page shown starts.
   */
  public void setPosition(int position) {
    // A step back ignores the argument and takes the page shown before: with shown 0, 2, 3 the
    // wizard goes to 2, and 3 leaves the history.
    boolean stepBack = back && shown.size() > 1;
    if (stepBack) {
      position = ((Integer) shown.get(shown.size() - 2)).intValue();
    }
    CursorStepper old = getCurrentPage();
    CursorStepper page = position >= 0 && position < pages.length ? pages[position] : null;
    // When the leaving page fails to end, the error is reported and the move stops, with position,
    // history and listeners untouched; during Cancel the unwinding goes on.
    if (page != old && old != null) {
      try {
        old.onEnd();
      } catch (Throwable e) {
        if (old.dialog != null) {
          old.dialog.handleError(e);
        }
        if (!cancelled) {
          return;
        }
      }
    }
    if (stepBack) {
      shown.remove(shown.size() - 1);
    } else {
      // Setting the same position again still appends it, so it is listed twice and hasPrevious
      // turns true.
      shown.add(Integer.valueOf(position));
    }
    this.position = position;
    if (page != old) {
      try {
        // While cancelling, no page is shown or started, yet the position moves, so the next step
        // back ends the page before.
        if (page != null && !cancelled) {
          cards.show(this, Integer.toString(position));
          page.onStart();
        }
      } catch (Throwable e) {
        if (page != null && page.dialog != null) {
          page.dialog.handleError(e);
        }
      }
    }
    fireChanged();
  }

  /**
   * Back needs this as well as its enabled flag.
   */
  public boolean hasPrevious() {
    return shown.size() > 1;
  }

  /**
   * One change event for all four flags, where each single setter sends its own.
   */
  public void setNavigation(boolean cancel, boolean back, boolean next, boolean finish) {
    cancelEnabled = cancel;
    backEnabled = back;
    nextEnabled = next;
    finishEnabled = finish;
    fireChanged();
  }

  public void setBackEnabled(boolean enabled) {
    backEnabled = enabled;
    fireChanged();
  }

  public void setNextEnabled(boolean enabled) {
    nextEnabled = enabled;
    fireChanged();
  }

  public void setFinishEnabled(boolean enabled) {
    finishEnabled = enabled;
    fireChanged();
  }

  public void setCancelEnabled(boolean enabled) {
    cancelEnabled = enabled;
    fireChanged();
  }

  public boolean isBackEnabled() {
    return backEnabled;
  }

  public boolean isNextEnabled() {
    return nextEnabled;
  }

  public boolean isFinishEnabled() {
    return finishEnabled;
  }

  public boolean isCancelEnabled() {
    return cancelEnabled;
  }
}
