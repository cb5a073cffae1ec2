/*
 * Holds the selection model of a list-box sheet object. The items live in a ';'-delimited list and
 * selectedIndex is the chosen item or -1; the items can instead come from a cell range named by
 * sourceText. A selection from the API or a linked control goes through commitValue. commitValue
 * first lets applyValue write the selection to the linked cell as a number or as item text, then
 * stores it, notifies the book and queues a GUI update; refresh later pushes items and selection
 * to every linked ListControl. prepareUpdate works the other way, reloading items from the source
 * range and taking the selection from the linked cell.
 */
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
   * -1 means no selection; otherwise getDefaultName keeps the value within 0..count-1.
   */
  short selectedIndex;
  /**
   * Uses ';', which fillControl and collectCellText also hard-code, so the three must agree.
   */
  DelimitedItemList items;
  /**
   * Cells whose formatted text forms the items while sourceText is set.
   */
  private RangeRef sourceRange;
  /**
   * Text the items were set from when it resolved to a range; null for a literal list.
   */
  private String sourceText;
  /**
   * True when sourceText is a defined name, so updateItemsFromSource resolves it again before each
   * reload.
   */
  private boolean rangeLinked = false;
  /**
   * Guards prepareUpdate against re-entry, and tells applyValue not to write back a selection read
   * from the cell.
   */
  private boolean updating = false;
  /**
   * Parsed form of sourceText, which resolveRange reuses once set.
   */
  private Formula cachedRange;
  /**
   * Set by a forced commit while controls are linked; refresh then refills each control and clears
   * it.
   */
  boolean pendingRefresh = false;

  public ListBoxObject(SheetImpl sheet) {
    super(sheet);

    this.items = new DelimitedItemList(';');
    this.selectedIndex = (short) - 1;
  }

  public void addItem(String item)
    throws F1Exception {
    acquireLock();
	try {
      this.items.append2(item);
      // Rewriting through setItems drops any range source, so the edited list becomes literal, and
      // it recommits the clamped selection; deleteItem, insertItem and setItem do the same.
      setItems(this.items.getText());
	}
	finally {
      releaseLock();
    }
  }

  void copyFieldsFrom(GRObject object, CopyInfo info)
    throws F1Exception {
    super.copyFieldsFrom(object, info);

    ListBoxObject source = (ListBoxObject) object;
    // Items are copied deeply; the range, its parsed formula and the source text are assigned as
    // the same references.
    this.items = (source.items == null) ? null : new DelimitedItemList(source.items);
    this.selectedIndex = source.selectedIndex;
    this.pendingRefresh = source.pendingRefresh;
    this.cachedRange = source.cachedRange;
    this.sourceRange = source.sourceRange;
    this.rangeLinked = source.rangeLinked;
    this.sourceText = source.sourceText;
    queueForGUIUpdate();
  }

  public void deleteItem(int index)
    throws F1Exception {
    acquireLock();
	try {
      this.items.removeAt(index);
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
   * After the first parse, cachedRange wins and text is ignored. Returns null when the text
   * is not a formula or evaluation throws; callers then treat the text as a literal list.
   */
  private RangeRef resolveRange(String text) {
    if (this.cachedRange != null) {
      try {
        return evaluateRange(this.cachedRange);
      } catch (Exception localException1) {
        return null;
      }
    }

    RangeRef range = null;
    if (isFormulaText(text)) {
      try {
        this.cachedRange = parseFormula(stripEquals(text));
        range = evaluateRange(this.cachedRange);
      } catch (Exception localException2) {
        range = null;
      }
    }
    return range;
  }

  private String collectCellText() {
    if (this.sourceRange == null) {
      return null;
    }

    StringBuffer buffer = new StringBuffer();
    BookModel book = getBookModel();

    int firstSheet = this.sourceRange.getSheet1().getSheetNumber();
    int lastSheet = this.sourceRange.getSheet2().getSheetNumber();
    int firstRow = this.sourceRange.getRow1();
    int lastRow = this.sourceRange.getRow2();
    int firstCol = this.sourceRange.getCol1();
    int lastCol = this.sourceRange.getCol2();
    boolean first = true;

    // The loops run sheet, then row, then column, joined by ';', so A1:B2 gives A1;B1;A2;B2. A
    // cell whose text contains ';' becomes several items.
    for (int sheetIndex = firstSheet; sheetIndex <= lastSheet; ++sheetIndex) {
      for (int row = firstRow; row <= lastRow; ++row) {
        for (int col = firstCol; col <= lastCol; ++col) {
          if (first) {
            first = false;
          } else {
            buffer.append(";");
          }
          String text = getCellText(book, sheetIndex, row, col);
          buffer.append(text);
        }
      }
    }

    return buffer.toString();
  }

  private String getCellText(BookModel book, int sheetIndex, int row, int col) {
    String text = "";
    try {
      text = book.getFormattedText(sheetIndex, row, col);
    } catch (Exception localException) {
      text = "";
    }
    // Failed and null lookups both read as an empty item, so the item count stays equal to the
    // cell count.
    return (text != null) ? text : "";
  }

  public String getItem(int index)
    throws F1Exception {
    acquireLock();
	try {
      return this.items.itemAt(index);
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
      // With a range source this returns the formula or name that was given, not the cell texts.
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

  public void insertItem(int index, String item)
    throws F1Exception {
    acquireLock();
	try {
      this.items.insert(index, item);
      setItems(this.items.getText());
	}
	finally {
      releaseLock();
    }
  }

  void onLinkAttached(ObjectHandle link)
    throws F1Exception {
    Controller controller = link.sheetView.view.getController();
    // If the pending cell edit cannot be ended, the click is dropped; so is what the control
    // reports while refresh empties and refills it.
    if (this.pendingRefresh || !controller.endEdit(true, false)) {
      return;
    }

    // An empty list reports -1 whatever the control returns; setValue rejects anything outside
    // -1..count-1.
    int index = (listSize() > 0) ? ((ListControl) link.component).getSelectedIndex() : -1;

    setValue(index);
  }

  public boolean supportsWrite() {
    return false;
  }

  int readProperties(SheetRecordReader in)
    throws Exception {
    // loadRange reads the block that follows the item fields, in the order writeHeader writes
    // them.
    int dataLength = loadFields(in, true);
    loadRange(in);
    return dataLength;
  }

  protected int loadFields(SheetRecordReader in, boolean clamp)
    throws Exception {
    // Outside a formula context nothing is read and 0 is returned.
    if (!isFormulaContext(in)) {
      return 0;
    }

    int dataLength = super.readProperties(in);

    int textLength = in.readUShort();
    int packed = in.readUShort();
    super.cellRow = in.readUShort();
    super.cellCol = in.readUShort();
    in.skip(dataLength);

    // Items must be loaded before the clamp below, because the clamp measures the list.
    this.items.chars = new char[textLength];
    if (textLength != 0) {
      String text = in.readString(textLength);
      text.getChars(0, textLength, this.items.chars, 0);
    }

    // top two bits hold the link type, the low 14 bits the selection plus one
    super.cellType = (short) ((packed & 0xC000) >> 14);
    // packed 0x4003 gives link type 1 and selection 2; low bits of 0 give -1.
    this.selectedIndex = (short) ((packed & 0x3FFF) - 1);
    if (clamp) {
      this.selectedIndex = getDefaultName(this.selectedIndex);
    }
    return dataLength;
  }

  protected void loadRange(SheetRecordReader in)
    throws Exception {
    readFields(in, false);

    if (!isTextFormat(in)) {
      return;
    }

    // Fewer than 2 bytes left means the record carries no source block.
    if (in.bufferLimit - in.recordPos < 2) {
      return;
    }

    int textLength = in.readUShort();
    if (textLength <= 0) {
      return;
    }

    this.sourceText = in.readString(textLength);
    this.rangeLinked = (in.readUShort() != 0);

    // Stream order is sheet1, sheet2, row1, row2, col1, col2, as writeRangeRef writes it; RangeRef
    // takes rows and columns interleaved.
    int sheet1 = in.readUShort();
    int sheet2 = in.readUShort();
    int row1 = in.readUShort();
    int row2 = in.readUShort();
    int col1 = in.readUShort();
    int col2 = in.readUShort();

    this.sourceRange = new RangeRef(row1, col1, row2, col2,
      (SheetImpl) sheet.m_book.getSheet(sheet1), (SheetImpl) sheet.m_book.getSheet(sheet2));
  }

  void prepareUpdate() throws F1Exception {
    // updating stays true until finally, so setValue below reaches applyValue without writing the
    // cell back.
    if (this.updating) {
      return;
    }
    this.updating = true;
    try {
      super.prepareUpdate();

      updateItemsFromSource();

      if (super.cellType != 0) {
        CellValue cell = sheet.getCell(super.cellRow, super.cellCol);
        // An empty or missing linked cell leaves the selection as it was.
        if ((cell == null) || (cell.type == 0)) {
          return;
        }

        // Text link: the first item equal to the cell's formatted text is selected; no match
        // leaves the selection unchanged.
        if (super.cellType == 2) {
          String text = sheet.getFormattedValue(super.cellRow, super.cellCol, false);
          int count = getItemCount();
          for (int index = 0; index < count; ++index) {
            if (text.equals(this.items.itemAt(index))) {
              setValue(index);
              break;
            }
          }
        } else {
          try {
            // Number link: the value is truncated, so 2.7 gives 2. An out-of-range index or a
            // failed read throws F1Exception, which is caught here, leaving the selection
            // unchanged.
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
  short getDefaultName(int index) {
    int count = listSize();

    if (index >= count) {
      index = count - 1;
    } else if (index < 0) {
      index = -1;
    }
    return (short) index;
  }

  protected void writeFormat(ObjectWriter format) {
    super.writeFormat(format);
    format.writeItemList(this.items);
    format.writeShortValue(this.selectedIndex);
  }

  private boolean updateItemsFromSource() {
    if (this.sourceText == null) {
      return false;
    }

    // A defined name is looked up again; if that fails, the last range is kept.
    if (this.rangeLinked) {
      RangeRef range = resolveRange(this.sourceText);
      if (range != null) {
        this.sourceRange = range;
      }
    }

    String text = collectCellText();

    // Returns false, leaving the selection alone, when the cells produce the same text as before.
    if (text.equals(this.items.getText())) {
      return false;
    }
    this.items.setText(text);

    try {
      // Reclamps the selection to the new list size and forces the linked cell and controls to
      // update; errors are dropped.
      commitValue(getDefaultName(this.selectedIndex), true);
    } catch (Exception localException) {
    }

    return true;
  }

  void selectCurrent(ListControl control) {
    if (this.selectedIndex >= 0)
      control.select(this.selectedIndex);
  }

  protected void loadFormat(ObjectWriter format)
  {
    if (shouldSaveFormat(format)) {
      super.loadFormat(format);
      format.readItemList(this.items);
      // A selection is present only when key 1021 exists; it is clamped to the list just read.
      if (hasFormatKey(format, (short) 1021)) {
        int index = (short) format.readShortValue();
        this.selectedIndex = getDefaultName(index);
      }
    }
  }

  public void setItem(int index, String item)
    throws F1Exception {
    acquireLock();
	try {
      this.items.replaceAt(index, item);
      setItems(this.items.getText());

	}
	finally {
      releaseLock();
    }
  }

  public void setItems(String text)
    throws F1Exception {
    acquireLock();
	try {
      // The previous source is cleared before resolving, so resolveRange parses this text fresh
      // instead of reusing cachedRange.
      this.sourceText = null;
      this.rangeLinked = false;
      this.cachedRange = null;

      // Null means the text is a literal ';' list. A range makes the cell texts the items and
      // keeps the text for getItems and saving.
      this.sourceRange = resolveRange(text);
      if (this.sourceRange == null) {
        this.items.setText(text);
      } else {
        this.sourceText = text;
        this.rangeLinked = isDefinedName(text);
        this.items.setText(collectCellText());
      }
      // Forced, so a text link rewrites its cell and controls are queued even when the clamped
      // index is unchanged.
      commitValue(getDefaultName(this.selectedIndex), true);
	}
	finally {
      releaseLock();
    }
  }

  public void setValue(int index)
    throws F1Exception {
    acquireLock();
	try {
      // Throws code 2 outside -1..count-1, so the clamp below changes nothing for accepted values.
      if ((index < -1) || (index >= listSize())) {
        throw new F1Exception((short) 2);
      }

      commitValue(getDefaultName(index), false);
	}
	finally {
      releaseLock();
    }
  }

  /**
   * Runs before commitValue stores index, so the comparisons are against the previous
   * selection. Type 1 writes the index; type 2 writes the item text, or "" when out of range.
   * A selection taken from the linked cell (prepareUpdate) writes nothing back, as a check box's.
   */
  protected void applyValue(int index, boolean force)
    throws F1Exception {
    if (this.updating && !force)
      return;
    // A dirty flag forces one write even when the index is unchanged; the flag is cleared whether
    // or not anything is written.
    boolean wasDirty = isDirty();
    setDirty(false);

    switch (super.cellType) {
      case 1:
        if ((wasDirty) || (index != this.selectedIndex))
          sheet.setNumber(super.cellRow, super.cellCol,
            index);
        break;
      case 2:
        if ((wasDirty) || (force) || (index != this.selectedIndex)) {
          String text = "";
          if ((index >= 0) && (index < listSize()))
            text = getItem(index);
          sheet.setText(super.cellRow, super.cellCol,
            text);
        }
    }
  }

  protected void refresh() {
    acquireLock();
	try {
      this.selectedIndex = getDefaultName(this.selectedIndex);

      // Every linked control is refilled while pendingRefresh holds, because the flag is cleared
      // only in finally, after the loop.
      for (ObjectHandle link = this.links; link != null; link = link.nextLink) {
        if (this.pendingRefresh) {
          // Restoring selectedIndex after the refill keeps the stored selection whatever the
          // refill sets.
          short saved = this.selectedIndex;
          refreshControl((ListControl) link.component);
          this.selectedIndex = saved;
        }
        selectCurrent((ListControl) link.component);
      }
	}
	finally {
      this.pendingRefresh = false;
      releaseLock();
    }
  }

  void refreshControl(ListControl control) {
    control.removeAllItems();
    fillControl(control);
  }

  void fillControl(ListControl control) {
    int count = 0;
    char[] chars = this.items.chars;
    if (chars != null) {
      // Splits on ';' literally. A trailing ';' adds no empty item, matching
      // DelimitedItemList.count, while ";a" gives an empty first item.
      for (int start = 0; start < chars.length; ++count) {
        int end;
        for (end = start; (end < chars.length) && (chars[end] != ';'); ++end);
        String item = new String(chars, start, end - start);
        control.addItem(item);
        start = end + 1;
      }
    }
    selectCurrent(control);
  }

  private void commitValue(short index, boolean force)
    throws F1Exception {
    // Runs before selectedIndex changes, so applyValue compares against the old selection.
    applyValue(index, force);

    if (this.links != null) {
      // Only a forced commit with controls attached schedules a refill.
      this.pendingRefresh |= force;
    }

    // A changed index notifies the book and queues a GUI update; an unchanged one only queues the
    // update when forced.
    if (index != this.selectedIndex) {
      this.selectedIndex = index;
      sheet.m_book.objectChanged(this);
      queueForGUIUpdate();
    } else if (force)
      queueForGUIUpdate();
  }

  protected boolean writeHeader(BiffWriter out)
    throws Exception {
    // Range data follows only when the item header was written.
    if (writeItemHeader(out, this.selectedIndex)) {
      writeRangeRef(out);
      return true;
    }
    return false;
  }

  protected boolean writeItemHeader(BiffWriter out, int index)
    throws Exception {
    if (!isFormulaContext(out)) {
      return false;
    }

    if (!super.writeHeader(out)) {
      return false;
    }

    // encodeString returns the encoded length, and writeStringBody writes the body later, after
    // the four shorts below.
    short textLength = (short) ((this.items.chars != null) ? out.encodeString(this.items.getText()) : 0);

    out.writeShort(textLength);
    // Link type goes in the top two bits and the selection plus one below it: link 2 with index 4
    // gives 0x8005, and index -1 gives 0 in the low bits.
    out.writeShort((short) (super.cellType << 14 | index + 1));
    out.writeShort((short) super.cellRow);
    out.writeShort((short) super.cellCol);
    if (textLength > 0) {
      out.writeStringBody();
    }
    return true;
  }

  protected void writeRangeRef(BiffWriter out)
    throws Exception {
    writeFields(out, false);

    if (!isTextFormat(out)) {
      return;
    }

    int textLength = (this.sourceText == null) ? 0 : out.encodeString(this.sourceText);
    // A zero length ends the block, and loadRange reads that as no source.
    out.writeShort((short) textLength);

    if (textLength <= 0) {
      return;
    }

    out.writeStringBody();

    out.writeShort((short) (this.rangeLinked ? 1 : 0));

    out.writeShort((short) this.sourceRange.getSheet1().getSheetNumber());
    out.writeShort((short) this.sourceRange.getSheet2().getSheetNumber());
    out.writeShort((short) this.sourceRange.getRow1());
    out.writeShort((short) this.sourceRange.getRow2());
    out.writeShort((short) this.sourceRange.getCol1());
    out.writeShort((short) this.sourceRange.getCol2());
  }
}
