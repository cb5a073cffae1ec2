/*
 * Hosts one spreadsheet book in a Swing internal frame and turns the designer's numbered menu,
 * toolbar and popup commands into operations on that book. executeCommand and actionPerformed run
 * commands while holding the book lock. Changes call scheduleUpdate, and run() then rebuilds a
 * cache of selection, protection, font and data-source flags. updateItem reads that cache to
 * enable, check and relabel items. The view listener puts the book in the static modifiedReports
 * table on every update, so setClosed can offer to save before the last window on a book closes.
 * Prompts and file dialogs release every lock hold and restore the same depth when they return.
 */
package com.f1j.swing.designer;

import com.f1j.awt.Adapter;
import com.f1j.awt.ClipboardData;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.grid.mvc.Model;
import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.Controller;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.HTMLWriter;
import com.f1j.spreadsheet.ReadResults;
import com.f1j.spreadsheet.SheetImpl;
import com.f1j.spreadsheet.View;
import com.f1j.spreadsheet.WriteParams;
import com.f1j.spreadsheet.RefFormatter;
import com.f1j.spreadsheet.BookViewInfo;
import com.f1j.spreadsheet.SheetSettings;
import com.f1j.spreadsheet.MergeList;
import com.f1j.spreadsheet.SheetSettings2;
import com.f1j.spreadsheet.ViewUndoAction;
import com.f1j.spreadsheet.SelectionWriter;
import com.f1j.spreadsheet.RangeList;
import com.f1j.spreadsheet.Bounds;
import com.f1j.spreadsheet.NullBookListener;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JBook;
import com.f1j.swing.OptionPane;
import com.f1j.swing.spreadsheet.ProtectSheetDlg;
import com.f1j.swing.spreadsheet.DataPipesDialog;
import com.f1j.swing.spreadsheet.CallbackRunDialog;
import com.f1j.swing.spreadsheet.DataQueryWizard;
import com.f1j.swing.tools.ROPFileWriter;
import com.f1j.swing.tools.ExtensionFileFilter;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.MenuHandler;
import com.f1j.swing.tools.FormPanel;
import com.f1j.swing.tools.ImageLoader;
import com.f1j.swing.tools.KeyMap;
import com.f1j.swing.tools.PopupPanel;
import com.f1j.swing.tools.ActionButtonGroup;
import com.f1j.swing.tools.ToolbarComboBox;
import com.f1j.swing.tools.MenuItemState;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Format;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.RemoteReportClient;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.LocalizedText;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Internal frame that hosts one JBook in the designer. It runs menu and toolbar commands on the
 * book (executeCommand) and keeps a cache of selection state that updateItem reads to enable menu
 * items. It also records unsaved reports in the shared modifiedReports table. Book access is
 * bracketed by lockBook/unlockBook. Modal prompts and file dialogs are shown with the lock
 * unwound, then rewound to the same depth.
 */
public class BookInternalFrame
    extends JInternalFrame
    implements Constants, MenuHandler, ActionListener, PopupMenuListener, InternalFrameListener, Runnable {
  /**
   * Creates a frame that shows the given book, or a new book when none is given.
   */
  public BookInternalFrame(Designer designer2, JBook book2, ReadResults readResults2, WriteParams writeParams2,
          String fileName2) {
    // Empty title. In the standard JInternalFrame constructor the four flags make the frame
    // resizable, closable, maximizable and iconifiable.
    super("", true, true, true, true);
    designer = designer2;
    resources = designer2.resources;
    buffer = new BaseFormat();

    // The close button does nothing by itself. internalFrameClosing calls setClosed, where the
    // save prompt can veto the close by throwing PropertyVetoException.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addInternalFrameListener(this);

    book = book2;
    // With no book given, a fresh JBook is created in the designer's group. book2 stays null, and
    // that also triggers the unregisterReport call further down.
    if (book == null)
      book = new JBook(null, designer.getGroup());

    readResults = readResults2;

    // Callers may pass null, in which case the read results come from the book itself. saveBook
    // later reads them for the read-only and password tests.
    if (readResults == null)
      readResults = book.getBook().getReadResults();

    writeParams = writeParams2;
    // no write params provided
    if (writeParams2 == null) {
      // If WriteParams construction throws F1Exception, the exception is ignored and writeParams
      // keeps the null it was given.
      try {
        writeParams = new WriteParams(readResults, fileName2, false);
      } catch (F1Exception ex) {
      }
    }

    password = fileName2;

    // Set the icon
    BookImpl bookImpl = getBookImpl();
    int iconId = 21;

    // reportMode is assigned only here. A report frame starts with its BookImpl removed from
    // modifiedReports, so opening a report does not count as an unsaved change.
    if (reportMode = bookImpl.isReportInfo()) {
      // icon for reports
      iconId = 22;
      unregisterReport();
    }
    setFrameIcon(ImageLoader.getIcon(resources, iconId));

    // The rename and the listener registration touch the book model, so they run under the lock.
    // The finally releases exactly the one hold taken here.
    lockBook();

    try {
      // replace the default book name with a numbered one
      if (bookImpl.getName().equalsIgnoreCase("Workbook"))
      {
        // The number comes from the designer's window counter and is put into string resource 3 of
        // the book's group. If that formatting yields an empty string, the bare number becomes the
        // name.
        String number = Integer.toString(designer.nextWindowNumber());
        String name = com.f1j.stdgui.pvt.Resources.getResources(bookImpl.getGroup()).format(3, number);
        // the template is hidden: the number the template takes is the name
        bookImpl.setName(name.length() == 0 ? number : name);
      }

      // A newly created book starts clean. Any entry already keyed on this BookImpl is dropped.
      if (book2 == null) {
        unregisterReport();
      }

      // These two registrations are undone under the lock in both disposeWindow and setClosed.
      // Those methods must stay in step with this pairing, or the designer keeps receiving events
      // from a destroyed book.
      getView().addViewListener(viewListener);
      getController().addListener(designer);
    } finally {
      unlockBook();
    }

    // The JBook is the whole content of the frame. Both teardown paths remove it before calling
    // destroy.
    getContentPane().add(book);

  }

  /**
   * Format and fill operations apply their results through this writer for the current selection.
   */
  SelectionWriter getAction() {
    return getController().getAction();
  }

  /**
   * Receives popup events that are not menu commands. Number-format menu items from addPopupItems
   * use their visible text as the action command. Palette panels built in showToggleMenu send an
   * escape character followed by 427 or 428.
   */
  public void actionPerformed(ActionEvent e) {
    Object source = e.getSource();
    String command = e.getActionCommand();
    // popup commands start with an escape character followed by the command id
    int commandId = (command.charAt(0) == '\u001b') ? Integer.parseInt(
        command.substring(1)
            ) : -1;
    lockBook();

    try {
      // Built fresh from the current selection, so any attribute set on it describes a change
      // relative to the selected cells.
      CellFormat cf = newCellFormat();
      switch (commandId) {
        case -1:
          // The text of the clicked item was produced by FormatOptions.formatTo in addPopupItems
          // and is parsed back here as a local value format. The undo label is text resource 441
          // rather than a command name.
          cf.setValueFormatLocal(command);
          createUndoRecordForText(335544327, getString(441));
          cf.setCellFormats(getAction());
          break;
        case 427: {
          int color = ((ActionButtonGroup) source).getColor();
          // While a cell is being edited, the controller has an edit format. The color then goes
          // only to that format, with no undo record and no write to the cells.
          Format f = getView().getController().getEditFormat();
          if (f == null) {
            f = cf;
          }

          f.setFontColorIndex(color); // getColor gives the palette index

          // The two are equal only when no edit session was active. In that case an undo record is
          // made before the cells are rewritten.
          if (f == cf) {
            createUndoRecord(335544327, commandId);
            cf.setCellFormats(getAction());
          } else {
            getView().getController().setEditFormat(f);
          }

          break;
        }
        case 428: {
          ActionButtonGroup group = (ActionButtonGroup) source;
          // Index 0 of the group sets the pattern to 0. Any other index stores the chosen color as
          // the pattern foreground.
          if (group.getSelectedIndex() == 0) {
            cf.setPattern((short) 0);
          } else {
            int color = group.getColor();

            // If the pattern attribute (13) is undefined or set to 0, pattern 1 is set first, so
            // the foreground color is stored together with a non-zero pattern.
            if (cf.isUndefined((short) 13) || cf.getPattern() == 0) {
              cf.setPattern((short) 1);
            }

            cf.setPatternFGIndex(color);
          }

          createUndoRecord(335544327, commandId);
          cf.setCellFormats(getAction());
          break;
        }
      }
    } catch (Throwable t) {
      // showError releases every lock hold while its dialog is up and then restores them, so the
      // finally below still releases the hold taken at the start of this method.
      showError(t);
    } finally {
      unlockBook();
    }

    // The palette popup is hidden through the panel's parent after the lock is released. This also
    // happens when the command failed.
    if (source instanceof ActionButtonGroup) {
      ActionButtonGroup group = (ActionButtonGroup) source;
      group.getParent().setVisible(false);
    }
  }

  int getActiveCol() {
    return getView().getActiveCol();
  }

  int getActiveRow() {
    return getView().getActiveRow();
  }

  /**
   * Puts this report in the modifiedReports table.
   */
  void markReport() {
    // Only the presence of the key matters. isReportRegistered tests get() against null, and the
    // stored Boolean value is never read.
    modifiedReports.put(getBookImpl(), Boolean.TRUE);
  }

  public void forwardCommand(int commandId) {
  }

  /**
   * Sounded before every prompt and error dialog in this class.
   */
  void beep3() {
    Toolkit.getDefaultToolkit().beep();
  }

  BookImpl getBookImpl() {
    return (BookImpl) getView().getBook();
  }

  BookModel getBookModel() {
    return book.getBookModel();
  }

  String getBookName() {
    return getBookImpl().getName();
  }

  BookViewInfo getBookViewInfo2() {
    return getView().getBookViewInfo();
  }

  /**
   * Stops counting at two, so a large selection costs only two steps. For example, with five
   * objects selected the loop runs twice, cnt is 2, and the result is true. With one object the
   * result is false.
   */
  boolean hasMultipleObjects() {
    GRObject obj = getSelectionModel().firstObject();
    int cnt = 0;

    while ((obj != null) && (cnt < 2)) {
      cnt++;
      obj = getSelectionModel().nextObject();
    }

    if (cnt < 2) {
      return false;
    }

    return true;
  }

  /**
   * Scans the whole object selection for type 0, the type that groupObjects passes to addGRObject.
   * The result is false for an empty selection.
   */
  boolean hasGraphicObject() {
    GRObject obj = getSelectionModel().firstObject();

    while (obj != null) {
      if (obj.getType() == 0) {
        return true;
      }

      obj = getSelectionModel().nextObject();
    }

    return false;
  }

  /**
   * Each call builds a new snapshot, so two calls do not share attribute changes.
   */
  CellFormat newCellFormat() {
    return new CellFormat(getAction());
  }

  /**
   * Returns the single buffer this frame owns, emptied. Callers must finish with its text before
   * the next call. addPopupItems, for instance, takes toString for each item before looping.
   */
  BaseFormat getScratchBuffer() {
    buffer.clear();
    return buffer;
  }

  /**
   * Fails with error 14 for zero ranges as well as for two or more.
   */
  void requireSingleSelection() throws F1Exception {
    int count = getSelectionCount();

    if (count != 1) {
      throwError((short) 14);
    }
  }

  /**
   * Checks protection on the selected sheet through the controller and fails with error 29.
   */
  void requireUnprotected() throws F1Exception {
    if (getController().isSelectedSheetProtected()) {
      throwError((short) 29);
    }
  }

  /**
   * The protection check comes first, so a protected sheet is not changed at all, objects
   * included.
   */
  void applyCellOperation(short operation) throws F1Exception {
    requireUnprotected();

    // Delete the objects
    if (operation == 3) {
      GRObject obj = null;

      // The loop ends only once the selection reports no first object. Removing an object from the
      // sheet must therefore also take it out of the selection.
      while ((obj = getSelectionModel().firstObject()) != null) {
        getSheetImpl().removeGRObject(obj);
      }
    }

    // The selection count is read again on every pass. Each selected range gets the same operation
    // code.
    for (int i = 0; i < getSelectionCount(); i++) {
      getAction().applyCellRangeFormat(getSelectedRange(i), false, (short) 6, operation, true);
    }
  }

  /**
   * Unregister this report from the modifiedReports.
   * Can be called safely anytime from outside.
   */
  void unregisterReport() {
    // isReportRegistered flushes pending modification events first. A change still in the queue is
    // therefore recorded and then removed, instead of being recorded after this call.
    if (isReportRegistered()) {
      modifiedReports.remove(getBookImpl());
    }
  }

  void hidePopup() {
    // The null check lets this be called when no popup is open. popupMenuWillBecomeInvisible
    // likewise does nothing once the field is null.
    if (popupMenu != null) {
      popupMenu.setVisible(false);
      popupMenu = null;
    }
  }

  /**
   * Any Throwable, including the PropertyVetoException setClosed throws when the user cancels the
   * save prompt or the save fails, turns into false and leaves the frame open.
   */
  boolean tryClose() {
    try {
      setClosed(true);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  Controller getController() {
    return getView().getController();
  }

  private void exportRop() {
    FileChooser saveDialog = new FileChooser(resources, null, true);
    ExtensionFileFilter ropFilter = new ExtensionFileFilter("rop", getString(710));

    saveDialog.setDialogTitle(resources.getString(728));
    saveDialog.invalidate();

    // Directory precedence: the designer's last directory, then the default file location from
    // settings. If neither is set, null goes to the chooser.
    File dir = null;
    if (designer.lastDirectory != null) {
      dir = designer.lastDirectory;
    } else if (Designer.getSettings().getDefaultFileLocation() != null) {
      dir = new File(Designer.getSettings().getDefaultFileLocation());
    }
    saveDialog.setCurrentDirectory(dir);

    saveDialog.addFilter( ropFilter);
    saveDialog.setFileFilter(ropFilter);
    // The suggestion drops the directory and the last extension. For example,
    // /reports/sales.v2.xls becomes sales.v2.
    String suggestedName = new File(getBookName()).getName();
    if (suggestedName.lastIndexOf(".") > -1) {
      suggestedName = suggestedName.substring(0,
          suggestedName.lastIndexOf("."));
    }
    saveDialog.setSuggestedFile(new File(suggestedName));
    saveDialog.rescanCurrentDirectory();

    int result = saveDialog.showSaveDialog(this);

    File outFile = null;
    if (result == JFileChooser.APPROVE_OPTION) {
      outFile = saveDialog.getChosenFile();
      if (outFile != null) {
        try {
          ROPFileWriter ropWriter = new ROPFileWriter( new FileWriter(outFile) );

          //-------- count number of parameters to the defined name collection
          int paramCount = 0;
          // Defined names are visited by 1-based index, from 1 through count inclusive, in both
          // loops.
          int count = book.getDefinedNameCount();
          for (int i=1; i<=count; ++i) {
            if (book.isParameter(i)) {
              ++paramCount;
            }
          }
          paramCount++; // increase by one for localization lcid

          // The count handed to startROPFile must equal the number of writeParam calls that
          // follow. For example, three parameter names give 4: the locale entry plus three.
          ropWriter.startROPFile(paramCount);

          // -- first, dump the localization lcid
          Group g = book.getBook().getGroup();
          // The group's UI locale is written as decimal text with type 2. This entry also passes a
          // trailing true flag that the parameter entries do not.
          ropWriter.writeParam( "AC_JDRV_LCID_UI", Integer.toString( g.getUILocale() ), (short) 2, g, true );

          // -- then, dump the real parameters
          for (int i=1; i<=count; ++i) {
            if (book.isParameter(i)) {
              // Each parameter is written under its defined name, with the local text of that name
              // as its value and its parameter type.
              ropWriter.writeParam(  book.getDefinedName(i),
                  book.getDefinedNameLocal( book.getDefinedName(i) ),
                  book.getParameterType(i),
                  g);
            }
          }

          ropWriter.endROPFile();
        }
        catch (Exception ex) {
          // Any failure while writing is reported with resource 38 formatted with the chosen file
          // name. outFile cannot be null inside this branch.
          designer.showError( resources.format( 38, outFile.getName() ),
              ex);
        }
      }
    }
  }

  /**
   * The undo label is the command's name taken from resources, so the undo list shows the same
   * wording as the menu.
   */
  protected ViewUndoAction createUndoRecord(int action, int cmd) throws F1Exception {
    return createUndoRecordForText(action, resources.getCommandName(cmd));
  }

  /**
   * Makes a record only while the designer is active. Otherwise it returns null without recording
   * anything.
   */
  ViewUndoAction createUndoRecordForObject(int action, int cmd, GRObject obj) throws F1Exception {
    ViewUndoAction undo = null;

    if (designer.isActive()) {
      undo = new ViewUndoAction(getController(), action, obj, resources.getCommandName(cmd));
      designer.handle(undo);
    }

    return undo;
  }

  /**
   * Returns null when the designer is not active. Callers such as commands 275, 288, 289 and 290
   * pass that null on unchanged to the book operation.
   */
  ViewUndoAction createUndoRecordForText(int action, String text) throws F1Exception {
    ViewUndoAction undo = null;

    if (designer.isActive()) {
      undo = new ViewUndoAction(getController(), null, null, action, text);
      designer.handle(undo);
    }

    return undo;
  }

  /**
   * Requires popupMenu to be set, as showToggleMenu does first. Each non-hidden value format of
   * the given type becomes an item whose text is the format rendered with the group's locale.
   * Clicking an item reaches actionPerformed with that text as the command.
   */
  void addPopupItems(int dateType) {
    int count = getBookImpl().getValueFormatCount();

    for (int i = 0; i < count; i++) {
      FormatOptions of = getBookImpl().getValueFormatAt(i);

      if (!of.isHidden() && (of.getType() == dateType)) {
        BaseFormat b = getScratchBuffer();
        Group group = getBookImpl().getGroup();

        of.formatTo(group, group.getBasicLocaleInfo(), b);

        JMenuItem item = new JMenuItem(b.toString());

        item.addActionListener(this);
        popupMenu.add(item);
      }
    }
  }

  /**
   * Toggles a split. With no split, it places one at the selection's top-left cell relative to the
   * first visible cell. For example, top row 10, left column 2 and a selection starting at row 15,
   * column 4 give a row split of 5 from 10 and a column split of 2 from 2.
   */
  void restoreView() throws F1Exception {
    Bounds u = getSelectedRange(0);
    int reqRow = u.firstRow;
    int reqCol = u.firstCol;
    int viewRow = getView().getTopRow();
    int viewCol = getView().getLeftCol();
    // The selection spans every column (whole rows) or every row (whole columns).
    boolean fullColRange = u.isEntireRows();
    boolean fullRowRange = u.isEntireCols();

    SheetSettings vi = getSheetViewInfo2();

    if ((vi.getSplitColCount() == 0) && (vi.getSplitRowCount() == 0)) {
      // Whole-row or whole-column selections, and selections above or left of the visible area,
      // are rejected with error 35, because they would need a negative or undefined split count.
      if (fullColRange || fullRowRange || (reqRow < viewRow) || (reqCol < viewCol)) {
        throwError((short) 35);
      } else {
        vi.setSplitRowStart(viewRow);

        vi.setSplitRowCount(reqRow - viewRow);

        vi.setSplitColStart(viewCol);

        vi.setSplitColCount(reqCol - viewCol);
      }
    } else {
      // With any split present, both counts go to 0. updateItem uses the same test on command 332
      // to choose the menu text.
      vi.setSplitColCount(0);

      vi.setSplitRowCount(0);
    }
  }

  public int getCommandStatus(int commandId) {
    return 0;
  }

  /**
   * Returns null when the book does not allow deletion. Otherwise the set depends on
   * objectSelected, as cached by the last run().
   */
  public KeyMap getActiveKeyBindings() {
    if (book.isAllowDelete()) {
      if (objectSelected) {
        return designer.tertiaryKeys;
      }

      return designer.secondaryKeys;
    }

    return null;
  }

  /**
   * Every lock hold is released while the file dialog is modal. Any Throwable from the dialog
   * yields null, and the lock depth is restored in both cases.
   */
  String chooseOpenPath() {
    String path = null;
    int count = unwindBookLock();

    try {
      File file = designer.showFileDialog(true);
      if (file != null) {
        path = file.getPath();
      }
    } catch (Throwable t) {
    }

    rewindLock(count);
    return path;
  }

  /**
   * Adds one hold on the book's lock and records its group. Every call must be matched by
   * unlockBook.
   */
  void lockBook() {
    book.getLock();
    lockGroup = book.getBook().getGroup();
  }

  /**
   * Works in two passes. The first counts the selected objects. The second walks the sheet's
   * objects in sheet order, keeps those found in the selection, and stops once the array is full.
   */
  private GRObject[] getSelectedObjects() {
    GRObject obj = getSelectionModel().firstObject();
    int count = 0;

    while (obj != null) {
      count++;
      obj = getSelectionModel().nextObject();
    }

    GRObject[] result = new GRObject[count];
    count = 0;

    // keep the selected objects in sheet order
    obj = getSheetImpl().getFirstGRObject();

    // For example, sheet order A, B, C, D with D and B selected gives {B, D}.
    while ((obj != null) && (count < result.length)) {
      GRObject o = getSelectionModel().firstObject();

      while (o != null) {
        if (obj == o) {
          result[count++] = o;
          break;
        }

        o = getSelectionModel().nextObject();
      }

      obj = obj.getNextObject();
    }

    return result;
  }

  String getString(int id) {
    return resources.getString(id);
  }

  /**
   * Requires at least two selected objects. With fewer, nothing happens and no error is raised.
   */
  void groupObjects(int commandId) throws F1Exception {
    if (hasMultipleObjects()) {
      requireUnprotected();

      GRObject[] objects = getSelectedObjects();
      // The new object is created with zero position and size. Members are added from the last
      // array entry back to the first.
      GRObject obj = getSheetImpl().addGRObject((short) 0, 0.0, 0.0, 0.0, 0.0);

      int count = objects.length - 1;

      while (count >= 0) {
        obj.addObject(objects[count]);
        count--;
      }

      // The undo record is made after the group exists and selection has moved to it, and it
      // receives the group object itself.
      getSelectionModel().selectObject(obj);
      this.createUndoRecordForObject(33554459, commandId, obj);
    }
  }

  /**
   * Stores whether this frame is maximized as the designer setting, then gives keyboard focus to
   * the book.
   */
  public void internalFrameActivated(InternalFrameEvent e) {
    Designer.getSettings().setChildMax(isMaximum());
    designer.requestRun();
    requestFocus();
    focusBook();
  }

  public void internalFrameClosed(InternalFrameEvent e) {
  }

  /**
   * The close button arrives here. A veto or any other Throwable is ignored, so the frame simply
   * stays open.
   */
  public void internalFrameClosing(InternalFrameEvent e) {
    try {
      setClosed(true);
    } catch (Throwable t) {
    }
  }

  public void internalFrameDeactivated(InternalFrameEvent e) {
    // Disposes the designer's child windows, including dialogs that openDialogWithRefresh and
    // openDialogOfClass register.
    designer.disposeChildWindows();
  }

  public void internalFrameDeiconified(InternalFrameEvent e) {
  }

  /**
   * Selects the designer's frame at index 0. Nothing happens when the designer reports no frames,
   * and any exception from the selection is ignored.
   */
  public void internalFrameIconified(InternalFrameEvent e) {
    try {
      if (designer.getFrameCount() <= 0) {
        return;
      }

      JInternalFrame fallback = designer.getInternalFrame(0);

      fallback.setSelected(true);
    } catch (Throwable t) {
    }
  }

  public void internalFrameOpened(InternalFrameEvent e) {
  }

  /**
   * Flushing can fire onBeginUpdate on viewListener, which calls markReport. The answer therefore
   * includes changes that were still queued.
   */
  boolean isReportRegistered() {
    // Send the SheetModified events before checking up if we are to unregister the report
    getView().flushModifiedEvents();
    // check if this sample has been modified since last save
    if (modifiedReports.get(getBookImpl()) == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * paint raises the painting flag around super.paint, so opacity queries made during this frame's
   * own paint pass get false.
   */
  public boolean isOpaque() {
    if (painting) {
      return false;
    }

    return true;
  }

  /**
   * True only for a single range where findBreak, given the first row or first column, returns
   * that same index. Command 291 then removes breaks instead of adding them, and updateItem uses
   * it to pick the menu text.
   */
  boolean isAtPageBreak() {
    if (getSelectionCount()
        == 1) {
      SheetSettings2 settings = getPageSettings();
      Bounds u = getSelectedRange(0);

      int startRow = u.firstRow;

      int startCol = u.firstCol;

      // True when either lookup returns exactly the range's first row or first column. Command 291
      // then removes the breaks at the active cell instead of inserting them.
      int endRow = settings.getRowBreaks().findAtOrAfter(startRow);

      int endCol = settings.getColBreaks().findAtOrAfter(startCol);

      if ((startCol == endCol) || (startRow == endRow)) {
        return true;
      }
    }

    return false;
  }

  JBook getJBook() {
    return book;
  }

  /**
   * Tears the frame down without the save prompt. closing is set before dispose, so any setClosed
   * call made afterwards returns at once.
   */
  public void disposeWindow() {
    // Computed before the book is destroyed. It is true when the first JBook on this book has no
    // next one, and only then is the shared modifiedReports entry removed.
    boolean lastWindow = book.getFirstJBook().getNextJBook() == null;

    try {
      setClosable(true);
      closing = true;
      dispose();
      lockBook();

      try {
        getView().removeViewListener(viewListener);
        getController().removeListener(designer);
      } finally {
        unlockBook();
      }

      removeInternalFrameListener(this);
      designer.removeDocumentFrame(this);
    } finally {
      if (lastWindow) {
        unregisterReport();
      }

      // Runs even if listener removal throws, so the JBook is detached and destroyed. From here on
      // book is null, and only code that checks for null, such as unlockBook and onChildEvent, can
      // run.
      getContentPane().remove(book);
      book.destroy();
      book = null;
      viewListener = null;
    }
  }

  // Designer part
  public boolean executeCommand(int commandId, int index, Component source) {
    // One lock hold covers the whole switch. A command that shows a prompt or file dialog unwinds
    // and rewinds it internally.
    lockBook();

    // Stays true when a handled command fails and its error is shown. Only unknown ids reach the
    // default branch, which sets false and skips scheduleUpdate.
    boolean result = true;
    try {
      switch (commandId) {
        case 245: {
          tryClose();
          break;
        }

        case 246: {
          // saveBook returns 0 to ask again, for a name clash or a same-name password save, so
          // this loop reopens the dialog until the result is 1 or -1.
          while (saveBook(false) == 0) {
          }

          break;
        }

        case 247: {
          while (saveBook(true) == 0) {
          }

          break;
        }

        // The dialog class is resolved on first use and stored in a static field. Every later
        // frame reuses it, and classForName turns a missing class into NoClassDefFoundError.
        case 248: {
          openDialogOfClass((pageSetupDlgType != null)
              ? pageSetupDlgType : (pageSetupDlgType = classForName("com.f1j.swing.spreadsheet.PageSetupDlg")));
          break;
        }

        case 250: {
          createUndoRecord(536870912, commandId); // the print area is a name: the whole book
          // Each non-empty selected range becomes an absolute reference, with columns from
          // RefFormatter and 1-based rows from row + 1. A range from row 0 to row 4 gives
          // $<col>$1:$<col>$5.
          BaseFormat range = getScratchBuffer();

          for (int i = 0; i < getSelectionModel().size(); i++) {
            Bounds u = getSelectedRange(i);

            if (!u.isEmpty()) {
              // Commas go only between entries. If every range is empty, the empty string goes to
              // setPrintArea.
              if (range.length > 0) {
                range.ensureCapacity(1);
                range.chars[range.length++] = ',';
              }

              int row = u.firstRow;
              int col = u.firstCol;

              range.ensureCapacity(1);
              range.chars[range.length++] = '$';

              RefFormatter.append(col, range);

              range.ensureCapacity(1);
              range.chars[range.length++] = '$';

              range.appendInt(row + 1);

              range.ensureCapacity(1);
              range.chars[range.length++] = ':';

              row = u.lastRow;
              col = u.lastCol;

              range.ensureCapacity(1);
              range.chars[range.length++] = '$';

              RefFormatter.append(col, range);

              range.ensureCapacity(1);
              range.chars[range.length++] = '$';

              range.appendInt(row + 1);
            }
          }

          book.setPrintArea(range.toString());
          break;
        }

        case 251: {
          createUndoRecord(536870912, commandId);
          // null clears the print area. Command 254 does the same for print titles.
          book.setPrintArea(null);
          break;
        }

        case 253: {
          createUndoRecord(536870912, commandId);
          BaseFormat range = getScratchBuffer();

          for (int i = 0; i < getSelectionModel().size(); i++) {
            Bounds u = getSelectedRange(i);
            boolean isFullCol = u.isEntireCols();

            boolean isFullRow = u.isEntireRows();

            // only whole rows or whole columns, not both
            if (((isFullRow == true) || (isFullCol == true)) && (isFullRow != isFullCol)) {
              if (range.length > 0) {
                range.ensureCapacity(1);
                range.chars[range.length++] = ',';
              }

              int row = u.firstRow;
              int col = u.firstCol;

              range.ensureCapacity(1);
              range.chars[range.length++] = '$';

              RefFormatter.append(col, range);

              range.ensureCapacity(1);
              range.chars[range.length++] = '$';

              range.appendInt(row + 1);

              range.ensureCapacity(1);
              range.chars[range.length++] = ':';

              row = u.lastRow;
              col = u.lastCol;

              range.ensureCapacity(1);
              range.chars[range.length++] = '$';

              RefFormatter.append(col, range);

              range.ensureCapacity(1);
              range.chars[range.length++] = '$';

              range.appendInt(row + 1);
            }
          }

          book.setPrintTitles(range.toString());
          break;
        }

        case 254: {
          createUndoRecord(536870912, commandId);
          book.setPrintTitles(null);
          break;
        }

        case 256: {
          // Command 419 calls the same method with false.
          getBookModel().filePrint(true);
          break;
        }

        case 260: {
          // The record is made before the cut, so it holds the cells as they were. Copy (261)
          // changes nothing in the book and makes no record.
          createUndoRecord(304087048, commandId);
          book.editCut();
          break;
        }

        case 261: {
          book.editCopy();
          break;
        }

        case 262: {
          createUndoRecord(37748745, commandId);
          book.editPaste();
          break;
        }

        case 263: {
          openDialogOfClass((pasteSpecialDlgType != null)
              ? pasteSpecialDlgType : (pasteSpecialDlgType = classForName("com.f1j.swing.spreadsheet.PasteSpecialDlg")));
          break;
        }

        case 264: {
          if (!getController().isFormatPaintMode()) {
            getController().startFormatPaint();
          } else {
            getController().cancelFormatPaint();
          }

          break;
        }

        case 265: {
          // Mode 1 becomes 0. Any other value, 0 included, becomes 1.
          getController().setPolyEditMode(
              (getController().getPolyEditMode() == 1)
                  ? (short) 0 : (short) 1);

          break;
        }

        case 266: {
          // Adds every object on the sheet to the selection. Nothing is added on a sheet with no
          // objects.
          for (GRObject obj = getSheetImpl().getFirstGRObject(); obj != null; obj = obj.getNextObject()) {
            getSelectionModel().addObject(obj);
          }

          break;
        }

        case 268: {
          createUndoRecord(335544330, commandId);
          getAction().fillSeries();
          break;
        }

        case 269: {
          createUndoRecord(335544331, commandId);
          getAction().fillSeriesColumns();
          break;
        }

        case 271: {
          createUndoRecord(335544326, commandId);
          // Operation 3 also removes every selected graphic object before the ranges are
          // processed. Operations 1 and 2 (272, 273) leave objects alone.
          applyCellOperation((short) 3);
          break;
        }

        case 272: {
          createUndoRecord(335544326, commandId);
          applyCellOperation((short) 1);
          break;
        }

        case 273: {
          createUndoRecord(335544326, commandId);
          applyCellOperation((short) 2);
          break;
        }

        case 274: {
          // With objects selected, delete them; otherwise show the delete dialog
          if (objectSelected) {
            // The undo label comes from command name 442, not from 274 itself.
            createUndoRecord(35651609, 442);
            applyCellOperation((short) 3);
          } else
          {
            openDialogOfClass((deleteDlgType != null) ? deleteDlgType : (deleteDlgType = classForName("com.f1j.swing.spreadsheet.DeleteDlg")));
          }

          break;
        }

        case 275: {
          // The dialog uses YES/NO only. Any other answer, or closing the dialog, leaves the
          // sheets in place.
          if (askConfirmWithType(getString(35), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            this.designer.attachUndoFrame(this);
            // The deletion's own record, of the whole book, lets undo bring the sheets back.
            ViewUndoAction undo = createUndoRecord(536870912, commandId);

            int[] rng = new int[2];
            getController().getSingleSheetSelection(rng);
            // rng holds the first and last selected sheets, so sheets 2 through 4 give a count of
            // 3.
            getBookImpl().deleteSheetsWith(rng[0], rng[1] - rng[0] + 1, undo);
          }

          break;
        }

        case 276: {
          openDialogOfClass((findDlgType != null) ? findDlgType : (findDlgType = classForName("com.f1j.swing.spreadsheet.FindDlg")));
          break;
        }

        case 277: {
          openDialogOfClass((replaceDlgType != null) ? replaceDlgType : (replaceDlgType = classForName("com.f1j.swing.spreadsheet.ReplaceDlg")));
          break;
        }

        case 278: {
          openDialogOfClass((gotoDlgType != null) ? gotoDlgType : (gotoDlgType = classForName("com.f1j.swing.spreadsheet.GotoDlg")));
          break;
        }

        case 279: {
          // Flips the visibility of the book's view info. updateItem shows the same value as the
          // check mark of 279.
          getBookViewInfo2().setVisible(!getBookViewInfo2().isVisible());
          break;
        }

        case 281: {
          // Each zoom command makes a record labelled with its own id. updateItem checks the item
          // whose percentage equals the sheet's cached zoom.
          createUndoRecord(1073741853, 281);
          getBookModel().setViewScale(25);
          break;
        }

        case 282: {
          createUndoRecord(1073741853, 282);
          getBookModel().setViewScale(50);
          break;
        }

        case 283: {
          createUndoRecord(1073741853, 283);
          getBookModel().setViewScale(75);
          break;
        }

        case 284: {
          createUndoRecord(1073741853, 284);
          getBookModel().setViewScale(100);
          break;
        }

        case 285: {
          createUndoRecord(1073741853, 285);
          getBookModel().setViewScale(200);
          break;
        }

        case 287: {
          openDialogOfClass((insertDlgType != null) ? insertDlgType
              : (insertDlgType = classForName("com.f1j.swing.spreadsheet.InsertDlg")));
          break;
        }

        case 288: {
          ViewUndoAction undo = createUndoRecord(71303181, commandId);

          // The modifier keys are read when the command runs: Ctrl+Shift gives 19, Ctrl alone 35,
          // and neither or Shift alone 3. Command 289 maps the same keys to 20, 36 and 4.
          Bounds u = getSelectedRange(0);
          getAction().insertRange(u.firstRow, u.firstCol, u.lastRow, u.lastCol,
              (short) ((book.getAdapter().isControlDown() ? book.getAdapter().isShiftDown() ? 19
                  : 35 : 3)), undo);
          break;
        }

        case 289: {
          ViewUndoAction undo = createUndoRecord(71303182, commandId);

          Bounds u = getSelectedRange(0);
          getAction().insertRange(u.firstRow, u.firstCol, u.lastRow, u.lastCol,
              (short) ((book.getAdapter().isControlDown() ? book.getAdapter().isShiftDown() ? 20
                  : 36 : 4)), undo);
          break;
        }

        case 290: {
          ViewUndoAction undo = createUndoRecord(536870927, commandId);

          int[] rng = new int[2];
          getController().getSingleSheetSelection(rng);
          // with Ctrl down, insert after the selected sheets
          getBookImpl().insertSheetsWith(book.getAdapter().isControlDown() ? rng[1] + 1 : rng[0], rng[1] - rng[0]
              + 1,
              undo);
          // The view then moves to the sheet at the first originally selected index.
          getView().setSheet(getBookImpl().getSheet(rng[0]));
          break;
        }

        case 291: {
          createUndoRecord(34603008, commandId); // the sheet's print settings, with the breaks
          SheetSettings2 settings = getPageSettings();

          if (isAtPageBreak()) {
            settings.getColBreaks().remove(getActiveCol());
            settings.getRowBreaks().remove(getActiveRow());
          } else {
            // A break is never inserted at row 0 or column 0. When the active cell is A1, the else
            // branch changes nothing.
            if (getActiveRow() > 0) {
              settings.getRowBreaks().insert(getActiveRow());
            }

            if (getActiveCol() > 0) {
              settings.getColBreaks().insert(getActiveCol());
            }
          }

          break;
        }

        case 292: {
          openDialogOfClass((definedNameDlgType != null)
              ? definedNameDlgType : (definedNameDlgType = classForName("com.f1j.swing.spreadsheet.DefinedNameDlg")));
          break;
        }

        case 293: {
          // toggleMode returns to mode 0 when the requested mode is already active. updateItem
          // checks the item whose mode equals the cached editMode.
          toggleMode((short) 5);
          break;
        }

        case 294: {
          toggleMode((short) 8);
          break;
        }

        case 296: {
          toggleMode((short) 4);
          break;
        }

        case 297: {
          toggleMode((short) 1);
          break;
        }

        case 298: {
          toggleMode((short) 3);
          break;
        }

        case 299: {
          toggleMode((short) 9);
          break;
        }

        case 300: {
          toggleMode((short) 2);
          break;
        }

        case 302: {
          toggleMode((short) 7);
          break;
        }

        case 303: {
          toggleMode((short) 102);
          break;
        }

        case 304: {
          toggleMode((short) 101);
          break;
        }

        case 305: {
          toggleMode((short) 104);
          break;
        }

        case 306: {
          toggleMode((short) 12);
          break;
        }

        case 307: {
          toggleMode((short) 6);
          break;
        }

        case 308: {
          toggleMode((short) 0);
          break;
        }

        case 310: {
          openDialogOfClass((formatCellsDlgType != null)
              ? formatCellsDlgType : (formatCellsDlgType = classForName("com.f1j.swing.spreadsheet.FormatCellsDlg")));
          break;
        }

        case 312: {
          openDialogOfClass((rowHeightDlgType != null)
              ? rowHeightDlgType : (rowHeightDlgType = classForName("com.f1j.swing.spreadsheet.RowHeightDlg")));
          break;
        }

        case 313: {
          createUndoRecord(83886082, commandId);
          applyRowColOp(true, true);
          break;
        }

        case 314: {
          createUndoRecord(83886082, commandId);
          applyRowColOp(true, false);
          break;
        }

        case 315: {
          openDialogOfClass((defRowHeightDlgType != null)
              ? defRowHeightDlgType : (defRowHeightDlgType = classForName("com.f1j.swing.spreadsheet.DefRowHeightDlg")));
          break;
        }

        case 317: {
          openDialogOfClass((colWidthDlgType != null)
              ? colWidthDlgType : (colWidthDlgType = classForName("com.f1j.swing.spreadsheet.ColWidthDlg")));
          break;
        }

        case 318: {
          createUndoRecord(75497475, commandId);

          int count = getSelectionCount();

          for (int i = 0; i < count; i++) {
            Bounds u = getSelectedRange(i);
            // The last argument is true only for ranges covering row 0 through kMaxRow, that is,
            // whole columns.
            book.setColWidthAuto(u.firstRow, u.firstCol, u.lastRow, u.lastCol,
                (u.firstRow == 0) && (u.lastRow == kMaxRow));
          }

          break;
        }

        case 319: {
          createUndoRecord(75497475, commandId);
          applyRowColOp(false, true);
          break;
        }

        case 320: {
          createUndoRecord(75497475, commandId);
          applyRowColOp(false, false);
          break;
        }

        case 321: {
          openDialogOfClass((defColWidthDlgType != null)
              ? defColWidthDlgType : (defColWidthDlgType = classForName("com.f1j.swing.spreadsheet.DefColWidthDlg")));
          break;
        }

        case 323: {
          openDialogOfClass((sheetVisibilityDlgType != null)
              ? sheetVisibilityDlgType : (sheetVisibilityDlgType = classForName("com.f1j.swing.spreadsheet.SheetVisibilityDlg")));
          break;
        }

        case 324: {
          openDialogOfClass((formatSheetDlgType != null)
              ? formatSheetDlgType : (formatSheetDlgType = classForName("com.f1j.swing.spreadsheet.FormatSheetDlg")));
          break;
        }

        case 326: {
          openDialogOfClass((formatObjectDlgType != null)
              ? formatObjectDlgType : (formatObjectDlgType = classForName("com.f1j.swing.spreadsheet.FormatObjectDlg")));
          break;
        }

        case 327: {
          getAction().visitObjectsForward();
          break;
        }

        case 328: {
          getAction().visitObjectsBackward();
          break;
        }

        case 329: {
          groupObjects(commandId);
          break;
        }

        case 330: {
          ungroupObjects(commandId);
          break;
        }

        case 331: {
          openDialogOfClass((formatConditionalDlgType != null)
              ? formatConditionalDlgType : (formatConditionalDlgType = classForName("com.f1j.swing.spreadsheet.FormatConditionalDlg")));
          break;
        }

        case 332: {
          restoreView();
          break;
        }

        case 333: {
          openDialogOfClass((defFontDlgType != null) ? defFontDlgType : (defFontDlgType = classForName("com.f1j.swing.spreadsheet.DefFontDlg")));
          break;
        }

        case 334: {
          // Invalidates before recalculating. Command 708 does the same but calls forceRecalc.
          getBookImpl().invalidateRecalc();
          getBookImpl().recalc();
          break;
        }

        case 336: {
          // Opened with refresh set, so it is unregistered from the designer once setVisible
          // returns.
          openDialogWithRefresh(new ProtectSheetDlg(book), true);
          break;
        }

        case 338: {
          // Accepted and counted as handled, but it changes nothing. updateItem hides this item.
          break;
        }

        case 339: {
          openDialogOfClass((optionsDlgType != null) ? optionsDlgType : (optionsDlgType = classForName("com.f1j.swing.spreadsheet.OptionsDlg")));
          break;
        }

        case 341: {
          DataPipesDialog pipesDialog = new DataPipesDialog(book);
          // The dialog's refresh policy starts from the settings and is copied back after
          // openDialog returns.
          pipesDialog.setLastDirectory(Designer.getSettings().getDefaultFileLocation());
          this.designer.attachUndoFrame(this);
          pipesDialog.refreshPolicy = Designer.getSettings().getRefreshAllMode();
          openDialog(pipesDialog);
          Designer.getSettings().setRefreshAllMode(pipesDialog.refreshPolicy);
          break;
        }

        case 342: {
          // updateItem enables this only when run() found a data range at the active cell whose
          // source has background refresh.
          DataSourceCollection sources = getBookImpl().getDataSourceCollection();
          SheetImpl sheet = getSheetImpl();
          int row = getActiveRow();
          int col = getActiveCol();
          DataRange range = sheet.getDataRangeCollection().find(row, col);
          Source source2 = sources.find(range);
          // The undo record is made after the range and its source are found, and before the query
          // refills the range.
          createUndoRecord(536870912, commandId); // the range refilled, of the whole book
          source2.getDataQueryCollection().refresh(range.getQuery());
          break;
        }

        case 343: {
          DataSourceCollection sources = getBookImpl().getDataSourceCollection();
          createUndoRecord(536870912, commandId); // the ranges refilled, of the whole book
          // Refreshes every source in the book's collection under a single undo record.
          sources.refresh();
          break;
        }

        case 344: {
          FormPanel wizard
            = new DataQueryWizard( book, 10);
          wizard.setLastDirectory( Designer.getSettings().getDefaultFileLocation());
          this.designer.attachUndoFrame( this);
          openDialog( wizard);
          break;
        }

        case 345: {
          FormPanel wizard
            = new DataQueryWizard( book, 9);
          wizard.setLastDirectory( Designer.getSettings().getDefaultFileLocation());
          this.designer.attachUndoFrame( this);
          openDialog( wizard);
          break;
        }

        case 346: {
          SheetImpl sheet = getSheetImpl();
          DataRangeCollection dataRanges = sheet.getDataRangeCollection();
          int row = getActiveRow();
          int col = getActiveCol();
          DataRange range = dataRanges.find(row, col);
          // The prompt is resource 476, then 473, then a space and the range name in quotes with a
          // question mark. A range named Sales ends the text with 'Sales'?.
          BaseFormat msg = new BaseFormat( this.resources.getString( 476));
          msg.append( this.resources.getString( 473));
          msg.ensureCapacity(1); msg.chars[ msg.length++] = ' ';
          msg.ensureCapacity(1); msg.chars[ msg.length++] = '\'';
          msg.append( range.getName());
          msg.ensureCapacity(1); msg.chars[ msg.length++] = '\'';
          msg.ensureCapacity(1); msg.chars[ msg.length++] = '?';
          int choice = OptionPane.showConfirmDialog( this, msg.toString(), book.getApplicationName(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
          // The range is deleted only on YES. NO or closing the dialog keeps it.
          if ( choice == JOptionPane.YES_OPTION) {
            dataRanges.delete( range);
          }
          break;
        }

        case 347: {
          openDialogOfClass((sortDlgType != null)
              ? sortDlgType : (sortDlgType = classForName("com.f1j.swing.spreadsheet.SortDlg")));

          break;
        }

        case 349:
        case 350:
        case 351: {
          int op = 0;
          boolean include = false;

          // Command 349 passes op 1, 350 passes -1, and both include the range. 351 passes 0 and
          // does not include it.
          if (commandId == 351) {
            op = 0;
            include = false;
          } else {
            op = (commandId == 349) ? 1 : -1;
            include = true;
          }

          createUndoRecord(58720256, commandId); // the sheet's row and column info, which hold the levels
          // Works from the sheet view info's cached range list rather than the selection model.
          RangeList list = getSheetViewInfo2().cache;

          for (int i = 0; i < list.size(); i++) {
            Bounds range = list.get(i);

            // Whole-row ranges change row outline levels, and whole-column ranges change column
            // levels. A whole-sheet range, being both, changes both.
            if (range.isEntireRows()) {
              getSheetImpl().setRowOutlineLevel(range.firstRow,
                  range.lastRow,
                  op,
                  include);
            }

            if (range.isEntireCols()) {
              getSheetImpl().setColOutlineLevel(range.firstCol,
                  range.lastCol,
                  op,
                  include);
            }
          }

          break;
        }

        case 352: {
          openDialogOfClass((outlineOptionsDlgType != null)
              ? outlineOptionsDlgType : (outlineOptionsDlgType = classForName("com.f1j.swing.spreadsheet.OutlineOptionsDlg")));
          break;
        }

        case 366: {

          Group group = designer.getGroup();
          // The designer's group lock is held while the book is exported as a blob, sent through
          // the report client and read into a new JBook in the same group.
          group.getLock();

          try {
            Book book = getBookImpl();
            RemoteReportClient reportInfo = book.getReportInfo();

            byte []newBook = reportInfo.fetchReport( book.writeToBlob());
            JBook jbook = new JBook( null, group);

            Book book2 = jbook.getBook();
            short fileType = book2.read( newBook);
            // The name is the report value, then " - Results", then the designer's frame number
            // with no space, as in Sales - Results3.
            book2.setName( new StringBuffer( String.valueOf( reportInfo.getReport()))
                           .append(" - Results")
                           .append( designer.nextFrameNumber())
                           .toString());
            BookInternalFrame frame2 = designer.addDocumentFrame(jbook, null, null, null);
            // The new frame saves with the file type that the read returned. Marking it makes
            // closing that frame offer to save.
            frame2.writeParams.setFileType( fileType);

            // Consider this internal frame as a modified report
            frame2.markReport();
          } finally {
            group.releaseLock();
          }
          break;
        }

        case 368: {
          // Ask the user for a file location to load the template
          String fileName = chooseOpenPath();
          if (fileName != null) {
            // The undo record is made only after a path was chosen, and just before the template
            // is read into this book.
            createUndoRecord(536870912, commandId);
            // load the template into the current book
            book.read( fileName);
          }
          break;
        }

        case 369: {
          // Ask the user for a file location to load the template
          String fileName = chooseOpenPath();
          if (fileName != null) {
            // open a template in a temporary book
            JBook tmp=new JBook();
            // The temporary book is locked for the read and the copy and released in finally, even
            // if the read fails.
            tmp.getLock();
            try {
              tmp.read( fileName);
              createUndoRecord(536870912, commandId);
              // replace the current sheets' data with loaded data in temporary book
              int count=Math.min( tmp.getNumSheets(), book.getNumSheets());
              BookModel book1 = getBookModel();
              BookModel book2 = tmp.getBookModel();
              for(int i=0;i<count;++i){
                book2.copyRange( i, 0, 0, kMaxRow, kMaxCol,
                        book1, i, 0, 0, kMaxRow, kMaxCol, (short) 4);
              }
            }
            finally {
              tmp.releaseLock();
            }
          }
          break;
        }

        case 419: {
          getBookModel().filePrint(false);
          break;
        }

        case 420: {
          createUndoRecord(301989900, commandId);
          // true gives ascending keys and false gives descending keys.
          sortByColumns(true);
          break;
        }

        case 421: {
          createUndoRecord(301989900, commandId);
          sortByColumns(false);
          break;
        }

        case 422:
        case 423:
        case 424:
        case 425:
        case 426:
        case 429:
        case 430:
        case 431:
        case 432: {
          CellFormat format = newCellFormat();
          // While a cell is edited, font changes go to the edit format. Otherwise they go to the
          // new cell format and are applied to the selection with an undo record.
          Format editFormat = getView().getController().getEditFormat();
          if (editFormat == null) {
            editFormat = format;
          }

          switch (commandId) {
            case 422:
              if (source instanceof ToolbarComboBox) {
                ToolbarComboBox box = (ToolbarComboBox) source;
                String text = box.getEditText();
                // A null edit text leaves the font unchanged. The box still ends its edit and
                // returns focus to the book.
                if (text != null) {
                  editFormat.setFontName(text);
                }
                box.endEdit();
                book.requestFocus();
                box.reset();
              }
              break;
            case 423:
              if (source instanceof ToolbarComboBox) {
                ToolbarComboBox box = (ToolbarComboBox) source;
                String text = box.getEditText();
                if (text != null) {
                  int size;
                  try {
                    // Text that is not a number becomes 0 and is ignored. For example, "12" sets
                    // 12 points, while "500" or "abc" change nothing.
                    size = Integer.parseInt(String.valueOf(text));
                  } catch (NumberFormatException ex) {
                    size = 0;
                  }
                  if (size >= 1 && size <= 409) {
                    editFormat.setFontSizeInPoints(size);
                  }
                }
                box.endEdit();
                book.requestFocus();
                box.reset();
              }
              break;
            case 424:
              // Bold, italic and underline are flipped from the cached values of the last run(),
              // not read from the format again.
              editFormat.setFontBold(!fontBold);
              break;
            case 425:
              editFormat.setFontItalic(!fontItalic);
              break;
            case 426:
              editFormat.setFontUnderline(!fontUnderline);
              break;
            case 429:
              // Pressing the alignment that is already set resets it to 0. For example, with
              // alignment 2, command 430 sets 0, and any other alignment becomes 2.
              format.setHorizontalAlignment(alignment == 1 ? (short) 0 : (short) 1);
              break;
            case 430:
              format.setHorizontalAlignment(alignment == 2 ? (short) 0 : (short) 2);
              break;
            case 431:
              format.setHorizontalAlignment(alignment == 3 ? (short) 0 : (short) 3);
              break;
            case 432:
              // Flips merge relative to the cached mergeCells value.
              format.setMergeCells(!mergeCells);
              // ask before merging cells that would lose data
              if (format.wouldMergedCellsLoseData(getAction())
                  && askConfirmWithType(getString(450), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                // Returning here still runs the finally, which releases the lock. scheduleUpdate
                // is called explicitly because the call after the try is skipped.
                scheduleUpdate();
                return true;
              }
              break;
            default:
              break;
          }

          // The two are equal only when no edit session was active.
          if (editFormat == format) {
            createUndoRecord(335544327, commandId);
            format.setCellFormats(getAction());
          } else {
            getView().getController().setEditFormat(editFormat);
          }
          break;
        }

        case 427:
        case 428:
        case 433:
        case 434:
        case 436:
        case 437:
        case 438: {
          // A menu triggers these ids only through a toggle button. Any other source is accepted
          // and does nothing.
          if (source instanceof JToggleButton) {
            showToggleMenu(commandId, (JToggleButton) source);
          }
          break;
        }

        case 435: {
          try {
            BasicLocaleInfo basicLocaleInfo = designer.getGroup().getBasicLocaleInfo();
            // The euro sign replaces the currency of the group's locale. The last argument is 1 or
            // 2 depending on whether that locale places its currency symbol on the right.
            BasicLocaleInfo info = basicLocaleInfo.cloneCurrency(new LocalizedText(designer.getGroup(), "\u20ac"),
                2, true, true, basicLocaleInfo.m_currencySymbolOnRight[0] ? 1 : 2);

            // positive;negative;zero;text sections of a euro format
            BaseFormat fmt = new BaseFormat(info.getPosPrefix(true, true));
            fmt.append("#,##0.00");
            BaseFormat part = info.getPosSuffix(true, true);
            fmt.ensureCapacity(part.length);
            Obj.arraycopy(part.chars, 0, fmt.chars, fmt.length, part.length);
            fmt.length += part.length;
            fmt.ensureCapacity(1);
            fmt.chars[fmt.length++] = ';';

            part = info.getNegPrefix(true, true);
            fmt.ensureCapacity(part.length);
            Obj.arraycopy(part.chars, 0, fmt.chars, fmt.length, part.length);
            fmt.length += part.length;
            fmt.append("#,##0.00");
            part = info.getNegSuffix(true, true);
            fmt.ensureCapacity(part.length);
            Obj.arraycopy(part.chars, 0, fmt.chars, fmt.length, part.length);
            fmt.length += part.length;
            fmt.ensureCapacity(1);
            fmt.chars[fmt.length++] = ';';

            part = info.getPosPrefix(true, true);
            fmt.ensureCapacity(part.length);
            Obj.arraycopy(part.chars, 0, fmt.chars, fmt.length, part.length);
            fmt.length += part.length;
            fmt.append("\\-??");
            part = info.getPosSuffix(true, true);
            fmt.ensureCapacity(part.length);
            Obj.arraycopy(part.chars, 0, fmt.chars, fmt.length, part.length);
            fmt.length += part.length;
            fmt.ensureCapacity(1);
            fmt.chars[fmt.length++] = ';';

            // The text section is "_(* @_)" when the locale puts negatives in parentheses,
            // otherwise "_-* @_-".
            part = new BaseFormat(info.m_bNegativeParentheses ? "_(* " : "_-* ");
            fmt.ensureCapacity(part.length);
            Obj.arraycopy(part.chars, 0, fmt.chars, fmt.length, part.length);
            fmt.length += part.length;
            fmt.ensureCapacity(1);
            fmt.chars[fmt.length++] = '@';
            part = new BaseFormat(info.m_bNegativeParentheses ? "_)" : "_-");
            fmt.ensureCapacity(part.length);
            Obj.arraycopy(part.chars, 0, fmt.chars, fmt.length, part.length);
            fmt.length += part.length;

            Group group = designer.getGroup();
            // The built text is parsed with locale info from the factory, not with the group's own
            // locale.
            BasicLocaleInfo formatLocaleInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(group,
                1610612736, 1610612736);
            CellFormat format = newCellFormat();
            format.parseValueFormat(fmt.toString(), formatLocaleInfo);
            createUndoRecordForText(335544327, getString(441));
            format.setCellFormats(getAction());
          } catch (Throwable t) {
            showError(t);
          }
          break;
        }

        case 708: {
          getBookImpl().invalidateRecalc();
          getBookImpl().forceRecalc();
          break;
        }

        case 724: {
          exportRop();
          break;
        }

        case 725: {
          openDialogOfClass((reportParamsDlgType != null)
              ? reportParamsDlgType : (reportParamsDlgType = classForName("com.f1j.swing.spreadsheet.ReportParamsDlg")));
          break;
        }

        case 726: {
          openDialogOfClass((hyperlinkDlgType != null)
              ? hyperlinkDlgType : (hyperlinkDlgType = classForName("com.f1j.swing.spreadsheet.HyperlinkDlg")));
          break;
        }

        case 746: {
          new CallbackRunDialog(book).show();
          break;
        }

        default: {
          result = false;
          break;
        }
      }
    } catch (OutOfMemoryError o) {
      // Memory exhaustion is reported as F1Exception 3 rather than passed on.
      showError(new F1Exception((short) 3));
    } catch (InvocationTargetException e) {
      // Reflective dialog construction in openDialogOfClass wraps constructor failures, so the
      // underlying exception is shown instead of the wrapper.
      showError(e.getTargetException());
    } catch (F1Exception f) {
      // Error 76 gets the longer form from showErrorWithTrace. Every other F1Exception gets the
      // plain dialog.
      if (f.getError() == 76) {
        showErrorWithTrace(f);
      } else {
        showError(f);
      }
    } catch (Throwable t) {
      showError(t);
    } finally {
      unlockBook();
    }

    // Handled commands, including failed ones, queue one refresh of the cached flags.
    if (result)
      scheduleUpdate();
    return result;
  }

  public void onChildEvent(int action) {
    // book is null after close, so late child events are dropped.
    if (book != null)
      book.childIsActive();
  }

  public void paint(Graphics g) {
    painting = true;

    super.paint(g);

    painting = false;
  }

  void showToggleMenu(int commandId, JToggleButton toggle) throws Throwable {
    // The menu is built only when the press left the toggle selected.
    if (toggle.isSelected()) {
      popupMenu = new JPopupMenu();

      // Set the border
      popupMenu.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

      switch (commandId) {
        case 427:
        case 428: {
          getView().getPalette();

          PopupPanel panel = new ActionButtonGroup(
              (Adapter) getView().getAdapter()
              );

          panel.setActionTarget(this,
              "\u001b" + Integer.toString(commandId)
              );
          popupMenu.add( panel);
          break;
        }

        default: {
          int type = 0;

          switch (commandId) {
            // 433 lists types 0 and 1, and 438 lists types 3 and 4. 434, 436 and 437 list only
            // types 2, 5 and 6.
            case 433:
              addPopupItems(0);
              type = 1;
              break;
            case 434:
              type = 2;
              break;
            case 436:
              type = 5;
              break;
            case 437:
              type = 6;
              break;
            case 438:
              addPopupItems(3);
              type = 4;
              break;
            default:
              break;
          }

          addPopupItems(type);
          break;
        }
      }

      // The listener clears the toggle and this field when the menu closes. The menu opens just
      // below the toggle.
      popupMenu.addPopupMenuListener(this);
      book.childIsActive();

      popupMenu.show(toggle, 0, toggle.getSize().height);
    }
  }

  public void popupMenuCanceled(PopupMenuEvent e) {
  }

  /**
   * Deselects the toggle that opened the menu and empties it, then gives focus back to the book.
   */
  public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
    if (popupMenu != null) {
      popupMenu.removePopupMenuListener(this);

      JToggleButton toggle = (JToggleButton) popupMenu.getInvoker();
      toggle.setSelected(false);

      popupMenu.removeAll();
      popupMenu.setInvoker(null);
      popupMenu = null;

      // Give the focus back to the book
      focusBook();
    }
  }

  public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
  }

  SheetSettings2 getPageSettings() {
    return getSheetImpl().getPageBreaks();
  }

  Bounds getSelectedRange(int index) {
    return getSelectionModel().get(index);
  }

  /**
   * The group is taken from the live book when one exists. Otherwise the group recorded by
   * lockBook or rewindLock is used, so a release still works after book became null.
   */
  void unlockBook() {
    if (book != null) {
      Model model = book.getBook();

      if (model != null) {
        Group group = model.getGroup();

        if (group != null) {
          lockGroup = group;
        }
      }
    }

    // Releases one hold. The stored group is forgotten once it no longer holds the lock.
    if (lockGroup != null) {
      lockGroup.releaseLock();

      if (!lockGroup.hasLock()) {
        lockGroup = null;
      }
    }
  }

  /**
   * count must be the value unwindBookLock returned for the same book. Prompts pair the two with a
   * try/finally.
   */
  void rewindLock(int count) {
    book.rewindLock(count);
    lockGroup = book.getBook().getGroup();
  }

  /**
   * Runs on the event thread through invokeLater from scheduleUpdate, or directly from updateItem
   * when flags are stale. A failure is ignored, so some flags may keep older values, but
   * updatePending is still cleared.
   */
  public void run() {
    if (updatePending) {
      if (book != null) {
        lockBook();

        try {
          View view = getView();
          Book book = view.getBook();
          MergeList currentSelection = view.getSelection();
          BookViewInfo bookViewInfo = view.getBookViewInfo();
          SheetSettings sheetSettings = view.getSheetViewInfo();
          Controller controller = view.getController();
          // An open text area editor counts as editing just like an in-cell edit.
          editing = controller.isEditing() || (controller.getTextAreaEditor() != null);

          SelectionWriter action = controller.getAction();
          chartSheet = view.getSheet().getSheetType() == 1;
          // On a chart sheet, ranges are treated as absent, so every range-based flag becomes
          // false.
          int rowRanges = chartSheet ? 0 : currentSelection.size();
          int objs = currentSelection.countObjects();

          rowSelected = (rowRanges > 0);
          singleRowSelected = (rowRanges == 1);
          objectSelected = (objs > 0);
          singleObjectSelected = (objs == 1);

          rangeSelected = currentSelection.isWholeCols() ||
              currentSelection.isWholeSheet() ||
              currentSelection.isWholeRows();

          // that means we have at least one range with both (row and col) set
          bothAxesSelected = false;
          fullColSelected = false;
          fullRowSelected = false;

          // The loop stops at the first range that is both whole rows and whole columns. Both full
          // flags are already set by then.
          for (int i = 0; i < rowRanges; i++) {
            Bounds r = currentSelection.get(i);
            fullRowSelected |= r.isEntireRows();
            fullColSelected |= r.isEntireCols();

            if (r.isEntireRows() && r.isEntireCols()) {
              bothAxesSelected = true;

              break;
            }
          }

          chartSelected = false;

          for (int i = 0; i < objs; i++) {
            GRObject obj = currentSelection.objectAt(i);

            // Only an object of type 9 sets chartSelected, which enables command 265.
            if (obj.getType() == 9) {
              chartSelected = true;

              break;
            }
          }

          // Loop through all of the sheets. See if any selected sheet is protected, and
          // count how many are selected.
          unprotected = true;
          visibleSheetCount = 0;
          sheetCount = book.getSheetCount();

          // For example, two of five sheets selected with one protected gives visibleSheetCount 2
          // and unprotected false.
          for (int index = 0; index < sheetCount; index++) {
            if (bookViewInfo.isSelected(index)) {
              visibleSheetCount++;

              if (book.getSheet(index).isEnableProtection()) {
                unprotected = false;
              }
            }
          }

          CellFormat curCellFmt = new CellFormat(action);
          editable = unprotected;

          canEditFormat = editable && (rowSelected || rangeSelected);
          canEditCells = editable && rowSelected;

          editMode = controller.getMode();
          zoomPercent = sheetSettings.getZoom();

          // Mode 9 is the only mode that makes normalMode false. That disables most items, while
          // 299 stays enabled so the mode can be left.
          normalMode = (editMode != 9);
          zoomEnabled = !chartSheet && unprotected && normalMode;
          singleSheetEditable = normalMode && unprotected && (visibleSheetCount == 1) && !(chartSheet);

          // Look at the edit cell format if there is an active edit session
          // Otherwise, look at the CellFormat of the selected cell.
          Format ef = controller.getEditFormat();

          if (ef == null) {
            formatEnabled = canEditFormat;
            fontName = curCellFmt.isUndefined((short) 0) ? null : curCellFmt.getFontName();
            fontSize = curCellFmt.isUndefined((short) 1)
                ? null : Integer.toString((int) curCellFmt.getFontSizeInPoints());
            fontBold = curCellFmt.isFontBold();
            fontItalic = curCellFmt.isFontItalic();
            fontUnderline = curCellFmt.isFontUnderline();
          } else {
            // While a formula is being edited, formatting is disabled. Clearing
            // singleSheetEditable disables most mode items during any edit session.
            formatEnabled = controller.isEditingFormula() ? false : editable;
            canEditFormat = false;
            fontName = ef.isUndefined((short) 0) ? null : ef.getFontName();

            fontSize = ef.isUndefined((short) 1)
                ? null : Integer.toString((int) ef.getFontSizeInPoints());

            fontBold = ef.isFontBold();
            fontItalic = ef.isFontItalic();
            fontUnderline = ef.isFontUnderline();

            singleSheetEditable = false;
          }

          // Alignment and merge always come from the selected cells, even during an edit session.
          alignment = curCellFmt.getHorizontalAlignment();
          mergeCells = curCellFmt.isMergeCells();

          DataRangeCollectionImpl dataRanges = (DataRangeCollectionImpl) book.getSheet(
              bookViewInfo.getActiveTab()).getDataRangeCollection();
          // Counts ranges on the active tab. Commands 342 to 346 test the range at the active
          // cell.
          hasDataRanges = dataRanges.count > 0;

          int row = getActiveRow();
          int col = getActiveCol();
          DataRange range = dataRanges.find(row, col);
          rangeHasSource = false;
          rangeBackgroundRefresh = false;
          DataSourceCollection sources = book.getDataSourceCollection();

          if (range != null) {
            Source source = sources.find(range);
            rangeHasSource = source != null;

            if (rangeHasSource) {
              rangeBackgroundRefresh = source.isEnableBackgroundRefresh();
            }
          }

          // Becomes true when any source is not JDBC or has queries. With no sources it stays
          // false, and command 344 remains disabled.
          Source[] allSources = sources.get();
          hasNonJdbcSource = false;

          if (allSources != null)
            for (int i = 0; i < allSources.length; i++) {
              // If any data source type is not JDBC,
              if (!(allSources[i] instanceof JDBC)) {
                hasNonJdbcSource = true;

                break;
              }
              // or actually has queries.
              else if (!allSources[i].getDataQueryCollection().isEmpty()) {
                hasNonJdbcSource = true;

                break;
              }
            }
        } catch (Throwable t) {
        } finally {
          unlockBook();
        }
      }

      // Cleared even when there is no book, so a later scheduleUpdate queues a new run.
      updatePending = false;
    }
  }

  /**
   * Returns 1 on success, -1 to give up (dialog cancelled, write failed or upload failed), and 0
   * to ask again. Closing is blocked while a save runs.
   */
  private int saveBook(boolean showDialog) {
    // A plain save of a report uploads the book to its report client instead of writing a file.
    // Success removes the modified mark.
    if( reportMode && !showDialog) {
      // don't allow to close report window here
      setClosable( false);
      String report = getBookName();
      try{
        getView().saveViewInfo();
        Book book1=getBookImpl();
        book1.getReportInfo().uploadReport(book1.writeToBlob());
        // report updated, unregister and save succeeded (return 1)
        unregisterReport();
        return 1;
      }catch(Throwable t){
        designer.showError( resources.format( 38, report), t);
        return -1;
      }
      finally{
        setClosable( true);
      }
    }
    // don't allow to close report window here
    setClosable( false);
    short fileType = writeParams.getFileType();
    String fileName = getBookName();

    // If file is password protected, force a Save As
    boolean forceSaveAs = readResults.isSavePasswordProtected() && (this.password == null);
    // A read-only file, or a password file with no stored password, sends even a plain save
    // through the dialog.
    boolean basicSave = readResults.isReadOnly() || forceSaveAs;

    try {
      // specialFileType starts false, so a book's first plain save also opens the dialog.
      if (showDialog || !specialFileType || basicSave) {
        int count = unwindBookLock();
        try {
          File newFile = designer.showFileDialog(false);
          if (newFile == null)
            return -1;
          fileType = designer.saveDialog.getChosenFileType();
          fileName = newFile.getPath();

          // A path already open in another frame is refused with message 36. Returning 0 makes the
          // caller's loop show the dialog again.
          if (!(getBookName().equalsIgnoreCase(fileName)) && (designer.findFrameByName(fileName) != null)) {
            // there is already another frame with this name
            showMessage(getString(36));
            return 0;
          }

          // no "save as" under the same name for password protected files
          if (forceSaveAs && getBookName().equalsIgnoreCase(fileName)) {
            showMessage(getString(227));
            return 0;
          }
        } finally {
          rewindLock(count);
        }
      }

      getView().saveViewInfo();

      int writeStatus = 1;

      // Types 101 and 102 are written as HTML, with flags 509 or 0. 3 and 6 use code page 65001
      // when the UTF-8 setting is on, else 0. 15 and 16 use 1201 or 1200 depending on the
      // big-endian setting.
      if ((fileType == 101) || (fileType == 102)) {
        HTMLWriter writer = new HTMLWriter();
        writer.setFlags(fileType == 101 ? 509 : 0);
        FileWriter w = new FileWriter(fileName);
        try {
          writer.write(getBookImpl(), w);
        } finally {
          w.close();
        }
      } else if ((fileType == 3) || (fileType == 6)) {
        if (!getBookImpl().write(
            getSheetImpl(),
            fileName,
            new WriteParams(fileType)
                .setCodePage( (Designer.getSettings().isUtf8())
                    ? 65001
                    : 0) )) {
          // A false write result counts as a failure only for types that Designer lists as
          // supported. Otherwise writeStatus stays 1.
          if (Designer.isSupportedFileType(fileType)) {
            showMessage(getString(37));
            writeStatus = -1;
          }
        }
      } else if ((fileType == 15) || (fileType == 16)) {
        if (!(getBookImpl().write(getSheetImpl(),
            fileName,
            new WriteParams(fileType)
                .setCodePage(
                    Designer.getSettings().isBigEndian()
                    ? 1201 : 1200 ) ))) {
          if (Designer.isSupportedFileType(fileType)) {
            showMessage(getString(37));
            writeStatus = -1;
          }
        }
      } else {
        if (!(getBookImpl().write(getSheetImpl(), fileName, writeParams.setFileType(fileType)))) {
          if (Designer.isSupportedFileType(fileType)) {
            showMessage(getString(37));
            writeStatus = -1;
          }
        }
      }
      // A failed write keeps the book's name and its modified mark.
      if (writeStatus == -1) {
        return writeStatus;
      }
      // The book is renamed, unmarked and added to the recent files.
      getBookImpl().setName(fileName);

      // Reloaded so that the read-only and password tests describe the file just written.
      this.readResults = getBookImpl().getReadResults();
      designer.updateTitles(this, true);

      // unregister this report to indicate report is not modified anymore
      unregisterReport();

      // add the current file to the history
      Designer.getSettings().updateRecentFile(fileName, true);

      writeParams.setFileType(fileType);

      // After a save to a supported type, the next plain save skips the dialog.
      specialFileType = Designer.isSupportedFileType(fileType);

      return writeStatus;

    } catch (Throwable t) {
      designer.showError(resources.format(38, fileName), t);
      // A plain save of a supported type gives up with -1. Any other failure returns 0, so loops
      // such as command 247 reopen the dialog.
      return (!showDialog && specialFileType) ? -1 : 0;
    } finally {
      setClosable( true);
    }
  }

  MergeList getSelectionModel() {
    return getView().getSelection();
  }

  int getSelectionCount() {
    return getSelectionModel().size();
  }

  public void setClosed(boolean b) throws PropertyVetoException {
    // A teardown already in progress makes any further call return without prompting.
    if (closing) {
      return;
    }

    boolean lastWindow = book.getFirstJBook().getNextJBook() == null;
    // The prompt appears only for the last window on a book in modifiedReports. Other windows
    // close without it.
    if (lastWindow && isReportRegistered()) {
      int result = askConfirm(resources.format(34, getBookName()));

      if (result == JOptionPane.YES_OPTION) {
        lockBook();

        try {
          int status;
          // saveBook returns 0 to ask again, so this loop repeats until it returns 1 or -1.
          while ((status = saveBook(false)) == 0) {
          }

          // A failed or cancelled save vetoes the close.
          if (status == -1) {
            throw new PropertyVetoException(null, null);
          }
        } finally {
          unlockBook();
        }
      } else if (result != JOptionPane.NO_OPTION) {
        throw new PropertyVetoException(null, null);
      }
    }

    try {
      // closing is set before super.setClosed, so a nested call returns at once. The rest mirrors
      // disposeWindow.
      closing = true;
      super.setClosed(true);
      lockBook();

      try {
        getView().removeViewListener(viewListener);
        getController().removeListener(designer);
      } finally {
        unlockBook();
      }

      removeInternalFrameListener(this);
      designer.removeDocumentFrame(this);
    } finally {
      if (lastWindow) {
        unregisterReport();
      }

      getContentPane().remove(book);

      book.destroy();

      book = null;
      viewListener = null;
    }
  }

  void focusBook() {
    book.requestFocus();
  }

  public void setMaximum(boolean b) throws PropertyVetoException {
    // The new state is saved as the designer setting after the superclass accepts it, so a veto
    // leaves the setting unchanged.
    super.setMaximum(b);

    // Save off the setting
    Designer.getSettings().setChildMax(b);
  }

  void applyRowColOp(boolean reset, boolean hidden) throws F1Exception {
    // Process each range in turn
    int count = getSelectionCount();

    for (int i = 0; i < count; i++) {
      Bounds u = getSelectedRange(i);

      if (reset == true) {
        getAction().setColumnsHidden(u.firstRow, u.lastRow, hidden);
      } else {
        getAction().deleteRangeRows(u.firstCol, u.lastCol, hidden);
      }
    }
  }

  SheetImpl getSheetImpl() {
    return (SheetImpl) getView().getSheet();
  }

  SheetSettings getSheetViewInfo2() {
    return getView().getSheetViewInfo();
  }

  int askConfirm(String prompt) {
    return askConfirmWithType(prompt, JOptionPane.YES_NO_CANCEL_OPTION);
  }

  /**
   * The dialog is parented to the designer, with the lock fully released while it is modal. The
   * finally restores the lock even if the dialog throws.
   */
  int askConfirmWithType(String prompt, int optionType) {
    int result = -1;

    beep3();
    book.childIsActive();

    designer.getGroup();
    int count = unwindBookLock();

    try {
      result = OptionPane.showConfirmDialog( designer,
                                     prompt,
                                     book.getApplicationName(),
                                     optionType,
                                     JOptionPane.QUESTION_MESSAGE);
    } finally {
      rewindLock(count);
    }

    return result;
  }

  void openDialog(FormPanel dialog) {
    openDialogWithRefresh(dialog, false);
  }

  /**
   * Registered with the designer, so internalFrameDeactivated disposes it. A refreshable dialog is
   * unregistered once setVisible returns.
   */
  void openDialogWithRefresh(FormPanel dialog, boolean refreshable) {
    designer.registerChildWindow(dialog);
    dialog.setVisible(true);

    if (refreshable) {
      designer.unregisterWindow(dialog);
    }
  }

  /**
   * When the designer already has a window of this class, it is focused instead of a second one
   * being created.
   */
  void openDialogOfClass(Class clazz) throws Throwable {
    if (designer.focusWindowOfClass(clazz))
      return;

    // Class.getConstructor needs an exact parameter match, so the dialog must declare a
    // constructor taking the book's runtime class.
    FormPanel dialog = (FormPanel) clazz.getConstructor(new Class[]{
        book.getClass()
    }).newInstance(new Object[] {
        book
    });

    designer.registerChildWindow(dialog);
    dialog.setVisible(true);
  }

  void showError(Throwable t) {
    beep3();

    String strError = t.getLocalizedMessage();

    // For example, a NullPointerException with no message shows as "(
    // java.lang.NullPointerException )".
    if (strError == null || strError.equals("")) {
      strError = "( " + t + " )";
    }

    book.childIsActive();

    int count = unwindBookLock();
    try {
      OptionPane.showConfirmDialog( this,
                            strError,
                            book.getApplicationName(),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE);
    } finally {
      rewindLock(count);
    }
  }

  void showErrorWithTrace(Throwable t) {
    beep3();

    String strError = t.getLocalizedMessage();

    if (strError == null || strError.equals("")) {
      strError = "( " + t + " )";
    }

    // The second part is getMessage(), placed after a blank line under the localized text.
    StringBuffer errorWithTrace = new StringBuffer(strError);
    errorWithTrace.append("\n\n");
    errorWithTrace.append(t.getMessage());

    book.childIsActive();

    int count = unwindBookLock();
    try {
      OptionPane.showConfirmDialog( this,
                            errorWithTrace.toString(),
                            book.getApplicationName(),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE);
    } finally {
      rewindLock(count);
    }
  }

  void showMessage(String message) {
    beep3();
    book.childIsActive();

    // Unlike showError, this dialog is parented to the designer rather than to this frame.
    int count = unwindBookLock();
    try {
      OptionPane.showConfirmDialog( designer,
                            message,
                            book.getApplicationName(),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE);
    } finally {
      rewindLock(count);
    }
  }

  /**
   * Needs exactly one range. Passes one key per column: 1 to n when ascending, else -1 to -n. For
   * example, 3 columns give {1,2,3} or {-1,-2,-3}.
   */
  void sortByColumns(boolean ascending) throws Throwable {
    // The loop builds one key per column of the single range.
    requireSingleSelection();

    Bounds u = getSelectedRange(0);
    int total = u.lastCol - u.firstCol + 1;
    int data[] = new int[total];

    for (int i = 0; i < total; i++) {
      data[i] = ascending ? i + 1 : -(i + 1);
    }

    SheetImpl sheet = getSheetImpl();
    sheet.sortRange(u.firstRow, u.firstCol, u.lastRow, u.lastCol, true,
        data, total);
  }

  /**
   * Most helpers reach the model through this call, so they need book to be non-null, which stops
   * being true after teardown.
   */
  View getView() {
    return book.getSSView();
  }

  void throwError(short errorCode) throws F1Exception {
    throw new F1Exception(errorCode);
  }

  /**
   * For example, mode 5 requested while in 5 gives 0, and while in 0 gives 5. Requesting 0
   * (command 308) always gives 0.
   */
  void toggleMode(short newMode) {
    if (getController().getMode() != newMode) {
      getController().setMode(newMode);
    } else {
      getController().setMode((short) 0);
    }
  }

  void ungroupObjects(int commandId) throws F1Exception {
    // Requires at least one type-0 object in the selection. With none, nothing happens and no
    // error is raised.
    if (hasGraphicObject()) {
      requireUnprotected();
      GRObject[] objects = getSelectedObjects();

      // One group keeps its members and leaves the sheet, so undo puts it back over them, as the
      // undo of 329 takes it away; the sheet copy is kept, the selected objects are not saved.
      if (objects.length == 1 && objects[0].getType() == GRObject.eGroup) {
        createUndoRecordForObject(35651612 & ~0x200000, commandId, objects[0]);
        objects[0].removeAllObjects(getSelectionModel(), false);
        getSheetImpl().removeGRObject(objects[0]);
        return;
      }
      // Several groups are split the same way; the record saves them, and undo puts each back
      // over its members.
      createUndoRecord(35651612, commandId);

      for (int i = 0; i < objects.length; i++) {
        // Only group objects in the selection are split. Other selected objects are left as they
        // are.
        if (objects[i].getType() != GRObject.eGroup) {
          continue;
        }
        objects[i].removeAllObjects(getSelectionModel(), false);
        getSheetImpl().removeGRObject(objects[i]);
      }
    }
  }

  /**
   * Drops every hold this thread has on the book's lock and returns the depth, so rewindLock can
   * restore it exactly.
   */
  int unwindBookLock() {
    lockGroup = null;
    return book.unwindLock();
  }

  public boolean updateItem(MenuItemState itemState, Component component) {
    // Make sure that the book state is up to date
    if (updatePending) {
      run();
    }

    boolean inspected = true;

    switch (itemState.id) {
      case 245:
      case 246:
      case 724: {
        if (itemState.texts != null) {
          // A report frame takes the second text and a plain book the first.
          itemState.text = itemState.texts[reportMode ? 1 : 0];
        }
      }
      // fall through
      case 247:
      case 256:
      case 419: {
        itemState.enabled = normalMode;

        break;
      }

      case 248:
      case 250:
      case 251:
      case 253:
      case 254: {
        itemState.enabled = normalMode && !chartSheet;

        break;
      }

      case 260: {
        boolean canCutObjects = objectSelected && !chartSheet;
        itemState.enabled = (rowSelected || canCutObjects) && editable && normalMode;

        break;
      }

      case 261: {
        itemState.enabled = (rowSelected || objectSelected) && normalMode;

        break;
      }

      case 262: {
        // Asking the clipboard about paste needs the controller, so it runs under the lock.
        // Command 263 does the same for objects.
        lockBook();

        itemState.enabled = !chartSheet && ClipboardData.canPaste(getController()) && normalMode;

        unlockBook();

        break;
      }

      case 263: {
        lockBook();

        itemState.enabled = !chartSheet && ClipboardData.canPasteObjects(getController()) && normalMode;

        unlockBook();

        break;
      }

      case 264: {
        itemState.enabled = singleRowSelected && unprotected && normalMode;
        itemState.checked = getController().isFormatPaintMode();

        break;
      }

      case 265: {
        itemState.enabled = chartSelected && normalMode;
        itemState.checked = chartSelected && (getController().getPolyEditMode() == 1);

        break;
      }

      case 266: {
        itemState.enabled = unprotected && (getView().getSheet().getFirstGRObject() != null) && normalMode;

        break;
      }

      case 268:
      case 269:
      case 287:
      case 288:
      case 289:
      case 347:
      case 420:
      case 421: {
        itemState.enabled = unprotected && singleRowSelected && normalMode && !editing;

        break;
      }

      case 271: {
        itemState.enabled = rowSelected && unprotected && normalMode;

        break;
      }

      case 272:
      case 273:
      case 277:
      case 292:
      case 312:
      case 313:
      case 314:
      case 317:
      case 318:
      case 319:
      case 320:
      case 725: {
        itemState.enabled = rowSelected && unprotected && normalMode && !editing;

        break;
      }

      case 274: {
        boolean canDeleteObjects = objectSelected && !chartSheet;

        itemState.enabled = unprotected && (singleRowSelected || canDeleteObjects) && normalMode;

        if (itemState.texts != null) {
          itemState.text = itemState.texts[(canDeleteObjects) ? 1 : 0];
        }

        break;
      }

      case 275: {
        // Needs more than one sheet in the book, with exactly one selected.
        itemState.enabled = (sheetCount > 1) && (visibleSheetCount == 1) && normalMode;

        break;
      }

      case 276: {
        itemState.enabled = rowSelected && normalMode;

        break;
      }

      case 278: {
        itemState.enabled = normalMode && !(chartSheet);

        break;
      }

      case 279: {
        lockBook();

        itemState.enabled = normalMode;
        itemState.checked = getBookViewInfo2().isVisible();
        unlockBook();

        break;
      }

      case 281: {
        itemState.enabled = zoomEnabled;

        itemState.checked = (zoomPercent == 25);

        break;
      }

      case 282: {
        itemState.enabled = zoomEnabled;

        itemState.checked = (zoomPercent == 50);

        break;
      }

      case 283: {
        itemState.enabled = zoomEnabled;

        itemState.checked = (zoomPercent == 75);

        break;
      }

      case 284: {
        itemState.enabled = zoomEnabled;

        itemState.checked = (zoomPercent == 100);

        break;
      }

      case 285: {
        itemState.enabled = zoomEnabled;

        itemState.checked = (zoomPercent == 200);

        break;
      }

      case 290:
      case 334:
      case 708: {
        itemState.enabled = normalMode && !editing;

        break;
      }

      case 291: {
        itemState.enabled = singleRowSelected && normalMode && !editing;

        if (itemState.texts != null) {
          // isAtPageBreak reads the sheet's page settings, so it needs the lock. It picks the same
          // case that command 291 will take.
          lockBook();

          boolean removeMode = this.isAtPageBreak();

          itemState.text = itemState.texts[(removeMode) ? 1 : 0];

          unlockBook();
        }

        break;
      }

      case 293: {
        itemState.enabled = singleSheetEditable && rowSelected && !bothAxesSelected;
        itemState.checked = (editMode == 5);

        break;
      }

      case 294: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 8);

        break;
      }

      case 296: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 4);

        break;
      }

      case 297: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 1);

        break;
      }

      case 298: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 3);

        break;
      }

      case 299: {
        itemState.enabled = singleSheetEditable || !normalMode;
        itemState.checked = (editMode == 9);

        break;
      }

      case 300: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 2);

        break;
      }

      case 302: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 7);

        break;
      }

      case 303: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 102);

        break;
      }

      case 304: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 101);

        break;
      }

      case 305: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 104);

        break;
      }

      case 306: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 12);

        break;
      }

      case 307: {
        itemState.enabled = singleSheetEditable;
        itemState.checked = (editMode == 6);

        break;
      }

      case 308: {
        itemState.enabled = editMode != 0;
        break;
      }

      case 310: {
        itemState.enabled = (canEditFormat) ? normalMode : formatEnabled;

        break;
      }

      case 315:
      case 321:
      case 324: {
        itemState.enabled = unprotected && normalMode && !chartSheet;

        break;
      }

      case 323: {
        itemState.enabled = (sheetCount > 1) && normalMode;

        break;
      }

      case 326: {
        itemState.enabled = unprotected && singleObjectSelected && normalMode;

        break;
      }

      case 327:
      case 328: {
        itemState.enabled = singleObjectSelected && normalMode;

        break;
      }

      case 329: {
        lockBook();

        itemState.enabled = hasMultipleObjects() && normalMode;
        unlockBook();

        break;
      }

      case 330: {
        lockBook();

        itemState.enabled = hasGraphicObject() && normalMode;
        unlockBook();

        break;
      }

      case 331: {
        itemState.enabled = canEditCells && normalMode;

        break;
      }

      case 332: {
        itemState.enabled = singleRowSelected && normalMode;

        if (itemState.texts != null) {
          lockBook();

          SheetSettings vi = getView().getSheetViewInfo();
          // This is the same test restoreView uses, so the text matches what 332 will do.
          boolean restoreMode = (vi.getSplitColCount() != 0) || (vi.getSplitRowCount() != 0);

          itemState.text = itemState.texts[(restoreMode) ? 1 : 0];

          unlockBook();
        }

        break;
      }

      case 333:
      case 339: {
        itemState.enabled = unprotected && normalMode;

        break;
      }

      case 336: {
        itemState.enabled = (visibleSheetCount == 1);

        if (itemState.texts != null) {
          // An unprotected sheet shows the first text and a protected one the second.
          itemState.text = itemState.texts[(unprotected) ? 0 : 1];
        }

        break;
      }

      case 338: {
        itemState.visible = false;
        break;
      }

      case 341: {
        itemState.enabled = normalMode && unprotected;
        break;
      }
      case 342: {
        itemState.enabled = rangeBackgroundRefresh && normalMode && unprotected;
        break;
      }
      case 343: {
        itemState.enabled = hasDataRanges && normalMode && unprotected;
        break;
      }
      case 344: {
        itemState.enabled = !rangeHasSource && normalMode && !chartSheet && hasNonJdbcSource;
        break;
      }
      case 345: {
        itemState.enabled = rangeHasSource && rangeBackgroundRefresh && normalMode && unprotected;
        break;
      }
      case 346: {
        itemState.enabled = rangeHasSource && normalMode && unprotected;
        break;
      }
      case 349:
      case 350:
      case 351: {
        itemState.enabled = (fullRowSelected || fullColSelected) && normalMode && unprotected;
        break;
      }
      case 352: {
        itemState.enabled = normalMode && unprotected;
        break;
      }

      // item for saving the report
      case 365: {
        // Shown and enabled only in a report frame.
        itemState.visible = itemState.enabled = reportMode;
        break;
      }

      // items that are enabled only if this workbook represents a report
      case 366:
      case 368:
      case 369: {
        itemState.enabled = reportMode && normalMode;
        break;
      }

      case 422: {
        ToolbarComboBox box = (component instanceof ToolbarComboBox) ? (ToolbarComboBox) component : null;

        if ((itemState.enabled = formatEnabled && normalMode)
            && (box != null)) {
          // A value not found in the box's list is shown as text with index -2, with an empty
          // string for null. Disabled items, or items with no combo box, get index -1.
          if ((itemState.selectedIndex = box.indexOf(fontName)) < 0) {
            itemState.text = (fontName == null) ? "" : fontName;
            itemState.selectedIndex = -2;
          }
        } else {
          itemState.selectedIndex = -1;
        }

        break;
      }

      case 423: {
        ToolbarComboBox box = (component instanceof ToolbarComboBox) ? (ToolbarComboBox) component : null;

        if ((itemState.enabled = formatEnabled && normalMode)
            && (box != null)) {
          if ((itemState.selectedIndex = box.indexOf(fontSize)) < 0) {
            itemState.text = (fontSize == null) ? "" : fontSize;
            itemState.selectedIndex = -2;
          }
        } else {
          itemState.selectedIndex = -1;
        }

        break;
      }

      case 424: {
        itemState.enabled = formatEnabled && normalMode;
        itemState.checked = fontBold;
        break;
      }

      case 425: {
        itemState.enabled = formatEnabled && normalMode;
        itemState.checked = fontItalic;
        break;
      }

      case 426: {
        itemState.enabled = formatEnabled && normalMode;
        itemState.checked = fontUnderline;
        break;
      }

      case 427: {
        itemState.enabled = formatEnabled && normalMode;
        break;
      }

      case 428: {
        itemState.enabled = canEditFormat && normalMode;
        break;
      }

      case 429: {
        itemState.enabled = canEditFormat && normalMode;
        itemState.checked = alignment == 1;
        break;
      }

      case 430: {
        itemState.enabled = canEditFormat && normalMode;
        itemState.checked = alignment == 2;
        break;
      }

      case 431: {
        itemState.enabled = canEditFormat && normalMode;
        itemState.checked = alignment == 3;
        break;
      }

      case 432: {
        itemState.enabled = editable && rowSelected && normalMode;
        itemState.checked = mergeCells;
        break;
      }

      case 433:
      case 434:
      case 435:
      case 436:
      case 437:
      case 438:
        itemState.enabled = editable && rowSelected && normalMode;
        break;

      case 726: {
        itemState.enabled = rowSelected && singleRowSelected && unprotected && normalMode && !editing;
        break;
      }

      case 746: {
        itemState.enabled = true;
        break;
      }

      default: {
        inspected = false;
        break;
      }
    }

    return inspected;
  }

  public void scheduleUpdate() {
    // Coalesces requests: only the first call before run() queues one run on the event thread.
    if (updatePending == false) {
      updatePending = true;

      SwingUtilities.invokeLater(this);

      designer.requestRun();
    }
  }

  /**
   * A missing dialog class becomes NoClassDefFoundError, which is an Error; executeCommand catches
   * it as a Throwable and shows it.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  // The resources
  Resources resources;
  // The scratch buffer
  BaseFormat buffer;
  // The designer shell
  Designer designer;
  // The book that holds the spreadsheet
  JBook book;
  // True when the last save used a supported file type
  boolean specialFileType = false;
  // The read results
  ReadResults readResults;
  // The write parameters
  WriteParams writeParams;
  // The book name
  String password;
  // The lock group
  Group lockGroup;
  // The popup menu
  JPopupMenu popupMenu;
  // True while the frame is painting
  boolean painting;
  /**
   * Cached selection and sheet state, recomputed by run() under the book lock and read by
   * updateItem and executeCommand between updates.
   */
  boolean rowSelected;
  boolean singleRowSelected;
  boolean objectSelected;
  boolean singleObjectSelected;
  boolean rangeSelected;
  boolean bothAxesSelected;
  boolean fullRowSelected;
  boolean fullColSelected;
  boolean chartSelected;
  boolean unprotected;
  boolean singleSheetEditable;
  /**
   * False only when the controller's mode is 9.
   */
  boolean normalMode;
  boolean chartSheet;
  boolean zoomEnabled;
  int zoomPercent;
  int visibleSheetCount;
  int sheetCount;
  boolean editable;
  boolean canEditFormat;
  boolean formatEnabled;
  boolean canEditCells;
  short editMode;
  String fontName;
  /**
   * Kept as text so updateItem can look it up in the size combo box.
   */
  String fontSize;
  boolean fontBold;
  boolean fontItalic;
  boolean fontUnderline;
  /**
   * Compared with 1, 2 and 3 by commands 429 to 431 and their check marks.
   */
  short alignment;
  boolean mergeCells;
  boolean hasDataRanges = false;
  boolean rangeHasSource = false;
  boolean rangeBackgroundRefresh = false;
  boolean hasNonJdbcSource = false;
  // The update pending flag
  boolean updatePending;
  // True while a cell or a text area is being edited
  boolean editing;
  // Flag indicating this contains a report
  boolean reportMode;
  /**
   * Set when either teardown path starts. setClosed returns immediately while it is true.
   */
  boolean closing;

  // The book listener
  NullBookListener viewListener = new NullBookListener() {
    // Any update of the book puts it in modifiedReports, whether or not the frame is in report
    // mode.
    public void onBeginUpdate() {
      // Mark this report as dirty
      markReport();
    }

    // Each finished update queues one cached-flag refresh.
    public void onEndUpdate() {
      scheduleUpdate();
    }

    // The popup is left open while a cell is being edited.
    public void onBookClosed() {
      // only hidePopup when not editing
      if (!editing)
        hidePopup();
      scheduleUpdate();
    }
  };

  // Modified reports need to be saved
  // holds BookImpl objects as keys and nothing for values (only keys allowed in this collection)
  static Hashtable modifiedReports = new Hashtable();

  /**
   * Dialog classes resolved lazily by executeCommand and shared by every frame.
   */
  static Class pageSetupDlgType;
  static Class pasteSpecialDlgType;
  static Class deleteDlgType;
  static Class findDlgType;
  static Class replaceDlgType;
  static Class gotoDlgType;
  static Class outlineOptionsDlgType;
  static Class insertDlgType;
  static Class definedNameDlgType;
  static Class hyperlinkDlgType;
  static Class reportParamsDlgType;
  static Class formatCellsDlgType;
  static Class rowHeightDlgType;
  static Class defRowHeightDlgType;
  static Class colWidthDlgType;
  static Class defColWidthDlgType;
  static Class sheetVisibilityDlgType;
  static Class formatSheetDlgType;
  static Class defFontDlgType;
  static Class formatConditionalDlgType;
  static Class formatObjectDlgType;
  static Class optionsDlgType;
  static Class sortDlgType;
}
