package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;
import com.f1j.swing.tools.ExtensionFileFilter;
import com.f1j.swing.tools.WizardContext;

import javax.swing.JTabbedPane;

/**
 * The data query wizard as its pages see it: the book it works on, the kind of wizard it is, the
 * state the pages share, scratch books for previews, the Finish and Next buttons, and file choice.
 */
public interface DialogContext extends WizardContext {
    /**
     * The book the wizard works on; pages parse cell references and reach its data sources through
     * it.
     */
    JBook getBook2();

    /**
     * The kind of wizard, which chooses its first page (DataQueryWizard).
     */
    int getWizardType();

    /**
     * The state the pages share.
     */
    DataLinkController getCurrentSource();

    /**
     * A scratch book for a preview, set up by configureBook.
     */
    JBook createBook();

    /**
     * Prepares a book for a preview, as it does for the books createBook returns.
     */
    void configureBook(JBook target);

    /**
     * Enables Finish.
     */
    void setAcceptEnabled(boolean enabled);

    /**
     * Enables Next.
     */
    void setCompleteEnabled(boolean enabled);

    /**
     * The query page's tabs of database tables.
     */
    void setTabbedPane(JTabbedPane tabs);

    /**
     * Asks the user for a file, starting at path and offering the given filters.
     */
    String chooseFile(String path, ExtensionFileFilter[] filters, int filter);

    /**
     * A file filter for one extension with a label from a text id, for use with chooseFile.
     */
    ExtensionFileFilter createItem(String extension, int labelId, short type);
}
