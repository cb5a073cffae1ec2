package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.GRObject;

class ArrowPropertyPanel extends BookDialogBase {

    private GRObject object;

    ArrowPropertyPanel(FormatDialogBase parent, GRObject value) {
        super(parent, 0x23c);
        object = value;
    }

    protected void loadValues() throws Throwable {
        // Arrow values pass through the controls 538, 542 and 546. saveValues narrows them back
        // to short.
        controls.setSelection(538, object.getArrowStyle());
        controls.setSelection(542, object.getArrowLength());
        controls.setSelection(546, object.getArrowWidth());
    }

    protected void createControls() {
        super.createControls();
        // The hidden form's radios, offered by index: no head, hollow, filled; small to large.
        controls.offerChoices(538, GRObject.eArrowFilled + 1);
        controls.offerChoices(542, GRObject.eArrowLarge + 1);
        controls.offerChoices(546, GRObject.eArrowLarge + 1);
    }

    protected void saveValues() throws Throwable {
        object.setArrowStyle((short) controls.getSelection(538));
        object.setArrowLength((short) controls.getSelection(542));
        object.setArrowWidth((short) controls.getSelection(546));
    }
}
