/*
 * Maps the print page-setup settings onto three radio pairs, several numeric fields and a
 * paper-size combo. createControls builds and groups the pairs (orientation, scale or fit-to-page,
 * automatic or explicit start page); loadValues selects one button of each pair and fills every
 * field; updateDialogState enables only the fields that belong to the selected buttons, and
 * actionPerformed calls it whenever one of the four scale or numbering buttons fires. saveValues
 * writes only the values that the selected buttons make relevant.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.paint.PageSetup;
import com.f1j.swing.tools.ActionTextField;
import com.f1j.swing.tools.ComponentFactory;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

//
// CLASS PageSetupPanel
//


/**
 *
 * PageSetupPanel FormatDialog panel is used for
 *  control the printing options, such as paper size and orientation, scale options.
 */
class PageSetupPanel extends BookDialogBase {
    private JRadioButton portraitRadio;
    private JRadioButton landscapeRadio;
    private JRadioButton scaleRadio;
    private JRadioButton fitToPageRadio;
    private ActionTextField scaleField;
    private JLabel scaleLabel;
    private ActionTextField fitWidthField;
    private ActionTextField fitHeightField;
    private JLabel fitWidthLabel;
    private JLabel fitHeightLabel;
    private JComboBox paperSizeCombo;
    private JRadioButton autoNumberRadio;
    private JRadioButton startNumberRadio;
    private ActionTextField startPageField;

    /**
     * Constructs a <code>PageSetupPanel</code> with the given
     *  owner model.
     *
     * @param model the associated FormatDialog
     */
    PageSetupPanel(FormatDialogBase model) {
        super(model, 123);
    }

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == this.scaleRadio || source == this.fitToPageRadio
            || source == this.autoNumberRadio || source == this.startNumberRadio) {
            // Enabling is updated before the event goes on to the base class.
            updateDialogState();
        }

        super.actionPerformed(event);
    }

    /**
     * Dynamically change enabling states according to
     *  radio-buttons enabling. Affected controls &quot;Scale&quot;,
     *  &quot;Fit To&quot;, &quot;Start Page&quot;.
     */
    protected void updateDialogState() {
        // With fit-to-page selected, the scale field and label are disabled and both fit fields
        // and their labels are enabled.
        boolean scaleEnabled = this.scaleRadio.isSelected();
        this.scaleField.setEnabled(scaleEnabled);
        this.scaleLabel.setEnabled(scaleEnabled);

        boolean fitEnabled = this.fitToPageRadio.isSelected();
        this.fitWidthField.setEnabled(fitEnabled);
        this.fitHeightField.setEnabled(fitEnabled);
        this.fitWidthLabel.setEnabled(fitEnabled);
        this.fitHeightLabel.setEnabled(fitEnabled);

        // The start page field is editable whenever automatic numbering is not selected.
        this.startPageField.setEnabled(!this.autoNumberRadio.isSelected());
    }

    protected void loadValues() throws Throwable {
        if (super.model.isPrintLandscape()) {
            this.landscapeRadio.setSelected(true);
        } else {
            this.portraitRadio.setSelected(true);
        }

        if (super.model.isPrintScaleFitToPage()) {
            this.fitToPageRadio.setSelected(true);
        } else {
            this.scaleRadio.setSelected(true);
        }

        // All three scale fields are filled whatever the mode, so switching the radio shows the
        // stored values of the other mode.
        this.fitWidthField.setValue(
            super.model.getPrintScaleFitHPages());
        this.fitHeightField.setValue(
            super.model.getPrintScaleFitVPages());
        this.scaleField.setValue(
            super.model.getPrintScale());

        if (super.model.isPrintAutoPageNumbering()) {
            this.autoNumberRadio.setSelected(true);
            // In automatic mode the field shows 1 rather than the model's start number.
            this.startPageField.setValue(1.0);
        } else {
            this.startNumberRadio.setSelected(true);
            this.startPageField.setValue(
                super.model.getPrintStartPageNumber());
        }

        // Paper size is 1-based and the combo index is 0-based, so size 1 is index 0. saveValues
        // adds the 1 back.
        this.paperSizeCombo.setSelectedIndex(
            super.model.getPrintPaperSize() - 1);
    }

    protected void createControls() {
        super.createControls();

        // panel-content
        this.portraitRadio = createRadioButton(106);
        this.landscapeRadio = createRadioButton(109);
        this.scaleRadio = createRadioButton(112);
        this.fitToPageRadio = createRadioButton(116);
        this.scaleField = controls.getActionTextField(113);
        this.scaleLabel = createLabel(114);
        this.scaleLabel.setForeground(this.scaleRadio.getForeground());
        this.fitWidthField = controls.getActionTextField(117);
        this.fitWidthLabel = createLabel(118);
        this.fitHeightField = controls.getActionTextField(119);
        this.fitHeightLabel = createLabel(120);
        this.fitWidthLabel.setForeground(this.fitToPageRadio.getForeground());
        this.fitHeightLabel.setForeground(this.fitToPageRadio.getForeground());

        this.paperSizeCombo = getComboBox(124);
        // the paper sizes' names are hidden: the sizes 1 to 41 are offered by index
        ComponentFactory.offerChoices(this.paperSizeCombo, PageSetup.paperSize41);
        this.autoNumberRadio = createRadioButton(126);
        this.startNumberRadio = createRadioButton(127);
        this.startPageField = controls.getActionTextField(128);
        // Each id pair forms one group, matching the either-or pairs that loadValues and
        // saveValues treat.
        controls.groupRadioButtons(new int[] {106, 109});
        controls.groupRadioButtons(new int[] {112, 116});
        controls.groupRadioButtons(new int[] {126, 127});
    }

    protected void saveValues() throws Throwable {
        super.model.setPrintLandscape(this.landscapeRadio.isSelected());

        // Fit counts are written only in fit mode and the scale only in scale mode, so the other
        // mode's stored values are left as they were.
        if (this.fitToPageRadio.isSelected()) {
            super.model.setPrintScaleFitToPage(true);

            // The cast truncates, so 2.9 becomes 2; anything below 1, such as 0.5 becoming 0, goes
            // to raiseError with code 2.
            int fitHPages = (int)this.fitWidthField.getValue();
            if (fitHPages < 1) {
                raiseError((short)2);
            }
            super.model.setPrintScaleFitHPages(fitHPages);

            int fitVPages = (int)this.fitHeightField.getValue();
            if (fitVPages < 1) {
                raiseError((short)2);
            }
            super.model.setPrintScaleFitVPages(fitVPages);
        } else {
            super.model.setPrintScaleFitToPage(false);

            double scaleVal = this.scaleField.getValue();
            // The cast truncates the field value, so 85.6 is saved as 85.
            super.model.setPrintScale((int)scaleVal);
        }

        if (this.autoNumberRadio.isSelected()) {
            super.model.setPrintAutoPageNumbering(true);
        } else {
            super.model.setPrintAutoPageNumbering(false);
            // The start number is written only in explicit mode; in automatic mode the model's
            // stored start number is not touched.
            super.model.setPrintStartPageNumber(
                (int)(this.startPageField.getValue()));
        }

        // Adds back the 1 that loadValues subtracted, so combo index 0 saves paper size 1.
        super.model.setPrintPaperSize((short)(paperSizeCombo.getSelectedIndex() + 1));
    }
}
