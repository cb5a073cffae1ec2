package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.tools.RulerScrollPane;

import javax.swing.JComponent;

//
// CLASS ValidationPanel
//


/**
 *
 * ValidationPanel FormatDialog panel is used for display and control of
 *  the validation rule and text
 */
class ValidationPanel extends BookDialogBase {
    private RulerScrollPane validationRuleField;
    private RulerScrollPane validationTextField;

    /**
     * Constructs a <code>ValidationPanel</code> with the given
     *  owner model.
     *
     * @param model the associated FormatDialog
     */
    ValidationPanel(FormatDialogBase model) {
        super(model, 597);
    }

    /**
     * Returns the rule editor's inner text component rather than the RulerScrollPane that wraps
     * it.
     */
    protected JComponent getPanel() {
        return this.validationRuleField.getTextComponent();
    }

    protected void loadValues() throws Throwable {
        CellFormat cellFormat = getCellFormat();
        this.validationRuleField.setText(cellFormat.getValidationRule());
        this.validationTextField.setText(cellFormat.getValidationText());
    }

    protected void createControls() {
        super.createControls();

        // panel-content
        this.validationRuleField = createTextArea(589);
        this.validationTextField = createTextArea(64);
    }

    protected void saveValues() throws Throwable {
        CellFormat cellFormat = getCellFormat();
        // The rule needs the book and the active row and column as extra arguments. The message
        // text is set with no such context.
        cellFormat.setValidationRule(super.model.getBook(), this.validationRuleField.getText(),
                                     super.model.getActiveRow(), super.model.getActiveCol());
        cellFormat.setValidationText(this.validationTextField.getText());
    }
}
