/*
 * Options page for the look and feel, the undo limit, the recent file count and the default file
 * location. loadValues fills the combo with every installed look and feel in UIManager order and
 * selects the current one. saveValues parses and applies the fields, then picks the look and feel
 * by combo index, which relies on the installed list keeping that same order.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.NumberParseException;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;

class LookAndFeelPage extends OptionsPage {
  private JComboBox lookAndFeelCombo;
  private JTextField sizeField;
  private JTextField countField;
  private JTextField nameField;

  LookAndFeelPage(BaseOptionsDialog dialog) {
    super(dialog, 208);
  }

  protected void loadValues() {
    String currentName = UIManager.getLookAndFeel().getClass().getName();
    UIManager.LookAndFeelInfo[] installed = UIManager.getInstalledLookAndFeels();

    for(int i = 0; i < installed.length; ++i) {
      String name = installed[i].getName();
      this.lookAndFeelCombo.addItem(name);
      if (installed[i].getClassName().equals(currentName)) {
        this.lookAndFeelCombo.setSelectedIndex(i);
      }
    }

    this.sizeField.setText(Integer.toString(super.designer.getUndoLimit()));
    DesignerSettings settings = Designer.getSettings();
    this.countField.setText(Integer.toString(settings.getRecentFileMaxCount()));
    this.nameField.setText(settings.getDefaultFileLocation());
  }

  protected void createControls() {
    super.createControls();
    this.lookAndFeelCombo = this.getComboBox(247);
    this.sizeField = this.createTextField(249);
    this.countField = this.createTextField(251);
    this.nameField = this.createTextField(253);
  }

  protected void saveValues() throws Throwable {
    // Before each step the exception is pointed at the field being read and its message id, so any
    // failure is rethrown as that field's error and the look and feel stays unchanged.
    NumberParseException error = this.createParseException();

    try {
      error.setField(this.sizeField, 209);
      super.designer.setUndoLimit(this.parseInt(this.sizeField));
      error.setField(this.countField, 210);
      Designer.getSettings().setRecentFileMaxCount(this.parseInt(this.countField));
      error.setField(this.nameField, 211);
      super.designer.setCurrentFile(this.nameField.getText());
    } catch (Throwable e) {
      throw error;
    }

    UIManager.getLookAndFeel().getName();
    super.designer.changeLookAndFeel(UIManager.getInstalledLookAndFeels()[this.lookAndFeelCombo.getSelectedIndex()].getClassName());
  }
}
