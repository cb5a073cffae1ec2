/*
 * Runs the command of each toolbar control on one MenuHandler target and shows that target's
 * answer for each control's state. The lists controls and ids run in parallel, so the id of the
 * control at index i is at index i in ids. actionPerformed finds a button's id by the button's
 * place in controls and runs it with index 0. refreshState copies each button's current look into
 * a MenuItemState, lets the target change it and applies the result, while combo boxes fill their
 * own state.
 */
package com.f1j.swing.tools;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A strip of toolbar buttons, toggles and combo boxes, each running its command on the target.
 * refreshState asks the target for the state of every control.
 */
public class Toolbar extends JPanel implements ActionListener {
  public static final long serialVersionUID = 1L;
  private final transient MenuHandler target;
  private final ArrayList controls = new ArrayList();
  private final ArrayList ids = new ArrayList();

  public Toolbar(MenuHandler target) {
    super(new FlowLayout(FlowLayout.LEFT, 1, 1));
    this.target = target;
  }

  public void addButton(AbstractButton button, int id) {
    button.addActionListener(this);
    add(button);
    // A control and its id go in together, keeping the two lists the same length.
    controls.add(button);
    ids.add(Integer.valueOf(id));
  }

  /**
   * The combo box runs its own command, so the toolbar does not listen to it.
   */
  public void addComboBox(ToolbarComboBox combo) {
    add(combo);
    controls.add(combo);
    ids.add(Integer.valueOf(combo.getId()));
  }

  public void actionPerformed(ActionEvent e) {
    int at = controls.indexOf(e.getSource());
    if (at >= 0) {
      target.executeCommand(((Integer) ids.get(at)).intValue(), 0, (Component) e.getSource());
    }
  }

  /**
   * Shows the state of every control as the target gives it.
   */
  public void refreshState() {
    for (int i = 0; i < controls.size(); i++) {
      Object c = controls.get(i);
      if (c instanceof ToolbarComboBox) {
        ((ToolbarComboBox) c).setState(target);
        continue;
      }
      AbstractButton button = (AbstractButton) c;
      MenuItemState state = new MenuItemState();
      state.id = ((Integer) ids.get(i)).intValue();
      // The button stays disabled unless the target enables it; its current icon is kept unless
      // the target replaces it.
      state.enabled = false;
      state.visible = true;
      state.icon = button.getIcon();
      state.text = button.getToolTipText();
      target.updateItem(state, button);
      button.setEnabled(state.enabled);
      button.setVisible(state.visible);
      button.setIcon(state.icon);
      // Only toggles show checked; the text the target gives is not applied.
      if (button instanceof JToggleButton) {
        button.setSelected(state.checked);
      }
    }
  }
}
