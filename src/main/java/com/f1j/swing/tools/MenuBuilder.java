/*
 * Builds Swing menus from resource action records. buildPopupMenu and buildMenu load and reset a
 * LocalizedAction, and addMenuItems walks its records recursively, creating items, submenus, runs
 * of indexed items and separators. The action and keyMap fields are set by each build call and
 * read throughout the recursion, so one builder must finish a menu before starting another. The
 * static updateMenu, which ContextMenu calls before it appears, lets the MenuHandler rewrite each
 * item's state, reapplies accelerators and collapses redundant separators.
 */
package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.Group;
import com.zenvarix.util.LocalizedAction;
import com.zenvarix.util.Obj;
import com.zenvarix.util.RecordReader;

import java.awt.Dimension;
import java.awt.Image;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

public class MenuBuilder extends Obj implements RecordReader {
	protected LocalizedAction action;
	protected Resources resources;
	protected KeyMap keyMap;
	protected BaseFormat scratch = new BaseFormat();
	protected ImageIcon defaultIcon;
	/**
	 * Captured from the first separator seen in any menu and shared by all of them; it restores
	 * the full size of separators that are kept.
	 */
	private static Dimension separatorSize = null;
	private static final Dimension zeroSize = new Dimension(0, 0);

	public MenuBuilder(Group container) {
		resources = Resources.getResources(container);
		defaultIcon = new ImageIcon(ImageLoader.loadImage(resources, 636));
	}

	public ContextMenu buildPopupMenu(MenuHandler updater, int name, int group) {
		action = resources.getAction(name, group);
		// Popups get no key map, so their items start without accelerators.
		keyMap = null;
		action.reset();
		ContextMenu result = new ContextMenu();
		result.updater = updater;
		addMenuItems(result, updater, true);
		return result;
	}

	public MenuModel buildMenu(MenuHandler updater, int name, int group, KeyMap km) {
		action = resources.getAction(name, group);
		keyMap = km;
		action.reset();
		MenuModel result = new MenuModel();
		addMenuItems(result, updater, false);
		return result;
	}

	/**
	 * The menu bar of a window: the menu of the resource name, its texts from group, accelerators
	 * from the key map.
	 */
	public MenuModel createMenuBar(MenuHandler updater, int name, int group, KeyMap km) {
		return buildMenu(updater, name, group, km);
	}

	/**
	 * When sub is true, icons are loaded by action id; buildMenu passes false for the top level
	 * only, because submenus always recurse with true.
	 */
	public void addMenuItems(MenuContainer menu, MenuHandler updater, boolean sub) {
		boolean hadIcon = false;
		// Record types: 0 ends this menu, 1 is an item, 2 a submenu, 3 a run of indexed items and
		// 4 a separator. If the records run out first, the placeholder-icon pass is skipped.
		while (action.next()) {
			switch (action.type) {
				case 0:
					// end of the menu: give icon-less items a placeholder icon once any item has one
					if (hadIcon) {
						for (int i = menu.getItemCount(); i-- > 0;) {
							AbstractButton item = menu.getItem(i);
							if (item==null) continue;
							if (item.getIcon()==null) item.setIcon(defaultIcon);
						}
					}
					return;
				case 1: {
					KeyStroke accel = keyMap==null? null: keyMap.getKeyStroke(action.id);
					JMenuItem item;
					ImageIcon icon = sub? ImageLoader.getIcon(resources, action.id): null;
					hadIcon |= (icon!=null);
					// Bit 2 wins over bit 1, so flags 3 give a radio item.
					if ((action.flags&2)!=0)
						item = new RadioMenuItem(updater, action.id, 0, action.text, action.mnemonic, action.description, accel, icon);
					else if ((action.flags&1)!=0)
						item = new CheckMenuItem(updater, action.id, 0, action.text, action.mnemonic, action.description, accel, icon);
					else
						item = new StandardMenuItem(updater, action.id, 0, action.text, action.mnemonic, action.description, accel, icon);
					menu.addItem(item);
					break;
				}
				case 2: {
					SubMenu submenu = new SubMenu();
					submenu.updater = updater;
					submenu.menuId = action.id;
					submenu.setText(action.text);
					submenu.setMnemonic(action.mnemonic);
					if (sub) {
						Image img = ImageLoader.loadImage(resources, action.id);
						if (img!=null) {
							submenu.setIcon(new ImageIcon(img));
							hadIcon = true;
						}
					}
					// The recursion consumes records up to the submenu's own type-0 record, then
					// this loop continues with the parent's next record.
					addMenuItems(submenu, updater, true);
					menu.addMenu(submenu);
					break;
				}
				case 3: {
					// The handler supplies the count; with 3, this makes items with indexes 0, 1
					// and 2 under one id. They start without text, which updateItem fills in at
					// refresh, and a count of zero or less adds nothing.
					int itemCount = updater.getCommandStatus(action.id);
					for (int i = 0; i < itemCount; i++) {
						JMenuItem item;
						if ((action.flags&2) != 0)
							item = new RadioMenuItem(updater, action.id, i, null, (char)0, null, null, null);
						else
							item = new StandardMenuItem(updater, action.id, i, null, (char)0, null, null, null);
						menu.addItem(item);
					}
					break;
				}
				case 4:
					menu.addSeparator();
					break;

			}
		}
	}

	/**
	 * Removes the accelerator only from items that are StandardMenuItem instances.
	 */
	static void clearAccelerators(MenuContainer menu) {
		for (int i = menu.getItemCount(); i-- > 0;) {
			AbstractButton item = menu.getItem(i);
			if (item instanceof StandardMenuItem) {
				StandardMenuItem smi = (StandardMenuItem) item;
				smi.setAccelerator(null);
			}
		}
	}

	public static void updateMenu(MenuContainer menu, MenuHandler updater) {
		MenuItemState props;
		// beginUpdate and endUpdate bracket the whole refresh for this menu's id.
		if (updater!=null) updater.beginUpdate(menu.getMenuId());
		KeyMap keyMap = updater==null? null: updater.getActiveKeyBindings();
		props = updater==null? null: new MenuItemState();
		for (int i = menu.getItemCount(); i-- > 0;) {
			AbstractButton item = menu.getItem(i);
			if (item instanceof StandardMenuItem) {
				StandardMenuItem _item = (StandardMenuItem) item;
				if (updater!=null) {
					props.id = _item.id;
					props.text = _item.text;
					props.mnemonic = (char) _item.getMnemonic();
					props.description = _item.description;
					// Each item starts disabled, visible and unchecked unless the handler's
					// updateItem sets otherwise; the handler sees the item's current text,
					// mnemonic and icon.
					props.enabled = false;
					props.visible = true;
					props.icon = _item.getIcon();
					props.index = _item.index;
					props.checked = false;
					updater.updateItem(props, _item);
					_item.setText(props.text);
					_item.setMnemonic(props.mnemonic);
					_item.setEnabled(props.enabled);
					_item.setVisible(props.visible);
					_item.setIcon(props.icon);
				}
				KeyStroke accel = keyMap==null? null: keyMap.getKeyStroke(_item.id);
				// A binding from the active key map overrides the item's default accelerator,
				// which is used when there is no binding.
				_item.setAccelerator(accel==null? _item.defaultAccelerator: accel);
			} else if (item instanceof CheckMenuItem) {
				CheckMenuItem _item = (CheckMenuItem) item;
				if (updater!=null) {
					props.id = _item.id;
					props.text = _item.text;
					props.mnemonic = (char) _item.getMnemonic();
					props.description = _item.description;
					props.enabled = false;
					props.visible = true;
					props.icon = _item.getIcon();
					props.index = _item.index;
					props.checked = false;
					updater.updateItem(props, _item);
					_item.setText(props.text);
					_item.setMnemonic(props.mnemonic);
					_item.setEnabled(props.enabled);
					_item.setVisible(props.visible);
					_item.setIcon(props.icon);
					_item.setState(props.checked);
				}
				KeyStroke accel = keyMap==null? null: keyMap.getKeyStroke(_item.id);
				_item.setAccelerator(accel==null? _item.defaultAccelerator: accel);
			} else if (item instanceof RadioMenuItem) {
				RadioMenuItem _item = (RadioMenuItem) item;
				if (updater!=null) {
					props.id = _item.id;
					props.text = _item.text;
					props.mnemonic = (char) _item.getMnemonic();
					props.description = _item.description;
					props.enabled = false;
					props.visible = true;
					props.icon = _item.getIcon();
					props.index = _item.index;
					props.checked = false;
					updater.updateItem(props, _item);
					_item.setText(props.text);
					_item.setMnemonic(props.mnemonic);
					_item.setEnabled(props.enabled);
					_item.setVisible(props.visible);
					_item.setIcon(props.icon);
					_item.setSelected(props.checked);
				}
				KeyStroke accel = keyMap==null? null: keyMap.getKeyStroke(_item.id);
				_item.setAccelerator(accel==null? _item.defaultAccelerator: accel);
			}
		}
		// collapse leading, doubled and trailing separators
		JComponent lastComponent = null;
		// A separator is kept only when a visible item precedes it with no other kept separator in
		// between. For example, with Sep, A, Sep, Sep, hidden B, both separators after A shrink,
		// because the trailing check below removes the last kept one.
		for (int i = 0, iMax = menu.getMenuComponentCount(); i < iMax; ++i) {
			JComponent comp = (JComponent) menu.getMenuComponent(i);
			if (comp instanceof JSeparator) {
				// Separators are collapsed by giving them a zero preferred size rather than by
				// hiding them.
				if (separatorSize==null) separatorSize = comp.getPreferredSize();
				if (lastComponent==null || (lastComponent instanceof JSeparator)) {
					comp.setPreferredSize(zeroSize);
				} else {
					comp.setPreferredSize(separatorSize);
					lastComponent = comp;
				}
			} else {
				if (comp.isVisible()) lastComponent = comp;
			}
		}
		// Shrinks a separator that has no visible item after it.
		if (lastComponent!=null && (lastComponent instanceof JSeparator))
			((JSeparator) lastComponent).setPreferredSize(zeroSize);
		if (updater!=null) updater.endUpdate(menu.getMenuId());
	}
}
