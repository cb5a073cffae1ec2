/*
 * Edits the six print margins and the two centering flags in one of two unit systems. loadValues
 * formats the model's margins in the book's current unit, choosing a unit in the combo rewrites
 * all six field texts in the new unit, and saveValues validates every field before writing any,
 * then stores the chosen unit system. currentUnit is shared by these steps: it records which unit
 * the field texts are in at any moment, and every parse or conversion reads it as the source unit.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.stdgui.ss.BookUnitFormatter;
import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.NumberParseException;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

//
// CLASS MarginsPanel
//


/**
 *
 * MarginsPanel FormatDialog panel is used for
 *  control the printing margins, check boxes for centering on a page, unit selection,
 *  margins values for top, bottom, left, right, header, footer in page units.
 */
class MarginsPanel extends BookDialogBase {
    private JTextField topMarginField;
    private JTextField bottomMarginField;
    private JTextField leftMarginField;
    private JTextField rightMarginField;
    private JTextField headerMarginField;
    private JTextField footerMarginField;
    private JCheckBox hCenterCheck;
    private JCheckBox vCenterCheck;
    private JComboBox unitsCombo;

    private BookUnitFormatter unitFormatter;
    /**
     * Unit the six field texts are written in, 1 or 2, always the combo index plus one.
     */
    private short currentUnit;

    /**
     * Constructs a <code>MarginsPanel</code> with the given
     *  owner model.
     *
     * @param model the associated FormatDialog
     */
    MarginsPanel(FormatDialogBase model) {
        super(model, 116);
        this.unitFormatter = new BookUnitFormatter(
            model.bookModel);
    }

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == this.unitsCombo) {
            // Combo index 0 is unit 1 and index 1 is unit 2.
            short newUnit = (short)(unitsCombo.getSelectedIndex() + 1);
            // currentUnit is updated only after all six conversions, because each call reads it as
            // the unit the text is converted from.
            topMarginField.setText(unitFormatter.convertString(
                topMarginField.getText(), this.currentUnit, newUnit));
            bottomMarginField.setText(unitFormatter.convertString(
                bottomMarginField.getText(), this.currentUnit, newUnit));
            leftMarginField.setText(unitFormatter.convertString(
                leftMarginField.getText(), this.currentUnit, newUnit));
            rightMarginField.setText(unitFormatter.convertString(
                rightMarginField.getText(), this.currentUnit, newUnit));
            headerMarginField.setText(unitFormatter.convertString(
                headerMarginField.getText(), this.currentUnit, newUnit));
            footerMarginField.setText(unitFormatter.convertString(
                footerMarginField.getText(), this.currentUnit, newUnit));
            this.currentUnit = newUnit;
            return;
        }
        super.actionPerformed(event);
    }

    protected JComponent getPanel() {
        return this.topMarginField;
    }

    protected void loadValues() throws Throwable {
        // The unit comes from the formatter on each load, and the combo is set to match it at the
        // end.
        this.currentUnit = this.unitFormatter.getUnitSystem();
        // The same third argument, 2, is passed to parseAndStore in validateMargin.
        this.topMarginField.setText(
            unitFormatter.formatValue(super.model.getPrintTopMargin(), currentUnit,
                                       (short) 2));
        this.bottomMarginField.setText(
            unitFormatter.formatValue(super.model.getPrintBottomMargin(), currentUnit,
                                       (short) 2));
        this.leftMarginField.setText(
            unitFormatter.formatValue(super.model.getPrintLeftMargin(), currentUnit,
                                       (short) 2));
        this.rightMarginField.setText(
            unitFormatter.formatValue(super.model.getPrintRightMargin(), currentUnit,
                                       (short) 2));
        this.headerMarginField.setText(
            unitFormatter.formatValue(super.model.getPrintHeaderMargin(), currentUnit,
                                       (short) 2));
        this.footerMarginField.setText(
            unitFormatter.formatValue(super.model.getPrintFooterMargin(), currentUnit,
                                       (short) 2));

        // If this selection reaches actionPerformed, source and target units are equal, so the
        // field texts keep the values just loaded.
        this.unitsCombo.setSelectedIndex(this.currentUnit - 1);
        this.hCenterCheck.setSelected(super.model.isPrintHCenter());
        this.vCenterCheck.setSelected(super.model.isPrintVCenter());
    }

    protected void createControls() {
        super.createControls();

        // panel-content
        this.topMarginField = createTextField(75);
        this.bottomMarginField = createTextField(73);
        this.leftMarginField = createTextField(77);
        this.rightMarginField = createTextField(76);
        this.headerMarginField = createTextField(87);
        this.footerMarginField = createTextField(89);
        this.hCenterCheck = getCheckBox(91);
        this.vCenterCheck = getCheckBox(92);
        this.unitsCombo = getComboBox(84);
        // the units' names are hidden: the two unit systems, 1 and 2, are offered by index
        ComponentFactory.offerChoices(this.unitsCombo, 2);
    }

    /**
     * Parses the text in currentUnit and takes the result from unitFormatter.convertedValue; a
     * parse failure or a value outside 0.0 to 48.0 inclusive, such as "-1" or "50", goes to
     * reportInvalidField, while "0.75" passes.
     */
    private double validateMargin(JTextField marginField) throws NumberParseException {
        if (!unitFormatter.parseAndStore(
            marginField.getText(), currentUnit, (short) 2)
            || unitFormatter.convertedValue < 0.0 || unitFormatter.convertedValue > 48.0) {
            reportInvalidField(marginField);
        }
        return unitFormatter.convertedValue;
    }

    protected void saveValues() throws Throwable {
        // All six fields are validated before any margin is written to the model.
        double topMargin = validateMargin(this.topMarginField);
        double bottomMargin = validateMargin(this.bottomMarginField);
        double leftMargin = validateMargin(this.leftMarginField);
        double rightMargin = validateMargin(this.rightMarginField);
        double headerMargin = validateMargin(this.headerMarginField);
        double footerMargin = validateMargin(this.footerMarginField);
        super.model.setPrintTopMargin(topMargin);
        super.model.setPrintBottomMargin(bottomMargin);
        super.model.setPrintLeftMargin(leftMargin);
        super.model.setPrintRightMargin(rightMargin);
        super.model.setPrintHeaderMargin(headerMargin);
        super.model.setPrintFooterMargin(footerMargin);
        super.model.setPrintHCenter(this.hCenterCheck.isSelected());
        super.model.setPrintVCenter(this.vCenterCheck.isSelected());
        // The unit system is stored last, so the book keeps the unit chosen in the combo for the
        // next load.
        this.unitFormatter.setUnitSystem(this.currentUnit);
    }
}
