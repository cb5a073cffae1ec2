package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.SheetSettings;

/**
 * Twelve view and print flags bound to checkboxes by resource id through the binder. This panel
 * keeps no control fields of its own.
 */
class SheetPrintPanel extends BookDialogBase {
   SheetPrintPanel(FormatDialogBase dialog) {
      super(dialog, 568);
   }

   /**
    * Load and save must use the same id for each flag. A mismatched id would write a setting from
    * another checkbox.
    */
   protected void loadValues() throws Throwable {
      SheetSettings settings = super.model.getSheetViewInfo();
      boolean value = settings.getShowGridlines();
      super.binder.setBoolean(517, value);
      value = settings.getShowSheetTabs();
      super.binder.setBoolean(518, value);
      value = settings.getAllowEditing();
      super.binder.setBoolean(519, value);
      value = settings.getShowOutlineSymbols();
      super.binder.setBoolean(520, value);
      value = settings.getShowColumnHeaders();
      super.binder.setBoolean(521, value);
      value = settings.getPrintHeaders();
      super.binder.setBoolean(522, value);
      value = settings.getShowComments();
      super.binder.setBoolean(523, value);
      value = settings.getAutoCalculate();
      super.binder.setBoolean(525, value);
      value = settings.getShowVScrollBar();
      super.binder.setBoolean(526, value);
      value = settings.getShowObjects();
      super.binder.setBoolean(527, value);
      value = settings.getShowHScrollBar();
      super.binder.setBoolean(528, value);
      value = settings.getShowZeroValues();
      super.binder.setBoolean(529, value);
   }

   /**
    * Changes are written through the settings object returned by getSheetViewInfo, not through
    * model setters.
    */
   protected void saveValues() throws Throwable {
      SheetSettings settings = super.model.getSheetViewInfo();
      boolean value = super.binder.getBoolean(517);
      settings.setShowGridlines(value);
      value = super.binder.getBoolean(518);
      settings.setShowSheetTabs(value);
      value = super.binder.getBoolean(519);
      settings.setAllowEditing(value);
      value = super.binder.getBoolean(520);
      settings.setShowOutlineSymbols(value);
      value = super.binder.getBoolean(521);
      settings.setShowColumnHeaders(value);
      value = super.binder.getBoolean(522);
      settings.setPrintHeaders(value);
      value = super.binder.getBoolean(523);
      settings.setShowComments(value);
      value = super.binder.getBoolean(525);
      settings.setAutoCalculate(value);
      value = super.binder.getBoolean(526);
      settings.setShowVScrollBar(value);
      value = super.binder.getBoolean(527);
      settings.setShowObjects(value);
      value = super.binder.getBoolean(528);
      settings.setShowHScrollBar(value);
      value = super.binder.getBoolean(529);
      settings.setShowZeroValues(value);
   }
}
