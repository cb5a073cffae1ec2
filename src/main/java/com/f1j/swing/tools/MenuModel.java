package com.f1j.swing.tools;

import java.awt.Component;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

/**
 * The top level of a menu: a menu bar holding the submenus and items that MenuBuilder reads from
 * an action record stream. An empty stream gives an empty menu bar.
 */
public class MenuModel extends JMenuBar implements MenuContainer {
  public static final long serialVersionUID = 1L;
  public int menuId;

  public SubMenu addMenu(SubMenu menu) {
    return (SubMenu) add(menu);
  }

  public JMenuItem addItem(JMenuItem item) {
    return (JMenuItem) add(item);
  }

  public void addSeparator() {
    // Vertical, since the items of a menu bar run across it.
    add(new JSeparator(JSeparator.VERTICAL));
  }

  public int getMenuId() {
    return menuId;
  }

  /**
   * Null for an index that holds a separator.
   */
  public JMenuItem getItem(int index) {
    // Container.getComponent throws ArrayIndexOutOfBoundsException for an index outside 0 to
    // getItemCount() - 1.
    Component c = getComponent(index);
    return c instanceof JMenuItem ? (JMenuItem) c : null;
  }

  /**
   * Separators count too, so an index below this count can still give null from getItem.
   */
  public int getItemCount() {
    return getComponentCount();
  }

  public Component getMenuComponent(int index) {
    return getComponent(index);
  }

  public int getMenuComponentCount() {
    return getComponentCount();
  }
}
