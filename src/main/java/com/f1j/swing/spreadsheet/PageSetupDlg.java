package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;
import com.grid.mvc.Command;
import com.zenvarix.util.F1Exception;

/**
 * The Page Setup dialog: page, margins, header and footer, and print options of the active sheet.
 * Each page writes its settings to the book when the dialog is applied.
 */
public class PageSetupDlg extends FormatDialogBase {
    public PageSetupDlg(JBook book) {
        // No caller names the dialog's form; 0 names none.
        super(book, true, 0);
        // The four pages appear in this order: page, margins, header and footer, then print
        // options.
        addPage(new PageSetupPanel(this));
        addPage(new MarginsPanel(this));
        addPage(new HeaderFooterPanel(this));
        addPage(new PrintOptionsPanel(this));
    }

    /**
     * The undo record of the active sheet's print settings (a sheet record with its print settings).
     */
    protected Command createCommand() throws F1Exception {
        return createPage(0x2100000);
    }
}
