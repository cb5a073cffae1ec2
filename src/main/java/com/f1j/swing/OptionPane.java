package com.f1j.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * The program's message and question boxes. A missing title (the application name is absent while
 * the resources are hidden) shows as an empty one.
 */
public class OptionPane {
  private OptionPane() {
  }

  public static int showConfirmDialog(Component parent, Object message, String title, int optionType, int messageType) {
    // A null title becomes an empty one; the result is the option JOptionPane returns.
    return JOptionPane.showConfirmDialog(parent, message, title == null ? "" : title, optionType, messageType);
  }
}
