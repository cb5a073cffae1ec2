package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.ViewUndoAction;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.FormPanel;
import com.zenvarix.util.F1Exception;

import java.awt.Component;

/**
 * Base of the dialogs that work on the book of a JBook: the form is laid out from a resource, and
 * the book is reached through book, or through bookModel as a BookModel (the JBook is both).
 */
public abstract class SheetDialogBase extends FormPanel implements Constants {
  protected JBook book;
  protected BookModel bookModel;

  public SheetDialogBase(JBook book, boolean modal, int formId) {
    // When no base form is given, the form is its own base.
    this(book, book, modal, formId, formId);
  }

  public SheetDialogBase(JBook book, boolean modal, int formId, int baseId) {
    this(book, book, modal, formId, baseId);
  }

  public SheetDialogBase(Component parent, JBook book, boolean modal, int formId) {
    this(parent, book, modal, formId, formId);
  }

  /**
   * Private, so every dialog comes through one of the three public constructors; the first two
   * make the book the parent.
   */
  private SheetDialogBase(Component parent, JBook book, boolean modal, int formId, int baseId) {
    // Resources are looked up by the book's group.
    super(parent, book.getAdapter(), Resources.getResources(book.getBook().getGroup()), modal, formId, baseId);
    this.book = book;
    this.bookModel = book;
  }

  /**
   * Refuses to open the dialog on a protected sheet (error 29).
   */
  protected void requireUnprotected() throws F1Exception {
    if (bookModel.isEnableProtection()) {
      throw new F1Exception((short) 29);
    }
  }

  /**
   * Refuses to open the dialog without a selected range (error 35).
   */
  protected void requireSelection() throws F1Exception {
    if (bookModel.getSelectionCount() == 0) {
      throw new F1Exception((short) 35);
    }
  }

  /**
   * Refuses to open the dialog unless exactly one range is selected (error 14).
   */
  protected void requireSingleSelection() throws F1Exception {
    if (bookModel.getSelectionCount() != 1) {
      throw new F1Exception((short) 14);
    }
  }

  /**
   * An undo action named by the dialog's title, recording the view around the change.
   */
  protected ViewUndoAction createView(int name) throws F1Exception {
    // Both view arguments are null. Callers add the action to the controller themselves, before or
    // after the change.
    return new ViewUndoAction(bookModel.getSSController(), null, null, name, getTitle());
  }

}
