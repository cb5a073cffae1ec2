package com.f1j.swing.tools;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A submenu that refreshes the state of its items through its MenuHandler each time it opens.
 */
public class SubMenu extends JMenu implements MenuContainer, MenuListener {
  public static final long serialVersionUID = 1L;
  public MenuHandler updater;
  public int menuId;

  public SubMenu() {
    // Listens to itself, so every opening refreshes its items.
    addMenuListener(this);
  }

  public SubMenu addMenu(SubMenu menu) {
    // The cast holds because JMenu.add returns the item it was given.
    return (SubMenu) add(menu);
  }

  public JMenuItem addItem(JMenuItem item) {
    return add(item);
  }

  public int getMenuId() {
    return menuId;
  }

  public void menuSelected(MenuEvent e) {
    MenuBuilder.updateMenu(this, updater);
  }

  public void menuDeselected(MenuEvent e) {
  }

  public void menuCanceled(MenuEvent e) {
  }
}
