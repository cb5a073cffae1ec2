package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.SheetSettings;

/**
 * Twelve view and print flags bound to checkboxes by resource id through the controls. This panel
 * keeps no control fields of its own.
 */
class SheetPrintPanel extends BookDialogBase {
   // The flags that the view page edits too, as this page showed them.
   private boolean gridlines, outlineSymbols, columnHeaders, vScrollBar, hScrollBar, zeroValues;

   SheetPrintPanel(FormatDialogBase dialog) {
      super(dialog, 568);
   }

   /**
    * Load and save must use the same id for each flag. A mismatched id would write a setting from
    * another checkbox.
    */
   protected void loadValues() throws Throwable {
      SheetSettings settings = super.model.getSheetViewInfo();
      boolean value = this.gridlines = settings.getShowGridlines();
      super.controls.setBoolean(517, value);
      value = settings.getShowSheetTabs();
      super.controls.setBoolean(518, value);
      value = settings.getAllowEditing();
      super.controls.setBoolean(519, value);
      value = this.outlineSymbols = settings.getShowOutlineSymbols();
      super.controls.setBoolean(520, value);
      value = this.columnHeaders = settings.getShowColumnHeaders();
      super.controls.setBoolean(521, value);
      value = settings.getPrintHeaders();
      super.controls.setBoolean(522, value);
      value = settings.getShowComments();
      super.controls.setBoolean(523, value);
      value = settings.getAutoCalculate();
      super.controls.setBoolean(525, value);
      value = this.vScrollBar = settings.getShowVScrollBar();
      super.controls.setBoolean(526, value);
      value = settings.getShowObjects();
      super.controls.setBoolean(527, value);
      value = this.hScrollBar = settings.getShowHScrollBar();
      super.controls.setBoolean(528, value);
      value = this.zeroValues = settings.getShowZeroValues();
      super.controls.setBoolean(529, value);
   }

   /**
    * Changes are written through the settings object returned by getSheetViewInfo, not through
    * model setters. A flag that the view page edits too is written only where its box was changed
    * here, so that what the view page saved before this page stays.
    */
   protected void saveValues() throws Throwable {
      SheetSettings settings = super.model.getSheetViewInfo();
      boolean value = super.controls.getBoolean(517);
      if (value != this.gridlines) {
         settings.setShowGridlines(value);
      }
      value = super.controls.getBoolean(518);
      settings.setShowSheetTabs(value);
      value = super.controls.getBoolean(519);
      settings.setAllowEditing(value);
      value = super.controls.getBoolean(520);
      if (value != this.outlineSymbols) {
         settings.setShowOutlineSymbols(value);
      }
      value = super.controls.getBoolean(521);
      if (value != this.columnHeaders) {
         settings.setShowColumnHeaders(value);
      }
      value = super.controls.getBoolean(522);
      settings.setPrintHeaders(value);
      value = super.controls.getBoolean(523);
      settings.setShowComments(value);
      value = super.controls.getBoolean(525);
      settings.setAutoCalculate(value);
      value = super.controls.getBoolean(526);
      if (value != this.vScrollBar) {
         settings.setShowVScrollBar(value);
      }
      value = super.controls.getBoolean(527);
      settings.setShowObjects(value);
      value = super.controls.getBoolean(528);
      if (value != this.hScrollBar) {
         settings.setShowHScrollBar(value);
      }
      value = super.controls.getBoolean(529);
      if (value != this.zeroValues) {
         settings.setShowZeroValues(value);
      }
   }
}
