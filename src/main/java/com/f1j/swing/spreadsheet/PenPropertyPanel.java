package com.f1j.swing.spreadsheet;

import com.f1j.paint.Pen;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.tools.ActionMenu;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;

class PenPropertyPanel extends BookDialogBase {

    private ActionMenu penPanel;
    private GRObject object;

    PenPropertyPanel(FormatDialogBase parent, GRObject value) {
        super(parent, 0x7d);
        object = value;
    }

    public JComponent createComponent(LocalizedText2 entry) {
        if (entry.id == 134) {
            penPanel = dialog.createToolbar();
            return penPanel;
        }
        else {
            return super.createComponent(entry);
        }
    }

    protected void createControls() {
        super.createControls();
        // Made through the factory too, for a form whose resources leave the control out.
        controls.getControl(134);
    }

    protected void loadValues() throws Throwable {
        // Loads a copy, so edits in the menu leave the object's pen unchanged until saveValues.
        Pen pen = new Pen();
        pen.copyFrom(object.getPen());
        penPanel.loadValue(pen);
    }

    protected void saveValues() throws Throwable {
        // Copies the edited pen into the object's own pen, then calls update(true).
        object.getPen().copyFrom(penPanel.getValue());
        object.update(true);
    }
}
