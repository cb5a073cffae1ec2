package com.f1j.swing.designer;

import javax.swing.JComboBox;

class ComboOptionsPage extends OptionsPage {
  private JComboBox refreshModeCombo;

  ComboOptionsPage(BaseOptionsDialog dialog) {
    super(dialog, 721);
  }

  protected void loadValues() {
    // The mode is stored as the combo index, offered in mode order.
    this.refreshModeCombo.setSelectedIndex(Designer.getSettings().getRefreshAllMode());
  }

  protected void createControls() {
    super.createControls();
    this.refreshModeCombo = this.getComboBox(685);
   // The combo is filled here, before loadValues selects an index in it: modes 0 to 2 (2 the
   // default).
   controls.setComboIndex(this.refreshModeCombo, 711, 3);
  }

  protected void saveValues() throws Throwable {
    Designer.getSettings().setRefreshAllMode(this.refreshModeCombo.getSelectedIndex());
  }
}
