/*
 * Hosts one JBook as an applet: getJBook creates it on first use, init places it in the content
 * pane, start and stop show and hide it, and destroy releases it.
 */
package com.f1j.swing;

import java.awt.BorderLayout;

import javax.swing.JApplet;

/**
 * An applet that shows one JBook filling its content pane.
 */
public class JBookApplet extends JApplet {
  public static final long serialVersionUID = 1L;
  private transient JBook book;

  public JBook getJBook() {
    if (book == null) {
      book = new JBook();
    }
    return book;
  }

  public void init() {
    getContentPane().setLayout(new BorderLayout());
    getContentPane().add(getJBook(), BorderLayout.CENTER);
  }

  public void start() {
    getJBook().setVisible(true);
  }

  public void stop() {
    getJBook().setVisible(false);
  }

  public void destroy() {
    if (book != null) {
      book.destroy();
      // With the field cleared, a later getJBook call builds a new book instead of returning the
      // destroyed one.
      book = null;
    }
  }
}
