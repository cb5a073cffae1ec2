package com.f1j.swing.tools;

import com.f1j.stdgui.Resources;
import com.zenvarix.util.Group;
import com.zenvarix.util.LocalizedAction;

import java.awt.Dimension;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;

/**
 * Builds toolbars from resource action records: an item record (type 1) is a button with the
 * icon of its command, a toggle when flag 1 is set and a combo box when flag 4 is set; a separator
 * record (type 4) leaves a gap. An absent resource gives an empty toolbar.
 */
public class ToolbarBuilder {
  private final Resources resources;

  public ToolbarBuilder(Group group) {
    resources = Resources.getResources(group);
  }

  public Toolbar createToolbar(MenuHandler target, int id) {
    Toolbar toolbar = new Toolbar(target);
    LocalizedAction action = resources.getAction(id, id);
    action.reset();
    while (action.next()) {
      // Records of any other type are skipped.
      if (action.type == 1) {
        // The combo flag is tested first, so an item with flags 4 and 1 becomes a combo box, not a
        // toggle.
        if ((action.flags & 4) != 0) {
          toolbar.addComboBox(new ToolbarComboBox(target, action.id));
          continue;
        }
        AbstractButton button = (action.flags & 1) != 0 ? (AbstractButton) new JToggleButton() : new JButton();
        ImageIcon icon = ImageLoader.getIcon(resources, action.id);
        button.setIcon(icon);
        // The tooltip is the description, or the text when the description is null or empty.
        button.setToolTipText(action.description != null && action.description.length() > 0 ? action.description : action.text);
        // Not focusable, so clicking a button leaves keyboard focus where it was.
        button.setFocusable(false);
        toolbar.addButton(button, action.id);
      } else if (action.type == 4) {
        // A gap 6 pixels wide and 1 high.
        toolbar.add(Box.createRigidArea(new Dimension(6, 1)));
      }
    }
    return toolbar;
  }
}
