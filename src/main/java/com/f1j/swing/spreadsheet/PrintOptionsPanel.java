/*
 * Binds the model's print settings to four check boxes and a pair of radio buttons: loadValues
 * copies the model into the controls, and saveValues copies the controls back.
 */
package com.f1j.swing.spreadsheet;

import javax.swing.JCheckBox;
import javax.swing.JRadioButton;

class PrintOptionsPanel extends BookDialogBase {

    private JCheckBox gridLinesBox;
    private JCheckBox noColorBox;
    private JCheckBox rowHeadingBox;
    private JCheckBox colHeadingBox;
    private JRadioButton topToBottomButton;
    private JRadioButton leftToRightButton;

    PrintOptionsPanel(FormatDialogBase parent) {
        super(parent, 0x254);
    }

    protected void loadValues() throws Throwable {
        gridLinesBox.setSelected(model.isPrintGridLines());
        noColorBox.setSelected(model.isPrintNoColor());
        rowHeadingBox.setSelected(model.isPrintRowHeading());
        colHeadingBox.setSelected(model.isPrintColHeading());
        // Both buttons show one flag: top-to-bottom is selected exactly when left-to-right
        // printing is off.
        topToBottomButton.setSelected(!model.isPrintLeftToRight());
        leftToRightButton.setSelected(model.isPrintLeftToRight());
    }

    protected void createControls() {
        super.createControls();
        topToBottomButton = createRadioButton(0x24a);
        leftToRightButton = createRadioButton(0x24b);
        // Grouped so that selecting one button clears the other.
        controls.groupRadioButtons(new int[] {0x24a, 0x24b});
        gridLinesBox = getCheckBox(0x246);
        noColorBox = getCheckBox(0x82);
        rowHeadingBox = getCheckBox(0x247);
        colHeadingBox = getCheckBox(0x248);
    }

    protected void saveValues() throws Throwable {
        model.setPrintGridLines(gridLinesBox.isSelected());
        model.setPrintNoColor(noColorBox.isSelected());
        model.setPrintRowHeading(rowHeadingBox.isSelected());
        model.setPrintColHeading(colHeadingBox.isSelected());
        // Only the left-to-right button is read; top-to-bottom is implied because the two buttons
        // are grouped.
        model.setPrintLeftToRight(leftToRightButton.isSelected());
    }
}
