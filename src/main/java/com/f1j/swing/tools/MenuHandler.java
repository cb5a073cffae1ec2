package com.f1j.swing.tools;

import java.awt.Component;

/**
 * The target of the commands of menus, popups, toolbars and key bindings: it runs a command, gives
 * the state of its menu item or toolbar control, tells how many items a runtime group holds, and
 * names the key bindings now in force.
 */
public interface MenuHandler {
  /**
   * Runs a command; index is the item's place in a runtime group or a control's value. Returns
   * true when the command was handled.
   */
  boolean executeCommand(int id, int index, Component source);

  /**
   * Fills in the state of the item or control of a command. Returns true when it was handled.
   */
  boolean updateItem(MenuItemState state, Component source);

  /**
   * The number of items of a runtime item group.
   */
  int getCommandStatus(int id);

  void forwardCommand(int id);

  /**
   * The key bindings now in force, or null.
   */
  KeyMap getActiveKeyBindings();

  /**
   * Called before the items of a menu are refreshed.
   */
  default void beginUpdate(int menuId) {
  }

  /**
   * Called after the items of a menu are refreshed.
   */
  default void endUpdate(int menuId) {
  }
}
