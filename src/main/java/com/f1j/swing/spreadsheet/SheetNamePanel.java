/*
 * Edits the current sheet's name and the model's Lotus evaluation flag: loadValues fills a text
 * field and a checkbox from the model, and saveValues writes both back.
 */
package com.f1j.swing.spreadsheet;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

class SheetNamePanel extends BookDialogBase {
   private JTextField sheetNameField;
   private JCheckBox lotusEvaluationBox;

   SheetNamePanel(FormatDialogBase dialog) {
      super(dialog, 570);
   }

   protected JComponent getFocusComponent() {
      return this.sheetNameField;
   }

   protected void loadValues() throws Throwable {
      int sheet = super.model.getSheet();
      // The name shown is that of the sheet the model reports as current when the page loads.
      this.sheetNameField.setText(super.model.getSheetName(sheet));
      this.lotusEvaluationBox.setSelected(super.model.isLotusEvaluation());
   }

   protected void createControls() {
      super.createControls();
      this.sheetNameField = super.createTextField(203);
      this.lotusEvaluationBox = super.getCheckBox(537);
   }

   /**
    * Writes back to the same current sheet index that loadValues read. The name is stored
    * exactly as typed, including empty text.
    */
   protected void saveValues() throws Throwable {
      int sheet = super.model.getSheet();
      super.model.setSheetName(sheet, this.sheetNameField.getText());
      super.model.setLotusEvaluation(this.lotusEvaluationBox.isSelected());
   }
}
