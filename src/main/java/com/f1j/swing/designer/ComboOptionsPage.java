package com.f1j.swing.designer;

import com.f1j.swing.tools.ComponentFactory;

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
   // The combo is filled here, before loadValues selects an index in it: list 711 is hidden, so
   // the modes 0 to 2 (2 the default) are offered by index.
   ComponentFactory.offerChoices(this.refreshModeCombo, 3);
  }

  protected void saveValues() throws Throwable {
    Designer.getSettings().setRefreshAllMode(this.refreshModeCombo.getSelectedIndex());
  }
}
