/*
 * Shows a workbook in a Swing panel and serves as its BookModel. The constructor builds a View and
 * a Controller on the book while holding the book's lock, then wraps both in a BookModelImpl, and
 * nearly every public method passes its call straight to that model. On top of the model the panel
 * adds four things: clipboard and clear commands run under the book's lock, a static registry of
 * weak references that walks the panels on one Book in creation order, and selection-change
 * notices that compare a string key after input events and after the setters that move the
 * selection. It also shows shortcut menus through a UI factory that is found by reflection. The
 * delegating methods add no checks of their own, so ranges, nulls and exceptions behave as the
 * model's do.
 */
package com.f1j.swing;

import com.f1j.awt.ClipboardData;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollection;
import com.f1j.spreadsheet.Book;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.BookModel;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.BookViewInfo;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.CellPosition;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.spreadsheet.Controller;
import com.f1j.spreadsheet.FindReplaceInfo;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.Hyperlink;
import com.f1j.spreadsheet.MergeList;
import com.f1j.spreadsheet.NumberFormat;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.ReadParams;
import com.f1j.spreadsheet.ReadResults;
import com.f1j.spreadsheet.SelectionWriter;
import com.f1j.spreadsheet.Sheet;
import com.f1j.spreadsheet.SheetSettings;
import com.f1j.spreadsheet.SheetSettings2;
import com.f1j.spreadsheet.View;
import com.f1j.spreadsheet.WriteParams;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * The spreadsheet bean: a Swing panel that shows a workbook and is its BookModel. Every BookModel
 * operation goes to the BookModelImpl of the panel's view and controller. The panel tells its
 * SelectionChangedListeners when the selection or the active cell changes, and shows the shortcut
 * menus of the book's UI factory.
 */
public class JBook extends Panel implements BookModel {
  /**
   * A fixed value, so Java serialization does not derive one from the shape of the class.
   */
  public static final long serialVersionUID = 1L;

  /**
   * The target of every BookModel call, set once in the constructor. It is transient, so a
   * serialized panel carries no model, and getSelectionKey treats a null model as unreadable.
   */
  private transient BookModelImpl model;
  /**
   * The shortcut-menu factory. callUIFactory creates it on first use and reuses it for later
   * menus, and destroy clears it and drops it. It stays null until a menu is first asked for, and
   * again after a creation that failed.
   */
  private transient Obj uiFactory;
  /**
   * The registered SelectionChangedListeners in order of registration, with no duplicates.
   * checkSelection notifies them from a copy, so a listener may add or remove listeners while it
   * is being told.
   */
  private transient final ArrayList selectionListeners = new ArrayList();
  /**
   * The selection key last reported, or the one taken when a listener was added. checkSelection
   * fires only when the current key differs from it. While it is null, any readable key counts as
   * a change.
   */
  private transient String lastSelection;
  /** Every JBook not yet destroyed, oldest first, so the windows on one workbook can be found. */
  private static final ArrayList allBooks = new ArrayList();

  {
    // Runs before each constructor body but after the Panel constructor returns. This installs the
    // default locale-info factory before the book, view and controller are created.
    Locale.setDefaultLocaleInfoFactory();
  }

  /**
   * A panel showing a new empty workbook in a new group.
   */
  public JBook() {
    // A null book makes the two-argument constructor create a BookImpl, here with a null group.
    this(null, null);
  }

  /**
   * A panel showing the given book; with a null book, a new one is made in the group.
   */
  public JBook(Book book, Group group) {
    // The adapter is created here and reached afterward through the inherited adapter field, which
    // the view, adapter.init and checkSelection all use.
    super(new JBookAdapter());
    // Without a book, a new one is created in the given group, which may be null.
    if (book == null) {
      book = new BookImpl(group);
    }
    // The view and controller are wired while the book is locked. The finally releases the lock
    // even when a constructor throws, so a failed construction does not leave the book locked.
    book.getLock();
    try {
      // The view is given the adapter, the controller is given the view, and the view then gets
      // its controller. The adapter receives both only after they refer to each other.
      View v = new View(book, adapter);
      Controller c = new Controller(v);
      v.setController(c);
      adapter.init(v, c);
      // Stored in the inherited view field before the model is made from the same view and
      // controller.
      this.view = v;
      // Every BookModel method below forwards to this object.
      model = new BookModelImpl(v, c);
    } finally {
      book.releaseLock();
    }
    // The panel is registered only after the lock is released and construction has succeeded, so a
    // constructor that throws leaves no entry. The list is shared by all panels, so each access is
    // synchronized on it.
    synchronized (allBooks) {
      // A weak reference, so the registry alone does not keep a panel reachable. findJBook skips
      // cleared entries and destroy prunes them.
      allBooks.add(new WeakReference(this));
    }
  }

  /**
   * A new panel on the same workbook, showing the same sheet.
   */
  public Object clone() {
    // The copy is a new panel on the same Book and group, with its own view, controller and
    // selection. It is not a field-by-field clone, and no listeners or UI factory carry over.
    JBook copy = new JBook(getBook(), getBook().getGroup());
    // If the copy cannot select this panel's sheet, the F1Exception is dropped and the copy stays
    // on whatever sheet its new view starts on. The copy is returned in either case.
    try {
      copy.setSheet(getSheet());
    } catch (F1Exception e) {
    }
    return copy;
  }

  /**
   * Tells the book's adapter that a child window of the book (such as a dialog) is active.
   */
  public void childIsActive() {
    adapter.childIsActive();
  }

  public void destroy() {
    // The factory is told to clear itself and is dropped, so a later menu request would create a
    // new one.
    if (uiFactory != null) {
      uiFactory.clear();
      uiFactory = null;
    }
    // With no listeners left, any later checkSelection stops after refreshing the edit bar.
    selectionListeners.clear();
    synchronized (allBooks) {
      // Walks from the end so that remove(i) shifts only entries already visited. It removes this
      // panel and every entry whose panel was collected. For example, [A, cleared, this, B] loses
      // index 2 and then index 1, leaving [A, B].
      for (int i = allBooks.size(); i-- > 0;) {
        Object b = ((WeakReference) allBooks.get(i)).get();
        if (b == null || b == this) {
          allBooks.remove(i);
        }
      }
    }
    // The Panel's own teardown runs last, after this panel has left the registry.
    super.destroy();
  }

  /**
   * The JBook that follows after among those showing the same workbook, oldest first; null when none.
   */
  private JBook findJBook(JBook after) {
    // Books are compared by identity, so only panels on this exact Book object match.
    Book book = getBook();
    // With no panel to follow, the first match is returned at once. Otherwise matches are skipped
    // until after itself has been passed.
    boolean found = after == null;
    synchronized (allBooks) {
      // Trace with the registry [A on X, B on Y, C on X] and after = A: A sets found, B is skipped
      // for its book, and C is returned. With after = C the loop ends and null is returned. If
      // after is itself destroyed or collected, it is skipped like any other entry, found never
      // turns true, and null comes back.
      for (int i = 0; i < allBooks.size(); i++) {
        JBook b = (JBook) ((WeakReference) allBooks.get(i)).get();
        // Cleared references, destroyed panels and panels on other books are passed over without
        // changing found.
        if (b == null || b.isDestroyed() || b.getBook() != book) {
          continue;
        }
        if (found) {
          return b;
        }
        // found turns true only at the entry that is after itself, and the loop then returns the
        // next matching entry.
        found = b == after;
      }
    }
    return null;
  }

  /**
   * The first of the JBooks showing this workbook.
   */
  public JBook getFirstJBook() {
    return findJBook(null);
  }

  /**
   * The next of the JBooks showing this workbook, null after the last.
   */
  public JBook getNextJBook() {
    // A destroyed panel finds no successor, because findJBook skips it and so never sets found.
    return findJBook(this);
  }

  public void editCopy() throws F1Exception {
    // The clipboard call works on this panel's controller under the book's lock. The finally
    // releases the lock whether the call returns or throws.
    getLock();
    try {
      ClipboardData.copy2(getSSController());
    } finally {
      releaseLock();
    }
  }

  public void editCut() throws F1Exception {
    // Takes and releases the lock the same way editCopy does.
    getLock();
    try {
      ClipboardData.cut2(getSSController());
    } finally {
      releaseLock();
    }
  }

  /**
   * Pastes what the clipboard holds, text or workbook data (paste command 7).
   */
  public void editPaste() throws F1Exception {
    getLock();
    try {
      ClipboardData.paste2((short) 7, getSSController());
    } finally {
      releaseLock();
    }
  }

  /**
   * Checked under the same lock as the edit commands, so the answer reflects the controller's
   * state at a single moment.
   */
  public boolean isCanEditPaste() {
    getLock();
    try {
      return ClipboardData.canPaste(getSSController());
    } finally {
      releaseLock();
    }
  }

  /**
   * Locked in the same way as isCanEditPaste. It asks ClipboardData about pasteable objects rather
   * than plain paste.
   */
  public boolean isCanEditPasteSpecial() {
    getLock();
    try {
      return ClipboardData.canPasteObjects(getSSController());
    } finally {
      releaseLock();
    }
  }

  /**
   * Clears every selected range: mode 1 formats, 2 values, 3 both.
   */
  public void editClear(short mode) throws F1Exception {
    // The lock is held across the whole loop, so the selection count and each range are read while
    // the book is locked.
    getLock();
    try {
      // Ranges are cleared from the last selected one to the first, and with no selection the loop
      // does nothing. Each range passes its corners and the mode to clearRange, which forwards
      // them to the model.
      for (int i = getSelectionCount(); i-- > 0;) {
        RangeRef r = getSelection(i);
        clearRange(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2(), mode);
      }
    } finally {
      releaseLock();
    }
  }

  public void addSelectionChangedListener(SelectionChangedListener listener) {
    // The current key is stored before the listener is added, so a new listener hears only of
    // changes made after it joins, not of the selection already in place. The key is refreshed
    // even when the listener is already registered.
    lastSelection = getSelectionKey();
    // Duplicates are found with equals, so a listener already present is not added again and is
    // told once per change.
    if (!selectionListeners.contains(listener)) {
      selectionListeners.add(listener);
    }
  }

  public void removeSelectionChangedListener(SelectionChangedListener listener) {
    // Removing a listener that was never added does nothing.
    selectionListeners.remove(listener);
  }

  /**
   * The sheet, the selected ranges and the active cell, as one string; null when unreadable.
   */
  private String getSelectionKey() {
    // Without a model, or on a destroyed panel, the key is null, and checkSelection then has
    // nothing to report.
    if (model == null || isDestroyed()) {
      return null;
    }
    try {
      // Example: sheet 2, selection string S and active cell at row 4, column 1 give "2:" + S +
      // ":4,1". A change to any one of these parts changes the key.
      return getSheet() + ":" + getSelection() + ":" + getActiveRow() + "," + getActiveCol();
    } catch (Throwable e) {
      // Any failure while reading the parts, Errors included, is caught here and becomes null, so
      // the caller never sees it.
      return null;
    }
  }

  /**
   * Shows the active cell in the edit bar, and tells the listeners when the sheet, the selected
   * ranges or the active cell differ from what they were at the last check. Called after each view update, each mouse or key event and each
   * call that sets the selection.
   */
  void checkSelection() {
    ((JBookAdapter) adapter).showActiveCell();
    // The edit bar is refreshed on every call, but the key is read only when someone is listening.
    // Without listeners no lock is taken.
    if (selectionListeners.isEmpty()) {
      return;
    }
    // Read and compared under the book's lock: the event thread checks after each view update
    // while another thread may be changing the selection.
    getLock();
    try {
      // An unreadable or unchanged key ends the check without updating lastSelection. The finally
      // still releases the lock.
      String current = getSelectionKey();
      if (current == null || current.equals(lastSelection)) {
        return;
      }
      // The new key is stored before the listeners run. A listener that moves the selection again,
      // through one of the setters that call checkSelection, is compared against this key and
      // starts a fresh round.
      lastSelection = current;
    } finally {
      releaseLock();
    }
    // The lock has already been released here, so listeners run without the book's lock and may
    // call back into the panel. All listeners share one event object.
    SelectionChangedEvent event = new SelectionChangedEvent(this);
    // A snapshot, so listeners added or removed during dispatch take effect from the next change
    // on.
    Object[] listeners = selectionListeners.toArray();
    // Listeners are told in order of registration. An exception from one of them propagates, and
    // the rest are not told of this change.
    for (int i = 0; i < listeners.length; i++) {
      ((SelectionChangedListener) listeners[i]).selectionChanged(event);
    }
  }

  protected void processEvent(AWTEvent e) {
    // The Panel handles the event first, so any selection change it makes is already in place
    // before the comparison.
    super.processEvent(e);
    // Only input events, such as mouse and key events, lead to a check. Focus, component and other
    // events do not.
    if (e instanceof java.awt.event.InputEvent) {
      checkSelection();
    }
  }

  protected void processMouseEvent(MouseEvent e) {
    // Normal mouse handling runs first. A menu is offered only for an event that the platform
    // reports as a popup trigger.
    super.processMouseEvent(e);
    if (e.isPopupTrigger()) {
      // Any failure here, Errors included, is swallowed so that a broken menu does not break mouse
      // handling. In that case no menu shows.
      try {
        if (isAllowShortcutMenus()) {
          callUIFactory(e.getPoint());
        }
      } catch (Throwable t) {
      }
    }
  }

  /**
   * Shows the shortcut menu that fits the selection at a point of this panel: that of drawing
   * objects, column headings, row headings or cells. The UI factory is loaded by name; when it is
   * missing no menu shows.
   */
  public void callUIFactory(Point point) {
    // The cell menu is the default. A selected drawing object takes priority over a selected
    // column heading, which takes priority over a row heading. For example, one selected object
    // together with selected column headings gives 1003.
    int menuId = 1000;
    if (getSelectedObjectCount() > 0) {
      menuId = 1003;
    } else if (isColHeaderSelected()) {
      menuId = 1001;
    } else if (isRowHeaderSelected()) {
      menuId = 1002;
    }
    // The factory is created once and reused. If creation throws, returns null or is not an Obj,
    // the Throwable is dropped, uiFactory stays null, and creation is tried again at the next
    // menu.
    try {
      if (uiFactory == null) {
        uiFactory = (Obj) Obj.getMapperInstance((short) 49, new Object[] {this});
      }
      // showPopupMenu is looked up by reflection on every call and takes the point and the boxed
      // menu id. A factory without that public method throws, and the catch below drops the error.
      uiFactory.getClass().getMethod("showPopupMenu", new Class[] {Point.class, Integer.class})
          .invoke(uiFactory, new Object[] {point, Integer.valueOf(menuId)});
    } catch (Throwable t) {
    }
  }

  /**
   * True when drawing objects in the book are selected as objects rather than used as controls.
   */
  public boolean doObjSelection() {
    return isAllowObjSelections();
  }

  // ---------------------------------------------------------------- BookModel

  public BookModel getBookModel() {
    // From here on each method passes its arguments to the model unchanged and returns its result.
    // Exceptions, ranges and null handling are the model's.
    return model.getBookModel();
  }

  public SelectionWriter getAction() {
    return model.getAction();
  }

  public void addColPageBreak(int pageBreakCol) throws F1Exception {
    model.addColPageBreak(pageBreakCol);
  }

  public void addHyperlink(int sheetnum, int row1, int col1, int row2, int col2, String linkTarget, int linkType, String tooltip) throws F1Exception {
    model.addHyperlink(sheetnum, row1, col1, row2, col2, linkTarget, linkType, tooltip);
  }

  public GRObject addObject(short objType, double x, double y, double width, double height) throws F1Exception {
    return model.addObject(objType, x, y, width, height);
  }

  public void addPageBreak() throws F1Exception {
    model.addPageBreak();
  }

  public GRObject addPicture(double x, double y, double width, double height, URL url) throws F1Exception {
    return model.addPicture(x, y, width, height, url);
  }

  public GRObject addPicture(double x, double y, double width, double height, byte[] image) throws F1Exception {
    return model.addPicture(x, y, width, height, image);
  }

  public GRObject addPolygon(double x, double y, double width, double height, Point[] points, boolean isFilled) throws F1Exception {
    return model.addPolygon(x, y, width, height, points, isFilled);
  }

  public void addRowPageBreak(int pageBreakRow) throws F1Exception {
    model.addRowPageBreak(pageBreakRow);
  }

  public void addSelection(int row1, int col1, int row2, int col2) throws F1Exception {
    // After a call that moves the selection, the panel runs checkSelection so listeners hear of
    // changes made in code as well as by the user. If the model throws first, the check is skipped
    // and listeners are not told.
    model.addSelection(row1, col1, row2, col2);
    checkSelection();
  }

  public void addSelection(GRObject grObj) {
    // Listeners are told only if the sheet, the selection string or the active cell differ
    // afterward, since those parts alone make up the key.
    model.addSelection(grObj);
    checkSelection();
  }

  public void attach(Book book) {
    // No selection check runs after attaching another book or model. Any resulting change is
    // reported at the next check.
    model.attach(book);
  }

  public void attach(BookModel bookModel) {
    model.attach(bookModel);
  }

  public void attach(String fileName) throws F1Exception {
    model.attach(fileName);
  }

  public boolean attachOpenFile(String file) throws F1Exception {
    return model.attachOpenFile(file);
  }

  public Book getBookFromView() {
    return model.getBookFromView();
  }

  public void cancelEdit() {
    model.cancelEdit();
  }

  public int charWidthToTwips(int charWidth) throws F1Exception {
    return model.charWidthToTwips(charWidth);
  }

  public void checkRecalc() {
    model.checkRecalc();
  }

  public Sheet checkSheet(int sheetnum) throws F1Exception {
    return model.checkSheet(sheetnum);
  }

  public void checkSheetRange(int firstSheet, int lastSheet) throws F1Exception {
    model.checkSheetRange(firstSheet, lastSheet);
  }

  public void clearRange(int row1, int col1, int row2, int col2, short mode) throws F1Exception {
    // editClear calls this once for each selected range, passing its own mode.
    model.clearRange(row1, col1, row2, col2, mode);
  }

  public void copyAll(BookModel dest) throws F1Exception {
    model.copyAll(dest);
  }

  public void copyAllToBook(Book destBook) throws F1Exception {
    model.copyAllToBook(destBook);
  }

  public void copyDataFromArray(int sheetnum, int row1, int col1, int row2, int col2, double[][] arrData) throws F1Exception {
    model.copyDataFromArray(sheetnum, row1, col1, row2, col2, arrData);
  }

  public void copyDataToArray(int sheetnum, int row1, int col1, int row2, int col2, double[][] arrData) throws F1Exception {
    model.copyDataToArray(sheetnum, row1, col1, row2, col2, arrData);
  }

  public void copyRange(int scrSheetnum, int srcRow1, int srcCol1, int srcRow2, int srcCol2, BookModel destBook, int destSheetnum, int destRow1, int destCol1, int destRow2, int destCol2) throws F1Exception {
    model.copyRange(scrSheetnum, srcRow1, srcCol1, srcRow2, srcCol2, destBook, destSheetnum, destRow1, destCol1, destRow2, destCol2);
  }

  public void copyRange(int scrSheetnum, int srcRow1, int srcCol1, int srcRow2, int srcCol2, BookModel destBookModel, int destSheetnum, int destRow1, int destCol1, int destRow2, int destCol2, short copyMode) throws F1Exception {
    model.copyRange(scrSheetnum, srcRow1, srcCol1, srcRow2, srcCol2, destBookModel, destSheetnum, destRow1, destCol1, destRow2, destCol2, copyMode);
  }

  public void copyRange(int srcRow1, int srcCol1, int srcRow2, int srcCol2, BookModel destBook, int destRow1, int destCol1, int destRow2, int destCol2) throws F1Exception {
    model.copyRange(srcRow1, srcCol1, srcRow2, srcCol2, destBook, destRow1, destCol1, destRow2, destCol2);
  }

  public void copyRange(int srcRow1, int srcCol1, int srcRow2, int srcCol2, BookModel destBookModel, int destRow1, int destCol1, int destRow2, int destCol2, short copyMode) throws F1Exception {
    model.copyRange(srcRow1, srcCol1, srcRow2, srcCol2, destBookModel, destRow1, destCol1, destRow2, destCol2, copyMode);
  }

  public void deleteAutoFillItems(int listNum) throws F1Exception {
    model.deleteAutoFillItems(listNum);
  }

  public void deleteDefinedName(String name) throws F1Exception {
    model.deleteDefinedName(name);
  }

  public void deleteRange(int row1, int col1, int row2, int col2, short direction) throws F1Exception {
    model.deleteRange(row1, col1, row2, col2, direction);
  }

  public void deleteSheets(int sheet, int num) throws F1Exception {
    model.deleteSheets(sheet, num);
  }

  public void editCopyDown() throws F1Exception {
    model.editCopyDown();
  }

  public void editCopyRight() throws F1Exception {
    model.editCopyRight();
  }

  public void editDelete(short direction) throws F1Exception {
    model.editDelete(direction);
  }

  public void editDeleteSheets() throws F1Exception {
    model.editDeleteSheets();
  }

  public void editInsert(short shiftFlags) throws F1Exception {
    model.editInsert(shiftFlags);
  }

  public void editInsertSheets() throws F1Exception {
    model.editInsertSheets();
  }

  public void endEdit() throws F1Exception {
    model.endEdit();
  }

  public String errorNumberToText(short errorNum) throws F1Exception {
    return model.errorNumberToText(errorNum);
  }

  public String getErrorMessage(short errorNum, int localeID) throws F1Exception {
    return model.getErrorMessage(errorNum, localeID);
  }

  public void filePrint(boolean promptUser) throws F1Exception {
    model.filePrint(promptUser);
  }

  public void filePrint(boolean promptUser, Object pageFormat) throws F1Exception {
    model.filePrint(promptUser, pageFormat);
  }

  public void filePrintPreview() throws F1Exception {
    model.filePrintPreview();
  }

  public FindReplaceInfo find(String str, int flags) throws F1Exception {
    return model.find(str, flags);
  }

  public FindReplaceInfo findFirst(int sheetBegin, int row1, int col1, int sheetEnd, int row2, int col2, String str, int searchMode) throws F1Exception {
    return model.findFirst(sheetBegin, row1, col1, sheetEnd, row2, col2, str, searchMode);
  }

  public FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String str, int searchMode) throws F1Exception {
    return model.findFirst(row1, col1, row2, col2, str, searchMode);
  }

  public FindReplaceInfo findFirst(String str, int searchMode) throws F1Exception {
    return model.findFirst(str, searchMode);
  }

  public FindReplaceInfo findNext(String str, int searchMode) throws F1Exception {
    return model.findNext(str, searchMode);
  }

  public FindReplaceInfo findNext(String searchString, int searchMode, FindReplaceInfo findReplaceInfo) {
    return model.findNext(searchString, searchMode, findReplaceInfo);
  }

  public void flushModifiedEvents() {
    model.flushModifiedEvents();
  }

  public String formatRCNr(int row, int col, boolean absolute) throws F1Exception {
    return model.formatRCNr(row, col, absolute);
  }

  public RangeRef formulaToRangeRef(String strFormula) throws F1Exception {
    return model.formulaToRangeRef(strFormula);
  }

  public RangeRef formulaToRangeRefLocal(String strFormula) throws F1Exception {
    return model.formulaToRangeRefLocal(strFormula);
  }

  public CellPosition getActiveCell() throws F1Exception {
    return model.getActiveCell();
  }

  public int getActiveCol() {
    // getActiveCol and getActiveRow supply the last part of the selection key.
    return model.getActiveCol();
  }

  public int getActiveRow() {
    return model.getActiveRow();
  }

  public String getApplicationName() {
    return model.getApplicationName();
  }

  public String getAutoFillItems(int ndx) throws F1Exception {
    return model.getAutoFillItems(ndx);
  }

  public int getAutoFillItemsCount() {
    return model.getAutoFillItemsCount();
  }

  public Book getBook() {
    // findJBook and clone depend on this returning the same Book object for every panel on one
    // workbook.
    return model.getBook();
  }

  public BookViewInfo getBookViewInfo() {
    return model.getBookViewInfo();
  }

  public CellFormat getCellFormat() {
    return model.getCellFormat();
  }

  public CellFormat getCellFormat(int fromrow, int fromcol, int torow, int tocol) throws F1Exception {
    return model.getCellFormat(fromrow, fromcol, torow, tocol);
  }

  public CellFormat getCellFormat(int fromsheet, int fromrow, int fromcol, int tosheet, int torow, int tocol) throws F1Exception {
    return model.getCellFormat(fromsheet, fromrow, fromcol, tosheet, torow, tocol);
  }

  public void getCellFormat(CellFormat fmt) {
    model.getCellFormat(fmt);
  }

  public void getCellFormat(CellFormat fmt, int fromrow, int fromcol, int torow, int tocol) throws F1Exception {
    model.getCellFormat(fmt, fromrow, fromcol, torow, tocol);
  }

  public void getCellFormat(CellFormat fmt, int fromsheet, int fromrow, int fromcol, int tosheet, int torow, int tocol) throws F1Exception {
    model.getCellFormat(fmt, fromsheet, fromrow, fromcol, tosheet, torow, tocol);
  }

  public String getCellText() throws F1Exception {
    return model.getCellText();
  }

  public String getClip() throws F1Exception {
    return model.getClip();
  }

  public String getClipValues() throws F1Exception {
    return model.getClipValues();
  }

  public int getCol() throws F1Exception {
    return model.getCol();
  }

  public int getColOutlineLevel(int icol) throws F1Exception {
    return model.getColOutlineLevel(icol);
  }

  public String getColText(int colnr) throws F1Exception {
    return model.getColText(colnr);
  }

  public int getColWidth(int col) throws F1Exception {
    return model.getColWidth(col);
  }

  public int getColWidthTwips(int col) throws F1Exception {
    return model.getColWidthTwips(col);
  }

  public short getColWidthUnits() {
    return model.getColWidthUnits();
  }

  public ConditionalFormat[] getConditionalFormats() throws F1Exception {
    return model.getConditionalFormats();
  }

  public DataRangeCollection getDataRangeCollection(int sheetidx) throws F1Exception {
    return model.getDataRangeCollection(sheetidx);
  }

  public DataSourceCollection getDataSourceCollection() {
    return model.getDataSourceCollection();
  }

  public int getDefaultColWidth() {
    return model.getDefaultColWidth();
  }

  public int getDefaultFontStyle() {
    return model.getDefaultFontStyle();
  }

  public String getDefaultFontName() {
    return model.getDefaultFontName();
  }

  public int getDefaultFontSize() {
    return model.getDefaultFontSize();
  }

  public int getDefaultRowHeight() {
    return model.getDefaultRowHeight();
  }

  public String getDefinedName(int ndx) throws F1Exception {
    return model.getDefinedName(ndx);
  }

  public String getDefinedName(String name) throws F1Exception {
    return model.getDefinedName(name);
  }

  public int getDefinedNameCount() {
    return model.getDefinedNameCount();
  }

  public String getDefinedNameLocal(String name) throws F1Exception {
    return model.getDefinedNameLocal(name);
  }

  public String getEntry() throws F1Exception {
    return model.getEntry();
  }

  public String getEntry(int i, int j) throws F1Exception {
    return model.getEntry(i, j);
  }

  public String getEntry(int sheetidx, int r, int c) throws F1Exception {
    return model.getEntry(sheetidx, r, c);
  }

  public String getEntry(String name) throws F1Exception {
    return model.getEntry(name);
  }

  public String getFileName() {
    return model.getFileName();
  }

  public NumberFormat getFirstNumberFormat() throws F1Exception {
    return model.getFirstNumberFormat();
  }

  public GRObject getFirstObject() {
    return model.getFirstObject();
  }

  public int getFixedCol() {
    return model.getFixedCol();
  }

  public int getFixedCols() {
    return model.getFixedCols();
  }

  public int getFixedRow() {
    return model.getFixedRow();
  }

  public int getFixedRows() {
    return model.getFixedRows();
  }

  public String getFormattedText() throws F1Exception {
    return model.getFormattedText();
  }

  public String getFormattedText(int row, int col) throws F1Exception {
    return model.getFormattedText(row, col);
  }

  public String getFormattedText(int sheetNum, int row, int col) throws F1Exception {
    return model.getFormattedText(sheetNum, row, col);
  }

  public String getFormula() throws F1Exception {
    return model.getFormula();
  }

  public String getFormula(int row, int col) throws F1Exception {
    return model.getFormula(row, col);
  }

  public String getFormula(int sheetNum, int row, int col) throws F1Exception {
    return model.getFormula(sheetNum, row, col);
  }

  public String getFormulaLocal() throws F1Exception {
    return model.getFormulaLocal();
  }

  public String getFormulaLocal(int row, int col) throws F1Exception {
    return model.getFormulaLocal(row, col);
  }

  public String getFormulaLocal(int sheetNum, int row, int col) throws F1Exception {
    return model.getFormulaLocal(sheetNum, row, col);
  }

  public String getGroup() {
    return model.getGroup();
  }

  public int getHeaderHeight() {
    return model.getHeaderHeight();
  }

  public int getHeaderWidth() {
    return model.getHeaderWidth();
  }

  public String getHyperlinkBase() {
    return model.getHyperlinkBase();
  }

  public Hyperlink[] getHyperlinks(int sheetNum) throws F1Exception {
    return model.getHyperlinks(sheetNum);
  }

  public int getIterationMax() {
    return model.getIterationMax();
  }

  public double getIterationMaxChange() {
    return model.getIterationMaxChange();
  }

  public int getLastCol() {
    return model.getLastCol();
  }

  public int getLastColForRow(int row) throws F1Exception {
    return model.getLastColForRow(row);
  }

  public int getLastRow() {
    return model.getLastRow();
  }

  public int getLeftCol() throws F1Exception {
    return model.getLeftCol();
  }

  public int getMaxCol() {
    return model.getMaxCol();
  }

  public int getMaxRow() {
    return model.getMaxRow();
  }

  public int getMinCol() {
    return model.getMinCol();
  }

  public int getMinRow() {
    return model.getMinRow();
  }

  public short getMode() {
    return model.getMode();
  }

  public int getNextColPageBreak(int col) throws F1Exception {
    return model.getNextColPageBreak(col);
  }

  public NumberFormat getNextNumberFormat(NumberFormat nf) throws F1Exception {
    return model.getNextNumberFormat(nf);
  }

  public int getNextRowPageBreak(int row) throws F1Exception {
    return model.getNextRowPageBreak(row);
  }

  public int getNumSheets() {
    return model.getNumSheets();
  }

  public double getNumber() throws F1Exception {
    return model.getNumber();
  }

  public double getNumber(int row, int col) throws F1Exception {
    return model.getNumber(row, col);
  }

  public double getNumber(int sheetNum, int row, int col) throws F1Exception {
    return model.getNumber(sheetNum, row, col);
  }

  public GRObject getObject(int index) {
    return model.getObject(index);
  }

  public GRObject getObject(String name) {
    return model.getObject(name);
  }

  public int getPaletteRGB(int color_rid) throws F1Exception {
    return model.getPaletteRGB(color_rid);
  }

  public short getParameterType(int paramIndex) throws F1Exception {
    return model.getParameterType(paramIndex);
  }

  public short getPolyEditMode() {
    return model.getPolyEditMode();
  }

  public String getPrintArea() throws F1Exception {
    return model.getPrintArea();
  }

  public String getPrintAreaLocal() throws F1Exception {
    return model.getPrintAreaLocal();
  }

  public double getPrintBottomMargin() {
    return model.getPrintBottomMargin();
  }

  public String getPrintFooter() {
    return model.getPrintFooter();
  }

  public double getPrintFooterMargin() {
    return model.getPrintFooterMargin();
  }

  public String getPrintHeader() {
    return model.getPrintHeader();
  }

  public double getPrintHeaderMargin() {
    return model.getPrintHeaderMargin();
  }

  public double getPrintLeftMargin() {
    return model.getPrintLeftMargin();
  }

  public int getPrintNumberOfCopies() {
    return model.getPrintNumberOfCopies();
  }

  public int getPrintPaperHeight() {
    return model.getPrintPaperHeight();
  }

  public short getPrintPaperSize() {
    return model.getPrintPaperSize();
  }

  public int getPrintPaperWidth() {
    return model.getPrintPaperWidth();
  }

  public double getPrintRightMargin() {
    return model.getPrintRightMargin();
  }

  public int getPrintScale() {
    return model.getPrintScale();
  }

  public int getPrintScaleFitHPages() {
    return model.getPrintScaleFitHPages();
  }

  public int getPrintScaleFitVPages() {
    return model.getPrintScaleFitVPages();
  }

  public int getPrintStartPageNumber() {
    return model.getPrintStartPageNumber();
  }

  public String getPrintTitles() throws F1Exception {
    return model.getPrintTitles();
  }

  public String getPrintTitlesLocal() throws F1Exception {
    return model.getPrintTitlesLocal();
  }

  public double getPrintTopMargin() {
    return model.getPrintTopMargin();
  }

  public ReadResults getReadResults() {
    // The results of the last read. new WriteParams(results, savePassword, secureReadWrite) turns
    // them into settings that save in the same file type and code page. Unless secureReadWrite is
    // set, it also keeps the same open password and encryption and adds the given save password.
    return model.getReadResults();
  }

  public int getRow() throws F1Exception {
    return model.getRow();
  }

  public int getRowHeight(int row) throws F1Exception {
    return model.getRowHeight(row);
  }

  public int getRowOutlineLevel(int row) throws F1Exception {
    return model.getRowOutlineLevel(row);
  }

  public String getRowText(int row) throws F1Exception {
    return model.getRowText(row);
  }

  public Controller getSSController() {
    // editCopy, editCut, editPaste and the canPaste checks take the controller from here.
    return model.getSSController();
  }

  public View getSSView() {
    return model.getSSView();
  }

  public int getSelEndCol() throws F1Exception {
    return model.getSelEndCol();
  }

  public int getSelEndRow() throws F1Exception {
    return model.getSelEndRow();
  }

  public int getSelStartCol() throws F1Exception {
    return model.getSelStartCol();
  }

  public int getSelStartRow() throws F1Exception {
    return model.getSelStartRow();
  }

  public GRObject getSelectedObject(int index) throws F1Exception {
    return model.getSelectedObject(index);
  }

  public int getSelectedObjectCount() {
    // callUIFactory chooses the object menu whenever this count is above zero.
    return model.getSelectedObjectCount();
  }

  public String getSelection() {
    // This string is the middle part of the selection key, so only a change in it, not a change in
    // how it was set, reaches listeners.
    return model.getSelection();
  }

  public RangeRef getSelection(int select) throws F1Exception {
    // editClear walks indexes from getSelectionCount() - 1 down to 0 through this method.
    return model.getSelection(select);
  }

  public int getSelectionCount() {
    return model.getSelectionCount();
  }

  public String getSelectionLocal() {
    return model.getSelectionLocal();
  }

  public int getSheet() {
    // The first part of the selection key, and the sheet that clone sets on the new panel.
    return model.getSheet();
  }

  public String getSheetName(int sheetIndex) throws F1Exception {
    return model.getSheetName(sheetIndex);
  }

  public SheetSettings getSheetViewInfo() {
    return model.getSheetViewInfo();
  }

  public boolean isAllowTabs() {
    return model.isAllowTabs();
  }

  public boolean isDefaultRowHeightAutomatic() {
    return model.isDefaultRowHeightAutomatic();
  }

  public boolean isEnableProtection() {
    return model.isEnableProtection();
  }

  public boolean isEnableProtection(int i) throws F1Exception {
    return model.isEnableProtection(i);
  }

  public short getShowHScrollBar() {
    return model.getShowHScrollBar();
  }

  public short getShowSelections() {
    return model.getShowSelections();
  }

  public short getShowTabs() {
    return model.getShowTabs();
  }

  public short getShowVScrollBar() {
    return model.getShowVScrollBar();
  }

  public String getTabbedText(int startRow, int startCol, int endRow, int endCol, boolean formatted) throws F1Exception {
    return model.getTabbedText(startRow, startCol, endRow, endCol, formatted);
  }

  public String getText(int row, int col) throws F1Exception {
    return model.getText(row, col);
  }

  public String getText(int sheetIndex, int row, int col) throws F1Exception {
    return model.getText(sheetIndex, row, col);
  }

  public int[] getTextFormatPositions() throws F1Exception {
    return model.getTextFormatPositions();
  }

  public CellFormat[] getTextFormats() throws F1Exception {
    return model.getTextFormats();
  }

  public int getTextSelectionEnd() throws F1Exception {
    return model.getTextSelectionEnd();
  }

  public int getTextSelectionStart() throws F1Exception {
    return model.getTextSelectionStart();
  }

  public String getTopLeftText() {
    return model.getTopLeftText();
  }

  public int getTopRow() throws F1Exception {
    return model.getTopRow();
  }

  public short getType() throws F1Exception {
    return model.getType();
  }

  public short getType(int row, int col) throws F1Exception {
    return model.getType(row, col);
  }

  public short getType(int sheetIndex, int row, int col) throws F1Exception {
    return model.getType(sheetIndex, row, col);
  }

  public int getViewScale() {
    return model.getViewScale();
  }

  public String getWorkbookName() {
    return model.getWorkbookName();
  }

  public void initWorkbook() throws F1Exception, OutOfMemoryError {
    model.initWorkbook();
  }

  public void insertRange(int startRow, int startCol, int endRow, int endCol, short flags) throws F1Exception {
    model.insertRange(startRow, startCol, endRow, endCol, flags);
  }

  public void insertSheets(int n, int n2) throws F1Exception {
    model.insertSheets(n, n2);
  }

  public boolean isAllowArrows() {
    return model.isAllowArrows();
  }

  public boolean isAllowAutoFill() {
    return model.isAllowAutoFill();
  }

  public boolean isAllowCellTextDlg() {
    return model.isAllowCellTextDlg();
  }

  public boolean isAllowDelete() {
    return model.isAllowDelete();
  }

  public boolean isAllowDesigner() {
    return model.isAllowDesigner();
  }

  public boolean isAllowEditHeaders() {
    return model.isAllowEditHeaders();
  }

  public boolean isAllowFillRange() {
    return model.isAllowFillRange();
  }

  public boolean isAllowFormulas() {
    return model.isAllowFormulas();
  }

  public boolean isAllowInCellEditing() {
    return model.isAllowInCellEditing();
  }

  public boolean isAllowLockedCellsErrMsg() {
    return model.isAllowLockedCellsErrMsg();
  }

  public boolean isAllowMoveRange() {
    return model.isAllowMoveRange();
  }

  public boolean isAllowObjSelections() {
    // doObjSelection returns this same value.
    return model.isAllowObjSelections();
  }

  public boolean isAllowResize() {
    return model.isAllowResize();
  }

  public boolean isAllowSelections() {
    return model.isAllowSelections();
  }

  public boolean isAllowShortcutMenus() {
    // processMouseEvent shows no shortcut menu while this is false.
    return model.isAllowShortcutMenus();
  }

  public boolean isAutoRecalc() {
    return model.isAutoRecalc();
  }

  public boolean isBorder() {
    return model.isBorder();
  }

  public boolean isColHeaderSelected() {
    // callUIFactory chooses the column-heading menu when this is true and no drawing object is
    // selected.
    return model.isColHeaderSelected();
  }

  public boolean isColHidden(int n) throws F1Exception {
    return model.isColHidden(n);
  }

  public boolean isColSummaryBeforeDetail() {
    return model.isColSummaryBeforeDetail();
  }

  public boolean isEnterMovesDown() {
    return model.isEnterMovesDown();
  }

  public boolean isFormatPaintMode() {
    return model.isFormatPaintMode();
  }

  public boolean isIterationEnabled() {
    return model.isIterationEnabled();
  }

  public boolean isLogical() throws F1Exception {
    return model.isLogical();
  }

  public boolean isLogical(int row, int col) throws F1Exception {
    return model.isLogical(row, col);
  }

  public boolean isLogical(int sheet, int row, int col) throws F1Exception {
    return model.isLogical(sheet, row, col);
  }

  public boolean isLotusEvaluation() {
    return model.isLotusEvaluation();
  }

  public boolean isParameter(int index) throws F1Exception {
    return model.isParameter(index);
  }

  public boolean isParameterStripped(int index) throws F1Exception {
    return model.isParameterStripped(index);
  }

  public boolean isPasswordProtected(int sheet) throws F1Exception {
    return model.isPasswordProtected(sheet);
  }

  public boolean isPrecisionAsDisplayed() {
    return model.isPrecisionAsDisplayed();
  }

  public boolean isPrintAutoPageNumbering() {
    return model.isPrintAutoPageNumbering();
  }

  public boolean isPrintColHeading() {
    return model.isPrintColHeading();
  }

  public boolean isPrintGridLines() {
    return model.isPrintGridLines();
  }

  public boolean isPrintHCenter() {
    return model.isPrintHCenter();
  }

  public boolean isPrintLandscape() {
    return model.isPrintLandscape();
  }

  public boolean isPrintLeftToRight() {
    return model.isPrintLeftToRight();
  }

  public boolean isPrintNoColor() {
    return model.isPrintNoColor();
  }

  public boolean isPrintRowHeading() {
    return model.isPrintRowHeading();
  }

  public boolean isPrintScaleFitToPage() {
    return model.isPrintScaleFitToPage();
  }

  public boolean isPrintVCenter() {
    return model.isPrintVCenter();
  }

  public boolean isRepaint() {
    return model.isRepaint();
  }

  public boolean isRightToLeft() {
    return model.isRightToLeft();
  }

  public boolean isRowHeaderSelected() {
    // callUIFactory chooses the row-heading menu only when this is true and neither objects nor
    // column headings are selected.
    return model.isRowHeaderSelected();
  }

  public boolean isRowHeightAutomatic(int row) throws F1Exception {
    return model.isRowHeightAutomatic(row);
  }

  public boolean isRowHidden(int row) throws F1Exception {
    return model.isRowHidden(row);
  }

  public boolean isRowMode() {
    return model.isRowMode();
  }

  public boolean isRowSummaryBeforeDetail() {
    return model.isRowSummaryBeforeDetail();
  }

  public boolean isScrollToLastRC() {
    return model.isScrollToLastRC();
  }

  public boolean isSheetSelected(int sheet) throws F1Exception {
    return model.isSheetSelected(sheet);
  }

  public boolean isShowColHeading() {
    return model.isShowColHeading();
  }

  public boolean isShowDefinedNameInDlg(int index) throws F1Exception {
    return model.isShowDefinedNameInDlg(index);
  }

  public boolean isShowEditBar() {
    return model.isShowEditBar();
  }

  public boolean isShowEditBarCellRef() {
    return model.isShowEditBarCellRef();
  }

  public boolean isShowFormulas() {
    return model.isShowFormulas();
  }

  public boolean isShowGridLines() {
    return model.isShowGridLines();
  }

  public boolean isShowOutlines() {
    return model.isShowOutlines();
  }

  public boolean isShowRowHeading() {
    return model.isShowRowHeading();
  }

  public boolean isShowTypeMarkers() {
    return model.isShowTypeMarkers();
  }

  public boolean isShowZeroValues() {
    return model.isShowZeroValues();
  }

  public boolean isTopLeftHeaderSelected() {
    return model.isTopLeftHeaderSelected();
  }

  public void moveRange(int n, int n2, int n3, int n4, int n5, int n6) throws F1Exception {
    model.moveRange(n, n2, n3, n4, n5, n6);
  }

  public void objectBringToFront() {
    model.objectBringToFront();
  }

  public short objectPosToPixels(double d, double d1, double d2, double d3, Rectangle rectangle) throws F1Exception {
    return model.objectPosToPixels(d, d1, d2, d3, rectangle);
  }

  public short objectPosToTwips(double d, double d1, double d2, double d3, Rectangle rectangle) throws F1Exception {
    return model.objectPosToTwips(d, d1, d2, d3, rectangle);
  }

  public void objectSendToBack() {
    model.objectSendToBack();
  }

  public SheetSettings2 getSheetData() {
    return model.getSheetData();
  }

  public void printObject(GRObject grobject, boolean flag) throws F1Exception {
    model.printObject(grobject, flag);
  }

  public void printObject(GRObject grobject, boolean flag, Object obj) throws F1Exception {
    model.printObject(grobject, flag, obj);
  }

  public short rangeToPixels(int i, int j, int k, int l, Rectangle rectangle) throws F1Exception {
    return model.rangeToPixels(i, j, k, l, rectangle);
  }

  public short rangeToTwips(int i, int j, int k, int l, Rectangle rectangle) throws F1Exception {
    return model.rangeToTwips(i, j, k, l, rectangle);
  }

  public short read(InputStream inputstream) throws IOException, F1Exception {
    // Reading goes through the model without a selection check here. A selection that changes as a
    // result is reported at the next check.
    return model.read(inputstream);
  }

  public ReadResults read(InputStream inputstream, ReadParams readparams) throws IOException, F1Exception {
    return model.read(inputstream, readparams);
  }

  public short read(String s) throws IOException, F1Exception {
    return model.read(s);
  }

  public ReadResults read(String s, ReadParams readparams) throws IOException, F1Exception {
    return model.read(s, readparams);
  }

  public short readFromBlob(byte[] abyte0) throws F1Exception, IOException {
    return model.readFromBlob(abyte0);
  }

  public ReadResults readFromBlob(byte[] abyte0, ReadParams readparams) throws F1Exception, IOException {
    return model.readFromBlob(abyte0, readparams);
  }

  public short readURL(String s) throws MalformedURLException, IOException, F1Exception {
    return model.readURL(s);
  }

  public short readURL(String s, int i, String s1) throws MalformedURLException, IOException, F1Exception {
    return model.readURL(s, i, s1);
  }

  public ReadResults readURL(String s, int i, String s1, ReadParams readparams) throws MalformedURLException, IOException, F1Exception {
    return model.readURL(s, i, s1, readparams);
  }

  public ReadResults readURL(String s, ReadParams readparams) throws MalformedURLException, IOException, F1Exception {
    return model.readURL(s, readparams);
  }

  public ReadResults readURL(URL url, ReadParams readparams) throws IOException, F1Exception {
    return model.readURL(url, readparams);
  }

  public void recalc() throws F1Exception {
    model.recalc();
  }

  public void removeColPageBreak(int i) throws F1Exception {
    model.removeColPageBreak(i);
  }

  public void removeHyperlink(Hyperlink hyperlinkobject) throws F1Exception {
    model.removeHyperlink(hyperlinkobject);
  }

  public void removeObject(GRObject grobject) throws F1Exception {
    model.removeObject(grobject);
  }

  public void removePageBreak() throws F1Exception {
    model.removePageBreak();
  }

  public void removeRowPageBreak(int i) throws F1Exception {
    model.removeRowPageBreak(i);
  }

  public boolean replace(String s, String s1, int i, FindReplaceInfo findreplaceinfo) throws F1Exception {
    return model.replace(s, s1, i, findreplaceinfo);
  }

  public void saveViewInfo() {
    model.saveViewInfo();
  }

  public MergeList getSelectionModel() {
    return model.getSelectionModel();
  }

  public void setActiveCell(int row, int col) throws F1Exception {
    // The active cell is the last part of the key, so moving it alone is enough to notify
    // listeners.
    model.setActiveCell(row, col);
    checkSelection();
  }

  public void setAllowArrows(boolean flag) {
    model.setAllowArrows(flag);
  }

  public void setAllowAutoFill(boolean flag) {
    model.setAllowAutoFill(flag);
  }

  public void setAllowCellTextDlg(boolean flag) {
    model.setAllowCellTextDlg(flag);
  }

  public void setAllowDelete(boolean flag) {
    model.setAllowDelete(flag);
  }

  public void setAllowDesigner(boolean flag) {
    model.setAllowDesigner(flag);
  }

  public void setAllowEditHeaders(boolean flag) {
    model.setAllowEditHeaders(flag);
  }

  public void setAllowFillRange(boolean flag) {
    model.setAllowFillRange(flag);
  }

  public void setAllowFormulas(boolean flag) {
    model.setAllowFormulas(flag);
  }

  public void setAllowInCellEditing(boolean flag) {
    model.setAllowInCellEditing(flag);
  }

  public void setAllowLockedCellsErrMsg(boolean flag) {
    model.setAllowLockedCellsErrMsg(flag);
  }

  public void setAllowMoveRange(boolean flag) {
    model.setAllowMoveRange(flag);
  }

  public void setAllowObjectSelections(boolean flag) {
    model.setAllowObjectSelections(flag);
  }

  public void setAllowResize(boolean flag) {
    model.setAllowResize(flag);
  }

  public void setAllowSelections(boolean flag) {
    model.setAllowSelections(flag);
  }

  public void setAllowShortcutMenus(boolean flag) {
    model.setAllowShortcutMenus(flag);
  }

  public void setAllowTabs(boolean flag) {
    model.setAllowTabs(flag);
  }

  public void setApplicationName(String s) {
    model.setApplicationName(s);
  }

  public void setAutoFillItems(int i, String s) throws F1Exception {
    model.setAutoFillItems(i, s);
  }

  public void setAutoRecalc(boolean flag) {
    model.setAutoRecalc(flag);
  }

  public void setBorder(boolean flag) {
    model.setBorder(flag);
  }

  public void setCellFormat(CellFormat cellformat) throws F1Exception {
    model.setCellFormat(cellformat);
  }

  public void setCellFormat(CellFormat cellformat, int i, int j, int k, int l) throws F1Exception {
    model.setCellFormat(cellformat, i, j, k, l);
  }

  public void setCellFormat(CellFormat cellformat, int i, int j, int k, int l, int i1, int j1) throws F1Exception {
    model.setCellFormat(cellformat, i, j, k, l, i1, j1);
  }

  public void setCellText(String s) throws F1Exception {
    model.setCellText(s);
  }

  public void setClip(int i, int j, int k, int l) {
    model.setClip(i, j, k, l);
  }

  public void setClip(String s) throws F1Exception {
    model.setClip(s);
  }

  public void setClipValues(String s) throws F1Exception {
    model.setClipValues(s);
  }

  public void setCol(int i) throws F1Exception {
    // setCol and setRow move the active cell, so listeners are told when the key differs
    // afterward.
    model.setCol(i);
    checkSelection();
  }

  public void setColHeaderSelected(boolean flag) {
    model.setColHeaderSelected(flag);
    // The key holds no heading flag of its own. A heading change reaches listeners only when it
    // changes the selection string or the active cell.
    checkSelection();
  }

  public void setColHidden(int i, int j, boolean flag) throws F1Exception {
    model.setColHidden(i, j, flag);
  }

  public void setColHidden(int i, boolean flag) throws F1Exception {
    model.setColHidden(i, flag);
  }

  public void setColOutlineLevel(int i, int j, int k, boolean flag) throws F1Exception {
    model.setColOutlineLevel(i, j, k, flag);
  }

  public void setColSummaryBeforeDetail(boolean flag) {
    model.setColSummaryBeforeDetail(flag);
  }

  public void setColText(int i, String s) throws F1Exception {
    model.setColText(i, s);
  }

  public void setColWidth(int i, int j) throws F1Exception {
    model.setColWidth(i, j);
  }

  public void setColWidth(int i, int j, int k, boolean flag) throws F1Exception {
    model.setColWidth(i, j, k, flag);
  }

  public void setColWidthAuto(int i, int j, int k, int l, boolean flag) throws F1Exception {
    model.setColWidthAuto(i, j, k, l, flag);
  }

  public void setColWidthTwips(int i, int j) throws F1Exception {
    model.setColWidthTwips(i, j);
  }

  public void setColWidthTwips(int i, int j, int k, boolean flag) throws F1Exception {
    model.setColWidthTwips(i, j, k, flag);
  }

  public void setColWidthUnits(short word0) throws F1Exception {
    model.setColWidthUnits(word0);
  }

  public void setConditionalFormats(ConditionalFormat[] aconditionalformat) throws F1Exception {
    model.setConditionalFormats(aconditionalformat);
  }

  public void setDefaultColWidth(int i) throws F1Exception {
    model.setDefaultColWidth(i);
  }

  public void setDefaultFont(String name, int pointSize) {
    model.setDefaultFont(name, pointSize);
  }

  public void applyDefaultFont(String name, int pointSize, int style) {
    model.applyDefaultFont(name, pointSize, style);
  }

  public void setDefaultFontName(String name) {
    model.setDefaultFontName(name);
  }

  public void setDefaultFontSize(int pointSize) {
    model.setDefaultFontSize(pointSize);
  }

  public void setDefaultRowHeight(int twips) throws F1Exception {
    model.setDefaultRowHeight(twips);
  }

  public void setDefaultRowHeightAutomatic(boolean flag) throws F1Exception {
    model.setDefaultRowHeightAutomatic(flag);
  }

  public void setDefinedName(String s, String s1) throws F1Exception {
    model.setDefinedName(s, s1);
  }

  public void setDefinedName(String s, String s1, boolean flag, boolean flag1, short word0) throws F1Exception {
    model.setDefinedName(s, s1, flag, flag1, word0);
  }

  public void setDefinedNameLocal(String s, String s1) throws F1Exception {
    model.setDefinedNameLocal(s, s1);
  }

  public void setDefinedNameLocal(String s, String s1, boolean flag, boolean flag1, short word0) throws F1Exception {
    model.setDefinedNameLocal(s, s1, flag, flag1, word0);
  }

  public void setEnableProtection(int i, boolean flag, String s) throws F1Exception {
    model.setEnableProtection(i, flag, s);
  }

  public void setEnableProtection(boolean flag) {
    model.setEnableProtection(flag);
  }

  public void setEnterMovesDown(boolean flag) {
    model.setEnterMovesDown(flag);
  }

  public void setEntry(int pgno, int row, int col, String s) throws F1Exception {
    model.setEntry(pgno, row, col, s);
  }

  public void setEntry(int row, int col, String s) throws F1Exception {
    model.setEntry(row, col, s);
  }

  public void setEntry(String s) throws F1Exception {
    model.setEntry(s);
  }

  public void setEntry(String sRef, String s) throws F1Exception {
    model.setEntry(sRef, s);
  }

  public void setFileName(String name) throws IOException {
    model.setFileName(name);
  }

  public void setFixedCol(int iCol) throws F1Exception {
    model.setFixedCol(iCol);
  }

  public void setFixedCols(int iCols) throws F1Exception {
    model.setFixedCols(iCols);
  }

  public void setFixedCols(int iCol, int iCols) throws F1Exception {
    model.setFixedCols(iCol, iCols);
  }

  public void setFixedRow(int iRow) throws F1Exception {
    model.setFixedRow(iRow);
  }

  public void setFixedRows(int iRows) throws F1Exception {
    model.setFixedRows(iRows);
  }

  public void setFixedRows(int iRow, int iRows) throws F1Exception {
    model.setFixedRows(iRow, iRows);
  }

  public void setFormatPaintMode(boolean b) throws F1Exception {
    model.setFormatPaintMode(b);
  }

  public void setFormula(int pgno, int iRow, int iCol, String f) throws F1Exception {
    model.setFormula(pgno, iRow, iCol, f);
  }

  public void setFormula(int iRow, int iCol, String f) throws F1Exception {
    model.setFormula(iRow, iCol, f);
  }

  public void setFormula(String f) throws F1Exception {
    model.setFormula(f);
  }

  public void setFormulaLocal(int pgno, int iRow, int iCol, String f) throws F1Exception {
    model.setFormulaLocal(pgno, iRow, iCol, f);
  }

  public void setFormulaLocal(int iRow, int iCol, String f) throws F1Exception {
    model.setFormulaLocal(iRow, iCol, f);
  }

  public void setFormulaLocal(String f) throws F1Exception {
    model.setFormulaLocal(f);
  }

  public void setGroup(String group) throws F1Exception {
    model.setGroup(group);
  }

  public void setHeaderHeight(int row) throws F1Exception {
    model.setHeaderHeight(row);
  }

  public void setHeaderSelection(boolean cornerSelected, boolean rowBoundary, boolean colBoundary) {
    model.setHeaderSelection(cornerSelected, rowBoundary, colBoundary);
    // Checked in the same way as setColHeaderSelected. The three flags count only through their
    // effect on the selection string and active cell.
    checkSelection();
  }

  public void setHeaderWidth(int col) throws F1Exception {
    model.setHeaderWidth(col);
  }

  public void setHyperlinkBase(String sBase) {
    model.setHyperlinkBase(sBase);
  }

  public void setIterationEnabled(boolean on) {
    model.setIterationEnabled(on);
  }

  public void setIterationMax(int max) {
    model.setIterationMax(max);
  }

  public void setIterationMaxChange(double maxChange) {
    model.setIterationMaxChange(maxChange);
  }

  public void setLeftCol(int col) throws F1Exception {
    model.setLeftCol(col);
  }

  public void setLogical(int pgno, int iRow, int iCol, boolean b) throws F1Exception {
    model.setLogical(pgno, iRow, iCol, b);
  }

  public void setLogical(int iRow, int iCol, boolean b) throws F1Exception {
    model.setLogical(iRow, iCol, b);
  }

  public void setLogical(boolean b) throws F1Exception {
    model.setLogical(b);
  }

  public void setLotusEvaluation(boolean on) {
    model.setLotusEvaluation(on);
  }

  public void setMaxCol(int col) throws F1Exception {
    model.setMaxCol(col);
  }

  public void setMaxRow(int row) throws F1Exception {
    model.setMaxRow(row);
  }

  public void setMinCol(int col) throws F1Exception {
    model.setMinCol(col);
  }

  public void setMinRow(int row) throws F1Exception {
    model.setMinRow(row);
  }

  public void setMode(short nMode) throws F1Exception {
    model.setMode(nMode);
  }

  public void setNumSheets(int n) throws F1Exception {
    model.setNumSheets(n);
  }

  public void setNumber(double d) throws F1Exception {
    model.setNumber(d);
  }

  public void setNumber(int iRow, int iCol, double d) throws F1Exception {
    model.setNumber(iRow, iCol, d);
  }

  public void setNumber(int pgno, int iRow, int iCol, double d) throws F1Exception {
    model.setNumber(pgno, iRow, iCol, d);
  }

  public void setPaletteRGB(int i, int c) throws F1Exception {
    model.setPaletteRGB(i, c);
  }

  public void setPaletteRGB(int i, int r, int g, int b) throws F1Exception {
    model.setPaletteRGB(i, r, g, b);
  }

  public void setPolyEditMode(short n) throws F1Exception {
    model.setPolyEditMode(n);
  }

  public void setPrecisionAsDisplayed(boolean on) {
    model.setPrecisionAsDisplayed(on);
  }

  public void setPrintArea() throws F1Exception {
    model.setPrintArea();
  }

  public void setPrintArea(String sPrintArea) throws F1Exception {
    model.setPrintArea(sPrintArea);
  }

  public void setPrintAreaLocal(String sPrintArea) throws F1Exception {
    model.setPrintAreaLocal(sPrintArea);
  }

  public void setPrintAutoPageNumbering(boolean on) {
    model.setPrintAutoPageNumbering(on);
  }

  public void setPrintBottomMargin(double bottomMargin) {
    model.setPrintBottomMargin(bottomMargin);
  }

  public void setPrintColHeading(boolean on) {
    model.setPrintColHeading(on);
  }

  public void setPrintFooter(String footer) {
    model.setPrintFooter(footer);
  }

  public void setPrintFooterMargin(double footerMargin) {
    model.setPrintFooterMargin(footerMargin);
  }

  public void setPrintGridLines(boolean on) {
    model.setPrintGridLines(on);
  }

  public void setPrintHCenter(boolean on) {
    model.setPrintHCenter(on);
  }

  public void setPrintHeader(String header) {
    model.setPrintHeader(header);
  }

  public void setPrintHeaderMargin(double headerMargin) {
    model.setPrintHeaderMargin(headerMargin);
  }

  public void setPrintLandscape(boolean on) {
    model.setPrintLandscape(on);
  }

  public void setPrintLeftMargin(double leftMargin) {
    model.setPrintLeftMargin(leftMargin);
  }

  public void setPrintLeftToRight(boolean on) {
    model.setPrintLeftToRight(on);
  }

  public void setPrintNoColor(boolean on) {
    model.setPrintNoColor(on);
  }

  public void setPrintNumberOfCopies(int nCopies) {
    model.setPrintNumberOfCopies(nCopies);
  }

  public void setPrintPaperSize(int iHeight, int iWidth) throws F1Exception {
    model.setPrintPaperSize(iHeight, iWidth);
  }

  public void setPrintPaperSize(short iPaperSize) throws F1Exception {
    model.setPrintPaperSize(iPaperSize);
  }

  public void setPrintRightMargin(double rightMargin) {
    model.setPrintRightMargin(rightMargin);
  }

  public void setPrintRowHeading(boolean on) {
    model.setPrintRowHeading(on);
  }

  public void setPrintScale(int n) throws F1Exception {
    model.setPrintScale(n);
  }

  public void setPrintScale(int n, boolean fitToPage, int nFitToHiPages, int nFitToWiPages) throws F1Exception {
    model.setPrintScale(n, fitToPage, nFitToHiPages, nFitToWiPages);
  }

  public void setPrintScaleFitHPages(int n) throws F1Exception {
    model.setPrintScaleFitHPages(n);
  }

  public void setPrintScaleFitToPage(boolean on) {
    model.setPrintScaleFitToPage(on);
  }

  public void setPrintScaleFitVPages(int n) throws F1Exception {
    model.setPrintScaleFitVPages(n);
  }

  public void setPrintStartPageNumber(int n) throws F1Exception {
    model.setPrintStartPageNumber(n);
  }

  public void setPrintTitles() throws F1Exception {
    model.setPrintTitles();
  }

  public void setPrintTitles(String sPrintTitles) throws F1Exception {
    model.setPrintTitles(sPrintTitles);
  }

  public void setPrintTitlesLocal(String sPrintTitles) throws F1Exception {
    model.setPrintTitlesLocal(sPrintTitles);
  }

  public void setPrintTopMargin(double topMargin) {
    model.setPrintTopMargin(topMargin);
  }

  public void setPrintVCenter(boolean on) {
    model.setPrintVCenter(on);
  }

  public void setRepaint(boolean on) {
    model.setRepaint(on);
  }

  public void setRightToLeft(boolean on) {
    model.setRightToLeft(on);
  }

  public void setRow(int iRow) throws F1Exception {
    model.setRow(iRow);
    checkSelection();
  }

  public void setRowHeaderSelected(boolean b) {
    model.setRowHeaderSelected(b);
    checkSelection();
  }

  public void setRowHeight(int iRow, int iHeight) throws F1Exception {
    model.setRowHeight(iRow, iHeight);
  }

  public void setRowHeight(int iRowFrom, int iRowTo, int iHeight, boolean bStandard, boolean bHidden) throws F1Exception {
    model.setRowHeight(iRowFrom, iRowTo, iHeight, bStandard, bHidden);
  }

  public void setRowHeightAuto(int rowStart, int rowEnd, int colStart, int colEnd, boolean autoHeight) throws F1Exception {
    model.setRowHeightAuto(rowStart, rowEnd, colStart, colEnd, autoHeight);
  }

  public void setRowHeightAutomatic(int row, boolean autoHeight) throws F1Exception {
    model.setRowHeightAutomatic(row, autoHeight);
  }

  public void setRowHidden(int rowStart, int rowEnd, boolean hidden) throws F1Exception {
    model.setRowHidden(rowStart, rowEnd, hidden);
  }

  public void setRowHidden(int row, boolean hidden) throws F1Exception {
    model.setRowHidden(row, hidden);
  }

  public void setRowMode(boolean rowMode) {
    model.setRowMode(rowMode);
  }

  public void setRowOutlineLevel(int rowStart, int rowEnd, int level, boolean group) throws F1Exception {
    model.setRowOutlineLevel(rowStart, rowEnd, level, group);
  }

  public void setRowSummaryBeforeDetail(boolean summaryBeforeDetail) {
    model.setRowSummaryBeforeDetail(summaryBeforeDetail);
  }

  public void setRowText(int row, String text) throws F1Exception {
    model.setRowText(row, text);
  }

  public void setScrollToLastRC(boolean scroll) {
    model.setScrollToLastRC(scroll);
  }

  public void setSelEndCol(int col) throws F1Exception {
    // Each of the four corner setters is checked on its own, so setting start and end one after
    // another may notify listeners more than once.
    model.setSelEndCol(col);
    checkSelection();
  }

  public void setSelEndRow(int row) throws F1Exception {
    model.setSelEndRow(row);
    checkSelection();
  }

  public void setSelStartCol(int col) throws F1Exception {
    model.setSelStartCol(col);
    checkSelection();
  }

  public void setSelStartRow(int row) throws F1Exception {
    model.setSelStartRow(row);
    checkSelection();
  }

  public void setSelection(int firstRow, int firstCol, int lastRow, int lastCol) throws F1Exception {
    model.setSelection(firstRow, firstCol, lastRow, lastCol);
    // Selecting the same range again leaves the key unchanged, so no one is told.
    checkSelection();
  }

  public void setSelection(GRObject object) {
    model.setSelection(object);
    checkSelection();
  }

  public void setSelection(RangeRef range) throws F1Exception {
    model.setSelection(range);
    checkSelection();
  }

  public void setSelection(String rangeName) throws F1Exception {
    // A name the model cannot resolve throws before the check runs.
    model.setSelection(rangeName);
    checkSelection();
  }

  public void setSelectionLocal(String rangeName) throws F1Exception {
    model.setSelectionLocal(rangeName);
    checkSelection();
  }

  public void setSheet(int sheet) throws F1Exception {
    // The sheet number is the first part of the key, so switching sheets notifies listeners even
    // when the range string stays the same.
    model.setSheet(sheet);
    checkSelection();
  }

  public void setSheetName(int sheet, String name) throws F1Exception {
    model.setSheetName(sheet, name);
  }

  public void setSheetSelected(int sheet, boolean Selected) throws F1Exception {
    // Listeners are told only if the sheet, the selection string or the active cell differ
    // afterward.
    model.setSheetSelected(sheet, Selected);
    checkSelection();
  }

  public void setShowColHeading(boolean show) {
    model.setShowColHeading(show);
  }

  /** Shows or hides the edit bar above the sheet. */
  public void setShowEditBar(boolean show) {
    // The edit bar is refreshed right away rather than at the next selection check.
    model.setShowEditBar(show);
    ((JBookAdapter) adapter).showActiveCell();
  }

  public void setShowEditBarCellRef(boolean on) {
    // The cell reference in the edit bar is redrawn at once, in the same way as in setShowEditBar.
    model.setShowEditBarCellRef(on);
    ((JBookAdapter) adapter).showActiveCell();
  }

  public void setShowFormulas(boolean show) {
    model.setShowFormulas(show);
  }

  public void setShowGridLines(boolean show) {
    model.setShowGridLines(show);
  }

  public void setShowHScrollBar(short show) throws F1Exception {
    model.setShowHScrollBar(show);
  }

  public void setShowOutlines(boolean show) {
    model.setShowOutlines(show);
  }

  public void setShowRowHeading(boolean show) {
    model.setShowRowHeading(show);
  }

  public void setShowSelections(short show) throws F1Exception {
    model.setShowSelections(show);
  }

  public void setShowTabs(short show) throws F1Exception {
    model.setShowTabs(show);
  }

  public void setShowTypeMarkers(boolean show) {
    model.setShowTypeMarkers(show);
  }

  public void setShowVScrollBar(short show) throws F1Exception {
    model.setShowVScrollBar(show);
  }

  public void setShowZeroValues(boolean show) {
    model.setShowZeroValues(show);
  }

  public RangeRef setTabbedText(int startRow, int startCol, boolean matchThousandsSeparator, String tabbedText) throws F1Exception {
    return model.setTabbedText(startRow, startCol, matchThousandsSeparator, tabbedText);
  }

  public void setText(int sheet, int row, int col, String txt) throws F1Exception {
    model.setText(sheet, row, col, txt);
  }

  public void setText(int row, int col, String txt) throws F1Exception {
    model.setText(row, col, txt);
  }

  public void setTextSelection(int start, int end) throws F1Exception {
    model.setTextSelection(start, end);
  }

  public void setTopLeftHeaderSelected(boolean selected) {
    model.setTopLeftHeaderSelected(selected);
  }

  public void setTopLeftText(String newText) throws F1Exception {
    model.setTopLeftText(newText);
  }

  public void setTopRow(int row) throws F1Exception {
    model.setTopRow(row);
  }

  public void setViewScale(int scale) throws F1Exception {
    model.setViewScale(scale);
  }

  public void setWorkbookName(String name) {
    model.setWorkbookName(name);
  }

  public void showActiveCell() throws F1Exception {
    // This is the model's showActiveCell, not the adapter's edit-bar refresh that checkSelection
    // calls.
    model.showActiveCell();
  }

  public void sort(int firstRow, int firstCol, int lastRow, int lastCol, boolean sortByRows, int [] sortKeys) throws F1Exception {
    model.sort(firstRow, firstCol, lastRow, lastCol, sortByRows, sortKeys);
  }

  public void sort3(int firstRow, int firstCol, int lastRow, int lastCol, boolean sortByRows, int sortKey1, int sortKey2, int sortKey3) throws F1Exception {
    model.sort3(firstRow, firstCol, lastRow, lastCol, sortByRows, sortKey1, sortKey2, sortKey3);
  }

  public void startCallback(String className) throws F1Exception {
    model.startCallback(className);
  }

  public void startEdit(boolean overwrite, boolean editIsAvailable, boolean copyContents) {
    model.startEdit(overwrite, editIsAvailable, copyContents);
  }

  public void swapWorkbooks(BookModel otherBook) {
    model.swapWorkbooks(otherBook);
  }

  public void transactCommit() throws F1Exception {
    model.transactCommit();
  }

  public void transactRollback() throws F1Exception {
    // No selection check runs after a rollback, so a selection that the rollback restores is
    // reported at the next check.
    model.transactRollback();
  }

  public void transactStart() throws F1Exception {
    model.transactStart();
  }

  public int twipsToCharWidth(int twipsHorizontal) throws F1Exception {
    return model.twipsToCharWidth(twipsHorizontal);
  }

  public CellPosition twipsToRC(int twipsHorizontal, int twipsVertical) {
    return model.twipsToRC(twipsHorizontal, twipsVertical);
  }

  public void write(OutputStream outputStream, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, WriteParams params) throws IOException, F1Exception {
    // A WriteParams built with no arguments writes file type 13. The overloads that take a short
    // pass only a file type.
    model.write(outputStream, firstSheet, startRow, startCol, lastSheet, endRow, endCol, params);
  }

  public void write(OutputStream outputStream, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, short fileType) throws IOException, F1Exception {
    model.write(outputStream, firstSheet, startRow, startCol, lastSheet, endRow, endCol, fileType);
  }

  public void write(OutputStream outputStream, WriteParams params) throws IOException, F1Exception {
    model.write(outputStream, params);
  }

  public void write(OutputStream outputStream, short fileType) throws IOException, F1Exception {
    model.write(outputStream, fileType);
  }

  public void write(String fileName, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, WriteParams params) throws IOException, F1Exception {
    model.write(fileName, firstSheet, startRow, startCol, lastSheet, endRow, endCol, params);
  }

  public void write(String fileName, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, short fileType) throws IOException, F1Exception {
    model.write(fileName, firstSheet, startRow, startCol, lastSheet, endRow, endCol, fileType);
  }

  public void write(String fileName, WriteParams params) throws IOException, F1Exception {
    model.write(fileName, params);
  }

  public void write(String fileName, short fileType) throws IOException, F1Exception {
    model.write(fileName, fileType);
  }

  public byte [] writeToBlob(WriteParams params) throws IOException, F1Exception {
    // The bytes come from the model. The overload with no arguments leaves all write settings to
    // it.
    return model.writeToBlob(params);
  }

  public byte [] writeToBlob() throws IOException, F1Exception {
    return model.writeToBlob();
  }

  public void writeURL(String fileName, WriteParams params) throws MalformedURLException, IOException, F1Exception {
    // Each writeURL overload passes its target, its range and either its settings or its file type
    // to the model unchanged.
    model.writeURL(fileName, params);
  }

  public void writeURL(String fileName, short fileType) throws MalformedURLException, IOException, F1Exception {
    model.writeURL(fileName, fileType);
  }

  public void writeURL(String url, int port, String service, String fileName, WriteParams params) throws MalformedURLException, IOException, F1Exception {
    model.writeURL(url, port, service, fileName, params);
  }

  public void writeURL(String url, int port, String service, String fileName, short fileType) throws MalformedURLException, IOException, F1Exception {
    model.writeURL(url, port, service, fileName, fileType);
  }

  public void writeURL(String url, int port, String service, String fileName, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, WriteParams params) throws MalformedURLException, IOException, F1Exception {
    model.writeURL(url, port, service, fileName, firstSheet, startRow, startCol, lastSheet, endRow, endCol, params);
  }

  public void writeURL(String url, int port, String service, String fileName, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, short fileType) throws MalformedURLException, IOException, F1Exception {
    model.writeURL(url, port, service, fileName, firstSheet, startRow, startCol, lastSheet, endRow, endCol, fileType);
  }

  public void writeURL(String url, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, WriteParams params) throws MalformedURLException, IOException, F1Exception {
    model.writeURL(url, firstSheet, startRow, startCol, lastSheet, endRow, endCol, params);
  }

  public void writeURL(String url, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, short fileType) throws MalformedURLException, IOException, F1Exception {
    model.writeURL(url, firstSheet, startRow, startCol, lastSheet, endRow, endCol, fileType);
  }

  public void writeURL(URL url, WriteParams params) throws IOException, F1Exception {
    model.writeURL(url, params);
  }

  public void writeURL(URL url, short fileType) throws IOException, F1Exception {
    model.writeURL(url, fileType);
  }

  public void writeURL(URL url, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, WriteParams params) throws IOException, F1Exception {
    model.writeURL(url, firstSheet, startRow, startCol, lastSheet, endRow, endCol, params);
  }

  public void writeURL(URL url, int firstSheet, int startRow, int startCol, int lastSheet, int endRow, int endCol, short fileType) throws IOException, F1Exception {
    model.writeURL(url, firstSheet, startRow, startCol, lastSheet, endRow, endCol, fileType);
  }
}
