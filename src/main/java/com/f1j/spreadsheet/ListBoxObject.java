package com.f1j.spreadsheet;

import com.f1j.ui.ListControl;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.CellValue;

//
// ===========================================================================
//
//                          ListBoxObject
//
// ===========================================================================
//

public abstract class ListBoxObject
  extends GRObjectBase {
  /**
   * Zero-based index of the selected item, or -1 for none. getDefaultName keeps it within the
   * current item count.
   */
  short selectedIndex;
  /**
   * All items held as one ';'-separated text. It is either typed in directly or rebuilt from the
   * cells of sourceRange.
   */
  DelimitedItemList items;
  /**
   * Non-null only while sourceText names a range; collectCellText reads its cells sheet by sheet,
   * row by row, column by column.
   */
  private RangeRef sourceRange;
  /**
   * The text that setItems resolved to a range. When it is null, items is a literal list and
   * getItems returns the joined items instead.
   */
  private String sourceText;
  /**
   * When true, each update resolves the range again, so the list follows the current extent of a
   * defined name.
   */
  private boolean rangeLinked = false;
  private boolean updating = false;
  /**
   * Parsed formula that resolveRange reuses instead of parsing its argument again. Only setItems
   * clears it.
   */
  private Formula cachedRange;
  /**
   * Set when bound controls must be emptied and refilled, not just reselected, on the next
   * refresh.
   */
  boolean pendingRefresh = false;

  public ListBoxObject(SheetImpl paramSheet) {
    super(paramSheet);

    this.items = new DelimitedItemList(';');
    this.selectedIndex = (short) - 1;
  }

  public void addItem(String paramString)
    throws F1Exception {
    acquireLock();
	try {
      // Going through setItems makes an edit turn a cell-filled list into a literal list and
      // re-clamps the selection.
      this.items.append2(paramString);
      setItems(this.items.getText());
	}
	finally {
      releaseLock();
    }
  }

  void copyFieldsFrom(GRObject paramGRObject, CopyInfo paramCopyInfo)
    throws F1Exception {
    super.copyFieldsFrom(paramGRObject, paramCopyInfo);

    ListBoxObject localListBoxObject = (ListBoxObject) paramGRObject;
    // Deep copy, so that editing one object's items leaves the source's items intact.
    this.items = (localListBoxObject.items == null) ? null : new DelimitedItemList(localListBoxObject.items);
    this.selectedIndex = localListBoxObject.selectedIndex;
    this.pendingRefresh = localListBoxObject.pendingRefresh;
    this.cachedRange = localListBoxObject.cachedRange;
    this.sourceRange = localListBoxObject.sourceRange;
    this.rangeLinked = localListBoxObject.rangeLinked;
    this.sourceText = localListBoxObject.sourceText;
    queueForGUIUpdate();
  }

  public void deleteItem(int paramInt)
    throws F1Exception {
    acquireLock();
	try {
      this.items.removeAt(paramInt);
      setItems(this.items.getText());
	}
	finally {
      releaseLock();
    }
  }

  int listSize() {
    return this.items.count();
  }

  /**
   * After the first parse, cachedRange wins and paramString is ignored. Returns null when the text
   * is not a formula or evaluation throws; callers then treat the text as a literal list.
   */
  private RangeRef resolveRange(String paramString) {
    if (this.cachedRange != null) {
      try {
        return evaluateRange(this.cachedRange);
      } catch (Exception localException1) {
        return null;
      }
    }

    RangeRef localRangeRef = null;
    if (isFormulaText(paramString)) {
      try {
        this.cachedRange = parseFormula(stripEquals(paramString));
        localRangeRef = evaluateRange(this.cachedRange);
      } catch (Exception localException2) {
        localRangeRef = null;
      }
    }
    return localRangeRef;
  }

  /**
   * Every cell yields one item, empty ones included, so the item count equals the cell count. For
   * A1:B2 on one sheet the result is "A1;B1;A2;B2" in cell-text order.
   */
  private String collectCellText() {
    if (this.sourceRange == null) {
      return null;
    }

    StringBuffer localStringBuffer = new StringBuffer();
    BookModel localBookModel = getBookModel();

    int i = this.sourceRange.getSheet1().getSheetNumber();
    int j = this.sourceRange.getSheet2().getSheetNumber();
    int k = this.sourceRange.getRow1();
    int m = this.sourceRange.getRow2();
    int n = this.sourceRange.getCol1();
    int i1 = this.sourceRange.getCol2();
    boolean bool = true;

    for (int i2 = i; i2 <= j; ++i2) {
      for (int i3 = k; i3 <= m; ++i3) {
        for (int i4 = n; i4 <= i1; ++i4) {
          if (bool) {
            bool = false;
          } else {
            localStringBuffer.append(";");
          }
          String str = getCellText(localBookModel, i2, i3, i4);
          localStringBuffer.append(str);
        }
      }
    }

    return localStringBuffer.toString();
  }

  private String getCellText(BookModel paramBookModel, int paramInt1, int paramInt2, int paramInt3) {
    String str = "";
    try {
      str = paramBookModel.getFormattedText(paramInt1, paramInt2, paramInt3);
    } catch (Exception localException) {
      str = "";
    }
    // Both a throwing and a null lookup become an empty item so the positions stay aligned.
    return (str != null) ? str : "";
  }

  public String getItem(int paramInt)
    throws F1Exception {
    acquireLock();
	try {
      return this.items.itemAt(paramInt);
	}
	finally {
      releaseLock();
    }
  }

  public int getItemCount() {
    acquireLock();
	try {
      return listSize();
	}
	finally {
      releaseLock();
    }
  }

  public String getItems() {
    acquireLock();
	try {
      return (this.sourceText == null) ? this.items.getText() : this.sourceText;
	}
	finally {
      releaseLock();
    }
  }

  public int getValue()
    throws F1Exception {
    acquireLock();
	try {
      if (super.cellType != 0) {
        sheet.m_book.recalcIfNeeded(true);
      }
      return this.selectedIndex;
	}
	finally {
      releaseLock();
    }
  }

  public void insertItem(int paramInt, String paramString)
    throws F1Exception {
    acquireLock();
	try {
      this.items.insert(paramInt, paramString);
      setItems(this.items.getText());
	}
	finally {
      releaseLock();
    }
  }

  void onLinkAttached(ObjectHandle paramClickContext)
    throws F1Exception {
    Controller localController = paramClickContext.sheetView.view.getController();
    // If the pending cell edit cannot be ended, the click is dropped; so is what the control
    // reports while refresh empties and refills it.
    if (this.pendingRefresh || !localController.endEdit(true, false)) {
      return;
    }

    // An empty list always reports -1, whatever the control shows.
    int i = (listSize() > 0) ? ((ListControl) paramClickContext.component).getSelectedIndex() : -1;

    setValue(i);
  }

  public boolean supportsWrite() {
    return false;
  }

  int readProperties(SheetRecordReader paramSheetRecordReader)
    throws Exception {
    int i = loadFields(paramSheetRecordReader, true);
    loadRange(paramSheetRecordReader);
    return i;
  }

  protected int loadFields(SheetRecordReader paramSheetRecordReader, boolean paramBoolean)
    throws Exception {
    if (!isFormulaContext(paramSheetRecordReader)) {
      return 0;
    }

    int i = super.readProperties(paramSheetRecordReader);

    int j = paramSheetRecordReader.readUShort();
    int k = paramSheetRecordReader.readUShort();
    super.cellRow = paramSheetRecordReader.readUShort();
    super.cellCol = paramSheetRecordReader.readUShort();
    paramSheetRecordReader.skip(i);

    this.items.chars = new char[j];
    if (j != 0) {
      String str = paramSheetRecordReader.readString(j);
      str.getChars(0, j, this.items.chars, 0);
    }

    // top two bits hold the link type, the low 14 bits the selection plus one
    super.cellType = (short) ((k & 0xC000) >> 14);
    // A stored value of 0 becomes -1 (no selection), and 5 becomes 4.
    this.selectedIndex = (short) ((k & 0x3FFF) - 1);
    if (paramBoolean) {
      this.selectedIndex = getDefaultName(this.selectedIndex);
    }
    return i;
  }

  protected void loadRange(SheetRecordReader paramSheetRecordReader)
    throws Exception {
    readFields(paramSheetRecordReader, false);

    if (!isTextFormat(paramSheetRecordReader)) {
      return;
    }

    // The source text section is optional. Without room for its two-byte length the list stays
    // literal.
    if (paramSheetRecordReader.bufferLimit - paramSheetRecordReader.recordPos < 2) {
      return;
    }

    int i = paramSheetRecordReader.readUShort();
    if (i <= 0) {
      return;
    }

    this.sourceText = paramSheetRecordReader.readString(i);
    this.rangeLinked = (paramSheetRecordReader.readUShort() != 0);

    int j = paramSheetRecordReader.readUShort();
    int k = paramSheetRecordReader.readUShort();
    int m = paramSheetRecordReader.readUShort();
    int n = paramSheetRecordReader.readUShort();
    int i1 = paramSheetRecordReader.readUShort();
    int i2 = paramSheetRecordReader.readUShort();

    // The record order is sheet1, sheet2, row1, row2, col1, col2, but the constructor takes rows
    // and columns interleaved. writeRangeRef writes the same record order.
    this.sourceRange = new RangeRef(m, i1, n, i2,
      (SheetImpl) sheet.m_book.getSheet(j), (SheetImpl) sheet.m_book.getSheet(k));
  }

  void prepareUpdate() throws F1Exception {
    // Blocks re-entry while an update is running. The finally clears the flag on every path,
    // including the early return.
    if (this.updating) {
      return;
    }
    this.updating = true;
    try {
      super.prepareUpdate();

      updateItemsFromSource();

      if (super.cellType != 0) {
        CellValue localCellValue = sheet.getCell(super.cellRow, super.cellCol);
        // An empty linked cell leaves the current selection as it is.
        if ((localCellValue == null) || (localCellValue.type == 0)) {
          return;
        }

        // Text link: selects the first item equal to the cell's formatted text; no match keeps the
        // old selection. Numeric link: the value is truncated to an index, and a bad value's
        // F1Exception is discarded.
        if (super.cellType == 2) {
          String str = sheet.getFormattedValue(super.cellRow, super.cellCol, false);
          int i = getItemCount();
          for (int j = 0; j < i; ++j) {
            if (str.equals(this.items.itemAt(j))) {
              setValue(j);
              break;
            }
          }
        } else {
          try {
            setValue((int) sheet.getNumberValue(super.cellRow, super.cellCol, false));
          } catch (F1Exception localF1Exception) {
          }
        }
      }
    } finally {
      this.updating = false;
    }
  }

  /**
   * Clamps to -1..count-1. For count 3, 5 gives 2 and -1 stays -1; for count 0, any input gives -1.
   */
  short getDefaultName(int paramInt) {
    int i = listSize();

    if (paramInt >= i) {
      paramInt = i - 1;
    } else if (paramInt < 0) {
      paramInt = -1;
    }
    return (short) paramInt;
  }

  protected void writeFormat(ObjectWriter paramCellAttributes) {
    super.writeFormat(paramCellAttributes);
    paramCellAttributes.writeItemList(this.items);
    paramCellAttributes.writeShortValue(this.selectedIndex);
  }

  private boolean updateItemsFromSource() {
    if (this.sourceText == null) {
      return false;
    }

    // A failed resolve keeps the previous range instead of dropping the link.
    if (this.rangeLinked) {
      RangeRef localRangeRef = resolveRange(this.sourceText);
      if (localRangeRef != null) {
        this.sourceRange = localRangeRef;
      }
    }

    String str = collectCellText();

    if (str.equals(this.items.getText())) {
      return false;
    }
    this.items.setText(str);

    try {
      // Items changed, so the selection is clamped again and forced out to the linked cell and
      // controls. A failure there must not abort the update.
      commitValue(getDefaultName(this.selectedIndex), true);
    } catch (Exception localException) {
    }

    return true;
  }

  void selectCurrent(ListControl paramListControl) {
    if (this.selectedIndex >= 0)
      paramListControl.select(this.selectedIndex);
  }

  protected void loadFormat(ObjectWriter paramCellAttributes)
  {
    if (shouldSaveFormat(paramCellAttributes)) {
      super.loadFormat(paramCellAttributes);
      paramCellAttributes.readItemList(this.items);
      if (hasFormatKey(paramCellAttributes, (short) 1021)) {
        int i = (short) paramCellAttributes.readShortValue();
        this.selectedIndex = getDefaultName(i);
      }
    }
  }

  public void setItem(int paramInt, String paramString)
    throws F1Exception {
    acquireLock();
	try {
      this.items.replaceAt(paramInt, paramString);
      setItems(this.items.getText());

	}
	finally {
      releaseLock();
    }
  }

  /**
   * Link state is cleared first so that a literal list keeps no stale range or cached formula.
   * Only defined names set rangeLinked.
   */
  public void setItems(String paramString)
    throws F1Exception {
    acquireLock();
	try {
      this.sourceText = null;
      this.rangeLinked = false;
      this.cachedRange = null;

      this.sourceRange = resolveRange(paramString);
      if (this.sourceRange == null) {
        this.items.setText(paramString);
      } else {
        this.sourceText = paramString;
        this.rangeLinked = isDefinedName(paramString);
        this.items.setText(collectCellText());
      }
      commitValue(getDefaultName(this.selectedIndex), true);
	}
	finally {
      releaseLock();
    }
  }

  public void setValue(int paramInt)
    throws F1Exception {
    acquireLock();
	try {
      if ((paramInt < -1) || (paramInt >= listSize())) {
        throw new F1Exception((short) 2);
      }

      commitValue(getDefaultName(paramInt), false);
	}
	finally {
      releaseLock();
    }
  }

  /**
   * Runs before commitValue stores paramInt, so the comparisons are against the previous
   * selection. Type 1 writes the index; type 2 writes the item text, or "" when out of range.
   * A selection taken from the linked cell (prepareUpdate) writes nothing back, as a check box's.
   */
  protected void applyValue(int paramInt, boolean paramBoolean)
    throws F1Exception {
    if (this.updating && !paramBoolean)
      return;
    boolean bool = isDirty();
    setDirty(false);

    switch (super.cellType) {
      case 1:
        if ((bool) || (paramInt != this.selectedIndex))
          sheet.setNumber(super.cellRow, super.cellCol,
            paramInt);
        break;
      case 2:
        if ((bool) || (paramBoolean) || (paramInt != this.selectedIndex)) {
          String str = "";
          if ((paramInt >= 0) && (paramInt < listSize()))
            str = getItem(paramInt);
          sheet.setText(super.cellRow, super.cellCol,
            str);
        }
    }
  }

  protected void refresh() {
    acquireLock();
	try {
      this.selectedIndex = getDefaultName(this.selectedIndex);

      for (ObjectHandle localClickContext = this.links; localClickContext != null; localClickContext = localClickContext.nextLink) {
        if (this.pendingRefresh) {
          // The index is saved across the refill so the refill cannot change the selection that is
          // restored afterwards.
          short i = this.selectedIndex;
          refreshControl((ListControl) localClickContext.component);
          this.selectedIndex = i;
        }
        selectCurrent((ListControl) localClickContext.component);
      }
	}
	finally {
      // Cleared even on failure, so each request refills the controls at most once.
      this.pendingRefresh = false;
      releaseLock();
    }
  }

  void refreshControl(ListControl paramListControl) {
    paramListControl.removeAllItems();
    fillControl(paramListControl);
  }

  /**
   * Splits on ';' to match count(): "a;" yields one item, and "a;;b" yields "a", "", "b".
   */
  void fillControl(ListControl paramListControl) {
    int i = 0;
    char[] arrayOfChar = this.items.chars;
    if (arrayOfChar != null) {
      for (int j = 0; j < arrayOfChar.length; ++i) {
        int k;
        for (k = j; (k < arrayOfChar.length) && (arrayOfChar[k] != ';'); ++k);
        String str = new String(arrayOfChar, j, k - j);
        paramListControl.addItem(str);
        j = k + 1;
      }
    }
    selectCurrent(paramListControl);
  }

  private void commitValue(short paramShort, boolean paramBoolean)
    throws F1Exception {
    applyValue(paramShort, paramBoolean);

    if (this.links != null) {
      // Only records the force flag when controls are bound; the flag accumulates until refresh
      // clears it.
      this.pendingRefresh |= paramBoolean;
    }

    // objectChanged fires only on a real index change; a forced commit still queues a GUI update.
    if (paramShort != this.selectedIndex) {
      this.selectedIndex = paramShort;
      sheet.m_book.objectChanged(this);
      queueForGUIUpdate();
    } else if (paramBoolean)
      queueForGUIUpdate();
  }

  protected boolean writeHeader(BiffWriter paramBiffWriter)
    throws Exception {
    if (writeItemHeader(paramBiffWriter, this.selectedIndex)) {
      writeRangeRef(paramBiffWriter);
      return true;
    }
    return false;
  }

  protected boolean writeItemHeader(BiffWriter paramBiffWriter, int paramInt)
    throws Exception {
    if (!isFormulaContext(paramBiffWriter)) {
      return false;
    }

    if (!super.writeHeader(paramBiffWriter)) {
      return false;
    }

    short s = (short) ((this.items.chars != null) ? paramBiffWriter.encodeString(this.items.getText()) : 0);

    paramBiffWriter.writeShort(s);
    // Packs the link type into the top two bits and index+1 into the low 14 bits. Type 2 with
    // index 3 gives 0x8004, and index -1 stores 0, which loadFields reads back as -1.
    paramBiffWriter.writeShort((short) (super.cellType << 14 | paramInt + 1));
    paramBiffWriter.writeShort((short) super.cellRow);
    paramBiffWriter.writeShort((short) super.cellCol);
    if (s > 0) {
      paramBiffWriter.writeStringBody();
    }
    return true;
  }

  protected void writeRangeRef(BiffWriter paramBiffWriter)
    throws Exception {
    writeFields(paramBiffWriter, false);

    if (!isTextFormat(paramBiffWriter)) {
      return;
    }

    // A length of 0 ends the record here, which matches loadRange stopping on a length of 0.
    int i = (this.sourceText == null) ? 0 : paramBiffWriter.encodeString(this.sourceText);
    paramBiffWriter.writeShort((short) i);

    if (i <= 0) {
      return;
    }

    paramBiffWriter.writeStringBody();

    paramBiffWriter.writeShort((short) (this.rangeLinked ? 1 : 0));

    paramBiffWriter.writeShort((short) this.sourceRange.getSheet1().getSheetNumber());
    paramBiffWriter.writeShort((short) this.sourceRange.getSheet2().getSheetNumber());
    paramBiffWriter.writeShort((short) this.sourceRange.getRow1());
    paramBiffWriter.writeShort((short) this.sourceRange.getRow2());
    paramBiffWriter.writeShort((short) this.sourceRange.getCol1());
    paramBiffWriter.writeShort((short) this.sourceRange.getCol2());
  }
}
