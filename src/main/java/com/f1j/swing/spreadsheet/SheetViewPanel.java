/*
 * Edits how the current sheet is viewed: loadValues fills checkboxes, two scroll bar combos, a
 * zoom field and a range field from the sheet settings and the model, and saveValues writes them
 * back through model setters. The range text is built from the settings' min and max cells and
 * parsed back into bounds on save. A bad zoom only marks its field, while a range text that is not
 * exactly one area raises error 14.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.RefFormatter;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.SheetSettings;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;

class SheetViewPanel extends BookDialogBase {
   private JCheckBox showFormulasBox;
   private JCheckBox showGridLinesBox;
   private JCheckBox showZeroValuesBox;
   private JCheckBox showRowHeadingBox;
   private JCheckBox showColHeadingBox;
   private JCheckBox showOutlinesBox;
   private JTextField scaleField;
   private JTextField rangeField;
   private JComboBox hScrollCombo;
   private JComboBox vScrollCombo;

   SheetViewPanel(FormatDialogBase dialog) {
      super(dialog, 598);
   }

   protected void loadValues() throws Throwable {
      SheetSettings settings = super.model.getSheetViewInfo();
      boolean value = settings.getShowFormulas();
      this.showFormulasBox.setSelected(value);
      value = settings.getShowGridlines();
      this.showGridLinesBox.setSelected(value);
      value = settings.getShowZeroValues();
      this.showZeroValuesBox.setSelected(value);
      value = settings.getShowRowHeaders();
      this.showRowHeadingBox.setSelected(value);
      value = settings.getShowColumnHeaders();
      this.showColHeadingBox.setSelected(value);
      // The scroll bar mode that saveValues stores is used directly as the combo index.
      short index = super.model.getShowHScrollBar();
      this.hScrollCombo.setSelectedIndex(index);
      index = super.model.getShowVScrollBar();
      this.vScrollCombo.setSelectedIndex(index);
      int zoom = settings.getZoom();
      this.scaleField.setText(Integer.toString(zoom));
      // the range is shown as a single reference when start and end are the same cell
      BaseFormat ref = new BaseFormat();
      int col = settings.getMinCol();
      int row = settings.getMinRow();
      RefFormatter.append(col, ref);
      // Rows are stored from 0 and shown from 1, so a min row of 4 appears as row 5 in the text.
      ref.appendInt(row + 1);
      String start = ref.toString();
      // Cleared so the end reference is not appended after the start one.
      ref.clear();
      col = settings.getMaxCol();
      row = settings.getMaxRow();
      RefFormatter.append(col, ref);
      ref.appendInt(row + 1);
      String end = ref.toString();
      if (start.equals(end)) {
         this.rangeField.setText(start);
      } else {
         this.rangeField.setText(start + ":" + end);
      }

      // Outline visibility is read from the model rather than from the settings object.
      boolean showOutlines = super.model.isShowOutlines();
      this.showOutlinesBox.setSelected(showOutlines);
   }

   protected void createControls() {
      super.createControls();
      this.showFormulasBox = super.getCheckBox(449);
      this.showGridLinesBox = super.getCheckBox(582);
      this.showZeroValuesBox = super.getCheckBox(591);
      this.showRowHeadingBox = super.getCheckBox(583);
      this.showColHeadingBox = super.getCheckBox(592);
      this.showOutlinesBox = super.getCheckBox(593);
      this.scaleField = super.createTextField(600);
      this.rangeField = super.createTextField(602);
      this.hScrollCombo = super.getComboBox(596);
      this.vScrollCombo = super.getComboBox(598);
      // the scroll bar modes 0, 1 and 2
      super.controls.setComboIndex(this.hScrollCombo, 32, 3);
      super.controls.setComboIndex(this.vScrollCombo, 32, 3);
   }

   protected void saveValues() throws Throwable {
      try {
         // A zoom text that parseInt rejects is caught here, marking the field invalid with
         // message 451.
         int scale = super.parseInt(this.scaleField);
         super.model.setViewScale(scale);
      } catch (F1Exception e) {
         super.markInvalid(this.scaleField, 451);
      }

      // Parses the range text with the book group's basic locale info into a list of areas.
      RangeList region = super.model.getSSView().getRegion(this.rangeField.getText(), super.model.getBook().getGroup().getBasicLocaleInfo());
      if (region.size() != 1) {
         super.raiseError((short)14);
      }

      Bounds bounds = region.get(0);
      int first = bounds.firstRow;
      int last = bounds.lastRow;
      // Min and max are set in an order that never leaves min above max for bounds whose first is
      // not past their last: with rows 0 to 10 and new bounds 20 to 30, 20 exceeds the current max
      // 10, so max becomes 30 before min becomes 20; with new bounds 2 to 5, min is set to 2
      // first, still below the old max.
      if (first <= super.model.getMaxRow()) {
         super.model.setMinRow(first);
         super.model.setMaxRow(last);
      } else {
         super.model.setMaxRow(last);
         super.model.setMinRow(first);
      }

      first = bounds.firstCol;
      last = bounds.lastCol;
      // Columns follow the same ordering rule as rows.
      if (first <= super.model.getMaxCol()) {
         super.model.setMinCol(first);
         super.model.setMaxCol(last);
      } else {
         super.model.setMaxCol(last);
         super.model.setMinCol(first);
      }

      boolean selected = this.showFormulasBox.isSelected();
      // Display flags are written through model setters, while loadValues read them from the
      // settings object.
      super.model.setShowFormulas(selected);
      selected = this.showGridLinesBox.isSelected();
      super.model.setShowGridLines(selected);
      selected = this.showZeroValuesBox.isSelected();
      super.model.setShowZeroValues(selected);
      selected = this.showRowHeadingBox.isSelected();
      super.model.setShowRowHeading(selected);
      selected = this.showColHeadingBox.isSelected();
      super.model.setShowColHeading(selected);
      short index = (short)this.hScrollCombo.getSelectedIndex();
      super.model.setShowHScrollBar(index);
      index = (short)this.vScrollCombo.getSelectedIndex();
      super.model.setShowVScrollBar(index);
      selected = this.showOutlinesBox.isSelected();
      super.model.setShowOutlines(selected);
   }
}
