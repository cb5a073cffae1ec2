package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.SheetSettings;

import javax.swing.JComboBox;

class SheetOptionsPanel extends BookDialogBase {
   private JComboBox modeCombo;
   private boolean showFormulas; // as this page showed it; the view page edits it too

   SheetOptionsPanel(FormatDialogBase dialog) {
      super(dialog, 595);
   }

   /**
    * Three flags are kept by id in the controls. The vertical scroll step is used directly as the
    * combo index.
    */
   protected void loadValues() throws Throwable {
      SheetSettings settings = super.model.getSheetViewInfo();
      boolean value = settings.getAllowRecalc();
      super.controls.setBoolean(577, value);
      value = this.showFormulas = settings.getShowFormulas();
      super.controls.setBoolean(578, value);
      value = settings.getTrackChanges();
      super.controls.setBoolean(579, value);
      short index = settings.getVerticalScrollStep();
      this.modeCombo.setSelectedIndex(index);
   }

   protected void createControls() {
      super.createControls();
      this.modeCombo = super.getComboBox(581);
      super.controls.setComboIndex(this.modeCombo, 32, 3); // list 32 holds three, 2 by default
   }

   protected void saveValues() throws Throwable {
      SheetSettings settings = super.model.getSheetViewInfo();
      boolean value = super.controls.getBoolean(577);
      settings.setAllowRecalc(value);
      value = super.controls.getBoolean(578);
      if (value != this.showFormulas) { // else as the view page saved it
         settings.setShowFormulas(value);
      }
      value = super.controls.getBoolean(579);
      settings.setTrackChanges(value);
      // The selected index, -1 when nothing is selected, is narrowed to short and stored as the
      // vertical scroll step.
      short index = (short)this.modeCombo.getSelectedIndex();
      settings.setVerticalScrollStep(index);
   }
}
