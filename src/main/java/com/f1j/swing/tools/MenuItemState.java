package com.f1j.swing.tools;

import javax.swing.Icon;

/**
 * The state of a menu item or toolbar control that a MenuHandler fills in: its texts, whether it is
 * enabled, visible or checked, and for combo boxes the selected index.
 */
public class MenuItemState {
  public int id;
  /** The place of the item in a runtime group. */
  public int index;
  public String text;
  /** Alternative texts of an item whose text depends on the state. */
  public String[] texts;
  public char mnemonic;
  public String description;
  public Icon icon;
  /**
   * Toolbar and ToolbarComboBox preset enabled to false and visible to true before the handler
   * fills them in.
   */
  public boolean enabled;
  public boolean visible;
  public boolean checked;
  /**
   * ToolbarComboBox reads -2 as "show text", and -1 or any index past its items as nothing
   * selected.
   */
  public int selectedIndex;
}
