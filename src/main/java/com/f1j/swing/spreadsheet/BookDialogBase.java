package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.Constants;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.DialogPanel;
import com.zenvarix.util.Format;

/**
 * A page of a FormatDialogBase dialog. It edits the dialog's book through model, and the format the
 * dialog holds (getFormat, or getCellFormat when the dialog edits cells). loadValues fills the
 * controls when the page is shown and saveValues writes them back when the dialog is applied.
 */
abstract class BookDialogBase extends DialogPanel implements Constants {
  BookModel model;
  JBook book;
  private FormatDialogBase formatDialog;

  BookDialogBase(FormatDialogBase dialog) {
    super(dialog);
    formatDialog = dialog;
    // Copied once at construction; later changes to the dialog's fields are not seen.
    model = dialog.bookModel;
    book = dialog.bookView;
  }

  /**
   * A page whose tab title is the resource titleId.
   */
  BookDialogBase(FormatDialogBase dialog, int titleId) {
    this(dialog);
    // The same resource id serves as both title ids.
    setTitleIds(titleId, titleId);
  }

  /**
   * The format the dialog edits.
   */
  Format getFormat() {
    return formatDialog.getFormat();
  }

  /**
   * The format the dialog edits, when it edits cells.
   */
  CellFormat getCellFormat() {
    // Only for dialogs that edit cells: any other format fails the cast.
    return (CellFormat) formatDialog.getFormat();
  }

  /**
   * Empty by default; a page overrides it to fill its controls.
   */
  protected void loadValues() throws Throwable {
  }

  protected void saveValues() throws Throwable {
  }

  protected void release() {
    // After release the fields are null, so a released page must not load or save again.
    super.release();
    model = null;
    book = null;
    formatDialog = null;
  }
}
