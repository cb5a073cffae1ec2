/*
 * Binds five controls to the book model's calculation settings: loadValues copies the auto-recalc,
 * iteration and precision flags plus the iteration limit and maximum change into the controls, and
 * saveValues writes them back. Both read the fields that createControls assigns, so they depend on
 * it having run first. Turning precision-as-displayed on when the model has it off asks for
 * confirmation before the flag is written.
 */
package com.f1j.swing.spreadsheet;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

//
// CLASS CalcOptionsPanel
//


/**
 *
 * CalcOptionsPanel FormatDialog panel is used to control
 *  calculation options in spreadsheet:
 *  - automatic recalculation
 *  - iteration enablement,
 *  - iteration limit and maximum change
 *  - precision as displayed
 */
class CalcOptionsPanel extends BookDialogBase {
    private JCheckBox autoRecalcCheck;
    private JCheckBox iterationCheck;
    private JCheckBox precisionCheck;
    private JTextField iterationCountField;
    private JTextField iterationMaxChangeField;

    /**
     * Constructs a <code>CalcOptionsPanel</code> with the given
     *  owner model.
     *
     * @param model the associated FormatDialog
     */
    CalcOptionsPanel(FormatDialogBase model) {
        super(model, 563);
    }

    protected void loadValues() throws Throwable {
        this.autoRecalcCheck.setSelected(super.model.isAutoRecalc());
        this.iterationCheck.setSelected(super.model.isIterationEnabled());
        this.precisionCheck.setSelected(super.model.isPrecisionAsDisplayed());
        this.iterationCountField.setText(Integer.toString(super.model.getIterationMax()));
        // Double.toString keeps the model's value readable as typed text, for example 0.001 shows
        // as "0.001", which saveValues parses back with parseDouble.
        this.iterationMaxChangeField.setText(Double.toString(super.model.getIterationMaxChange()));
    }

    protected void createControls() {
        super.createControls();
        
        this.autoRecalcCheck    = getCheckBox(94);
        this.iterationCheck      = getCheckBox(485);
        this.precisionCheck     = getCheckBox(483);
        this.iterationCountField      = createTextField(487);
        this.iterationMaxChangeField = createTextField(489);
    }

    protected void saveValues() throws Throwable {
        super.model.setIterationMax(parseInt(this.iterationCountField));
        super.model.setIterationMaxChange(parseDouble(this.iterationMaxChangeField));

        // The two numeric fields are parsed and written before any of the flags.
        super.model.setAutoRecalc(this.autoRecalcCheck.isSelected());
        super.model.setIterationEnabled(this.iterationCheck.isSelected());

        boolean newPrecisionEnabled = this.precisionCheck.isSelected();
        // The prompt appears only for an off-to-on change; if the model already has the flag on,
        // or the box is unchecked, nothing is asked.
        if (newPrecisionEnabled) {
            if (!super.model.isPrecisionAsDisplayed()) {
                boolean minConfirm = (
                    confirm(getString(449))
                    == 2);
                // A confirm result of 2 unchecks the box and sets newPrecisionEnabled to false, so
                // the model keeps the flag off.
                if (minConfirm) {
                    this.precisionCheck.setSelected(newPrecisionEnabled = false);
                }
            }
        }

        // Reached on every path, so unchecking the box writes false without any prompt.
        super.model.setPrecisionAsDisplayed(newPrecisionEnabled);
    }

}
