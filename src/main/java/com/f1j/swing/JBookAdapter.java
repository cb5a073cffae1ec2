package com.f1j.swing;

/**
 * The adapter of a JBook: the Swing component factory of its view, which also tells the book to
 * check its selection once each pending view update has run.
 */
public class JBookAdapter extends SwingComponentFactory {
  public void run() {
    super.run();
    if (container instanceof JBook) {
      ((JBook) container).checkSelection();
    }
  }
}
