/*
 * Modal tabbed options dialog with five pages; the selected tab lives in a static field, so every
 * instance reads and writes the same tab index.
 */
package com.f1j.swing.designer;

class OptionsDialog extends BaseOptionsDialog {
    private static int s_nCurrentTab;
  
  public OptionsDialog(Designer designer) {
    super(designer, true, 206);
    this.addPage(new LookAndFeelPage(this));
    this.addPage(new GeneralOptionsPage(this));
    this.addPage(new ComboOptionsPage(this));
    this.addPage(new LanguagePage(this));
    this.addPage(new DesignerOptionsPage(this));
  }

  protected int getSelectedTab() {
    return s_nCurrentTab;
  }

  protected void initialize() {
    super.initialize();
   this.getContentComponent().setVisible(false);
  }

  protected void setSelectedTab(int tab) {
        s_nCurrentTab = tab;
  }
}
