package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.GRObject;

class ArrowPropertyPanel extends BookDialogBase {

    private GRObject object;

    ArrowPropertyPanel(FormatDialogBase parent, GRObject value) {
        super(parent, 0x23c);
        object = value;
    }

    protected void loadValues() throws Throwable {
        // Arrow values pass through format slots 538, 542 and 546. saveValues narrows them back
        // to short.
        format.setInt(538, object.getArrowStyle());
        format.setInt(542, object.getArrowLength());
        format.setInt(546, object.getArrowWidth());
    }

    protected void createControls() {
        super.createControls();
    }

    protected void saveValues() throws Throwable {
        object.setArrowStyle((short) format.getInt(538));
        object.setArrowLength((short) format.getInt(542));
        object.setArrowWidth((short) format.getInt(546));
    }
}
