/*
 * Turns named spreadsheet ranges into an XML document and passes it through an XmlTransformer,
 * optionally with a stylesheet, to an output stream. Each write call resolves every name to a list
 * of rectangles and builds a "book" root holding "sheet" elements, each with "range", "row" and
 * "cell" children. In mode 0 each rectangle is written from its own sheet; in mode 1 all
 * rectangles are first copied side by side into one sheet of a scratch book. Option flags, set
 * beforehand, control whether empty rows and cells are replaced by skip counts, whether format
 * attributes are written, and whether each cell lists the other defined names that contain it.
 */
package com.f1j.spreadsheet;

import com.f1j.paint.FontSpec;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatBuffer;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.f1j.xml.XmlFactory;
import com.f1j.xml.dom.DomSourceHandle;
import com.f1j.xml.dom.XmlElement;
import com.f1j.xml.dom.XmlNode;
import com.f1j.xml.dom.XmlNodeList;
import com.f1j.xml.parsers.DocumentFactory;
import com.f1j.xml.xslt.XmlTransformer;

import java.io.InputStream;
import java.io.OutputStream;

public class XMLWriter extends Obj
{
  private BookImpl book;
  /**
   * Book whose palette, group, defined names and default format are read while cells are written:
   * the source book in mode 0, the scratch book in mode 1, and null outside a write.
   */
  private BookImpl mergeBook;
  private XmlElement rootElement;
  private DomSourceHandle document;
  private XmlTransformer transformer;
  private DocumentFactory documentFactory;
  /**
   * Shared scratch buffer for cell text and hex colours; each user reads it through toString
   * before the next use overwrites it.
   */
  private FormatBuffer textBuffer;
  private FormatBuffer numberBuffer;
  private boolean skipEmptyCells;
  private boolean writeFormatAttributes;
  private boolean writeKeyAttributes;
  private short mergeRangeType;
  public static final short eMergeRangeNone = 0;

  public static final short eMergeRangeRows = 1;
  /**
   * Parallel lists built on first need and kept for later calls: entry i of keyRanges holds the
   * rectangles of the name at entry i of keyNames.
   */
  private ObjArray keyRanges;
  private ObjArray keyNames;

  public XMLWriter(Book book)
  {
    this.book = ((BookImpl)book);
    this.textBuffer = new FormatBuffer();
    this.numberBuffer = new FormatBuffer();
    this.mergeRangeType = 0;
  }

  // Appends the value as two hex digits, padded with a leading zero.
  private void appendHexByte(int value)
  {
    BaseFormat digits = this.numberBuffer;
    // The buffer is reset to a single '0' before the hex digits go in. For 0xA it becomes "0A", so
    // the copy starts at offset 0; for 0xAB it becomes "0AB", so the copy starts at offset 1.
    digits.length = 1;
    if (1 > digits.chars.length)
    {
      digits.chars = new char[1];
    }
    digits.chars[0] = '0';
    this.numberBuffer.appendHex(value);

    int offset = 0;
    if (digits.length > 2)
    {
      offset = 1;
    }

    BaseFormat target = this.textBuffer;
    char[] source = digits.chars;
    target.ensureCapacity(2);
    // Exactly two characters are copied, so input is expected to be in the 0 to 255 range that
    // formatColor supplies.
    Obj.arraycopy(source, offset, target.chars, target.length, 2);
    target.length += 2;
  }

  private XmlElement createCellElement(SheetImpl sheet, Cell cell, Bounds mergedRange, CellStyle style, ColumnBlock column, int skipCount, String keys)
  {
    XmlElement cellElement = this.document.createElement("cell");

    if (cell != null)
    {
      // The cell's formatted value becomes the element's text, using the merge book's group for
      // formatting.
      cell.formatWith(this.textBuffer, this.mergeBook.getGroup());
      String text = this.textBuffer.toString();
      cellElement.appendChild(this.document.createTextNode(text));
    }

    if ((this.skipEmptyCells) && (skipCount != 0))
    {
      cellElement.setAttribute("skip", skipCount);
    }

    // The reference comparison works because getDefinedNamesAt returns the same "" literal when no
    // name matches.
    if (keys != "")
    {
      cellElement.setAttribute("keys", keys);
    }

    // Style is non-null only when writeFormatAttributes is on, so every attribute below depends on
    // that flag, and each one is left out when it holds its default.
    if (style != null)
    {
      FontSpec font = style.font;

      if (font.bold)
      {
        cellElement.setAttribute("font-bold", font.bold);
      }

      if (font.italic)
      {
        cellElement.setAttribute("font-italic", font.italic);
      }

      // The font colour index is read from font.weight; a palette value of -16777216 is treated as
      // the default and not written.
      int colorIndex = font.weight;

      int fontColor = this.mergeBook.getPalette().getColor(colorIndex);

      if (fontColor != -16777216)
      {
        cellElement.setAttribute("font-color", formatColor(fontColor));
      }

      int fontSize = font.getSize();

      if (fontSize != 200)
      {
        cellElement.setAttribute("font-size-twips", fontSize);
      }

      String alignment = getHorizontalAlignment(cell, style);

      // Comparing with != is reliable here, since both alignment helpers return only string
      // literals, which are shared constants.
      if (alignment != "left")
      {
        cellElement.setAttribute("alignment-horizontal", alignment);
      }

      alignment = getVerticalAlignment(style);

      if (alignment != "bottom")
      {
        cellElement.setAttribute("alignment-vertical", alignment);
      }

      if (style.hidden)
      {
        cellElement.setAttribute("hidden", style.hidden);
      }

      if (!style.locked)
      {
        cellElement.setAttribute("locked", style.locked);
      }

      if (style.wordWrap)
      {
        cellElement.setAttribute("wrap", style.wordWrap);
      }

      // With pattern 0 the colour index comes from sheet.viewSettings.rowIncrement, otherwise from
      // patternFG; a palette result of -1 writes nothing.
      int patternColorIndex = style.pattern == 0 ? sheet.viewSettings.rowIncrement : style.patternFG;

      int patternColor = this.mergeBook.getPalette().getColor(patternColorIndex);

      if (patternColor != -1)
        cellElement.setAttribute("pattern-fg", formatColor(patternColor));
      int value;
      if (mergedRange != null)
      {
        value = mergedRange.getColCount();

        if (value > 1)
        {
          cellElement.setAttribute("merge-horizontal", value);
        }

        value = mergedRange.getRowCount();

        if (value > 1)
        {
          cellElement.setAttribute("merge-vertical", value);
        }

      }

      // Hidden columns report 0. The size is taken as-is when the merge book measures widths in
      // twips, and otherwise converted with toPixels, but both values go under width-twips.
      value = this.mergeBook.colWidthInTwips ? (column.hidden ? 0 : column.size) : this.mergeBook.toPixels(column.hidden ? 0 : column.size, true);

      cellElement.setAttribute("width-twips", value);
    }

    return cellElement;
  }

  private XmlElement createRangeElement(String name, int index)
  {
    XmlElement rangeElement = this.document.createElement("range");

    rangeElement.setAttribute("name", name);

    // An index of -1 means the name has a single rectangle, so no index attribute is written.
    if (index != -1)
    {
      rangeElement.setAttribute("index", index);
    }

    return rangeElement;
  }

  private XmlElement createRowElement(ColumnBlock rowInfo, int skipCount)
  {
    XmlElement rowElement = this.document.createElement("row");

    if ((this.skipEmptyCells) && (skipCount != 0))
    {
      rowElement.setAttribute("skip", skipCount);
    }

    if (this.writeFormatAttributes)
    {
      // A hidden row writes a height of 0, and the hidden attribute is set for hidden rows and for
      // rows whose stored size is zero.
      rowElement.setAttribute("height-twips", rowInfo.hidden ? 0 : rowInfo.size);
      boolean hidden = (rowInfo.hidden) || (rowInfo.size == 0);

      if (hidden)
      {
        rowElement.setAttribute("hidden", hidden);
      }

    }

    return rowElement;
  }

  private XmlElement getOrCreateSheetElement(XmlNode parent, String name)
  {
    // Scans the existing children linearly so that ranges from the same sheet share one sheet
    // element instead of producing duplicates.
    XmlNodeList children = parent.getChildNodes();

    for (int index = 0; index < children.getLength(); index++)
    {
      XmlNode child = children.item(index);
      String childName = child.getAttribute("name");

      if ((childName != null) && (childName.equals(name)))
      {
        return (XmlElement)child;
      }

    }

    XmlElement sheetElement = this.document.createElement("sheet");

    sheetElement.setAttribute("name", name);

    parent.appendChild(sheetElement);

    return sheetElement;
  }

  private String getDefinedNamesAt(Sheet sheet, int row, int col, String rangeName)
  {
    String keys = "";

    // Key attributes are off in merge mode 1, so positions in the merged sheet are never tested
    // against source-book names.
    if ((!this.writeKeyAttributes) || (this.mergeRangeType != 0))
    {
      return keys;
    }

    if (this.keyRanges == null)
    {
      this.keyRanges = new ObjArray();
      this.keyNames = new ObjArray();

      int nameCount = this.mergeBook.getDefinedNameCount();

      for (int index = 0; index < nameCount; index++)
      {
        DefinedName definedName = this.mergeBook.getDefinedNameAt(index);

        RangeList ranges = new RangeList();

        // Names are resolved relative to the first sheet, and names with no rectangles are never
        // cached, so both lists stay aligned.
        definedName.collectRanges(this.mergeBook.sheets[0], ranges);

        if (ranges.size() > 0)
        {
          this.keyRanges.add(ranges);
          this.keyNames.add(new BaseFormat(definedName.getNameText()));
        }

      }

    }

    int rangeCount = this.keyRanges.count;

    for (int index = 0; index < rangeCount; index++)
    {
      String name = ((BaseFormat)(index >= this.keyNames.count ? null : this.keyNames.items[index])).toString();

      // The range being written is not listed among its own cell's keys.
      if (name.equals(rangeName))
        continue;
      RangeList ranges = (RangeList)(index >= this.keyRanges.count ? null : this.keyRanges.items[index]);

      if (ranges.sheet != sheet)
      {
        continue;
      }

      int count = ranges.size();

      // A name is added at most once per cell, even when several of its rectangles contain the
      // cell; for example, two matching names A and B give "A;B" after the trailing ';' is
      // trimmed.
      for (int part = 0; part < count; part++)
      {
        if (!ranges.get(part).contains(row, col))
          continue;
        keys = "" + keys + name + ";";

        break;
      }
    }

    if (keys.endsWith(";"))
    {
      keys = keys.substring(0, keys.length() - 1);
    }

    return keys;
  }

  private String getHorizontalAlignment(Cell cell, CellStyle style)
  {
    String alignment = "left";

    switch (style.hAlign)
    {
    case 0:
    case 4:
    case 5:
      // For hAlign codes 0, 4 and 5 the result depends on the cell: no cell, or type 0 or 2, stays
      // "left", type 1 gives "right", and any other type gives "center". Codes not listed here
      // also stay "left".
      if ((cell != null) && (((CellValue)cell).type != 0) && (((CellValue)cell).type != 2))
      {
        alignment = ((CellValue)cell).type == 1 ? "right" : "center";
      }

      break;
    case 3:
      alignment = "right";
      break;
    case 2:
    case 6:
      alignment = "center";
    }

    return alignment;
  }

  public short getMergeRangeType()
  {
    return this.mergeRangeType;
  }

  private String formatColor(int color)
  {
    this.mergeBook.getPalette();

    this.textBuffer.clear();

    appendHexByte(color >> 16 & 0xFF);
    appendHexByte(color >> 8 & 0xFF);
    appendHexByte(color & 0xFF);

    return this.textBuffer.toString();
  }

  private String getVerticalAlignment(CellStyle style)
  {
    // Only vAlign 0 and 1 map to top and center; every other code falls back to "bottom".
    String alignment = "bottom";

    switch (style.vAlign)
    {
    case 0:
      alignment = "top";
      break;
    case 1:
      alignment = "center";
    }

    return alignment;
  }

  public boolean isSkipEmptyCells()
  {
    return this.skipEmptyCells;
  }

  public boolean isWriteFormatAttributes()
  {
    return this.writeFormatAttributes;
  }

  public boolean isWriteKeyAttributes()
  {
    return this.writeKeyAttributes;
  }

  public void setMergeRangeType(short mergeRangeType)
    throws F1Exception
  {
    // Only eMergeRangeNone and eMergeRangeRows are accepted; anything else throws F1Exception code
    // 2 and leaves the mode unchanged.
    if ((mergeRangeType < 0) || (mergeRangeType > 1))
    {
      throw new F1Exception((short)2);
    }

    this.mergeRangeType = mergeRangeType;
  }

  public void setSkipEmptyCells(boolean skipEmptyCells)
  {
    this.skipEmptyCells = skipEmptyCells;
  }

  public void setWriteFormatAttributes(boolean writeFormatAttributes)
  {
    this.writeFormatAttributes = writeFormatAttributes;
  }

  public void setWriteKeyAttributes(boolean writeKeyAttributes)
  {
    this.writeKeyAttributes = writeKeyAttributes;
  }

  private void collectRangeData(String[] rangeNames)
    throws F1Exception
  {
    ObjArray rangeLists = new ObjArray();

    // Every name is resolved before any XML is built, so one bad name aborts the write with an
    // empty document.
    for (int index = 0; index < rangeNames.length; index++)
    {
      String rangeName = rangeNames[index];

      DefinedName definedName = this.book.getDefinedNameObject(rangeName);

      RangeList ranges = new RangeList();

      if (definedName != null)
      {
        definedName.collectRanges(this.book.sheets[0], ranges);
      }
      else
      {
        // A string that is not a defined name is evaluated as an expression against the first
        // sheet at row 0, column 0, and whatever ranges it yields are collected.
        this.book.cache.getCalcEngine().evaluate(rangeName, this.book.sheets[0], 0, 0, false, this.book.getGroup().getBasicLocaleInfo()).collectRanges(ranges);
      }

      // A name that yields no rectangles, or rectangles with no sheet, throws F1Exception code 4.
      if ((ranges.size() <= 0) || (ranges.sheet == null))
      {
        throw new F1Exception((short)4);
      }

      rangeLists.add(ranges);
    }

    this.rootElement = this.document.createElement("book");

    this.document.appendChild(this.rootElement);

    switch (this.mergeRangeType)
    {
    case 0:
      this.mergeBook = this.book;

      for (int index = 0; index < rangeLists.count; index++)
      {
        RangeList ranges = (RangeList)(index >= rangeLists.count ? null : rangeLists.items[index]);

        String rangeName = rangeNames[index];

        int count = ranges.size();

        for (int part = 0; part < count; part++)
        {
          Bounds bounds = ranges.get(part);

          // The part index is passed only when the name has several rectangles, which makes
          // createRangeElement add an index attribute.
          writeRange(bounds, ranges.sheet, rangeName, count > 1 ? part : -1);
        }

      }

      break;
    case 1:
      // All ranges are copied side by side into a single sheet of a scratch book.
      this.mergeBook = new BookImpl(this.book.getGroup());

      // The scratch book stays locked for the whole copy and write, and the finally block releases
      // it and clears mergeBook even if copying throws.
      this.mergeBook.getLock();
      try
      {
        this.mergeBook.initBook();

        // Width units and the palette are copied so that sizes and colours resolve as they do in
        // the source book.
        this.mergeBook.colWidthInTwips = this.book.colWidthInTwips;

        this.mergeBook.setPalette(this.book.getPalette());

        SheetImpl mergedSheet = this.mergeBook.sheets[0];

        mergedSheet.setName("MergedSheet");

        Bounds targetBounds = new Bounds();
        Bounds totalBounds = new Bounds();

        int nextCol = 0;

        for (int index = 0; index < rangeLists.count; index++)
        {
          RangeList ranges = (RangeList)(index >= rangeLists.count ? null : rangeLists.items[index]);

          SheetImpl sourceSheet = ranges.sheet;

          for (int part = 0; part < ranges.size(); part++)
          {
            Bounds sourceBounds = ranges.get(part);

            int lastRow = sourceBounds.getRowCount() - 1;

            // Each rectangle lands at row 0, starting at nextCol. For example, a 3 by 2 part fills
            // rows 0 to 2 and columns 0 to 1, then a 5 by 4 part fills rows 0 to 4 and columns 2
            // to 5, so totalBounds ends as rows 0 to 4 and columns 0 to 5.
            int lastCol = nextCol + sourceBounds.getColCount() - 1;

            // A placement past row 1073741823 or column 32767, or an empty or inverted span,
            // throws F1Exception code 7.
            if ((lastRow > 1073741823) || (nextCol < 0) || (lastCol > 32767) || (lastRow < 0) || (nextCol > lastCol))
            {
              throw new F1Exception((short)7);
            }

            targetBounds.set(0, nextCol, lastRow, lastCol);

            mergedSheet.copyRangeTo(targetBounds, sourceSheet, sourceBounds, null, (short)6, false, (short)7);

            for (int offset = 0; offset < sourceBounds.getRowCount(); offset++)
            {
              ColumnBlock sourceRow = sourceSheet.getRowInfo(sourceBounds.firstRow + offset);

              int row = targetBounds.firstRow + offset;

              ColumnBlock targetRow = mergedSheet.getRowInfo(row);

              // Several parts share the same target rows, so each row keeps the greatest height
              // seen so far; columns get the source width directly because each column receives
              // only one part.
              mergedSheet.setRowHeightRange(row, row, Math.max(targetRow.size, sourceRow.size), false, false);
            }

            for (int offset = 0; offset < sourceBounds.getColCount(); offset++)
            {
              ColumnBlock sourceCol = sourceSheet.getColInfo(sourceBounds.firstCol + offset);

              int col = targetBounds.firstCol + offset;

              mergedSheet.setColWidthRange(col, col, sourceCol.size, false);
            }

            totalBounds.set(0, 0, Math.max(totalBounds.lastRow, targetBounds.lastRow), Math.max(totalBounds.lastCol, targetBounds.lastCol));

            nextCol = lastCol + 1;
          }

        }

        // The merged result is written as one range named "MergedRange" without an index.
        writeRange(totalBounds, mergedSheet, "MergedRange", -1);
      }
      finally
      {
        this.mergeBook.releaseLock();
        this.mergeBook = null;
      }
    }
  }

  public void write(String rangeName, InputStream stylesheet, OutputStream output)
    throws F1Exception
  {
    writeDocument(new String[] { rangeName }, stylesheet, output);
  }

  public void write(String rangeName, OutputStream output)
    throws F1Exception
  {
    writeDocument(new String[] { rangeName }, null, output);
  }

  public void write(String[] rangeNames, InputStream stylesheet, OutputStream output)
    throws F1Exception
  {
    writeDocument(rangeNames, stylesheet, output);
  }

  public void write(String[] rangeNames, OutputStream output)
    throws F1Exception
  {
    writeDocument(rangeNames, null, output);
  }

  private void writeDocument(String[] rangeNames, InputStream stylesheet, OutputStream output)
    throws F1Exception
  {
    if (rangeNames.length == 0)
    {
      throw new F1Exception((short)2);
    }

    // The transformer and document factory are created once and reused by later writes, while a
    // fresh document is made for every call.
    if ((this.transformer == null) || (this.documentFactory == null))
    {
      XmlFactory factory = new XmlFactory();

      this.transformer = factory.createTransformer();
      this.documentFactory = factory.createDocumentFactory();
    }

    this.document = this.documentFactory.createDocument();

    collectRangeData(rangeNames);

    // Overloads without a stylesheet reach this point with a null stylesheet.
    this.transformer.transform(this.document, stylesheet, output);

    this.mergeBook = null;
    this.rootElement = null;
    this.document = null;
  }

  private void writeRange(Bounds bounds, SheetImpl sheet, String rangeName, int index)
    throws F1Exception
  {
    if (bounds.isUnbounded())
    {
      // An unbounded rectangle is shrunk to the sheet's data extent, and this changes the Bounds
      // object the caller passed in.
      sheet.extendRangeToData(bounds);
    }

    XmlNode sheetElement = getOrCreateSheetElement(this.rootElement, sheet.getName());

    XmlElement rangeElement = createRangeElement(rangeName, index);

    sheetElement.appendChild(rangeElement);

    int skippedRows = 0;

    CellRow cellRow = null;

    for (int row = bounds.firstRow; row <= bounds.lastRow; row++)
    {
      // Rows past the sheet's row count are treated as absent, like null rows.
      cellRow = row < ((ObjArray)sheet).count ? sheet.rows[row] : null;

      if ((this.skipEmptyCells) && (cellRow == null))
      {
        skippedRows++;
      }
      else
      {
        // The row element is built before its cells are known; it is dropped below if every cell
        // turns out to be skipped.
        XmlElement rowElement = createRowElement(sheet.getRowInfo(row), skippedRows);

        int skippedCells = 0;

        for (int col = bounds.firstCol; col <= bounds.lastCol; col++)
        {
          Cell cell = cellRow == null ? null : col < cellRow.count ? cellRow.cells[col] : null;

          CellStyle style = null;
          Object mergedRange = null;

          if (this.writeFormatAttributes)
          {
            style = sheet.formatForCell(cell, row, col, sheet.getFormatFor(cell, row, col, 0));

            if (style.merged)
            {
              mergedRange = sheet.findRangeContaining(row, col);

              int firstRow = ((Bounds)mergedRange).firstRow == row ? 1 : 0;

              int firstCol = ((Bounds)mergedRange).firstCol == col ? 1 : 0;

              // only the top-left cell of a merged range is written
              if ((firstRow == 0) || (firstCol == 0))
              {
                // Cells covered by a merged range but not at its top-left are left out, and the
                // skip count restarts after them.
                skippedCells = 0;
                continue;
              }
            }
          }

          // A cell counts as empty only if it has no value of type other than 0 and its style is
          // null or the merge book's default format, matched by reference.
          if ((this.skipEmptyCells) && ((cell == null) || (((CellValue)cell).type == 0)) && ((style == null) || (style == this.mergeBook.getDefaultFormat())))
          {
            skippedCells++;
          }
          else
          {
            // Defined names are looked up only for cells that are written.
            String keys = getDefinedNamesAt(sheet, row, col, rangeName);

            rowElement.appendChild(createCellElement(sheet, cell, (Bounds)mergedRange, style, sheet.getColInfo(col), skippedCells, keys));
            skippedCells = 0;
          }
        }

        // A row whose every column was skipped is not appended; it adds to the skip count carried
        // by the next written row instead.
        if (skippedCells == bounds.getColCount())
        {
          skippedRows++;
        }
        else
        {
          rangeElement.appendChild(rowElement);
          skippedRows = 0;
        }
      }
    }
  }
}
