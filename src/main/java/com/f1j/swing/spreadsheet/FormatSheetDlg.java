package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;
import com.grid.mvc.Command;
import com.zenvarix.util.F1Exception;

/**
 * The Format Sheet dialog: name, view, options, colours and print settings of the active sheet.
 * Each page writes its settings to the book when the dialog is applied.
 */
public class FormatSheetDlg extends FormatDialogBase {
    /**
     * No format is set here, unlike FormatCellsDlg; the pages write straight to the book.
     */
    public FormatSheetDlg(JBook book) {
        // No caller names the dialog's form; 0 names none.
        super(book, true, 0);
        addPage(new SheetNamePanel(this));
        addPage(new SheetViewPanel(this));
        addPage(new SheetOptionsPanel(this));
        addPage(new SheetColorsPanel(this));
        addPage(new SheetPrintPanel(this));
    }

    /**
     * The undo record of the whole book, which holds the sheet's name and settings.
     */
    protected Command createCommand() throws F1Exception {
        // The same record OptionsDlg uses, so undo restores the whole book.
        return createPage(536870912);
    }
}
