package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.BookViewInfo;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

//
// CLASS ViewOptionsPanel
//


/**
 *
 * ViewOptionsPanel FormatDialog panel is used for display and control of
 *  the view options of the book.
 */
class ViewOptionsPanel extends BookDialogBase {
    private JComboBox viewModeCombo;
    private JCheckBox showHeadersCheck;
    private JCheckBox showTabsCheck;
    private JCheckBox showHScrollCheck;
    private JCheckBox showVScrollCheck;

    /**
     * Constructs a <code>ViewOptionsPanel</code> with the given
     *  owner model.
     *
     * @param model the associated FormatDialog
     */
    ViewOptionsPanel(FormatDialogBase model) {
        super(model, 569);
    }

    protected void loadValues() throws Throwable {
        BookViewInfo viewInfo = super.model.getBookViewInfo();
        // The combo index is used directly as the window state. The list entries must stay in
        // window-state order, because saveValues writes the index back as a short.
        this.viewModeCombo.setSelectedIndex(viewInfo.getWindowState());
        // Check boxes map to view properties by this pairing, not by their names: showHeadersCheck
        // to visible, showHScrollCheck to full screen, showVScrollCheck to status bar. saveValues
        // uses the same pairing.
        this.showHeadersCheck.setSelected(viewInfo.isVisible());
        this.showTabsCheck.setSelected(viewInfo.isTabsEnabled());
        this.showHScrollCheck.setSelected(viewInfo.isFullScreen());
        this.showVScrollCheck.setSelected(viewInfo.isShowStatusBar());
    }

    protected void createControls() {
        super.createControls();

        this.viewModeCombo = getComboBox(531);
        this.showHeadersCheck = getCheckBox(533);
        this.showTabsCheck = getCheckBox(534);
        this.showHScrollCheck = getCheckBox(535);
        this.showVScrollCheck = getCheckBox(536);
        // Only the combo gets an extra layout constraint.
        super.controls.setComboIndex(viewModeCombo, 29, 3); // window states 0-2, 1 by default
    }

    protected void saveValues() throws Throwable {
        BookViewInfo viewInfo = super.model.getBookViewInfo();
        viewInfo.setWindowState((short)viewModeCombo.getSelectedIndex());
        viewInfo.setVisible(this.showHeadersCheck.isSelected());
        viewInfo.setTabsEnabled(this.showTabsCheck.isSelected());
        viewInfo.setFullScreen(this.showHScrollCheck.isSelected());
        viewInfo.setShowStatusBar(this.showVScrollCheck.isSelected());
    }
}
