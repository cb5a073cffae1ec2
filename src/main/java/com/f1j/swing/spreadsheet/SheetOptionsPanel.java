package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.SheetSettings;

import javax.swing.JComboBox;

class SheetOptionsPanel extends BookDialogBase {
   private JComboBox modeCombo;

   SheetOptionsPanel(FormatDialogBase dialog) {
      super(dialog, 595);
   }

   /**
    * Three flags are kept by id in the binder. The vertical scroll step is used directly as the
    * combo index.
    */
   protected void loadValues() throws Throwable {
      SheetSettings settings = super.model.getSheetViewInfo();
      boolean value = settings.getAllowRecalc();
      super.binder.setBoolean(577, value);
      value = settings.getShowFormulas();
      super.binder.setBoolean(578, value);
      value = settings.getTrackChanges();
      super.binder.setBoolean(579, value);
      short index = settings.getVerticalScrollStep();
      this.modeCombo.setSelectedIndex(index);
   }

   protected void createControls() {
      super.createControls();
      this.modeCombo = super.getComboBox(581);
      super.binder.bindCombo(this.modeCombo, 32);
   }

   protected void saveValues() throws Throwable {
      SheetSettings settings = super.model.getSheetViewInfo();
      boolean value = super.binder.getBoolean(577);
      settings.setAllowRecalc(value);
      value = super.binder.getBoolean(578);
      settings.setShowFormulas(value);
      value = super.binder.getBoolean(579);
      settings.setTrackChanges(value);
      // The selected index, -1 when nothing is selected, is narrowed to short and stored as the
      // vertical scroll step.
      short index = (short)this.modeCombo.getSelectedIndex();
      settings.setVerticalScrollStep(index);
   }
}
