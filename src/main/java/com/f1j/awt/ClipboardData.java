package com.f1j.awt;

import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.Controller;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.View;
import com.f1j.spreadsheet.MergeList;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.Bounds;
import com.zenvarix.util.F1Exception;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

public class ClipboardData extends StringSelection implements Transferable, ClipboardOwner {

  private static DataFlavor workbookFlavor = new DataFlavor(ClipboardData.class, "Formula One 7.0 Workbook");

  private static Clipboard clipboard = null;

  private static Object lock = new Object();

  private static DataFlavor[] flavors = null;

  private static BookImpl clipboardBook = null;

  private static int refCount = 0;

  /**
   * Constructor
   *
   * @param data String data
   */
  public ClipboardData(String data) {
    super(data);
  }

  /**
   * Validate the ranges in the current selection allow for the cut/copy operation.
   *
   * @param controller Controller, that initiated the operation
   * @throws F1Exception If the selection is invalid
   */
  private static void validateSelection(Controller controller) throws F1Exception {
    if (!controller.isEditing()) {
      final MergeList list = controller.getSelection();
      final GRObject grobj = list.firstObject();
      final int count = list.size();
      // Exactly one of these must hold: a single cell range, or a selected graphic object. The
      // check fails on more than one range, on nothing selected, and on a range and an object
      // together.
      if (count > 1 || ((count == 0) == (grobj == null))) {
        throw new F1Exception((short) 14);
      }
    }
  }

  /**
   * Copy the current selection onto the clipboard.
   *
   * @param controller Controller, that initiated the operation
   * @throws F1Exception If any exceptions occur (book is locked, selection invalid)
   */
  public static void copy2(Controller controller) throws F1Exception {
    // The whole copy runs under the class lock, so the shared clipboard book and refCount change
    // atomically with respect to cut, paste and lostOwnership.
    synchronized (lock) {
      final MergeList list;
      if (!controller.isEditing()) {
        final Book book = controller.getBook();
        list = controller.getSelection();

        book.checkRecalc();
        //No longer pasting objects previously cut and pasted
        BookImpl.cutSheet = null;
        validateSelection(controller);
        if (getClipboard() == null) {
          throw new F1Exception((short) 27);
        }
        final Book clipBook = getClipboardBook();
        try {
          clipBook.getLock();
          try {
            // This temporary reference keeps lostOwnership from clearing the book while it is
            // being refilled. The finally block removes it.
            refCount++; //don't clear the clipboard until finished copying from it

            // The shared clipboard book is reset on every copy, so it only ever holds the most
            // recent copy.
            clipBook.initBook();

            final SheetImpl destsheet = (SheetImpl) clipBook.getSheet(0);
            final GRObject graphic = list.firstObject();
            String textSelection;
            textSelection = "";

            if (graphic != null) {
              controller.copySelectedObjectsToSheet(destsheet);
            } else {
              destsheet.getViewState().getSelection().copyFrom(list);
              // Only the first range is copied; validateSelection has already ensured there is
              // exactly one.
              final Bounds bounds = list.get(0);
              final SheetImpl comparesheet = (SheetImpl) controller.getSheet();
              destsheet.copyRangeTo(bounds,
                      comparesheet,
                      bounds,
                      null,
                      (short) 0,
                      false,
                      (short) 7);
              textSelection = comparesheet.getCellText(bounds.firstRow, bounds.firstCol, bounds.lastRow, bounds.lastCol, false);
            }

            ClipboardData data = new ClipboardData(textSelection);
            // The new data acts as both content and owner. Replacing it triggers lostOwnership on
            // the previous owner, which drops that owner's reference.
            getClipboard().setContents(data, data);
            // This reference is kept after the finally block's decrement and is released in
            // lostOwnership. On success, refCount rises by a net 1.
            refCount++; //one reference stays until ownership is lost
          } finally {
            refCount--;
            clipBook.releaseLock();
          }
        } catch (F1Exception e) {
          // On failure the book is reset, so no partial copy is left behind to paste.
          clipBook.initBook();
          throw e;
        }
      } else {
        // During cell editing, only the editor's text goes to the clipboard. The workbook book is
        // not touched.
        controller.getCurCellEdit().copy(getClipboard());
      }
    }
  }

  /**
   * Cut the current selection from the active sheet onto the clipboard.
   *
   * @param controller Controller, that initiated the operation
   * @throws F1Exception Any exceptions that may occur during the function call
   */
  public static void cut2(Controller controller) throws F1Exception {
    synchronized (lock) {
      if (!controller.isEditing()) {
        validateSelection(controller);
        // The action is started before the copy and the clear, so both are recorded as one
        // operation.
        controller.getAction().applyToSelection((short) 7);
        // The lock is reentrant, so nesting copy2 inside this synchronized block is allowed.
        copy2(controller);
        controller.editClear((short) 3, (short) 0);
        //objects from the sheet will be pasted elsewhere -> get the data from the active sheet
        BookImpl.cutSheet = (SheetImpl) controller.getSheet();
      } else {
        controller.getCurCellEdit().cut(getClipboard());
      }
    }
  }

  /**
   * Lazily instantiate a common book for copying between workbooks
   *
   * @return Book
   */
  private static Book getClipboardBook() {
    if (clipboardBook == null) {
      clipboardBook = new BookImpl();
      clipboardBook.isClipboard = true;
    }
    return clipboardBook;
  }

  /**
   * Gets the clipboard to use.
   *
   * @return Clipboard
   */
  public static Clipboard getClipboard() {
    synchronized (lock) {
      if (clipboard == null) {
        // The system clipboard is tried only where the platform permits it. Any failure falls back
        // to a private in-process clipboard, so this never returns null.
        if (GuiPlatform.getInstance().allowsSystemClipboard()) {
          try {
            clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
          }
          catch (Throwable t) {
          }
        }
        if (clipboard == null) {
          clipboard = new Clipboard("com.f1j");
        }
      }
      return clipboard;
    }
  }

  /* Transferable methods */

  /**
   * @param flavor
   * @return
   * @see java.awt.datatransfer.Transferable#getTransferData
   */
  public Object getTransferData(DataFlavor flavor) throws IOException, UnsupportedFlavorException {
    // Flavor zero is the workbook flavor. It hands back this object itself, because the actual
    // data sits in the shared clipboard book.
    if (flavor.equals(getTransferDataFlavors()[0])) {
      return this;
    }
    return super.getTransferData(flavor);
  }

  /**
   * @return
   */
  public DataFlavor[] getTransferDataFlavors() {
    synchronized (lock) {
      if (flavors == null) {
        final DataFlavor[] textflavors = super.getTransferDataFlavors();
        // The workbook flavor is placed first and the superclass string flavors follow it.
        // getTransferData relies on this order.
        flavors = new DataFlavor[textflavors.length + 1];
        System.arraycopy(textflavors, 0, flavors, 1, textflavors.length);
        flavors[0] = workbookFlavor;
      }
      return flavors;
    }
  }

  /**
   * Checks if there is data in the clipboard that can be pasted
   *
   * @param controller Controller
   * @return TRUE if there is data on the clipboard that can be pasted
   */
  public static boolean canPaste(Controller controller) {
    Clipboard clipboard = getClipboard();
    Transferable t = clipboard.getContents(controller);
    if (t != null) {
      boolean valid = t.isDataFlavorSupported(DataFlavor.stringFlavor);
      if (controller.isEditing()) {
        return valid;
      } else if (t.isDataFlavorSupported(workbookFlavor)) {
        // Workbook data can be pasted when the book holds objects or when the target is a single
        // range.
        return canPasteObjects(controller);
      } else {
        // Plain text can only be pasted into a single-range selection.
        return valid && controller.getSelection().size() == 1;
      }
    } else {
      return false;
    }
  }

  /**
   * Determines whether the clipboard contains workbook data which can be pasted onto the sheet of the controller.
   *
   * @param controller Controller
   * @return TRUE if the clipboard data can be pasted
   */
  public static boolean canPasteObjects(Controller controller) {
    try {
      Transferable t = getClipboard().getContents(controller);
      if (t != null && t.isDataFlavorSupported(workbookFlavor)) {
        final ClipboardData data = (ClipboardData) t.getTransferData(workbookFlavor);
        // clipboardBook is used without lazy creation. If no copy has happened yet it is null, and
        // the broad catch turns that into false.
        clipboardBook.getLock();
        try {
          return !controller.isEditing()
                  && (clipboardBook.getSheet(0).getFirstGRObject() != null || controller.getSelection().size() == 1);
        } finally {
          clipboardBook.releaseLock();
        }
      }
    } catch (Throwable t) {
    }
    return false;
  }

  /**
   * @param flavor
   * @return
   * @see java.awt.datatransfer.Transferable#isDataFlavorSupported
   */
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    final DataFlavor[] flavors = getTransferDataFlavors();
    for (int i = 0; i < flavors.length; i++) {
      if (flavors[i].equals(flavor)) {
        return true;
      }
    }
    return false;
  }

  /* ClipboardOwner methods */

  /**
   * @param clipboard
   * @param t
   * @see java.awt.datatransfer.ClipboardOwner#lostOwnership
   */
  public void lostOwnership(Clipboard clipboard, Transferable t) {
    synchronized (lock) {
      clipboardBook.getLock();
      try {
        // Each lost ownership gives up one reference. The book is cleared only when no copy is in
        // progress and no content still points at it.
        refCount--;
        if (refCount == 0) { //no references left, clear the data
          clipboardBook.clear();
        }
      } finally {
        clipboardBook.releaseLock();
      }
    }
  }

  /**
   * Paste the clipboard.
   *
   * @param command Command paste
   * @param controller Controller, that initiated the operation
   * @throws F1Exception Any exceptions that may occur during the function call
   */
  public static void paste2(short command, Controller controller) throws F1Exception {
    try {
      View view = controller.getSSView();

      if (controller.isEditing()) {
        controller.getCurCellEdit().paste(getClipboard());
      } else {

        synchronized (lock) {
          // Command 7 accepts text or workbook data. Every other command requires workbook data.
          if (command == 7 ? !canPaste(controller) : !canPasteObjects(controller)) {
            throw new F1Exception((short) 15);
          }
          Transferable t = getClipboard().getContents(controller);
          if (t != null) {
            RangeList selection = controller.getSelection();
            if (t.isDataFlavorSupported(workbookFlavor)) {
              final ClipboardData data = (ClipboardData) t.getTransferData(workbookFlavor);
              SheetImpl sheet2 = clipboardBook.sheets[0];
              RangeList source = sheet2.getViewState().getSelection();
              // Graphic objects are pasted first. The range copy is used only when no objects were
              // taken.
              if (!controller.copyAllObjectsFromSheet(sheet2)) {
                if (selection.size() == 1) {
                  clipboardBook.getLock();
                  try {
                    view.getSheet().copyRangeTo(selection.get(0),
                            sheet2,
                            source.get(0),
                            BookImpl.cutSheet,
                            (short) 7,
                            true,
                            command);
                  } finally {
                    clipboardBook.releaseLock();
                  }
                } else {
                  throw new F1Exception((short) 14);
                }
              }
              // A cut can be pasted only once as a move. Later pastes act as copies.
              BookImpl.cutSheet = null;
            } else if (t.isDataFlavorSupported(DataFlavor.stringFlavor)) {
              final String data = (String) t.getTransferData(DataFlavor.stringFlavor);
              // Text is imported at the active cell, and the range grows to fit the data. The
              // resulting block is then selected, with the anchor and active cell at its top-left
              // corner.
              final RangeRef range = new RangeRef(view.getActiveRow(), view.getActiveCol());

              final SheetImpl sheet = (SheetImpl) view.getSheet();
              // Command 2 switches the import into its alternate mode.
              sheet.importText(data, range, command == 2);

              view.getSelection().select(range.getRow1(),
                      range.getCol1(),
                      range.getRow2(),
                      range.getCol2(),
                      range.getRow1(),
                      range.getCol1(),
                      range.getRow1(), range.getCol1());
            }
          } else {
            throw new F1Exception((short) 15);
          }
        }
      }
    } catch (UnsupportedFlavorException e) {
      throw new F1Exception((short) 15);
    }
    catch (IOException e) {
      throw new F1Exception((short) 15);
    }
  }

  /**
   * Set the clipboard to use.
   */
  public static void setClipboard(Clipboard clipboard) {
    synchronized (lock) {
      ClipboardData.clipboard = clipboard;
    }
  }

}
