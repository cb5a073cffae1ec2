package com.f1j.swing.spreadsheet;

import com.f1j.swing.tools.RulerScrollPane;

import javax.swing.JComponent;

//
// CLASS HeaderFooterPanel
//


/**
 *
 * HeaderFooterPanel FormatDialog panel is used for
 *  editing the print header and footer
 */
class HeaderFooterPanel extends BookDialogBase {
    private RulerScrollPane headerField;
    private RulerScrollPane footerField;

    /**
     * Constructs a <code>HeaderFooterPanel</code> with the given
     *  owner model.
     *
     * @param model the associated FormatDialog
     */
    HeaderFooterPanel(FormatDialogBase model) {
        super(model, 571);
    }

    protected JComponent getPanel() {
        // Returns the header editor's inner text component rather than its RulerScrollPane.
        return headerField.getTextComponent();
    }

    protected void loadValues() throws Throwable {
        this.headerField.setText(super.model.getPrintHeader());
        this.footerField.setText(super.model.getPrintFooter());
    }

    protected void createControls() {
        super.createControls();

        // panel-content
        this.headerField = createTextArea(87);
        this.footerField = createTextArea(89);
    }

    protected void saveValues() throws Throwable {
        // Header and footer text is written as entered, with no validation here.
        super.model.setPrintHeader(headerField.getText());
        super.model.setPrintFooter(footerField.getText());
    }
}
