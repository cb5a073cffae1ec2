package com.f1j.swing;

import com.f1j.spreadsheet.Controller;
import com.f1j.spreadsheet.InputBarView;
import com.f1j.spreadsheet.View;

import java.awt.Component;

/**
 * The adapter of a JBook: the Swing component factory of its view, which also tells the book to
 * check its selection once each pending view update has run, and shows the edit bar above the
 * sheet while the book's settings show it.
 */
public class JBookAdapter extends SwingComponentFactory {
  /** The edit bar, made when it is first shown. */
  private transient InputBarView inputBar;

  public void run() {
    super.run();
    // The selection is checked after super.run has applied the pending update, and never on a book
    // that has been destroyed.
    if (container instanceof JBook && !destroyed) {
      ((JBook) container).checkSelection();
    }
  }

  /**
   * The edit bar and the charts drawn on the sheet go with the book: their queued updates must not
   * run on the closed book.
   */
  public void destroy() {
    // The bar is null when the setting never showed it.
    if (inputBar != null) {
      inputBar.destroy();
    }
    // Charts drawn on the sheet are child components of the book; each is destroyed here before
    // the book itself.
    Component[] parts = container.getComponents();
    for (int i = 0; i < parts.length; i++) {
      if (parts[i] instanceof JChart) ((JChart) parts[i]).destroy();
    }
    super.destroy();
  }

  /** The edit bar takes the top of the book while it is shown; returns its height. */
  protected int layoutTop(int width) {
    boolean show = isShowEditBar();
    // The bar is made and added once, on first show; later it is hidden, never removed.
    if (show && inputBar == null) {
      inputBar = new InputBarView((Controller) controller);
      container.add((Component) inputBar.getAdapter().getPanel());
    }
    if (inputBar == null) {
      return 0;
    }
    Component bar = (Component) inputBar.getAdapter().getPanel();
    // A hidden bar gets zero height, so the sheet below starts at the top.
    int height = show ? inputBar.getPreferredHeight() : 0;
    bar.setBounds(0, 0, width, height);
    bar.setVisible(show);
    return height;
  }

  private boolean isShowEditBar() {
    // Without a view the bar counts as hidden.
    return view != null && ((View) view).getBookViewInfo().isShowEditBar();
  }

  /**
   * The edit bar shows the active cell's reference and entry; the book is laid out again when the
   * setting that shows the bar changed.
   */
  void showActiveCell() {
    boolean shown = inputBar != null && ((Component) inputBar.getAdapter().getPanel()).isVisible();
    // A bar whose visibility differs from the setting needs a new layout, which runs layoutTop
    // again.
    if (shown != isShowEditBar()) {
      container.invalidate();
      container.validate();
    }
    if (inputBar != null && isShowEditBar()) {
      inputBar.updateHighlight();
    }
  }
}
