package com.f1j.spreadsheet;

import com.f1j.ui.TextControl;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.ObjArray;

/**
 * The controller of a workbook view: it runs edits through its action (SelectionWriter) on the
 * selected sheets, keeps the mouse mode, the undo list, the cell being edited and the format
 * painter's format.
 */
public class Controller extends com.grid.mvc.Controller2 {
  private SelectionWriter action;
  /** The mouse mode: 0 selects cells, the others draw or select objects. */
  private short mode;
  private short polyEditMode;
  private boolean undoEnabled = true;
  private final ObjArray undoList = new ObjArray();
  /** The text object being edited in place, or null. */
  private TextObject textAreaEditor;
  /** The text control that edits the active cell, or null. */
  private TextControl edit;
  /** The format the format painter carries, or null when it is off. */
  private CellFormat paintFormat;
  /** The format of the text edited in place, or null when the edit session has none. */
  private com.zenvarix.util.Format editFormat;

  /** The view, as the workbook view it is. */
  final View view;

  public Controller(View view) {
    super(view);
    this.view = view;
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

  public boolean canUndo() {
    return undoEnabled && undoList.count > 0;
  }

  /** Keeps action as the last edit to undo. */
  public void addUndoAction(ViewUndoAction action) {
    if (undoEnabled)
      undoList.add(action);
  }

  /** True while a cell or a text object is edited in place. */
  public boolean isEditing() {
    return edit != null || textAreaEditor != null;
  }

  public void setEdit(TextControl edit) {
    this.edit = edit;
  }

  public com.zenvarix.util.Format getEditFormat() {
    return editFormat;
  }

  public void setEditFormat(com.zenvarix.util.Format editFormat) {
    this.editFormat = editFormat;
  }

  /** True while the active cell's edit holds a formula. */
  public boolean isEditingFormula() {
    return edit != null && edit.getText().startsWith("=");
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
    for (int i = 0; i < info.getTabCount() && i < book.getSheetCount(); i++) {
      if (info.isSelected(i) && ((SheetImpl) book.getSheet(i)).isEnableProtection())
        return true;
    }
    return false;
  }

  /** Picks up the format of the active range for the format painter. */
  public void startFormatPaint() throws F1Exception {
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
    paintFormat = null;
    if (apply && format != null) {
      Bounds range = getSelection().get(getSelection().activeIndex);
      format.setCellFormats((SheetImpl) getSheet(), range.firstRow, range.firstCol, range.lastRow,
          range.lastCol);
    }
  }
}
