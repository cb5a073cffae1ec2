/*
 * The menu operations MenuBuilder uses to fill and refresh ContextMenu, SubMenu and MenuModel
 * alike.
 */
package com.f1j.swing.tools;

import java.awt.Component;

import javax.swing.JMenuItem;

public interface MenuContainer {
	SubMenu addMenu(SubMenu menu);

	JMenuItem addItem(JMenuItem item);

	void addSeparator();

	int getMenuId();

	JMenuItem getItem(int index);

	int getItemCount();

	Component getMenuComponent(int index);

	int getMenuComponentCount();
}
