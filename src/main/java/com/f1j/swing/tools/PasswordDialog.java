package com.f1j.swing.tools;

import com.zenvarix.util.Group;

import java.awt.Component;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * The prompts for a workbook password. The group's lock is released while a prompt is showing.
 */
public class PasswordDialog {
  /**
   * The answer of askSavePassword when OK was pressed without a password; compare by identity.
   */
  public static final String NO_PASSWORD = new String("");

  private PasswordDialog() {
  }

  /**
   * Asks for a password; null when cancelled.
   */
  public static String askPassword(Component parent, Group group, String title, String message, String label) {
    // 20 sets the field's width in columns, not a length limit.
    JPasswordField field = new JPasswordField(20);
    JPanel panel = new JPanel(new GridLayout(0, 1));
    if (message != null) {
      panel.add(new JLabel(message));
    }
    panel.add(new JLabel(label));
    panel.add(field);
    if (show(parent, group, title, panel) != JOptionPane.OK_OPTION) {
      return null;
    }
    // An empty string when OK was pressed with the field empty.
    return new String(field.getPassword());
  }

  /**
   * Asks for the password that allows saving a workbook reserved by a user; null when cancelled,
   * NO_PASSWORD when OK was pressed without one or with the check box (open read-only) checked.
   */
  public static String askSavePassword(Component parent, Group group, String title, String message, String user,
      String userLabel, String label, String checkText, char mnemonic) {
    JPasswordField field = new JPasswordField(20);
    JCheckBox check = new JCheckBox(checkText);
    if (mnemonic != 0) {
      check.setMnemonic(mnemonic);
    }
    JPanel panel = new JPanel(new GridLayout(0, 1));
    panel.add(new JLabel(message));
    panel.add(new JLabel(userLabel + " " + (user == null ? "" : user)));
    panel.add(new JLabel(label));
    panel.add(field);
    panel.add(check);
    if (show(parent, group, title, panel) != JOptionPane.OK_OPTION) {
      return null;
    }
    String password = new String(field.getPassword());
    // A checked box wins over a typed password, which is then dropped.
    return check.isSelected() || password.length() == 0 ? NO_PASSWORD : password;
  }

  private static int show(Component parent, Group group, String title, JPanel panel) {
    // The count from unwindLock goes back to rewindLock in finally, so the lock is taken again
    // even when the dialog throws.
    int count = group == null ? 0 : group.unwindLock();
    try {
      // This call blocks until the user answers, which is why the lock is let go first; closing
      // the window gives CLOSED_OPTION and so counts as cancel.
      return JOptionPane.showConfirmDialog(parent, panel, title == null ? "" : title, JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.PLAIN_MESSAGE);
    } finally {
      if (group != null) {
        group.rewindLock(count);
      }
    }
  }
}
