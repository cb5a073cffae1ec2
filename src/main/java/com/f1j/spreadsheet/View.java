package com.f1j.spreadsheet;

import com.f1j.paint.Palette;
import com.grid.mvc.Adapter;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

/**
 * The view of a workbook: the sheet shown (the book's active tab), its display settings and
 * selection, and a painter for each of the four panes that frozen rows and columns make.
 */
public class View extends com.grid.mvc.View implements ErrorReporter {
  Book book;
  Sheet sheet;
  private final Painter[] painters = new Painter[4];
  private final ObjArray viewListeners = new ObjArray();

  public View(Book book, Adapter adapter) {
    super(book, adapter);
    attach(book);
  }

  /** Shows book, on its active tab. */
  public void attach(Book book) {
    this.book = book;
    BookViewInfo info = book.getBookViewInfo();
    int tab = info != null ? info.getActiveTab() : 0;
    setSheet(book.getSheet(tab < book.getSheetCount() ? tab : 0));
  }

  public Book getBook() {
    return book;
  }

  public Sheet getSheet() {
    return sheet;
  }

  /** Shows sheet; the painters draw it from now on. */
  public void setSheet(Sheet sheet) {
    this.sheet = sheet;
    for (int i = 0; i < painters.length; i++) {
      if (painters[i] != null)
        painters[i].sheet = sheet;
    }
    invalidate();
  }

  public BookViewInfo getBookViewInfo() {
    return book.getBookViewInfo();
  }

  /** The display settings of the sheet shown. */
  public SheetSettings getSheetViewInfo() {
    return sheet.getViewInfo();
  }

  /** The selection of the sheet shown. */
  public MergeList getSelection() {
    return getSheetViewInfo().cache;
  }

  public int getActiveRow() {
    return getSelection().cursor.row;
  }

  public int getActiveCol() {
    return getSelection().cursor.col;
  }

  /**
   * The painter of a pane: 0 the main one, 1 to 3 those of frozen rows and columns. Any other
   * value, such as the mask 63 of all panes, gives the main one.
   */
  public Painter getPainter(int pane) {
    if (pane < 0 || pane >= painters.length)
      pane = 0;
    Painter p = painters[pane];
    if (p == null) {
      p = new Painter();
      p.view = this;
      p.book = book;
      p.sheet = sheet;
      painters[pane] = p;
    }
    return p;
  }

  public Palette getPalette() {
    return book.getPalette();
  }

  public Controller getController() {
    return (Controller) m_controller;
  }

  public void addViewListener(ViewListener listener) {
    viewListeners.add((com.zenvarix.util.Obj) listener);
  }

  public void removeViewListener(ViewListener listener) {
    viewListeners.remove((com.zenvarix.util.Obj) listener);
  }

  /** Repaints the selection. */
  public void invalidateSelection() {
    invalidate();
  }

  /** Repaints the whole view. */
  public void invalidateAll() {
    invalidate();
  }

  public int getTextSelectionStart() {
    return getSelection().selStart;
  }

  public int getTextSelectionEnd() {
    return getSelection().selEnd;
  }

  /** Selects the characters start..end of the text being edited in the active cell. */
  public void setTextSelection(int start, int end) {
    getSelection().selStart = start;
    getSelection().selEnd = end;
  }

  public int getTopRow() {
    return getSheetViewInfo().topRow;
  }

  public int getLeftCol() {
    return getSheetViewInfo().leftCol;
  }

  public void setTopRow(int row) {
    getSheetViewInfo().setTopRow(row);
    invalidate();
  }

  public void setLeftCol(int col) {
    getSheetViewInfo().setLeftCol(col);
    invalidate();
  }

  /** Keeps the sheet shown as the book's active tab, so it is saved and shown again. */
  public void saveViewInfo() {
    if (sheet instanceof SheetImpl)
      getBookViewInfo().activeTab = ((SheetImpl) sheet).getSheetNumber();
  }

  /** Scrolls so that the cell at row, col is the first one shown when it lies above or left. */
  public void showCell(int row, int col) {
    SheetSettings settings = getSheetViewInfo();
    if (row < settings.topRow)
      settings.setTopRow(row);
    if (col < settings.leftCol)
      settings.setLeftCol(col);
    invalidate();
  }

  /** The ranges that text names, read as from the active cell of the sheet shown. */
  public RangeList getRegion(String text, BasicLocaleInfo locale) throws F1Exception {
    return book.getRegion(text, ((SheetImpl) sheet).getSheetNumber(), getActiveRow(),
        getActiveCol(), locale);
  }

  /** Selects the ranges that text names, on their sheet. */
  public void setSelection(String text, BasicLocaleInfo locale) throws F1Exception {
    RangeList list = getRegion(text, locale);
    if (list.sheet != null && list.sheet != sheet)
      setSheet(list.sheet);
    getSelection().restoreFrom(list);
    invalidate();
  }

  /** Selects one range with its cursor and anchor cells; with notify, the view is repainted. */
  public void setSelection(int row1, int col1, int row2, int col2, int cursorRow, int cursorCol,
      int anchorRow, int anchorCol, boolean notify) {
    getSelection().setRangeAll(row1, col1, row2, col2, cursorRow, cursorCol, anchorRow,
        anchorCol);
    if (notify)
      invalidate();
  }
}
