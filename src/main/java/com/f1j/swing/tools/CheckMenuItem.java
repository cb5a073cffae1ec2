package com.f1j.swing.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.KeyStroke;

/**
 * A menu item with a check mark that runs its command on its MenuHandler when chosen. index is the item's place in a
 * runtime group of items.
 */
public class CheckMenuItem extends JCheckBoxMenuItem implements ActionListener {
  public static final long serialVersionUID = 1L;
  public MenuHandler updater;
  public int id;
  public int index;
  public String text;
  public String description;
  public KeyStroke defaultAccelerator;

  public CheckMenuItem(MenuHandler updater, int id, int index, String text, char mnemonic, String description, KeyStroke accel, Icon icon) {
    super(text, icon);
    this.updater = updater;
    this.id = id;
    this.index = index;
    this.text = text;
    this.description = description;
    this.defaultAccelerator = accel;
    // A mnemonic of 0 means none.
    if (mnemonic != 0) {
      setMnemonic(mnemonic);
    }
    if (accel != null) {
      setAccelerator(accel);
    }
    // The item listens to itself, so each choice reaches the handler with the id, the index and
    // the item.
    addActionListener(this);
  }

  public void actionPerformed(ActionEvent e) {
    // Without a handler, a choice only toggles the check mark.
    if (updater != null) {
      updater.executeCommand(id, index, this);
    }
  }
}
