package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.zenvarix.util.Group;
import com.zenvarix.util.LocalizedAction;

import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.KeyStroke;

/**
 * Key bindings read from a resource of key records: each record gives a key code (its type), the
 * command id and the modifiers (its flags). A key that matches a binding runs the command on the
 * target. An absent resource gives no bindings, so every key goes on to the component.
 */
public class KeyMap {
  private final MenuHandler target;
  private final HashMap strokes = new HashMap();
  private final HashMap commands = new HashMap();

  public KeyMap(Group group, MenuHandler target, Resources resources, int id) {
    this.target = target;
    LocalizedAction records = resources.getAction(id, id);
    records.reset();
    while (records.next()) {
      // A record without a key code binds no key.
      if (records.type == 0) {
        continue;
      }
      KeyStroke stroke = KeyStroke.getKeyStroke(records.type, records.flags);
      Integer command = Integer.valueOf(records.id);
      // The first key of a command is the one it shows; later keys still run it.
      if (!strokes.containsKey(command)) {
        strokes.put(command, stroke);
      }
      // A key listed twice runs the command of its last record.
      commands.put(stroke, command);
    }
  }

  /**
   * The key that runs a command, or null.
   */
  public KeyStroke getKeyStroke(int id) {
    return (KeyStroke) strokes.get(Integer.valueOf(id));
  }

  /**
   * Runs the command bound to a key press. Returns true when the key was used.
   */
  public boolean processKey(KeyEvent e) {
    // Only presses are handled, so releases and typed keys always go on to the component.
    if (e.getID() != KeyEvent.KEY_PRESSED) {
      return false;
    }
    Integer command = (Integer) commands.get(KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers()));
    if (command == null || target == null) {
      return false;
    }
    MenuItemState state = new MenuItemState();
    state.id = command.intValue();
    // Starts disabled, so a target that does not answer leaves the key unused.
    state.enabled = false;
    state.visible = true;
    target.updateItem(state, null);
    if (!state.enabled) {
      return false;
    }
    target.executeCommand(state.id, 0, null);
    // Consumed only when the command ran.
    e.consume();
    return true;
  }
}
