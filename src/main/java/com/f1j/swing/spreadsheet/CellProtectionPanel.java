package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.CellFormat;

import javax.swing.JCheckBox;

//
// CLASS CellProtectionPanel
//


/**
 *
 * CellProtectionPanel FormatDialog panel is used for display and control of
 *  cells properties, such as locked and hidden
 */
class CellProtectionPanel extends BookDialogBase {
    private JCheckBox lockedCheckBox;
    private JCheckBox hiddenCheckBox;

    /**
     * Constructs a <code>CellProtectionPanel</code> with the given
     *  owner model.
     *
     * @param model the associated FormatDialog
     */
    CellProtectionPanel(FormatDialogBase model) {
        // Only the resource id differs between panels; the shared construction is in
        // BookDialogBase.
        super(model, 588);
    }

    /**
     * Reads the same two flags that saveValues sets, from the CellFormat returned by
     * getCellFormat.
     */
    protected void loadValues() throws Throwable {
        CellFormat cellFormat = getCellFormat();
        lockedCheckBox.setSelected(cellFormat.isLocked());
        hiddenCheckBox.setSelected(cellFormat.isHidden());
    }

    protected void createControls() {
        super.createControls();

        // panel-content
        lockedCheckBox = getCheckBox(572);
        hiddenCheckBox = getCheckBox(573);
    }

    /**
     * Only the locked and hidden flags are changed. Other settings keep the values getCellFormat
     * returned.
     */
    protected void saveValues() throws Throwable {
        CellFormat cellFormat = getCellFormat();
        cellFormat.setLocked(lockedCheckBox.isSelected());
        cellFormat.setHidden(hiddenCheckBox.isSelected());
    }
}
