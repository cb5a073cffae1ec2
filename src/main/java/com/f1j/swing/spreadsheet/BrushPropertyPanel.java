package com.f1j.swing.spreadsheet;

import com.f1j.paint.Brush;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.tools.PatternPanel;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;

class BrushPropertyPanel extends BookDialogBase {

    private PatternPanel brushPanel;
    private GRObject object;

    BrushPropertyPanel(FormatDialogBase parent, GRObject value) {
        super(parent, 0x70);
        object = value;
    }

    public JComponent createComponent(LocalizedText2 entry) {
        if (entry.id == 65) {
            brushPanel = dialog.createPanel(65023);
            return brushPanel;
        }
        else {
            return super.createComponent(entry);
        }
    }

    protected void createControls() {
        super.createControls();
        // Made through the factory too, for a form whose resources leave the control out.
        controls.getControl(65);
    }

    protected void loadValues() throws Throwable {
        // Loads a copy, so edits in the pattern panel leave the object's brush unchanged until
        // saveValues.
        Brush brush = new Brush();
        brush.copyFrom(object.getBrush());
        brushPanel.loadPattern(brush);
    }

    protected void saveValues() throws Throwable {
        // Copies the panel's pattern into the object's own brush, then calls update().
        object.getBrush().copyFrom(brushPanel.getPattern());
        object.update();
    }
}
