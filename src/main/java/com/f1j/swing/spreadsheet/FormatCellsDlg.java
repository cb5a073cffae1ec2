package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;
import com.grid.mvc.Command;
import com.zenvarix.util.F1Exception;

/**
 * The Format Cells dialog: number format, alignment and font, protection and validation pages on
 * the cell format of the selection. Applying writes the pages into that format, then the format
 * to the selection.
 */
public class FormatCellsDlg extends FormatDialogBase {
    public FormatCellsDlg(JBook book) throws F1Exception {
        // No caller names the dialog's form; 0 names none.
        super(book, true, 0);
        // The pages read and write the format set here, and onApply writes it to the selection.
        setFormat(bookModel.getCellFormat());
        addPage(new NumberFormatPanel(this));
        addPage(new FormatPropertyPanel(this));
        addPage(new CellProtectionPanel(this));
        addPage(new ValidationPanel(this));
    }

    /**
     * The undo record of the selection's formats, as the format commands record it.
     */
    protected Command createCommand() throws F1Exception {
        return createPage(335544327);
    }

    protected void onApply() throws Throwable {
        // The pages write into the format first; reversed, the selection would get the settings
        // from before the edit.
        super.onApply();
        bookModel.setCellFormat((com.f1j.spreadsheet.CellFormat) getFormat());
    }
}
