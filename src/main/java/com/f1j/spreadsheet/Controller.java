package com.f1j.spreadsheet;

import com.f1j.ui.FieldUpdateListener;
import com.f1j.ui.TextAreaView;
import com.grid.mvc.MouseAction;
import com.f1j.ui.MultiFontTextArea;
import com.f1j.ui.TextControl;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Format;
import com.zenvarix.util.Group;

/**
 * The controller of a workbook view: it runs edits through its action (SelectionWriter) on the
 * selected sheets, routes mouse presses to its mouse tools, hands edits to undo to its listeners,
 * and keeps the mouse mode, the cell being edited and the format painter's format.
 */
public class Controller extends com.grid.mvc.TabStripController implements FieldUpdateListener {
  private SelectionWriter action;
  /** The mouse mode: 0 selects cells, the others draw or select objects. */
  private short mode;
  private short polyEditMode;
  private boolean undoEnabled = true;
  /** The text object being edited in place, or null. */
  private TextObject textAreaEditor;
  /** The text control that edits the active cell (the input bar's), or null. */
  private TextControl edit;
  /** The state of the in-cell edit, made at the first one. */
  private CellEditor cellEditor;
  /** The text control placed over the active cell for its edit, when no input bar edits it. */
  private TextControl cellField;
  /** The format the format painter carries, or null when it is off. */
  private CellFormat paintFormat;

  /** The view, as the workbook view it is. */
  final View view;
  /**
   * The mouse tools, in the order their hit tests are tried; a press that none takes selects
   * cells (the default mouser).
   */
  private final MouseAction[] tools;

  public Controller(View view) {
    super(view);
    this.view = view;
    defaultMouser = currentMouser = new DragSelectHandler(this);
    // Order matters, since the first tool whose hit test passes takes the press. ScrollTool comes
    // before the object tools, and OutlineClickHandler comes last.
    tools = new MouseAction[] {new ScrollTool(this), new ObjectDragTool(this),
        new ObjectTracker(this), new ObjectSelectTool(this), new ColumnResizeTracker(this),
        new RowResizeTracker(this), new RangeDragTracker(this), new SelectionMoveTracker(this),
        new HyperlinkTool(this), new OutlineClickHandler(this)};
  }

  /** A sheet tab (the strip lies over the cells), else the first tool that takes the mouse, else the cell selection. */
  public MouseAction pickMouser() {
    if (super.pickMouser() != defaultMouser)
      return currentMouser;
    for (int i = 0; i < tools.length; i++) {
      if (tools[i].hitTest()) {
        currentMouser = tools[i];
        return currentMouser;
      }
    }
    return defaultMouser;
  }

  /**
   * A press goes to the tool under the mouse: finish, or start for a double click. A double click
   * on a cell opens the edit of the active cell, with its entry and the caret at the end. A press
   * on the cells outside an open edit first enters what was typed, as Enter does, without moving.
   */
  public boolean mouseDown(TextAreaView component, int x, int y) {
    MouseAction tool = pickMouser();
    try {
      // A press inside a text control belongs to the edit itself. If the open entry is refused,
      // the edit stays and the press is used up.
      if (tool == defaultMouser && isEditing() && !(getAdapter().getMouseComponent() instanceof TextControl)
          && !endEdit(true, false))
        return true;
    } catch (F1Exception e) {
      getSSView().showError(e);
      return true;
    }
    if (!getAdapter().isMouseClick())
      return tool.finish();
    boolean taken = tool.start();
    CellPosition cell = new CellPosition();
    // A double click opens an edit only over a cell. Both axes must place the point inside the
    // grid, not on the headings.
    if (tool == defaultMouser && !isEditing() && getSheetViewInfo().allowInCellEditing
        && painter().colAxis.locate(x, cell, false) && painter().rowAxis.locate(y, cell, false))
      startEdit(false, true, false, -1, null);
    return taken;
  }

  public boolean mouseDrag(TextAreaView component, int x, int y) {
    return currentMouser.drag();
  }

  /** The release ends what the press began (isCancellable), and the default mouser comes back. */
  public boolean mouseUp(TextAreaView component, int x, int y) {
    MouseAction tool = currentMouser;
    currentMouser = defaultMouser;
    return tool.isCancellable();
  }

  /**
   * A character typed over the grid starts an edit of the active cell that replaces what it
   * holds, beginning with that character. One typed in the edit bar starts the edit there, of the
   * entry it shows, and the bar then takes the character.
   */
  public boolean keyTyped(TextAreaView component, char c) {
    // Control characters and DEL start no edit. While an edit is open, its control takes the key.
    if (c < ' ' || c == 127 || isEditing())
      return false;
    if (component != null && component == edit) {
      // The edit bar's own caret position becomes the edit's caret.
      startEdit(false, true, false, edit.getSelectionStart(), edit);
      return false;
    }
    if (!getSheetViewInfo().allowInCellEditing)
      return false;
    // Overwrite starts from empty text with the caret at 0, so the typed character becomes the
    // whole entry.
    startEdit(true, true, false, 0, null);
    TextControl field = getCurCellEdit();
    if (field == null)
      return false;
    field.replaceSelection(String.valueOf(c));
    return true;
  }

  /**
   * Keys over the grid (the adapter's key codes): Enter ends an edit and moves on, Escape cancels
   * the edit, Tab moves within the selection, the arrows move the active cell (with Shift they
   * stretch the range).
   */
  public boolean keyPressed(TextAreaView component, int keyCode) {
    View v = getSSView();
    MergeList selection = getSelection();
    try {
      switch (keyCode) {
      case 10: // Enter
        if (isEditing())
          return endEdit(true, true);
        // The first argument is true to move across, as Tab passes, and false to move down.
        selection.moveSelection(!getSheetViewInfo().enterMovesDown, isShiftDown());
        v.showCell(v.getActiveRow(), v.getActiveCol());
        break;
      case 27: // Escape
        if (!isEditing())
          return false;
        cancelEdit();
        return true;
      case 9: // Tab
        // A refused entry keeps the edit open and the active cell where it is.
        if (isEditing() && !endEdit(true, false))
          return true;
        selection.moveSelection(true, isShiftDown());
        v.showCell(v.getActiveRow(), v.getActiveCol());
        break;
      case 37: // left
      case 38: // up
      case 39: // right
      case 40: // down
        // While editing, the arrows belong to the text control.
        if (isEditing())
          return false;
        // With Shift the far corner of the range moves, not the active cell.
        int row = isShiftDown() ? selection.rangeEnd.row : selection.cursor.row;
        int col = isShiftDown() ? selection.rangeEnd.col : selection.cursor.col;
        Bounds merge = !(getSheet() instanceof SheetImpl) ? null : ((SheetImpl) getSheet()).findRangeContaining(row, col);
        if (merge != null) { // a merged cell is left from its far side
          row = keyCode == 40 ? merge.lastRow : keyCode == 38 ? merge.firstRow : row;
          col = keyCode == 39 ? merge.lastCol : keyCode == 37 ? merge.firstCol : col;
        }
        // Moves stop at the sheet's edges.
        if (keyCode == 37)
          col = Math.max(0, col - 1);
        else if (keyCode == 39)
          col = Math.min(Bounds.MAX_COL, col + 1);
        else if (keyCode == 38)
          row = Math.max(0, row - 1);
        else
          row = Math.min(Bounds.MAX_ROW, row + 1);
        if (isShiftDown())
          moveCurExtent(row, col, false);
        else
          selection.selectSingleCell(row, col);
        Bounds range = selection.getActiveRange(); // a whole row or column is shown at the active cell
        v.showCell(range.isEntireCols() ? v.getActiveRow() : row, range.isEntireRows() ? v.getActiveCol() : col);
        break;
      default:
        return false;
      }
    } catch (F1Exception e) {
      v.showError(e);
    }
    // Reached after every key handled here, including one whose action raised an error.
    v.invalidateSelection();
    return true;
  }

  /**
   * Without a button down, the tool under the mouse shows its cursor; a blocking tool (a polygon
   * being drawn) keeps the mouse and takes the move as a drag, which draws its rubber band.
   */
  public boolean mouseMoved(TextAreaView component, int x, int y) {
    // With a button down, the tool of the press keeps the mouse.
    if (!getAdapter().isMouseDown() && !currentMouser.isBlocking())
      pickMouser();
    if (currentMouser.isBlocking())
      currentMouser.drag();
    return super.mouseMoved(component, x, y);
  }

  /** The action that applies edits to every selected sheet. */
  public SelectionWriter getAction() {
    if (action == null)
      action = new SelectionWriter(this);
    return action;
  }

  public View getSSView() {
    return view;
  }

  public Book getBook() {
    return getSSView().getBook();
  }

  public Sheet getSheet() {
    return getSSView().getSheet();
  }

  public MergeList getSelection() {
    return getSSView().getSelection();
  }

  public SheetSettings getSheetViewInfo() {
    return getSSView().getSheetViewInfo();
  }

  /** The painter of the main pane. */
  public Painter painter() {
    return getSSView().getPainter(0);
  }

  /** The view that objects draw on. */
  public View drawingSurface() {
    return getSSView();
  }

  /** The group whose settings (locale, options) the view follows. */
  public Group settings() {
    return getSSView().getGroup();
  }

  public short getMode() {
    return mode;
  }

  public void setMode(short mode) {
    this.mode = mode;
  }

  /** True while no drawing tool is picked, so controls act when clicked. */
  public boolean isRunMode() {
    return mode == 0;
  }

  public short getPolyEditMode() {
    return polyEditMode;
  }

  public void setPolyEditMode(short polyEditMode) {
    this.polyEditMode = polyEditMode;
  }

  public boolean isExtendSelection() {
    return isShiftDown();
  }

  public boolean snapToGrid() {
    return getSheetViewInfo().snapToGrid;
  }

  public boolean isUndoEnabled() {
    return undoEnabled;
  }

  /** True when an edit is worth recording: a listener (the undo manager) takes it. */
  public boolean canUndo() {
    return undoEnabled && hasActiveListener();
  }

  /** Hands action to the listeners, the undo manager among them, as the last edit to undo. */
  public void addUndoAction(ViewUndoAction action) {
    if (undoEnabled)
      fireEvent(action);
  }

  /** True while a cell or a text object is edited in place. */
  public boolean isEditing() {
    return (cellEditor != null && cellEditor.isActive()) || textAreaEditor != null;
  }

  private CellEditor getCellEditor() {
    if (cellEditor == null)
      cellEditor = new CellEditor(this);
    return cellEditor;
  }

  /**
   * Starts editing the active cell. With overwrite, typing replaces what the cell holds; with
   * copyContents, or without overwrite, the editor starts with the cell's entry. caret places the
   * caret (-1 at the end); field is the text control to edit in, or null for the view's own.
   */
  public void startEdit(boolean overwrite, boolean editIsAvailable, boolean copyContents,
      int caret, TextControl field) {
    if (isEditing())
      return;
    View v = getSSView();
    String text = overwrite && !copyContents ? ""
        : v.getSheet().getEntry(v.getActiveRow(), v.getActiveCol());
    // A cell with no entry edits as empty text.
    if (text == null)
      text = "";
    CellEditor editor = getCellEditor();
    editor.setText(text);
    editor.insertMode = !overwrite;
    editor.anchorRow = v.getActiveRow();
    editor.anchorCol = v.getActiveCol();
    // A caret outside the text goes to its end.
    int at = caret < 0 || caret > text.length() ? text.length() : caret;
    editor.selStart = at;
    editor.selEnd = at;
    editor.active = true;
    // createTextArea may give null. The edit then runs with no control of its own.
    if (field == null && (field = getAdapter().createTextArea()) != null) {
      com.f1j.paint.Insets2 r = new com.f1j.paint.Insets2();
      v.rangeToPixels(editor.anchorRow, editor.anchorCol, editor.anchorRow, editor.anchorCol, r);
      v.add(field, true);
      field.setBounds(r.left, r.top, r.getWidth(), r.getHeight());
      cellField = field;
    }
    editor.textField = field;
    editor.wantsFocus = editIsAvailable;
    if (field != null) {
      editor.setField(field);
      if (editIsAvailable)
        field.requestFocus();
    }
    v.invalidateSelection();
  }

  /**
   * Ends the edit of the active cell; with accept, the text goes into the cell first. False when
   * the text could not be entered, and the edit then goes on. A text object edited in place is
   * ended too.
   */
  public boolean endEdit(boolean accept, boolean moveCursor) throws F1Exception {
    if (textAreaEditor != null) {
      TextObject box = textAreaEditor;
      // the box and its linked cell are recorded as a formatted object is, so undo takes the typed
      // text back rather than the edit before it
      ViewUndoAction undo = accept && canUndo() ? new ViewUndoAction(this, box.getCellType() != 0
          ? new Bounds(box.getCellRow(), box.getCellCol()) : null, null, 35651602 & ~0x200000) : null;
      // Saved before closing, so the record holds the object as it was before the typed text went
      // in.
      if (undo != null)
        undo.saveObject(box);
      closeTextArea(accept);
      if (undo != null)
        addUndoAction(undo);
    }
    // With no cell edit open, ending succeeds at once.
    if (cellEditor == null || !cellEditor.isActive())
      return true;
    if (accept) {
      // Takes the control's current text into the editor before it is entered.
      cellEditor.syncToField();
      View v = getSSView();
      ViewUndoAction undo = null;
      try {
        // the entry's own record (1), of the active cell on the selected sheets, lets undo take it back
        undo = canUndo() ? new ViewUndoAction(this, null, null, 201326593) : null;
        getAction().setEntry(v, v.getGroup().getBasicLocaleInfo(), cellEditor.anchorRow,
            cellEditor.anchorCol, cellEditor.getTextBuffer());
      } catch (F1Exception e) {
        if (undo != null) // a refused entry changed nothing: its record is let go
          undo.run();
        if (e.getError() != 42) // 42: the sheet refused it by a validation rule, whose message it gave
          v.showError(e);
        if (cellEditor.currentField != null) // the edit goes on, with the keys
          cellEditor.currentField.requestFocus();
        return false;
      }
      if (undo != null)
        addUndoAction(undo);
      if (moveCursor) {
        v.getSelection().moveSelection(!v.getSheetViewInfo().enterMovesDown, false);
        v.showCell(v.getActiveRow(), v.getActiveCol());
      }
    }
    // Reached only after the entry was taken, or when accept is false.
    closeEdit();
    return true;
  }

  /** Ends the edit of the active cell and leaves the cell as it was. */
  public void cancelEdit() {
    if (textAreaEditor != null)
      closeTextArea(false);
    if (cellEditor != null && cellEditor.isActive())
      closeEdit();
  }

  /** Closes the text object edited in place; with accept, its text goes into the object. */
  private void closeTextArea(boolean accept) {
    TextObject editor = textAreaEditor;
    // Cleared first, so isEditing is already false while the object closes.
    textAreaEditor = null;
    editor.closeEditor(accept);
  }

  /**
   * Closes the edit; the grid takes the keys again when the edit had them, and a view update
   * follows, after which the edit bar shows the cell's entry.
   */
  private void closeEdit() {
    // Inactive first, so isEditing is false for the rest of the close.
    cellEditor.active = false;
    // Read before the field is let go, since focus goes back to the view only when the edit had
    // it.
    boolean hadFocus = cellEditor.currentField != null && cellEditor.currentField.isFocus();
    if (cellEditor.currentField != null)
      cellEditor.currentField.removeListener(this);
    cellEditor.currentField = null;
    cellEditor.setText("");
    // Only the control made by startEdit over the cell is removed. The edit bar stays.
    if (cellField != null) {
      getSSView().remove(cellField, false);
      cellField.destroy();
      cellField = null;
    }
    if (hadFocus)
      getSSView().requestFocus();
    getSSView().invalidateSelection();
    getSSView().updateGUILater();
  }

  /** The text control the active cell is edited in, or null when none is edited. */
  public TextControl getCurCellEdit() {
    return cellEditor != null && cellEditor.isActive() ? cellEditor.currentField : null;
  }

  /** True while the text being edited is a formula. */
  public boolean isEditingFormula() {
    return cellEditor != null && cellEditor.isFormulaEdit();
  }

  /**
   * The format of the text selected in the edit (of the text object edited in place, else of the
   * cell), when the edit shows several fonts; null otherwise, and the cell formats then apply.
   */
  public Format getEditFormat() {
    Object field = textAreaEditor != null ? textAreaEditor.getTextArea() : getCurCellEdit();
    return field instanceof MultiFontTextArea ? ((MultiFontTextArea) field).getSelectionFormat()
        : null;
  }

  /** Gives the text selected in the edit the format got from getEditFormat and changed. */
  public void setEditFormat(Format format) {
    Object field = textAreaEditor != null ? textAreaEditor.getTextArea() : getCurCellEdit();
    if (field instanceof MultiFontTextArea)
      ((MultiFontTextArea) field).applyFormat(format);
  }

  /** Lays the edit's text out again after the view moved or resized it. */
  public void invalidateEdit() {
    if (cellEditor != null && cellEditor.hasField())
      cellEditor.attachField(cellEditor.currentField);
    getSSView().invalidateSelection();
  }

  /** Moves the far corner of the active range to row, col; with notify, it is repainted. */
  public void moveCurExtent(int row, int col, boolean notify) {
    getSelection().clampRange(row, col);
    if (notify)
      getSSView().invalidateSelection();
  }

  /** True when a range dragged to a new place is copied there rather than moved (Ctrl held). */
  public boolean isCopyMode() {
    return isControlDown();
  }

  /** True when the mouse mode draws new objects of its type. */
  public boolean isCreateMode(short mode) {
    return mode != 0;
  }

  /**
   * True when a form control acts on a click: no cell is being edited and Ctrl is up (Ctrl+click
   * selects the control, as ObjectTracker does).
   */
  public boolean isControlActive() {
    return !isEditing() && !isControlDown();
  }

  /** Tells the book's listeners that an object was clicked, so its value may have changed. */
  public void notifyObjectClicked(GRObject object) {
    ((BookImpl) getBook()).objectChanged(object);
  }

  /** A double click on an object selects it alone. */
  public void notifyObjectDoubleClicked(GRObject object) {
    getSelection().selectObject(object);
    getSSView().invalidateSelection();
  }

  /**
   * Follows a hyperlink: kind 0 selects the cells a reference names in this book; the others (a
   * web address, a file) go to the desktop's browser or the program their type opens with.
   */
  public void notifyHyperlinkClicked(String address, int kind) {
    View v = getSSView();
    try {
      if (kind == 0) {
        v.setSelection(address, v.getGroup().getBasicLocaleInfo());
      } else if (java.awt.Desktop.isDesktopSupported()) {
        java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
        if (kind == 1)
          desktop.browse(new java.net.URI(address));
        else
          desktop.open(new java.io.File(address));
      }
    } catch (F1Exception e) {
      v.showError(e);
    } catch (Exception e) {
      v.showError(e);
    }
  }

  /**
   * Clears the selected ranges: mode 1 formats, 2 values, 3 both, and removes the selected objects
   * under mode 3, as 274 does; flags are the protection checks made first
   * (SheetImpl.checkRangeProtection).
   */
  public void editClear(short mode, short flags) throws F1Exception {
    MergeList selection = getSelection();
    for (GRObject obj; mode == 3 && (obj = selection.firstObject()) != null;) // removing drops it from the selection
      getSheet().removeGRObject(obj);
    for (int i = 0; i < selection.size(); i++)
      getAction().applyCellRangeFormat(selection.get(i), false, flags, mode, true);
  }

  public TextControl findFocus() {
    return getCurCellEdit();
  }

  public void acquireLock() {
    lock();
  }

  public void releaseLock() {
    unlock();
  }

  /**
   * A text control told of a change (1 text replaced, 2 insert, 3 remove, 4 selection): a change
   * in a control that does not edit yet starts the edit of the active cell in it.
   */
  public void update(TextControl field, int kind, int start, int end) {
    // A selection change (kind 4) alone starts no edit.
    if (!isEditing() && kind != 4) {
      startEdit(false, true, false, -1, field);
      if (cellEditor != null && cellEditor.currentField == field)
        cellEditor.syncToField();
    } else if (cellEditor != null && cellEditor.isActive()) {
      cellEditor.setField(field);
      // Changes coming from the edit bar itself are not copied back into it.
      if (edit != null && field != edit && kind != 4) // the edit bar shows the text being typed
        edit.setCheckedText(field.getText());
    }
  }

  public void setEdit(TextControl edit) {
    this.edit = edit;
  }

  public TextObject getTextAreaEditor() {
    return textAreaEditor;
  }

  public void setTextAreaEditor(TextObject editor) {
    textAreaEditor = editor;
  }

  /** The first and last selected sheet, into range[0] and range[1]. */
  public void getSingleSheetSelection(int[] range) {
    BookViewInfo info = getSSView().getBookViewInfo();
    range[0] = -1;
    range[1] = -1;
    // Both stay -1 when no sheet is selected.
    for (int i = 0; i < info.getTabCount(); i++) {
      if (info.isSelected(i)) {
        if (range[0] < 0)
          range[0] = i;
        range[1] = i;
      }
    }
  }

  /** True when a selected sheet is protected. */
  public boolean isSelectedSheetProtected() {
    Book book = getBook();
    BookViewInfo info = getSSView().getBookViewInfo();
    // Bounded by both counts, so a tab with no sheet behind it is not looked up.
    for (int i = 0; i < info.getTabCount() && i < book.getSheetCount(); i++) {
      if (info.isSelected(i) && ((SheetImpl) book.getSheet(i)).isEnableProtection())
        return true;
    }
    return false;
  }

  /** Picks up the format of the active range for the format painter. */
  public void startFormatPaint() throws F1Exception {
    // Only the active range is picked up, from its top-left to its bottom-right.
    Bounds range = getSelection().get(getSelection().activeIndex);
    CellFormat format = new CellFormat();
    format.getCellFormats((SheetImpl) getSheet(), range.firstRow, range.firstCol, range.lastRow,
        range.lastCol);
    paintFormat = format;
  }

  public boolean isFormatPaintMode() {
    return paintFormat != null;
  }

  public void cancelFormatPaint() {
    paintFormat = null;
  }

  /** Ends format painting; with apply, the picked format goes onto the active range first. */
  public void doFormatPaint(boolean apply) throws F1Exception {
    CellFormat format = paintFormat;
    // Cleared first, so the painter is off even when applying throws.
    paintFormat = null;
    if (apply && format != null) {
      Bounds range = getSelection().get(getSelection().activeIndex);
      // recorded as a format command's change is, so undo takes the painted formats back
      if (canUndo())
        addUndoAction(new ViewUndoAction(this, null, null, 335544327));
      format.setCellFormats((SheetImpl) getSheet(), range.firstRow, range.firstCol, range.lastRow,
          range.lastCol);
    }
  }

  /** Copies the selected objects into a sheet: the clipboard book's, which a copy resets first. */
  public void copySelectedObjectsToSheet(SheetImpl dest) throws F1Exception {
    MergeList selection = getSelection();
    SheetImpl source = (SheetImpl) getSheet();
    SheetCopier info = source.m_book.createCopyContext(dest, source);
    for (GRObject object = selection.firstObject(); object != null; object = selection.nextObject())
      appendCopy(dest, object, info);
  }

  /**
   * Pastes every object of a sheet (the clipboard book's) into this sheet and selects the copies;
   * false when the sheet holds none, so the caller pastes its cells instead.
   */
  public boolean copyAllObjectsFromSheet(SheetImpl source) throws F1Exception {
    GRObject object = source.getFirstGRObject();
    if (object == null)
      return false;
    SheetImpl dest = (SheetImpl) getSheet();
    SheetCopier info = source.m_book.createCopyContext(dest, source);
    MergeList selection = getSelection();
    selection.clear();
    for (; object != null; object = object.nextObject) {
      // Deleted objects still in the chain are not pasted.
      if (!object.m_bDeleted)
        selection.addObject(appendCopy(dest, object, info));
    }
    getSSView().invalidateSelection();
    return true;
  }

  /** Appends a copy of an object to a sheet under a free id, as SheetImpl.createGRObject does. */
  private static GRObject appendCopy(SheetImpl dest, GRObject object, SheetCopier info)
      throws F1Exception {
    if (dest.grObjects.isFull())
      throw new F1Exception((short) 36);
    GRObject copy = object.createCopy(dest, info);
    // A fresh id, since the source object's id may already be used in dest.
    copy.objectId = dest.grObjects.findFreeId();
    dest.grObjects.append(copy);
    return copy;
  }
}
