/*
 * Edits the custom colors of the view palette. The chooser is built by createComponent for id 494
 * around a copy of that palette; selecting an entry refreshes the sliders and the read-only number
 * fields, moving a slider writes the new red, green and blue into the chooser through stateChanged
 * and applyChange, and the edit and reset buttons act on the selected entry. Nothing reaches the
 * view until saveValues copies the whole palette back.
 */
package com.f1j.swing.spreadsheet;

import com.zenvarix.util.LocalizedText2;
import com.f1j.paint.Palette;
import com.f1j.swing.tools.ActionButtonGroup;
import com.f1j.swing.tools.DialogPanel;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

//
// CLASS ColorPanel
//


/**
 *
 * ColorPanel FormatDialog panel is used to to set up
 *  custom colors palette.
 */
class ColorPanel extends BookDialogBase implements ChangeListener {
    private ActionButtonGroup colorChooser;
    private JSlider redSlider;
    private JSlider greenSlider;
    private JSlider blueSlider;
    private JTextField redField;
    private JTextField greenField;
    private JTextField blueField;

    /**
     * Constructs a <code>ColorPanel</code> with the given
     *  owner model.
     *
     * @param model the associated FormatDialog
     */
    ColorPanel(FormatDialogBase model) {
        super(model, 565);
    }

    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source == super.controls.getControl(474)) {
            // Chooser index 0 maps to palette entry 8; applyChange uses the same offset of 8.
            this.colorChooser.editColor(colorChooser.getSelectedIndex() + 8);
            refreshFields();
        } else if (source == super.controls.getControl(495)) {
            this.colorChooser.resetColor();
            refreshFields();
        } else if (source == this.colorChooser) {
            refreshFields();
            // Returning here keeps chooser selections away from super.actionPerformed, while edit
            // and reset fall through to it.
            return;
        }

        super.actionPerformed(event);
    }

    protected ActionButtonGroup createColorChooser() {
        // The chooser edits a copy of the view palette. Changes reach the view only when
        // saveValues copies them back.
        Palette pal = new Palette();
        pal.copyFrom(super.model.getSSView().getPalette());
        return dialog.wrapControl(pal);
    }

    public JComponent createComponent(LocalizedText2 locText) {
        // The id must match createButtonGroup(494) in createControls.
        if (locText.id == 494) {
            return createColorChooser();
        }
        return super.createComponent(locText);
    }

    protected void loadValues() throws Throwable {
        // Selecting the first entry on load makes the sliders and fields show that entry's color.
        this.colorChooser.setSelectedIndex(0);
        refreshFields();
    }

    protected void createControls() {
        super.createControls();

        // panel-content
        this.colorChooser = createButtonGroup(494);
        createButton(474); // edit and reset, which actionPerformed finds by id
        createButton(495);

        this.redSlider = createSlider(499);
        this.greenSlider = createSlider(502);
        this.blueSlider = createSlider(505);

        this.redField = createTextField(498);
        // The fields are display-only; their text changes only through refreshFields, from the
        // chooser's current color.
        this.redField.setEditable(false);

        this.greenField = createTextField(501);
        this.greenField.setEditable(false);

        this.blueField = createTextField(504);
        this.blueField.setEditable(false);
    }

    protected void saveValues() throws Throwable {
        super.model.getSSView().getPalette().copyFrom(this.colorChooser.getPalette());
    }

    private void applyChange() {
        int currentColor =
            colorChooser.getSelectedIndex();
        // With entry 2 selected and sliders at 255, 0, 0, palette entry 10 becomes red.
        this.colorChooser.setColor(currentColor
            + 8,
                                     this.redSlider.getValue(), this.greenSlider.getValue(),
                                     this.blueSlider.getValue());
        refreshFields();
        setModified(true);
    }

    public void stateChanged(ChangeEvent event) {
        // Only changes made while a slider owns focus are applied, so slider events that arrive
        // while focus is elsewhere, such as setValue calls in refreshFields, do not write back
        // into the palette.
        Object focusOwner = ((DialogPanel) this).dialog.getFocusOwner();
        if (focusOwner instanceof JSlider) {
            applyChange();
        }
    }

    protected void updateDialogState() {
        // nothing to update
    }

    /**
     * Reads the selected color from the chooser and pushes the same three values to both sliders
     * and fields, keeping them in step.
     */
    private void refreshFields() {
        int red = colorChooser.getRed();
        int green = colorChooser.getGreen();
        int blue = colorChooser.getBlue();

        this.redSlider.setValue(red);
        this.greenSlider.setValue(green);
        this.blueSlider.setValue(blue);

        this.redField.setText(Integer.toString(red));
        this.greenField.setText(Integer.toString(green));
        this.blueField.setText(Integer.toString(blue));
    }
}
