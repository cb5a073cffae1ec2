package com.f1j.spreadsheet;

import com.f1j.paint.Canvas;
import com.f1j.paint.Insets2;
import com.f1j.paint.Palette;
import com.f1j.paint.Rect;
import com.f1j.ui.RangeControl;
import com.f1j.ui.TextAreaView;
import com.grid.mvc.Adapter;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.ObjArray;

/**
 * The view of a workbook: the sheet shown (the book's active tab), its display settings and
 * selection, and a painter for each of the four panes that frozen rows and columns make. Its tab
 * strip shows a tab for each sheet.
 */
public class View extends com.grid.mvc.TabStripView implements ErrorReporter {
  Book book;
  Sheet sheet;
  /**
   * Index 0 is the main pane, 1 to 3 the frozen ones; each is made on first use by getPainter.
   */
  private final Painter[] painters = new Painter[4];
  private final ObjArray viewListeners = new ObjArray();
  /** The last row the vertical scroll bar reaches, as the painter last worked it out. */
  int m_nLastScrollRow;
  /** True while the view scrolls with the mouse (the scroll tool). */
  boolean m_bInScrollMode;
  /** The canvas the painters draw on between startPaint and endPaint, and how deep those nest. */
  private Canvas paintCanvas;
  /**
   * True when the canvas came from getDC and endPaint must release it.
   */
  private boolean ownCanvas;
  /**
   * Only the outermost startPaint takes a canvas and only the last endPaint gives it back.
   */
  private int paintDepth;
  /** The model that drives this view (BookModelImpl.attach), as the book's listeners give it. */
  BookModel model;

  public View(Book book, Adapter adapter) {
    super(book, adapter);
    // Set before attach, as setSheet reads it.
    shown = adapter != null;
    attach(book);
  }

  /** False for a view shown nowhere, such as an object's own model (GRObject.getBookModel). */
  private boolean shown;

  /**
   * A read, deletion or hiding that drops the sheet shown makes the view show the book's active tab;
   * sheets added, removed, renamed or hidden (kind 4) have their tabs measured again; a display
   * setting of the sheet shown changed (kind 8, from its settings) or the book's formats (16, as a new
   * default font, the unit of column widths) binds the painters again, to be measured anew; any
   * other change but a new selection (kind 256), such as cells (32), rows and columns (4) or a column
   * widened, is laid out and shown at once. The view listeners hear of each change; a change of the
   * book itself (not of a view setting or of the selection, kind 256, nor the rows a recalc draws
   * again) begins with onBeginUpdate, and each ends with onEndUpdate.
   */
  private final BookListener sheetFollower = new NullBookListener() {
    // While true, changes do not begin an update with onBeginUpdate, though each still ends with
    // onEndUpdate.
    private boolean recalculating;

    public Object getBookModel() {
      return model;
    }

    public void modified(int kind, int detail, int row1, int col1, int row2, int col2, int sheet1, int sheet2) {
      // Kind 264 (8 and 256) begins no update; kind 36 (32 and 4) does.
      if (!recalculating && (kind == 0 || (kind & ~(8 | 256)) != 0)) // more than view or selection
        tellViewListeners(0);
      int n = sheet.getSheetNumber();
      // a slot left empty while sheets are inserted is no sign that the sheet shown left the book
      if (book.getSheetCount() > 0 && (n < 0 || n >= book.getSheetCount()
          || book.getSheet(n) != null && (book.getSheet(n) != sheet || isTabHidden(n))))
        attach(book);
      // Tabs added or removed can leave the first tab shown past the last.
      if (book.getSheetCount() > 0 && (kind & 4) != 0)
        clampFirstTab();
      // Only a kind of exactly 8 rebinds; 8 with other bits falls to relayout unless 16 is set.
      if (kind == 8 || (kind & 16) != 0)
        invalidatePainter();
      else if (kind == 256) // a new selection: its frame or the objects' handles drawn again
        invalidateSelection();
      else // cells, widths or heights changed: laid out and drawn again
        relayout();
      tellViewListeners(1);
    }

    public void invalidateObject(GRObject object, boolean erase, boolean repaint) {
      if (repaint) // only SheetImpl.removeGRObject passes true: the object leaves the sheet
        getSelection().removeObject(object);
      invalidateObjects(object.sheet, erase, repaint);
    }

    public void startRecalc() {
      recalculating = true;
    }

    /** A recalc (command 334, or a paint after an edit) draws the values it changed. */
    public void endRecalc(boolean interrupted) {
      recalculating = false;
      invalidate();
    }

    public com.f1j.paint.PaintContext createTextLayout() {
      return getAdapter().createTextLayout();
    }

    /**
     * Fits each column col1 to col2 to the widest formatted text of its cells in rows row1 to
     * row2, in the cell's font, in the 1/256ths of the default font's '0' that widths are kept
     * in; with setDefaults a column with no text takes the default width.
     */
    public boolean setColumnWidthAuto(Sheet changed, int row1, int col1, int row2, int col2,
        boolean setDefaults) throws F1Exception {
      SheetImpl s = (SheetImpl) changed;
      com.f1j.paint.PaintContext context = createTextLayout();
      if (context == null)
        return false;
      context.applyFont(book.getDefaultFont(), book.getGroup(), 100);
      // At least 1, as the width is divided by it below.
      int zero = Math.max(1, context.width('0'));
      for (int c = col1; c <= col2; c++) {
        int widest = 0;
        // Rows past the sheet's count have no cells.
        for (int r = row1; r <= row2 && r < s.count; r++) {
          CellRow row = s.rows[r];
          Cell cell = row != null && c < row.count ? row.cells[c] : null;
          String text = cell == null ? "" : s.getFormattedText(r, c);
          if (text.length() > 0) {
            // Text is non-empty only for a cell, so cell is not null here.
            context.applyFont(cell.format.font, book.getGroup(), 100);
            // the painter's margins: four of one pixel and a space, else it shortens numbers
            widest = Math.max(widest, context.width(text.toCharArray(), 0, text.length()) + 4
                + context.width(' '));
          }
        }
        if (widest > 0)
          s.setColWidthRange(c, c, (widest * 256 + zero - 1) / zero, false);
        else if (setDefaults)
          s.m_colInfo.resetToDefault(c);
      }
      // Undoes the fonts applied above.
      context.reset();
      return true;
    }

    /** Objects added, changed or moved on the sheet shown: their handles are laid out again. */
    public void invalidateObjects(Sheet changed, boolean erase, boolean repaint) {
      if (changed == sheet) {
        getPainter(0).markRedraw();
        invalidate();
      }
    }
  };

  /** The view lets go of its book: the last view to go closes it. */
  public void destroy() {
    // Without this the book would keep calling this view after it is gone.
    book.removeBookListener(sheetFollower);
    super.destroy();
  }

  /** Shows book, on its active tab. */
  public void attach(Book book) {
    // The view listeners hear that the old book is closed for this view.
    if (this.book != null && this.book != book)
      tellViewListeners(2);
    // Registered only on a change of book, so reattaching the same book adds no second listener.
    if (this.book != book)
      book.addBookListener(sheetFollower);
    this.book = book;
    BookViewInfo info = book.getBookViewInfo();
    int tab = info != null ? info.getActiveTab() : 0;
    if (info != null) {
      setFirstVisibleTab(info.firstTab);
      setTabRatio(info.tabRatio);
    }
    // An active tab past the last sheet shows the first.
    setSheet(book.getSheet(tab < book.getSheetCount() ? tab : 0));
  }

  public int getTabCount() {
    return book.getSheetCount();
  }

  /** The sheet's name; a hidden sheet has no tab. */
  public boolean getTabText(int tab, BaseFormat text) {
    if (isTabHidden(tab))
      return false;
    text.setText(book.getSheet(tab).getName());
    return true;
  }

  public boolean isTabHidden(int tab) {
    return book.getSheet(tab).getHiddenState() != 0;
  }

  public boolean isTabSelected(int tab) {
    return getBookViewInfo().isSelected(tab);
  }

  public void setTabSelected(int tab, boolean selected) {
    getBookViewInfo().setSelected(tab, selected);
    invalidate();
  }

  public void setTabText(int tab, String name) throws F1Exception {
    book.getSheet(tab).setName(name);
  }

  public int getCurrentTab() {
    return sheet.getSheetNumber();
  }

  /** A click on a tab shows its sheet, once what was typed in an open edit is entered on its own. */
  public void setCurrentTab(int tab) {
    try {
      // False while the edit cannot end, so the tab stays; an error ends it too.
      if (!getController().endEdit(true, false))
        return;
    } catch (F1Exception e) {
      showError(e);
      return;
    }
    setSheet(book.getSheet(tab));
    // The sheet is set first, so the tab strip changes to a view already showing it.
    super.setCurrentTab(tab);
  }

  /** Where the book's settings put the tabs: 0 nowhere, 1 at the bottom, 2 at the top. */
  protected short getShowTabs() {
    return getBookViewInfo().getShowTabs();
  }

  protected boolean isShowHScrollbar() {
    return getSheetViewInfo().getShowHScrollBar();
  }

  protected boolean isShowVScrollbar() {
    return getSheetViewInfo().getShowVScrollBar();
  }

  /** The vertical and horizontal bars scroll the sheet; the tab bar scrolls the tabs. */
  public void scrollbarChanged(RangeControl bar, int changeType) {
    if (bar == m_vScrollbar)
      setTopRow(shown(true, bar.getValue(), getTopRow()));
    else if (bar == m_hScrollbar)
      setLeftCol(shown(false, bar.getValue(), getLeftCol()));
    else
      super.scrollbarChanged(bar, changeType);
  }

  /**
   * As the tab bar passes over hidden tabs, a bar moved onto hidden rows or columns goes on in its
   * direction to the next one shown, and then shows where it went.
   */
  private int shown(boolean rows, int index, int from) {
    SheetImpl s = (SheetImpl) sheet;
    // Moving backward steps up or left, else down or right.
    int step = index < from ? -1 : 1;
    // Rows reach at least index, so a bar moved past the last row found is not held back.
    int last = rows ? Math.max(m_nLastScrollRow, index) : getSheetViewInfo().maxCol; // the bar's end
    int to = index;
    // Stops at the bar's ends, so a hidden run reaching an end leaves the last hidden one.
    while ((rows ? s.isRowHidden(to) : s.isColumnHidden(to)) && to + step >= 0 && to + step <= last)
      to += step;
    // The bar is moved later to where the view went.
    if (to != index)
      updateGUILater();
    return to;
  }

  /**
   * The scroll bars follow the first row and column that scroll, which, as the painter lays the
   * sheet out, come after the frozen ones; and the rows the painter found, and as many columns:
   * those in use or up to the first shown, and 40 more.
   */
  public void updateGUI() {
    GRObject.updateObjs(); // controls take the items and values their objects queued
    if (m_vScrollbar != null) {
      SheetSettings s = getSheetViewInfo();
      // Two rows frozen from row 0 put the first scrolling row at 2.
      int row = s.frozenRowCount > 0 ? s.frozenRow + s.frozenRowCount : s.minRow;
      int col = s.frozenColCount > 0 ? s.frozenCol + s.frozenColCount : s.minCol;
      int top = Math.max(getTopRow(), row);
      // The top is at least the first scrolling row, and the range ends one past the last row
      // found or the top.
      m_vScrollbar.setValues(top, 1, row, Math.max(m_nLastScrollRow, top) + 1);
      int left = Math.max(getLeftCol(), col);
      // Last column 10 with left 3 gives 50, never past maxCol.
      int last = Math.min(Math.max(sheet.getLastCol(), left) + 40, s.maxCol);
      m_hScrollbar.setValues(left, 1, col, last + 1);
    }
  }

  /** Shows the open book of that name; F1Exception 11 when no open book has it. */
  public void attach(String name) throws F1Exception {
    Book found = book.findBook(name);
    if (found == null)
      throw new F1Exception((short) 11);
    attach(found);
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
    // a view shown nowhere leaves the sheet's selection events to the view that shows it
    if (shown || getSheetViewInfo().notifier == null)
      getSheetViewInfo().notifier = sheetFollower;
    // The edits of the action go to the selected sheets: a sheet shown outside them is the only one.
    if (!getBookViewInfo().isSelected(sheet.getSheetNumber()))
      getBookViewInfo().selectOnly(sheet.getSheetNumber());
    // The book keeps this sheet as its active tab.
    saveViewInfo();
    for (int i = 0; i < painters.length; i++) {
      if (painters[i] != null)
        bind(painters[i]);
    }
    invalidate();
    updateGUILater(); // the adapter's update tells the view's host of the sheet and selection shown
  }

  public BookViewInfo getBookViewInfo() {
    return book.getBookViewInfo();
  }

  /** The display settings of the sheet shown. */
  public SheetSettings getSheetViewInfo() {
    return ((SheetImpl) sheet).viewSettings;
  }

  /** The selection of the sheet shown. */
  public MergeList getSelection() {
    return getSheetViewInfo().getSelection();
  }

  public int getActiveRow() {
    return getSelection().cursor.row;
  }

  public int getActiveCol() {
    return getSelection().cursor.col;
  }

  /**
   * The painter of a pane: 0 the main one, 1 to 3 those of frozen rows and columns. Any other
   * value, such as the mask 63 of all panes, gives the main one; with its bit 8 (40, 63) the rows
   * of automatic height whose cells changed are fitted to them first.
   */
  public Painter getPainter(int flags) {
    // A negative or out-of-range flag picks the main pane.
    int pane = flags < 0 || flags >= painters.length ? 0 : flags;
    Painter p = painters[pane];
    if (p == null) {
      p = new Painter();
      bind(p);
      painters[pane] = p;
    }
    SheetImpl s = sheet instanceof SheetImpl ? (SheetImpl) sheet : null;
    // Only outside a paint and with dirty rows (min not past max); startPaint asks for pane 0, so
    // this does not recurse.
    if ((flags & 8) != 0 && paintDepth == 0 && s != null && s.m_dirtyRowMin <= s.m_dirtyRowMax
        && startPaint(null, 8))
      endPaint();
    return p;
  }

  /** Lays the painters out again and repaints. */
  private void relayout() {
    for (int i = 0; i < painters.length; i++)
      if (painters[i] != null)
        painters[i].resetLayout();
    invalidate();
  }

  /** Binds a painter to the sheet shown and its display settings. */
  private void bind(Painter p) {
    p.bindSheet(sheet, getBookViewInfo(), getSheetViewInfo(), this, getAdapter(), false, false);
  }

  /**
   * Readies the painter of the main pane to draw on dc, or on the adapter's canvas when dc is null,
   * and lays out what flags ask for (1 rows, 2 columns, 4 objects). False when there is no canvas
   * to draw on. Each true return must be paired with endPaint.
   */
  public boolean startPaint(Canvas dc, int flags) {
    Painter p = getPainter(0);
    // A nested call keeps the canvas and bounds of the outermost one and ignores dc.
    if (paintDepth == 0) {
      paintCanvas = dc != null ? dc : getDC();
      ownCanvas = dc == null;
      // Returns before the depth grows, so no endPaint may follow a false return.
      if (paintCanvas == null)
        return false;
      Rect client = new Rect();
      getClientRect(client);
      p.attachCanvas(paintCanvas);
      p.setBounds(client);
    }
    paintDepth++;
    // Each call, nested or not, lays out what its flags ask.
    p.flushFlags(flags);
    return true;
  }

  /** Ends what startPaint began; the last one gives the canvas back. */
  public void endPaint() {
    // An endPaint with no startPaint open does nothing.
    if (paintDepth > 0 && --paintDepth == 0) {
      getPainter(0).release();
      if (ownCanvas)
        release(paintCanvas);
      paintCanvas = null;
    }
  }

  public void paint(Canvas dc, int x, int y, int width, int height) {
    super.paint(dc, x, y, width, height);
    ((BookImpl) book).recalcIfNeeded(true); // the values drawn are those of the last edit
    // Flags 7 lay out rows, columns and objects.
    if (startPaint(dc, 7)) {
      // the last row and column, only partly shown, stay off the tab strip beyond the client area
      dc.pushClipBounds(getPainter(0).clipRect);
      try {
        getPainter(0).paintGrid(x, y, width, height);
      } finally {
        dc.popClip();
        endPaint();
      }
    }
  }

  /**
   * Draws the selection over the sheet and its objects: the handles of the selected objects, else
   * a frame two pixels wide round each selected range and round the active cell (its merged area).
   */
  public void paintSelections(Canvas dc, int x, int y, int width, int height) {
    MergeList selection = getSelection();
    // Flags 0: the frame is drawn on the layout as it is.
    if (selection == null || getController() == null || !startPaint(dc, 0))
      return;
    try {
      com.f1j.paint.CellBoundsList handles = new com.f1j.paint.CellBoundsList();
      for (ObjectNode node = selection.objects; node != null; node = node.next) {
        node.getBounds(this, handles);
        dc.drawHandles(handles);
      }
      if (selection.objects == null && !getPainter(0).frozenPane) { // a chart sheet shows no cells
        dc.pushClipBounds(getPainter(0).clipRect); // ranges past the view stay off the scroll bars and tabs
        for (int i = 0; i < selection.size(); i++)
          paintFrame(dc, selection.get(i));
        int row = getActiveRow(), col = getActiveCol();
        Bounds merge = sheet instanceof SheetImpl ? ((SheetImpl) sheet).findRangeContaining(row, col) : null;
        paintFrame(dc, merge != null ? merge : new Bounds(row, col));
        dc.popClip();
      }
    } finally {
      endPaint();
    }
  }

  /** Draws the selection frame, two pixels wide, round the cells of range where they are shown. */
  private void paintFrame(Canvas dc, Bounds range) {
    Insets2 cell = new Insets2();
    VisibleRange rows = new VisibleRange(), cols = new VisibleRange();
    // A result of 0 means the scrolling pane does not show the range.
    if (getPainter(0).computeCellBounds(range.firstRow, range.firstCol, range.lastRow, range.lastCol, cell, true, true) == 0) {
      // not in the scrolling pane: the rows and columns of the range that the frozen panes show
      getPainter(0).rowAxis.getVisibleRange(rows, range.firstRow, range.lastRow, true);
      getPainter(0).colAxis.getVisibleRange(cols, range.firstCol, range.lastCol, true);
      // Starts one pixel before the first row and column shown, as computeCellBounds does.
      cell.setBounds(cols.startPixel - 1, rows.startPixel - 1, cols.endPixel, rows.endPixel);
    }
    if (rows.lastIndex >= rows.firstIndex && cols.lastIndex >= cols.firstIndex) {
      dc.setPen(0, 0);
      // Two rectangles one pixel apart make the frame two pixels wide.
      dc.drawRect(cell.left - 1, cell.top - 1, cell.getWidth() + 2, cell.getHeight() + 2);
      dc.drawRect(cell.left, cell.top, cell.getWidth(), cell.getHeight());
    }
  }

  /** Paints the drawing object shown by the given component, in the component's coordinates. */
  public void paint(Canvas dc, TextAreaView component) {
    if (startPaint(dc, 0)) {
      try {
        getPainter(0).paintObject(component);
      } finally {
        endPaint();
      }
    }
  }

  /** A form control's component acted (click, toggle, pick): its object takes the control's state. */
  public void actionPerformed(TextAreaView component) {
    ObjectHandle handle = getPainter(0).findNodeAtPoint(component);
    if (handle != null) {
      try {
        handle.object.onLinkAttached(handle);
      } catch (F1Exception e) {
        showError(e);
      }
    }
  }

  /**
   * Puts the pixels of the cells row1, col1 to row2, col2 into rect. Returns 1 when the range is
   * shown whole, 2 when partly, 0 when not at all.
   */
  public int rangeToPixels(int row1, int col1, int row2, int col2, Insets2 rect) {
    // Flags 3 lay out rows and columns; objects are not needed for cell bounds.
    if (!startPaint(null, 3)) {
      rect.setBounds(0, 0, 0, 0);
      return 0;
    }
    try {
      return getPainter(0).computeCellBounds(row1, col1, row2, col2, rect, true, true);
    } finally {
      endPaint();
    }
  }

  /** As rangeToPixels, in twips from the top left corner of the cells shown. */
  public int rangeToTwips(int row1, int col1, int row2, int col2, Insets2 rect) {
    int shown = rangeToPixels(row1, col1, row2, col2, rect);
    pixelsToTwips(rect);
    return shown;
  }

  /**
   * Puts the pixels of an object placed from x1, y1 to x2, y2 into rect: the whole part of each
   * is a column or row, the fraction a part of it. Returns as rangeToPixels.
   */
  public int objectPosToPixels(double x1, double y1, double x2, double y2, Insets2 rect) {
    ObjectAnchor anchor = new ObjectAnchor();
    // Row fractions are kept in 1/256ths and column fractions in 1/1024ths: y1 = 3.25 is row 3 at
    // 64, x1 = 2.5 column 2 at 512.
    anchor.set((int) y1, (short) ((y1 - (int) y1) * 256), (int) x1,
        (short) ((x1 - (int) x1) * 1024), (int) y2, (short) ((y2 - (int) y2) * 256), (int) x2,
        (short) ((x2 - (int) x2) * 1024));
    if (!startPaint(null, 3)) {
      rect.setBounds(0, 0, 0, 0);
      return 0;
    }
    try {
      return getPainter(0).computeObjectBounds(anchor, rect);
    } finally {
      endPaint();
    }
  }

  /** As objectPosToPixels, in twips from the top left corner of the cells shown. */
  public int objectPosToTwips(double x1, double y1, double x2, double y2, Insets2 rect) {
    int shown = objectPosToPixels(x1, y1, x2, y2, rect);
    pixelsToTwips(rect);
    return shown;
  }

  /** Turns pixels of the view into twips from the top left corner of the cells shown. */
  private void pixelsToTwips(Insets2 rect) {
    Painter p = getPainter(0);
    // The first pixel past the headers is twip 0.
    int x0 = p.colAxis.headerEnd + 1;
    int y0 = p.rowAxis.headerEnd + 1;
    // At least 1, as both are divisors below.
    int xpi = Math.max(1, p.scaledWidth);
    int ypi = Math.max(1, p.scaledHeight);
    // 1440 twips to the inch: at 96, 48 pixels past the headers give 720 twips.
    rect.left = (rect.left - x0) * 1440 / xpi;
    rect.right = (rect.right - x0) * 1440 / xpi;
    rect.top = (rect.top - y0) * 1440 / ypi;
    rect.bottom = (rect.bottom - y0) * 1440 / ypi;
  }

  /** Puts the cell at x, y twips from the top left corner of the cells shown into pos. */
  public void twipsToRC(int x, int y, CellPosition pos) {
    // With no canvas pos is left as it was.
    if (!startPaint(null, 3))
      return;
    try {
      Painter p = getPainter(0);
      // The inverse of pixelsToTwips: 720 twips at 96 give 48 pixels past the headers.
      p.setSelection(p.colAxis.headerEnd + 1 + x * Math.max(1, p.scaledWidth) / 1440,
          p.rowAxis.headerEnd + 1 + y * Math.max(1, p.scaledHeight) / 1440, pos, true, true);
    } finally {
      endPaint();
    }
  }

  /** The first row that scrolls, below the frozen ones. */
  public int getFirstScrollRow() {
    return getSheetViewInfo().topRow;
  }

  /** The scroll bars follow the rows the painter found; with now, at once. */
  public void invalidateScrollPos(boolean now) {
    if (now)
      updateGUI();
    else
      updateGUILater();
  }

  public boolean getInScrollMode() {
    return m_bInScrollMode;
  }

  public void setScrollMode(int x, int y) {
    m_bInScrollMode = true;
  }

  public void endScrollMode() {
    m_bInScrollMode = false;
  }

  /**
   * Lays the painters out again, after the sheet or its settings changed under them, such as the
   * first row and column shown or the frozen ones; the view is repainted and its scroll bars
   * follow.
   */
  public void invalidatePainter() {
    for (int i = 0; i < painters.length; i++) {
      if (painters[i] != null)
        bind(painters[i]);
    }
    invalidate();
    updateGUILater();
  }

  /** True while a cell or a text object is edited in place. */
  public boolean isEditing() {
    return getController() != null && getController().isEditing();
  }

  /** True when objects may be selected on the sheet shown. */
  public boolean doObjSelection() {
    SheetSettings settings = getSheetViewInfo();
    return settings.allowObjSelections && settings.showObjects;
  }

  /**
   * Keeps the selected objects as the selection of their sheet's settings, so they are selected
   * again when the sheet is shown.
   */
  public void saveGRSelections() {
    MergeList selection = getSelection();
    // When the selection is the cache itself there is nothing to copy.
    if (sheet instanceof SheetImpl && selection != ((SheetImpl) sheet).viewSettings.cache)
      ((SheetImpl) sheet).viewSettings.cache.copyFrom(selection);
  }

  /** Modified events go out as they happen, so none wait here to be sent. */
  public void flushModifiedEvents() {
  }

  /** Copies the whole book shown here into the book that dest shows, which then shows it. */
  public void copyAll(View dest) throws F1Exception {
    dest.getBook().copyAll(book);
    // Reattaching binds dest's painters to the copied sheets.
    dest.attach(dest.getBook());
  }

  /**
   * Fits the widths of the columns col1 to col2 to the cells of rows row1 to row2 of the sheet
   * shown; with setDefaults, columns with nothing to fit take the default width.
   */
  public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean setDefaults)
      throws F1Exception {
    sheet.setColWidthAuto(row1, col1, row2, col2, setDefaults);
    invalidate();
  }

  /**
   * Makes the heights of the rows row1 to row2 automatic, or fixed when auto is false, on the
   * sheet shown; the columns col1 to col2 are those whose cells the heights follow.
   */
  public void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean auto,
      boolean undo) throws F1Exception {
    if (!(sheet instanceof SheetImpl))
      return;
    SheetImpl s = (SheetImpl) sheet;
    // Rows past the last used one are skipped, but row1 always is done: last row 20 with 5..100
    // does 5..20.
    int last = Math.min(row2, Math.max(row1, s.getLastRow()));
    for (int row = row1; row <= last; row++)
      if (auto)
        s.setRowHeightAuto(row, true);
      else
        s.setRowHeightRange(row, row, s.getRowHeight(row), false, false);
    invalidate();
  }

  public Palette getPalette() {
    return book.getPalette();
  }

  public Controller getController() {
    return (Controller) m_controller;
  }

  /** Mouse moves ask for tips: the tool under the mouse gives one, a hyperlink its tip or target. */
  public void checkToolTips() {
    // The assignment in the argument marks the tips registered, so they are registered once.
    if (!m_bToolTipsRegistered)
      m_adapter.registerToolTips(m_bToolTipsRegistered = true);
  }

  public String getToolTip(int x, int y) {
    return getController().getCurrentMouser().getLabel();
  }

  public void addViewListener(ViewListener listener) {
    viewListeners.add((com.zenvarix.util.Obj) listener);
  }

  public void removeViewListener(ViewListener listener) {
    viewListeners.remove((com.zenvarix.util.Obj) listener);
  }

  /**
   * Hands a book event on to the view listeners: 0 a change of the book begins, 1 it has ended,
   * 2 the book shown is closed for this view.
   */
  private void tellViewListeners(int event) {
    // Listeners are told last added first.
    for (int i = viewListeners.count; i-- > 0;) {
      ViewListener listener = (ViewListener) viewListeners.items[i];
      if (event == 0)
        listener.onBeginUpdate();
      else if (event == 1)
        listener.onEndUpdate();
      else
        listener.onBookClosed();
    }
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

  /**
   * Keeps the sheet shown as the book's active tab, and the first tab shown and the tabs' share
   * of the bottom row, so they are saved and shown again.
   */
  public void saveViewInfo() {
    getBookViewInfo().firstTab = getFirstVisibleTab();
    getBookViewInfo().tabRatio = getTabRatio();
    if (sheet instanceof SheetImpl)
      getBookViewInfo().activeTab = ((SheetImpl) sheet).getSheetNumber();
  }

  /**
   * Scrolls so that the cell at row, col is shown: the axes, laid out in the view's size, scroll
   * to it whichever side it lies; with no canvas to lay them out on, only to a cell above or left.
   */
  public void showCell(int row, int col) {
    SheetSettings settings = getSheetViewInfo();
    // With no canvas, the view scrolls only up or left to the cell, never down or right.
    int top = Math.min(row, settings.topRow);
    int left = Math.min(col, settings.leftCol);
    if (startPaint(null, 3)) {
      Painter p = getPainter(0);
      p.rowAxis.ensureVisible(row);
      p.colAxis.ensureVisible(col);
      // Ended before firstIndex is read; the axes keep what ensureVisible set.
      endPaint();
      top = p.rowAxis.firstIndex;
      left = p.colAxis.firstIndex;
    }
    // Set only when changed.
    if (top != settings.topRow)
      settings.setTopRow(top);
    if (left != settings.leftCol)
      settings.setLeftCol(left);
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
    // A list with no sheet of its own is selected on the sheet shown.
    if (list.sheet != null && list.sheet != sheet)
      setSheet(list.sheet);
    getSelection().restoreFrom(list);
    invalidate();
  }

  /** Selects one range with its cursor and anchor cells; with notify, the view is repainted. */
  public void setSelection(int row1, int col1, int row2, int col2, int cursorRow, int cursorCol,
      int anchorRow, int anchorCol, boolean notify) {
    getSelection().select(row1, col1, row2, col2, cursorRow, cursorCol, anchorRow,
        anchorCol);
    if (notify)
      invalidate();
  }
}
