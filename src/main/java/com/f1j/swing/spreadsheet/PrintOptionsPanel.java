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

    protected void loadFromObject() throws Throwable {
        gridLinesBox.setSelected(bookModel.isPrintGridLines());
        noColorBox.setSelected(bookModel.isPrintNoColor());
        rowHeadingBox.setSelected(bookModel.isPrintRowHeading());
        colHeadingBox.setSelected(bookModel.isPrintColHeading());
        // Both buttons are set from the same flag, so exactly one of them is selected.
        topToBottomButton.setSelected(!bookModel.isPrintLeftToRight());
        leftToRightButton.setSelected(bookModel.isPrintLeftToRight());
    }

    protected void createControls() {
        super.createControls();
        topToBottomButton = findRadioButton(0x24a);
        leftToRightButton = findRadioButton(0x24b);
        gridLinesBox = findCheckBox(0x246);
        noColorBox = findCheckBox(0x82);
        rowHeadingBox = findCheckBox(0x247);
        colHeadingBox = findCheckBox(0x248);
    }

    protected void saveToObject() throws Throwable {
        bookModel.setPrintGridLines(gridLinesBox.isSelected());
        bookModel.setPrintNoColor(noColorBox.isSelected());
        bookModel.setPrintRowHeading(rowHeadingBox.isSelected());
        bookModel.setPrintColHeading(colHeadingBox.isSelected());
        // Only the left-to-right button is read. Top to bottom is its complement.
        bookModel.setPrintLeftToRight(leftToRightButton.isSelected());
    }
}
