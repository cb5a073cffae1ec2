package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;
import com.grid.mvc.Command;
import com.zenvarix.util.F1Exception;

/**
 * The workbook options dialog: calculation, view, auto fill lists and the colour palette. Each
 * page writes its settings to the book when the dialog is applied.
 */
public class OptionsDlg extends FormatDialogBase {
    /**
     * No format is set here; the pages write straight to the book.
     */
    public OptionsDlg(JBook book) {
        // No caller names the dialog's form; 0 names none.
        super(book, true, 0);
        addPage(new CalcOptionsPanel(this));
        addPage(new ViewOptionsPanel(this));
        addPage(new AutoFillPanel(this));
        addPage(new ColorPanel(this));
    }

    /**
     * The undo record of the whole book, which holds its calculation settings and palette.
     */
    protected Command createCommand() throws F1Exception {
        // The same record FormatSheetDlg uses, so undo restores the whole book.
        return createPage(536870912);
    }
}
