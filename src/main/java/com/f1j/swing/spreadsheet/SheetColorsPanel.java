/*
 * Edits two sheet view settings through colour pickers: loadValues copies the row increment into
 * the grid picker and the column increment into the heading picker, each as both default and
 * current colour, and saveValues writes each picker's colour back to the same setting.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.SheetSettings;
import com.f1j.swing.tools.ActionButtonGroup;

class SheetColorsPanel extends BookDialogBase {
   private ActionButtonGroup gridColorPicker;
   private ActionButtonGroup headingColorPicker;

   SheetColorsPanel(FormatDialogBase dialog) {
      super(dialog, 564);
   }

   protected void loadValues() throws Throwable {
      // Both methods fetch the settings object afresh and call its setters or getters directly.
      SheetSettings settings = super.model.getSheetViewInfo();
      int value = settings.getRowIncrement();
      // A value the picker has no swatch for (the defaults 1 and 2) is what it gives back unchanged.
      this.gridColorPicker.setDefaultColor(value);
      this.gridColorPicker.setColor(value);
      value = settings.getColumnIncrement();
      this.headingColorPicker.setDefaultColor(value);
      this.headingColorPicker.setColor(value);
   }

   protected void createControls() {
      super.createControls();
      this.gridColorPicker = super.createButtonGroup(491);
      this.headingColorPicker = super.createButtonGroup(493);
   }

   protected void saveValues() throws Throwable {
      SheetSettings settings = super.model.getSheetViewInfo();
      int value = this.gridColorPicker.getColor();
      settings.setRowIncrement(value);
      value = this.headingColorPicker.getColor();
      settings.setColumnIncrement(value);
   }
}
