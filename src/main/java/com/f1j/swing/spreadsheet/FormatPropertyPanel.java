/*
 * Edits a format through a combo control that the dialog builds from three resource ids, with
 * extra handling of the merge setting when the format is a cell format.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.tools.ActionComboBox;
import com.zenvarix.util.Format;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;

class FormatPropertyPanel extends BookDialogBase {

    private ActionComboBox formatPanel;
    /**
     * Defaults used by the one-argument constructor; the four-argument constructor replaces all
     * three.
     */
    private int firstId = 65534;
    private int secondId = 611;
    private int thirdId = 612;

    FormatPropertyPanel(FormatDialogBase parent) {
        super(parent, 100);
    }

    FormatPropertyPanel(FormatDialogBase parent, int first, int second, int third) {
        super(parent, 100);
        firstId = first;
        secondId = second;
        thirdId = third;
    }

    public JComponent createComponent(LocalizedText2 entry) {
        if (entry.id == 9) {
            formatPanel = dialog.createIntField(firstId, secondId, thirdId);
            return formatPanel;
        }

        return super.createComponent(entry);
    }

    protected void createControls() {
        super.createControls();
        // Made through the factory too, for a form whose resources leave the control out.
        controls.getControl(9);
    }

    protected void loadValues() throws Throwable {
        Format format = getFormat();
        // Only a cell format turns the linked control on. For any other format the custom lock is
        // off and the linked control is disabled and hidden. For a cell format it is enabled when
        // attribute 34 is defined and visible when merge cells is set.
        boolean customColors = format instanceof CellFormat;

        formatPanel.setCustomLocked(customColors);
        formatPanel.setLinkedEnabled(customColors
                                     ? !format.isUndefined((short) 34)
                                     : false);
        formatPanel.setLinkedVisible(customColors
                                     ? ((CellFormat) format).isMergeCells()
                                     : false);
        formatPanel.load(format);
    }

    protected void saveValues() throws Throwable {
        Format format = getFormat();

        // isCustomLocked is true only after a cell format was loaded, which the cast below depends
        // on. If shrink is available, merge cells follows its check state; otherwise attribute 34
        // is marked undefined. Both happen before formatPanel.save writes the rest.
        if (formatPanel.isCustomLocked()) {
            if (formatPanel.isShrinkAvailable()) {
                ((CellFormat) format).setMergeCells(formatPanel.isShrinkSelected());
            } else {
                format.setUndefined((short) 34, true);
            }
        }

        formatPanel.save(format);
    }
}
