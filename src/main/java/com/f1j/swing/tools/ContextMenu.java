/*
 * A popup menu that lets MenuBuilder.updateMenu refresh its items through the attached updater
 * each time it is about to appear. It clears the accelerators again whenever it is hidden or
 * cancelled. It implements MenuContainer so that MenuBuilder can fill it the same way it fills
 * other menus.
 */
package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class ContextMenu extends JPopupMenu implements MenuContainer, PopupMenuListener {
	/**
	 * May be null, in which case updateMenu leaves the item texts and states alone and only
	 * reapplies default accelerators.
	 */
	public MenuHandler updater;
	public int menuId;

	public ContextMenu() {
		addPopupMenuListener(this);
	}

	public SubMenu addMenu(SubMenu submenu) {
		return (SubMenu) add(submenu);
	}

	public JMenuItem addItem(JMenuItem item) {
		return add(item);
	}

	public void addSeparator() {
		super.addSeparator();
	}

	public int getMenuId() {
		return menuId;
	}

	/**
	 * Returns null for separators and other non-item components, so callers must skip nulls.
	 */
	public JMenuItem getItem(int index) {
		Component c = getComponent(index);
		if (c instanceof JMenuItem)
			return (JMenuItem) c;
		return null;
	}

	public int getItemCount() {
		return getComponentCount();
	}

	public Component getMenuComponent(int index) {
		return getComponent(index);
	}

	public int getMenuComponentCount() {
		return getComponentCount();
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
		MenuBuilder.clearAccelerators(this);
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
		MenuBuilder.clearAccelerators(this);
	}

	public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		MenuBuilder.updateMenu(this, updater);
	}

	// a typed key opens the submenu with the matching mnemonic
	public void processKeyEvent(KeyEvent e) {
		// An Alt-modified event is dropped here and never reaches default processing.
		if ((e.getModifiers()&KeyEvent.ALT_MASK)==0) {
			boolean consumed = false;
			char key;
			if (e.getID()==KeyEvent.KEY_TYPED && ((key=e.getKeyChar())!=KeyEvent.CHAR_UNDEFINED)) {
				// Walks from last to first and clicks every enabled, visible submenu whose
				// mnemonic matches, not just the first one.
				for (int ix = getItemCount(); ix-- > 0;) {
					JMenuItem item = getItem(ix);
					if (item instanceof JMenu) {
						JMenu aMenu = (JMenu)item;
						if ((Character.toUpperCase((char)aMenu.getMnemonic()) == Character.toUpperCase(key)) && aMenu.isEnabled() && aMenu.isVisible()) {						
							aMenu.doClick();
							consumed = true;
						}						
					}
				}
			}
			// Only keys that matched no submenu fall through to the standard popup key handling.
			if (!consumed)
				super.processKeyEvent(e);
		}
	}
}
