/*
 * Builds a key map, a menu bar and toolbars from a fresh Group's resources and checks that they
 * come up empty. It then checks that a toolbar button, a standard menu item and a check menu item
 * each pass their command id and index to the handler's executeCommand. The handler records each
 * call as "id:index" in a shared list, enables every item it is asked to update, reports status 0
 * and has no active key bindings.
 */
package com.f1j.swing.tools;

import static org.junit.Assert.assertEquals;

import com.f1j.stdgui.Resources;
import com.zenvarix.util.Group;
import com.zenvarix.util.TrialState;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JButton;

import org.junit.Test;

/**
 * With the resources hidden, the Designer's menu bar, key map and toolbars come up empty without
 * failing, and items and buttons made for any command id run that id on their handler.
 */
public class MenuBuilderTest {
  static { TrialState.trial = false; }

  /**
   * Holds the calls in the order they were made, so the final assertion fails on any extra,
   * missing or reordered dispatch.
   */
  private final ArrayList ran = new ArrayList();
  private final MenuHandler handler = new MenuHandler() {
    public boolean executeCommand(int id, int index, Component source) {
      ran.add(id + ":" + index);
      return true;
    }
    public boolean updateItem(MenuItemState state, Component source) {
      state.enabled = true;
      return true;
    }
    public int getCommandStatus(int id) {
      return 0;
    }
    public void forwardCommand(int id) {
    }
    public KeyMap getActiveKeyBindings() {
      return null;
    }
  };

  @Test
  public void emptyMenusAndToolbarsDispatchAnyId() {
    Group group = new Group();
    KeyMap keys = new KeyMap(group, handler, Resources.getResources(group), 0x02bf);
    MenuModel bar = new MenuBuilder(group).createMenuBar(handler, 0x0169, 0x0172, keys);
    assertEquals(0, bar.getMenuCount());
    assertEquals(null, keys.getKeyStroke(260));
    ToolbarBuilder tools = new ToolbarBuilder(group);
    for (int id = 236; id <= 238; id++) {
      assertEquals(0, tools.createToolbar(handler, id).getComponentCount());
    }
    // This call must return without an exception even though the bar has no menus.
    MenuBuilder.updateMenu(bar, handler);

    Toolbar toolbar = tools.createToolbar(handler, 236);
    JButton button = new JButton();
    // No resource defines id 4711, so the click must still reach executeCommand, and it does so
    // with index 0.
    toolbar.addButton(button, 4711);
    button.doClick();
    // The index 2 comes back as "261:2", so the item passes its own index rather than 0.
    new StandardMenuItem(handler, 261, 2, null, (char) 0, null, null, null).doClick();
    new CheckMenuItem(handler, 99999, 0, null, (char) 0, null, null, null).doClick();
    assertEquals("[4711:0, 261:2, 99999:0]", ran.toString());
  }
}
