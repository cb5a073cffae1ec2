package com.f1j.swing.tools;

import com.zenvarix.util.Group;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.Collator;
import java.util.Comparator;

import javax.swing.JComboBox;

/**
 * An editable combo box of a toolbar, such as the font name or size: choosing or typing a value
 * runs its command with the text typed.
 */
public class ToolbarComboBox extends JComboBox implements ActionListener {
  public static final long serialVersionUID = 1L;
  private transient MenuHandler target;
  private int id;
  private transient Comparator order;
  /**
   * Set while this class itself changes items or the selection, so actionPerformed runs no command
   * then.
   */
  private boolean updating;

  public ToolbarComboBox(MenuHandler target, int id) {
    this.target = target;
    this.id = id;
    setEditable(true);
    addActionListener(this);
  }

  public int getId() {
    return id;
  }

  /**
   * Keeps the items in order: case-insensitive when ignoreCase, by the group's collation when
   * localeOrder.
   */
  public void initFontList(boolean ignoreCase, boolean localeOrder, Group group) {
    if (localeOrder) {
      Collator collator = Collator.getInstance();
      // SECONDARY ignores case differences and TERTIARY does not; the collator is that of the
      // JVM's default locale.
      collator.setStrength(ignoreCase ? Collator.SECONDARY : Collator.TERTIARY);
      order = collator;
    } else if (ignoreCase) {
      order = String.CASE_INSENSITIVE_ORDER;
    }
  }

  public void addItems(Object[] items) {
    // Mutes commands while filling; adding the first item to an empty combo selects it and fires
    // an action event.
    updating = true;
    try {
      for (int i = 0; i < items.length; i++) {
        addItem(items[i]);
      }
    } finally {
      updating = false;
    }
  }

  public void addItem(Object item) {
    if (order == null) {
      super.addItem(item);
      return;
    }
    int at = 0;
    // Goes before the first item that is not smaller: adding "Bodoni" to "Arial", "Courier" puts
    // it at 1. Equal items go in ahead of existing ones.
    while (at < getItemCount() && order.compare(String.valueOf(getItemAt(at)), String.valueOf(item)) < 0) {
      at++;
    }
    insertItemAt(item, at);
  }

  /**
   * The index of an item, -1 when absent.
   */
  public int findItem(String item) {
    for (int i = 0; i < getItemCount(); i++) {
      // An exact match, unlike indexOf, which compares by the combo's order.
      if (String.valueOf(getItemAt(i)).equals(item)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The index of an item, compared as the combo's order compares, -1 when absent.
   */
  public int indexOf(String item) {
    if (item == null) {
      return -1;
    }
    for (int i = 0; i < getItemCount(); i++) {
      String s = String.valueOf(getItemAt(i));
      if (order == null ? s.equals(item) : order.compare(s, item) == 0) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The text in the editor, null when empty.
   */
  public String getEditText() {
    Object item = getEditor().getItem();
    // Whitespace is trimmed, so a blank entry counts as empty.
    String text = item == null ? null : item.toString().trim();
    return text == null || text.length() == 0 ? null : text;
  }

  /**
   * Ends the editing of the text.
   */
  public void endEdit() {
    hidePopup();
  }

  /**
   * Shows the state of the command again once the command has run.
   */
  public void reset() {
    if (target != null) {
      setState(target);
    }
  }

  /**
   * Asks the target for the state of the command and shows it: the item at selectedIndex, the
   * text for -2, nothing for -1.
   */
  void setState(MenuHandler target) {
    MenuItemState state = new MenuItemState();
    state.id = id;
    state.enabled = false;
    state.visible = true;
    state.selectedIndex = -1;
    target.updateItem(state, this);
    // Set only after updateItem, so just the combo's own changes are muted.
    updating = true;
    try {
      setEnabled(state.enabled);
      setVisible(state.visible);
      // An index past the items is treated like -1.
      if (state.selectedIndex >= 0 && state.selectedIndex < getItemCount()) {
        setSelectedIndex(state.selectedIndex);
      } else {
        setSelectedIndex(-1);
        // -2 shows state.text; any other value clears the editor.
        getEditor().setItem(state.selectedIndex == -2 ? state.text : "");
      }
    } finally {
      updating = false;
    }
  }

  public void actionPerformed(ActionEvent e) {
    // Only "comboBoxChanged" runs the command, so the editor's "comboBoxEdited" event does not run
    // it a second time.
    if (!updating && target != null && "comboBoxChanged".equals(e.getActionCommand())) {
      // For typed text that is not in the list the index is -1; the combo is passed as source so
      // its text can be read.
      target.executeCommand(id, getSelectedIndex(), this);
    }
  }
}
