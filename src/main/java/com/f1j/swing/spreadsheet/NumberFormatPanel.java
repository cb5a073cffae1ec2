/*
 * Shows a number-format selector filled from the book's value-format lists, and loads and saves
 * the cell format through it.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.swing.tools.ActionToggle;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;

class NumberFormatPanel extends BookDialogBase {

    private ActionToggle numberFormatPanel;

    NumberFormatPanel(FormatDialogBase parent) {
        super(parent, 0x77);
    }

    public JComponent createComponent(LocalizedText2 entry) {
        if (entry.id == 102) {
            numberFormatPanel = dialog.createSelector(65534, buildValueFormats());
            return numberFormatPanel;
        }

        return super.createComponent(entry);
    }

    protected void createControls() {
        super.createControls();
        // Made through the factory too, for a form whose resources leave the selector out.
        controls.getControl(102);
    }

    private Object[] buildValueFormats() {
        // Nine lists, one for each index from 0 through 8, each fetched with the book group's
        // basic locale info and handed to the selector in that order.
        Object[] data = new Object[9];

        for (int i = 0; i < data.length; i++) {
            data[i] = model.getBook().getValueFormats(i,
                    model.getBook().getGroup().getBasicLocaleInfo());
        }

        return data;
    }

    protected void loadValues() throws Throwable {
        numberFormatPanel.load(getCellFormat());
    }

    protected void saveValues() throws Throwable {
        numberFormatPanel.save(getCellFormat());
    }
}
