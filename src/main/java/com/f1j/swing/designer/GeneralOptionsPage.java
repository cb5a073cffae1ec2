/*
 * Options page whose three check boxes mirror static display flags on View: loadValues copies the
 * flags into the boxes and saveValues writes the boxes back, so the flags change only when the
 * page is saved.
 */
package com.f1j.swing.designer;

import com.grid.mvc.View;

import javax.swing.JCheckBox;

class GeneralOptionsPage extends OptionsPage {
  private JCheckBox chartTipsBox;
  private JCheckBox wizardBox;
  private JCheckBox paintBox;

  GeneralOptionsPage(BaseOptionsDialog dialog) {
    super(dialog, 207);
  }

  protected void loadValues() {
    this.chartTipsBox.setSelected(View.m_bShowChartTips);
    this.wizardBox.setSelected(View.m_bShowWizard);
    this.paintBox.setSelected(View.m_bOnScreenPainting);
  }

  /**
   * The boxes must exist before loadValues or saveValues touch them.
   */
  protected void createControls() {
    super.createControls();
    this.chartTipsBox = this.getCheckBox(242);
    this.wizardBox = this.getCheckBox(243);
    this.paintBox = this.getCheckBox(244);
  }

  protected void saveValues() throws Throwable {
    View.m_bShowChartTips = this.chartTipsBox.isSelected();
    View.m_bShowWizard = this.wizardBox.isSelected();
    View.m_bOnScreenPainting = this.paintBox.isSelected();
  }
}
