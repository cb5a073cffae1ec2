package com.f1j.swing.spreadsheet;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Format;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.ViewUndoAction;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.TabbedDialog;
import com.grid.mvc.Command;

import java.awt.event.WindowEvent;

//
// CLASS FormatDialogBase
//


/**
 * FormatDialogBase class is the base for FormatDialog interface.
 *  It holds the book model managed in the format dialog.
 */
public abstract class FormatDialogBase extends TabbedDialog implements Constants {
    public BookModel bookModel; // book model edited by the dialog
    JBook bookView; // book view that owns the model
    private Format format;

    /**
     * Constructs a <code>FormatDialogBase</code> with the given
     *  owner book view.
     *
     * @param bookView the owner view to spreadsheet model
     * @param isAutoModal modality flag passed to the base dialog
     * @param captionId the caption of dialog panel
     */
    public FormatDialogBase(JBook bookView, boolean isAutoModal,
                         int captionId) {
        // Use parent as Dialog owner
        super(bookView, bookView.getAdapter(),
            Resources.getResources(bookView.getBook().getGroup()), isAutoModal, captionId);
        this.bookView = bookView;
        // The JBook is also used as the BookModel, so both fields refer to the same object.
        this.bookModel = bookView;
        // Runs once at construction and again each time the window is activated.
        refreshActiveState();
    }

    void checkRange(int min, int value, int max) throws F1Exception {
        // Both bounds are inclusive. checkRange(1, 5, 5) passes, and checkRange(1, 6, 5) raises
        // error 2.
        if (value < min || value > max) {
            throwError((short) 2);
        }
    }

    void checkNotProtected() throws F1Exception {
        // Raises error 29 while protection is enabled.
        if (this.bookModel.isEnableProtection()) {
            throwError((short) 29);
        }
    }

    private void refreshActiveState() {
        // bookView is null after windowClosed, so a later activation does nothing.
        if (bookView != null) {
            this.lock();
            // finally keeps beginUpdate and endUpdate paired even if childIsActive throws.
            try {
                bookView.childIsActive();
            } finally {
                this.unlock();
            }
        }
    }

    Command createPage(int name) throws F1Exception {
        return new ViewUndoAction(
                bookModel.getSSController(),
                null, null, name, getTitle());
    }

    Format getFormat() {
        return this.format;
    }

    void setFormat(Format f) {
        this.format = f;
    }

    void throwError(short uid) throws F1Exception {
        throw new F1Exception(uid);
    }

    //
    // WindowListener
    //

    public void windowActivated(WindowEvent evt) {
        refreshActiveState();
    }

    public void windowClosed(WindowEvent e) {
        super.windowClosed(e);

        // Drops both references after close. Methods that use bookModel, such as checkNotProtected
        // and createPage, must not be called after this.
        bookView = null;
        bookModel = null;
    }
}
