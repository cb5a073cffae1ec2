package com.f1j.spreadsheet;

import com.f1j.data.DataQueryCollection;
import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataRangeCollectionImpl;
import com.f1j.data.DataRangeImpl;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.XSLTDocument;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParamCollection;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.ParameterizedQuery;
import com.f1j.data.source.Query;
import com.f1j.data.source.Source;
import com.f1j.io.RandomAccessSource;
import com.f1j.io.TeeSource;
import com.f1j.io.InflatingSource;
import com.f1j.math.DecimalMath;
import com.f1j.paint.BorderSet;
import com.f1j.paint.Brush;
import com.f1j.paint.FontRuns;
import com.f1j.paint.Insets2;
import com.f1j.paint.Palette;
import com.f1j.paint.Pen;
import com.f1j.paint.Point2;
import com.f1j.paint.RangeSegment;
import com.f1j.paint.ArrowHead;
import com.f1j.cipher.EncryptionStream;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.BitReader;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.RichString;
import com.zenvarix.util.Guid;

import java.io.File;
import java.util.Vector;

/**
 * This is the raw record reader for BIFF and BIFF8 files.
 */
public class SheetRecordReader extends BaseWriter {
    CellReader reader;
    CalcEngine calcEngine;
    boolean inProgress;
    private boolean failed = false;
    BitReader scratch;
    FillStyleList fillStyles;
    protected Resources resources;
    FormulaArray xfTable;
    SheetImpl currentSheet;
    CellRow currentRow;
    int rowCapacity;
    int rowIndex;
    DrawingObject drawingData;
    private Vector pendingObjects;
    /**
     * Set when a polygon's vertices follow its object record inline, as readPointArray reads them,
     * rather than in a record of their own; nothing sets it, so they are read from that record.
     */
    boolean inlinePoints;

    SheetRecordReader(BookImpl book, RandomAccessSource stream, boolean nativeFormat, boolean biff8, boolean unicode, ReadParams readParams) {
        super(book, stream, nativeFormat, biff8, unicode, Locale.getCodePage(book.getGroup().getUILocale()), readParams.password, null, (short) 0);
        Group group = book.getGroup();

        this.resources = Resources.getResources(group, group == null ? 0 : group.getUILocale());
    }

    /**
     * Attach the object to the shapes collection.
     */
    private void attachObject(SheetImpl sheet, GRObject grobject, boolean flag) throws F1Exception {
        // Objects that name this one as their next object are parents and are
        // dropped from the pending list.
        int i = pendingObjects == null ? 0 : pendingObjects.size();
        for (int j = i - 1; j >= 0; j--) {
            if (((GRObject) (pendingObjects.elementAt(j))).getNextNonGroupObjectID() == grobject.getID()) {
                pendingObjects.removeElementAt(j);
                i--;
            }
        }
        if (i > 0 && !grobject.hasFormulas()) {
            i--;
        }

        if (flag) {
            GRObjectPos grobjectpos = grobject.getPos();
            // If the dimensions are invalid, don't include the object.
            if (grobjectpos.getX1() >= 0.0 && grobjectpos.getX2() >= 0.0 && grobjectpos.getY1() >= 0.0 && grobjectpos.getY2() >= 0.0) {
                // A pending parent object takes the object as its child.
                if (i > 0 && grobject.hasFormulas()) {
                    ((GRObject) (pendingObjects.elementAt(i - 1))).addObject(grobject);
                } else {
                    // A top-level object belongs to no group.
                    sheet.grObjects.append(grobject);
                }
            }
        }
    }

    public void setPaintOptions(Brush pen) {
        if (drawingData != null) {
            drawingData.writeFill(pen);
        }
    }

    /**
     * Retrieve the CellReader object for this book.
     */
    final CellReader getReader() {
        if (reader != null) {
            return reader;
        } else {
            return reader = calcEngine.getReader(super.book, toBiffType());
        }
    }

    public ArrowHead getSheetView() {
        return drawingData == null ? null : drawingData.getFill();
    }

    public FillStyle getDocumentProps() {
        if (drawingData != null) {
            return drawingData.getStyle();
        } else {
            return null;
        }
    }

    String getTitle() {
        if (drawingData == null) {
            return null;
        } else {
            return drawingData.getName();
        }
    }

    public void setPrintOptions(Pen brush) {
        if (drawingData != null) {
            drawingData.writeLine(brush);
        }
    }

    public Point2[] getCustomViews() {
        return drawingData == null ? null : drawingData.getPoints();
    }

    void setViewOptions(ObjectAnchor paintrect) {
        if (drawingData != null) {
            drawingData.writeGeometry(paintrect);
        }
    }

    public short getActiveSheet() {
        return drawingData == null ? 0 : drawingData.getFlagBits();
    }

    public ArrowHead getWindowView() {
        return drawingData == null ? null : drawingData.getShadow();
    }

    /**
     * Creates an empty cell with the given style in the current sheet.
     */
    final Cell createCell(int row, int col, CellStyle style) throws F1Exception {
        ensureRow(row, col);
        Cell newcell = new Cell(currentSheet, style);
        currentRow.cells[col] = newcell;
        return newcell;
    }

    /**
     * Makes the given row current and ensures that it can hold the column.
     */
    final void ensureRow(int row, int col) throws F1Exception {
        if (row != rowIndex) {
            SheetImpl sheet = currentSheet;
            rowIndex = row;
            currentRow = sheet.getOrCreateRow(row);
            rowCapacity = ((ObjArray) (currentRow)).count;
        }
        if (col >= rowCapacity) // Grow the row.
        {
            rowCapacity = col + 1;
            currentRow.setSize(rowCapacity, true);
        }
    }

    boolean hasExtraData() {
        return drawingData == null ? false : drawingData.hasAnchors();
    }

    short readRecords() throws Exception {
        int hScrollMode = 2;
        int vScrollMode = 2;
        int externRefIndex = 0;
        int fontIndex = 0;
        BookImpl book = super.book;
        GRObject object = null;
        Cell formulaCell = null;
        boolean viewOptionsRead = false;
        int initialType = biff8 ? 11 : 4;
        super.version = (short) initialType;
        int resultType = initialType;
        super.f1Records = false;
        Group group = book.getGroup();
        BasicLocaleInfo basicLocaleInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(group, 0x40000001, 0x40000001);
        int recordCount = 0;
        xfTable = book.cellFormats;
        SheetImpl sheet = currentSheet = (SheetImpl) book.getSheet(0);
        int sheetIndex = -1;
        int boundSheetCount = 0;
        int nameCount = 0;
        boolean frozen = false;
        int uncalced = 0;
        byte[] sstUsed = null;
        BaseFormat[] sharedStrings = null;
        BaseFormat text = new BaseFormat();
        Palette palette = book.getPalette();
        ConditionalFormatGroup cfGroup = null;
        int cfIndex = 0;
        DataRangeImpl dataRange = null;
        this.calcEngine = super.book.getCalcEngine();
        super.book.readResults.savePasswordHash = 0;
        super.book.readResults.savePasswordUser = null;
        BookImpl book1 = super.book;
        super.book.macFile = false;
        book1.windowsFile = false;
        BookImpl book2 = super.book;
        super.book.riscFile = false;
        book2.betaFile = false;
        BookImpl book3 = super.book;
        BookImpl book4 = super.book;
        super.book.extFlag29 = false;
        book4.extFlag30 = false;
        book3.extFlag31 = false;
        BookImpl book5 = super.book;
        super.book.extFlag27 = false;
        book5.extFlag28 = false;
        byte[] resultBytes = null;

        while (true) {
            nextRecord();
            recordCount++;
            pageBreakRecord: {
                switch (super.recordType & 0xff) {
                    case 0: { // DIMENSIONS
                        if (super.recordType == 2048) {
                            AutoFilterWriter.readText(this, sheet);
                            continue;
                        }
                        if (biff8) {
                            readInt();
                        } else {
                            readUShort();
                        }
                        int lastRow = biff8 ? readInt() : readUShort();
                        if (lastRow > 0) {
                            sheet.getOrCreateRow(lastRow - 1);
                        }
                        continue;
                    }
                    case 1: { // BLANK
                        int row = readRow();
                        int col = readColumn();
                        FormulaArray table = xfTable;
                        int xf = readUShort();
                        createCell(row, col, table.formats[(xf & 0x8000) != 0 ? 0 : xf]);
                        continue;
                    }
                    case 3: { // NUMBER
                        int row = readRow();
                        int col = readColumn();
                        FormulaArray table = xfTable;
                        int xf = readUShort();
                        CellValue cell = createCell(row, col, table.formats[(xf & 0x8000) != 0 ? 0 : xf]);
                        double value = readDouble();
                        cell.type = 1;
                        cell.number = value;
                        continue;
                    }
                    case 4: // LABEL
                    case 214: // RSTRING
                    case 253: { // LABELSST
                        int row = readRow();
                        int col = readColumn();
                        FormulaArray table = xfTable;
                        int xf = readUShort();
                        Cell labelCell = createCell(row, col, table.formats[(xf & 0x8000) != 0 ? 0 : xf]);
                        BaseFormat label;
                        FontRuns runs;
                        if ((super.recordType & 0xff) == 253) {
                            int index = readInt();
                            if (sharedStrings == null || index < 0 || index >= sharedStrings.length) {
                                invalidRecord();
                            }
                            label = sharedStrings[index];
                            runs = label.getRuns();
                            int byteIndex = index / 8;
                            int mask = 1 << index % 8;
                            // The first cell using a shared string takes it over.
                            if ((sstUsed[byteIndex] & mask) == 0) {
                                sstUsed[byteIndex] |= mask;
                                ((CellValue) labelCell).text = label;
                                ((CellValue) labelCell).type = 2;
                                if (runs != null) {
                                    if (runs.getFontAt(0) == null) {
                                        runs.setFont(0, labelCell.format.font);
                                    }
                                    labelCell.flags |= 0x800;
                                }
                                continue;
                            }
                        } else {
                            readRichString(super.richText, readUShort());
                            label = super.richText;
                            runs = super.richText.runs;
                        }
                        if (runs == null) {
                            // Plain string
                            BaseFormat target = labelCell.allocateText(label.length);
                            char[] chars = label.chars;
                            int length = label.length;
                            target.length = length;
                            if (length > target.chars.length) {
                                target.chars = new char[length];
                            }
                            if (length != 0) {
                                Obj.arraycopy(chars, 0, target.chars, 0, length);
                            }
                            continue;
                        }
                        // String with rich text formatting
                        if (runs.getFontAt(0) == null) {
                            runs.setFont(0, labelCell.format.font);
                        }
                        labelCell.setBlock(new RichString(label, runs));
                        continue;
                    }
                    case 5: { // BOOLERR
                        int row = readRow();
                        int col = readColumn();
                        FormulaArray table = xfTable;
                        int xf = readUShort();
                        CellValue cell = createCell(row, col, table.formats[(xf & 0x8000) != 0 ? 0 : xf]);
                        int value = readUByte();
                        if (readUByte() != 0) {
                            cell.setError(value);
                            continue;
                        }
                        boolean boolCell = value != 0;
                        cell.type = 3;
                        cell.number = boolCell ? 1.0 : 0.0;
                        continue;
                    }
                    case 6: { // FORMULA
                        int row = readRow();
                        int col = readColumn();
                        FormulaArray table = xfTable;
                        int xf = readUShort();
                        CellStyle style = table.formats[(xf & 0x8000) != 0 ? 0 : xf];
                        int resultOffset = super.recordPos;
                        byte[] resultData = super.buffer;
                        skip(8);
                        int options = readUShort();
                        skip(4);
                        Formula arrayFormula = null;
                        int formulaLength = readUShort();
                        int remaining = super.bufferLimit - super.recordPos;
                        if (remaining < formulaLength) {
                            invalidRecord();
                        }
                        int tokensOffset = super.recordPos;
                        ensureRow(row, col);
                        boolean isArray = false;
                        int firstRow = 0;
                        int firstCol = 0;
                        int lastRow = 0;
                        int lastCol = 0;
                        // An expression token refers to an array or shared formula.
                        if (super.buffer[tokensOffset] == 1) {
                            if ((options & 8) == 0) {
                                isArray = true;
                            }
                            firstRow = readUShortAt(tokensOffset + 1);
                            firstCol = readUShortAt(tokensOffset + 3);
                            lastRow = firstRow;
                            lastCol = firstCol;
                            if (firstRow == row && firstCol == col) {
                                // Keep the cached result; the next record replaces the buffer.
                                if (resultBytes == null) {
                                    resultBytes = new byte[8];
                                }
                                Obj.arraycopy(resultData, resultOffset, resultBytes, 0, 8);
                                resultData = resultBytes;
                                resultOffset = 0;
                                nextRecord();
                                if (super.recordType != 1212 && super.recordType != 545) {
                                    invalidRecord();
                                } else {
                                    firstRow = readUShort();
                                    lastRow = readUShort();
                                    firstCol = readUByte();
                                    lastCol = readUByte();
                                    readUShort();
                                    if (isArray) {
                                        skip(4);
                                    }
                                    formulaLength = readUShort();
                                    remaining = super.bufferLimit - super.recordPos;
                                    if (remaining < formulaLength) {
                                        invalidRecord();
                                    }
                                    tokensOffset = super.recordPos;
                                }
                            } else {
                                arrayFormula = sheet.rows[firstRow].cells[firstCol].getFormula();
                            }
                        }
                        if (arrayFormula == null) {
                            Formula formula = readFormula(sheet, row, col, tokensOffset, formulaLength, remaining, isArray ? 6 : 2);
                            formulaCell = this.calcEngine.getFormulaCell(sheet, style, row, col, formula);
                            if (isArray && formula != null && formula.isArray()) {
                                formula.setArrayRange(this.calcEngine, firstRow, firstCol, lastRow, lastCol);
                            }
                        } else {
                            formulaCell = this.calcEngine.getFormulaCell(sheet, style, row, col, arrayFormula);
                        }
                        currentRow.cells[col] = formulaCell;
                        if (resultData[resultOffset + 6] == -1 && resultData[resultOffset + 7] == -1) {
                            switch (resultData[resultOffset]) {
                                case 1: { // boolean
                                    boolean formulaBool = resultData[resultOffset + 2] != 0;
                                    ((CellValue) formulaCell).type = 3;
                                    ((CellValue) formulaCell).number = formulaBool ? 1.0 : 0.0;
                                    break;
                                }
                                case 2: // error
                                    formulaCell.setError(resultData[resultOffset + 2]);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            ((CellValue) formulaCell).number = DecimalMath.toDouble(resultData, resultOffset);
                            ((CellValue) formulaCell).type = 1;
                        }
                        book.hasFormulas = true;
                        continue;
                    }
                    case 7: { // STRING
                        int stringLength = readUShort();
                        if (formulaCell == null) {
                            invalidRecord();
                        }
                        readRichString(super.richText, stringLength);
                        BaseFormat target = formulaCell.allocateText(stringLength);
                        BaseFormat source = super.richText;
                        char[] chars = source.chars;
                        int length = source.length;
                        target.length = length;
                        if (length > target.chars.length) {
                            target.chars = new char[length];
                        }
                        if (length != 0) {
                            Obj.arraycopy(chars, 0, target.chars, 0, length);
                        }
                        continue;
                    }
                    case 8: { // ROW
                        if (unicode) {
                            int firstRow = 0;
                            while (super.bufferLimit - super.recordPos > 0) {
                                int lastRow = readRow();
                                int height = readUShort();
                                int flags = readUShort();
                                int xf = readUShort();
                                sheet.m_rowInfo.setRead(firstRow, lastRow, (height & 0x8000) != 0, (flags & 0x40) == 0, height & 0x7fff,
                                        (flags & 0x80) != 0 ? xfTable.formats[(xf & 0x8000) != 0 ? 0 : xf]
                                        : book.getDefaultFormat(), flags & 7, (flags & 0x10) != 0, (flags & 0x20) != 0);
                                firstRow = lastRow + 1;
                            }
                            continue;
                        }
                        int row = readRow();
                        int firstCol = readUShort();
                        int lastCol = readUShort();
                        int heightValue = readUShort();
                        readUShort();
                        readUShort();
                        int flags = readUShort();
                        int xf = readUShort() & 0xfff;
                        if (firstCol < 0 || firstCol > lastCol || lastCol > 16384) {
                            invalidRecord();
                        }
                        if (lastCol > 0) {
                            sheet.getOrCreateRow(row).growTo(lastCol - 1);
                        }
                        boolean synced = (flags & 0x40) == 0;
                        int height = heightValue & 0x7fff;
                        boolean defaultSynced = sheet.m_rowInfo.autoSize;
                        short defaultHeight = (short) sheet.m_rowInfo.defaultSize;
                        sheet.m_rowInfo.setRead(row, row, synced != defaultSynced ? false : synced ? true : height == defaultHeight, (flags & 0x40) == 0, height,
                                (flags & 0x80) != 0 ? xfTable.formats[(xf & 0x8000) != 0 ? 0 : xf] : book.getDefaultFormat(),
                                flags & 7, (flags & 0x10) != 0, (flags & 0x20) != 0);
                        continue;
                    }
                    case 9: // BOF
                        if (recordCount == 1) {
                            if (biff8) {
                                if (!super.nativeFormat && super.bufferLimit - super.recordPos >= 12) {
                                    skip(8);
                                    int flags = readInt();
                                    super.book.windowsFile = (flags & 8) != 0;
                                    super.book.macFile = (flags & 0x10) != 0;
                                    super.book.betaFile = (flags & 0x20) != 0;
                                    super.book.riscFile = (flags & 0x100) != 0;
                                }
                                continue;
                            }
                            super.book.extFlag28 = super.nativeFormat;
                            super.book.extFlag27 = !super.nativeFormat;
                            continue;
                        }
                        // Skip embedded substreams.
                        do {
                            nextRecord();
                        } while (super.recordType != 10);
                        continue;
                    case 10: { // EOF
                        if (super.bufferLimit != 0) {
                            invalidRecord();
                        }
                        if (scratch != null && scratch.getPosition() != 0) {
                            scratch.setLimit(scratch.getPosition());
                            scratch.seek(0);
                            readDrawing();
                            scratch.seek(0);
                        }
                        boolean sheetFound = false;
                        while (true) {
                            // Resolve the sheets of the defined names once the globals are read.
                            if (!biff8 && sheetIndex < 0 && getReader() != null) {
                                for (int k = 0; k < book.getDefinedNameCount(); k++) {
                                    DefinedName definedname = book.getDefinedNameAt(k);
                                    if (definedname.getExternalSheetIndex() > 0) {
                                        definedname.sheet = getReader().getSheet(definedname.getExternalSheetIndex());
                                    }
                                }
                            }
                            sheetIndex++;
                            if (sheetIndex == book.getSheetCount()) {
                                break;
                            }
                            sheet = currentSheet = book.sheets[sheetIndex];
                            rowIndex = -1;
                            SheetSettings2 sheetinfo = sheet.printSettings;
                            sheet.printSettings.header = "";
                            sheetinfo.footer = "";
                            if (sheet.streamOffset != 0) {
                                try {
                                    if (this.encrypted) {
                                        this.encryptionStream.advance(sheet.streamOffset - (int) super.input.getPosition());
                                    }
                                    super.input.seek(sheet.streamOffset);
                                } catch (Exception e) {
                                    // Ignore any errors with the seek
                                }
                            }
                            nextRecord();
                            if (super.recordType != 2057) {
                                invalidRecord();
                            }
                            readUShort();
                            int type = readUShort();
                            if (type == 16 || type == 64) {
                                // Worksheet or macro sheet
                                sheetFound = true;
                                break;
                            }
                            if (type == 32) {
                                // Chart sheet
                                GRObject grobject = null;
                                if (getReader() != null) {
                                    grobject = GRObject.createObject((short) 5, sheet);
                                    if (grobject != null) {
                                        sheet.grObjects.append(grobject);
                                        ((GRChart) grobject).readChartRecords(this);
                                        if (!super.nativeFormat) {
                                            grobject.anchor = new Point2();
                                        }
                                        grobject.m_pos.set(1, 1, 14, 8);
                                        while (super.recordType != 10) {
                                            nextRecord();
                                            if (super.recordType == 574) {
                                                frozen = readWindow2(book, sheet, viewOptionsRead, (short) hScrollMode, (short) vScrollMode);
                                            }
                                        }
                                    }
                                }
                                if (grobject == null) {
                                    skipSubstream(true);
                                }
                                continue;
                            }
                            String name = resources.getString(19);
                            switch (type) {
                                case 6:
                                    name = resources.getString(20);
                                    break;
                                case 64:
                                    name = resources.getString(21);
                                    break;
                                default:
                                    break;
                            }
                            sheet.setText(0, 0, name);
                            SheetSettings sheetsettings = sheet.viewSettings;
                            sheet.viewSettings.activeColumn = 0;
                            sheetsettings.activeRow = 0;
                            sheet.m_colInfo.setSize(0, 0, 10240, false, false);
                        }
                        if (sheetFound) {
                            continue;
                        }
                        for (int index = book.getGroup().getExtendedLocaleInfo().m_valueFormats.length; index
                                < book.valueFormats.count; index++) {
                            FormatOptions formatoptions = book.getOrCreateValueFormat(index, 0, true);
                            if (formatoptions.getType() == 9 && formatoptions.text == null) { // the FORMAT record's text is kept
                                text.setText(resources.format(22, Integer.toString(index)));
                                formatoptions.parse(book.getGroup(), text, null, basicLocaleInfo);
                            }
                        }
                        if (super.book.bookViewInfo.activeTab >= super.book.getSheetCount()) {
                            super.book.bookViewInfo.activeTab = 0;
                        }
                        // Link the styles to their parent styles.
                        int styleIndex = xfTable.count;
                        while (styleIndex-- > 0) {
                            CellStyle style = xfTable.formats[(styleIndex & 0x8000) != 0 ? 0 : styleIndex];
                            if (style.parentIndex != 4095 && style.parentIndex >= 0 && style.parentIndex < xfTable.count) {
                                int parentIndex = style.parentIndex;
                                style.parent = xfTable.formats[(parentIndex & 0x8000) != 0 ? 0 : parentIndex];
                            }
                        }
                        book.shrink();
                        // Fills what the file left out: the built-in fonts, value formats and
                        // cell formats.
                        book.initDefaults();
                        book.invalidateSupBooks();
                        if (!book.ignoreRefresh) {
                            // Run all queries that refresh on open.
                            DataSourceCollectionImpl sources = (DataSourceCollectionImpl) book.getDataSourceCollection();
                            sources.resetAll();
                            Source[] source = sources.get();
                            if (source != null) {
                                for (int j3 = 0; j3 < source.length; j3++) {
                                    DataQueryCollection queries = source[j3].getDataQueryCollection();
                                    DataQuery[] queryList = queries.get();
                                    if (queryList != null) {
                                        for (int k3 = 0; k3 < queryList.length; k3++) {
                                            if (queryList[k3].isEnableRefreshOnFileOpen()) {
                                                book.readResults.modified = true;
                                                try {
                                                    queries.refresh(queryList[k3]);
                                                } catch (Exception e) {
                                                    // Ignore any errors with the refresh
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (uncalced != 0) {
                            book.recalc();
                        }
                        if (!super.f1Records) {
                            DefinedName definedName = super.book.findDefinedName("\ufffcF1\ufffc", null);
                            if (definedName != null) {
                                BookImpl book6 = super.book;
                                Group group3 = super.book.getGroup();
                                String s5 = definedName.getText(book6, 0, 0,
                                        Locale.s_localeInfoFactory.getBasicLocaleInfo(group3, 536870912, 536870912));
                                if (s5.length() >= 9) {
                                    if (s5.charAt(1) == '1') {
                                        super.book.extFlag31 = true;
                                    }
                                    if (s5.charAt(2) == '1') {
                                        super.book.extFlag30 = true;
                                    }
                                    if (s5.charAt(3) == '1') {
                                        super.book.extFlag29 = true;
                                    }
                                    if (s5.charAt(4) == '1') {
                                        super.book.extFlag28 = true;
                                    }
                                    if (s5.charAt(5) == '1') {
                                        super.book.extFlag27 = true;
                                    }
                                }
                                super.book.deleteDefinedName("\ufffcF1\ufffc");
                            }
                        }
                        return (short) resultType;
                    }
                    case 12: // CALCCOUNT
                        book.iterationMax = readUShort();
                        continue;
                    case 13: // CALCMODE
                        if (super.nativeFormat) {
                            int i3 = readUShort();
                            book.autoRecalc = (i3 & 1) != 0;
                            book.recalcExceptTables = (i3 & 2) != 0;
                            continue;
                        }
                        book.autoRecalc = readBool();
                        continue;
                    case 14: // PRECISION
                        book.precisionAsDisplayed = !readBool();
                        continue;
                    case 16: // DELTA
                        book.iterationMaxChange = readDouble();
                        continue;
                    case 17: // ITERATION
                        book.iterationEnabled = readBool();
                        continue;
                    case 18: // PROTECT
                        sheet.m_enableProtection = readUShort() != 0;
                        continue;
                    case 19: // PASSWORD
                        if (sheet != null) {
                            sheet.m_protectionPassword = (short) readUShort();
                            continue;
                        }
                        if (readUShort() != 0) {
                            unsupported();
                        }
                        continue;
                    case 20: // HEADER
                        if (super.bufferLimit > 0) {
                            sheet.printSettings.setHeader(readString(biff8 ? readUShort() : readUByte()));
                        }
                        continue;
                    case 21: // FOOTER
                        if (super.bufferLimit > 0) {
                            sheet.printSettings.setFooter(readString(biff8 ? readUShort() : readUByte()));
                        }
                        continue;
                    case 23: { // EXTERNSHEET
                        CellReader cellreader = getReader();
                        if (cellreader != null) {
                            if (biff8) {
                                int externalSheetCount = readUShort();
                                for (int k2 = 0; k2 < externalSheetCount; k2++) {
                                    cellreader.shiftRange(externalSheetCount, k2, readUShort(), readShort(), readShort());
                                }
                                continue;
                            }
                            readUByte();
                            int start = super.recordPos;
                            skip(super.bufferLimit - 1);
                            int pos = start;
                            text.clear();
                            short encoding = (short) (super.buffer[pos++] & 0xff);
                            switch (encoding) {
                                case 0:
                                case 58:
                                    break;
                                case 1: // Encoded file path
                                    while (pos < super.recordPos) {
                                        char ext = (char) (super.buffer[pos++] & 0xff);
                                        switch (ext) {
                                            case '\u0001': { // Drive letter
                                                char drive = (char) (super.buffer[pos++] & 0xff);
                                                text.ensureCapacity(1);
                                                text.chars[text.length++] = drive;
                                                text.ensureCapacity(1);
                                                text.chars[text.length++] = ':';
                                                text.ensureCapacity(1);
                                                text.chars[text.length++] = '\\';
                                                continue;
                                            }
                                            case '\u0002':
                                            case '\u0003':
                                                break;
                                            case '\u0004': // Parent directory
                                                text.append("..");
                                                break;
                                            case '\u0005':
                                            case '\u0006':
                                            case '\u0007':
                                            case '\b':
                                            case '\t':
                                                continue;
                                            case '[':
                                                text.insert('[', 0);
                                                continue;
                                            default:
                                                text.ensureCapacity(1);
                                                text.chars[text.length++] = ext;
                                                continue;
                                        }
                                        char last = text.lastChar();
                                        if (last != '/' && last != '\\' && last != ':' && last != '[') {
                                            char separatorChar = File.separatorChar;
                                            text.ensureCapacity(1);
                                            text.chars[text.length++] = separatorChar;
                                        }
                                    }
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    text.append(super.buffer, pos, super.recordPos - pos);
                                    break;
                                default:
                                    encoding = 1;
                                    text.append(super.buffer, pos - 1, super.recordPos - (pos - 1));
                                    break;
                            }
                            ExternalSheetRef filelocator = new ExternalSheetRef();
                            filelocator.parse(text.toString(), encoding);
                            cellreader.bindSheet(sheetIndex > -1 ? sheet : null, sheetIndex, filelocator);
                        }
                        continue;
                    }
                    case 24: { // NAME
                        int flags3 = readUShort();
                        readUByte();
                        int nameLen = readUByte();
                        Formula nameFormula = null;
                        int formulaLength = 0;
                        if (unicode) {
                            nameFormula = readFormulaRef(8);
                        } else {
                            formulaLength = readUShort();
                        }
                        int externalIndex = readUShort();
                        int sheetNumber = readUShort();
                        int menuLen = readUByte();
                        int descLen = readUByte();
                        int helpLen = readUByte();
                        int statusBarLen = readUByte();
                        DefinedName definedName = book.getOrCreateDefinedName(nameCount++);
                        definedName.hidden = (flags3 & 1) != 0;
                        definedName.function = (flags3 & 2) != 0;
                        definedName.command = (flags3 & 4) != 0;
                        definedName.macro = (flags3 & 8) != 0;
                        definedName.complex = (flags3 & 0x10) != 0;
                        definedName.builtIn = (flags3 & 0x20) != 0;
                        definedName.functionGroup = (flags3 & 0xfc0) >> 6;
                        if (super.f1Records) {
                            definedName.typed = (flags3 & 0x8000) != 0;
                            definedName.binaryData = (flags3 & 0x1000) != 0;
                            definedName.published = (flags3 & 0x2000) != 0;
                        }
                        definedName.setName(readString(nameLen));
                        definedName.formula = nameFormula != null ? nameFormula : readFormula(sheet, 0, 0, super.recordPos, formulaLength, super.bufferLimit - super.recordPos, 8);
                        if (unicode) {
                            if (menuLen != 0) {
                                readString(menuLen);
                            }
                            if (descLen != 0) {
                                readString(descLen);
                            }
                            if (helpLen != 0) {
                                readString(helpLen);
                            }
                            if (statusBarLen != 0) {
                                readString(statusBarLen);
                            }
                            if (super.bufferLimit - super.recordPos >= 4) {
                                int i5 = readInt();
                                if (definedName.binaryData) {
                                    definedName.valueType = (short) (i5 & 0xf);
                                }
                                int rangeIndex = (i5 >>> 16) - 1;
                                definedName.setRangeLink(rangeIndex >= 0 ? Integer.toString(rangeIndex) : null);
                            }
                        }
                        if (biff8) {
                            if (sheetNumber > 0) {
                                definedName.sheet = (SheetImpl) book.getSheet(sheetNumber - 1);
                            }
                            continue;
                        }
                        definedName.setExternalSheetIndex(externalIndex);
                        continue;
                    }
                    case 26: // VERTICALPAGEBREAKS
                        readPageBreaks(sheet.printSettings.colBreaks, maxRow);
                        continue;
                    case 27: // HORIZONTALPAGEBREAKS
                        break pageBreakRecord;
                    case 29: { // SELECTION
                        int pane = readUByte();
                        int activeRow = readRow();
                        int activeCol = readColumn();
                        int activeRef = readUShort();
                        int refCount = readUShort();
                        if (pane == getActivePane(sheet.viewSettings)) {
                            MergeList selection = sheet.viewSettings.cache;
                            if (selection.size() == 1) {
                                selection.clear();
                            }
                            while (refCount-- > 0) {
                                int firstRow;
                                int lastRow;
                                int firstCol;
                                int lastCol;
                                if (unicode) {
                                    firstRow = readRow();
                                    lastRow = readRow();
                                    firstCol = readColumn();
                                    lastCol = readColumn();
                                } else {
                                    firstRow = readUShort();
                                    lastRow = readUShort();
                                    firstCol = readUByte();
                                    lastCol = readUByte();
                                }
                                selection.addRange(firstRow, firstCol, lastRow, lastCol);
                            }
                            try {
                                selection.selectCellInRange(activeRow, activeCol, activeRef);
                            } catch (Exception e) {
                                selection.selectSingleCell(0, 0);
                            }
                        }
                        continue;
                    }
                    case 30: { // FORMAT
                        int nfIndex = readUShort();
                        readInternal();
                        FormatOptions formatoptions = book.getOrCreateValueFormat(nfIndex, nfIndex, false);
                        if (formatoptions.parse(book.getGroup(), formatParser, null, basicLocaleInfo)) {
                            continue;
                        }
                        // Another program's file may leave literal characters such as '-' or ' '
                        // unescaped, which the API locale, with the same symbols, takes.
                        BasicLocaleInfo apiInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(book.getGroup(), Locale.kAPILocale, Locale.kAPILocale);
                        FormatOptions unescaped = new FormatOptions();
                        boolean parsed = unescaped.parse(book.getGroup(), formatParser, null, apiInfo) && unescaped.getType() != 9;
                        FormatParser parser = formatParser;
                        parser.pos = 0;
                        parser.reset();
                        if (parsed) {
                            formatoptions.parse(book.getGroup(), formatParser, null, apiInfo);
                            continue;
                        }
                        formatoptions.text = new BaseFormat(formatParser.toString());
                        continue;
                    }
                    case 35: { // EXTERNNAME
                        CellReader cellreader1 = getReader();
                        if (cellreader1 != null) {
                            int nameFlags = readUShort();
                            int supbookIndex = readShort() - 1;
                            readShort(); // Reserved
                            cellreader1.defineName(readString(readUByte()), (nameFlags & 1) != 0, supbookIndex);
                        }
                        continue;
                    }
                    case 37: { // DEFAULTROWHEIGHT
                        int flags = readUShort();
                        int height = readUShort();
                        sheet.m_rowInfo.setDefaultSize(height, (flags & 1) == 0);
                        continue;
                    }
                    case 38: // LEFTMARGIN
                        sheet.printSettings.marginLeft = readDouble();
                        continue;
                    case 39: // RIGHTMARGIN
                        sheet.printSettings.marginRight = readDouble();
                        continue;
                    case 40: // TOPMARGIN
                        sheet.printSettings.marginTop = readDouble();
                        continue;
                    case 41: // BOTTOMMARGIN
                        sheet.printSettings.marginBottom = readDouble();
                        continue;
                    case 42: // PRINTHEADERS
                        if (!viewOptionsRead) {
                            sheet.printSettings.printHeaders = readBool();
                        }
                        continue;
                    case 43: // PRINTGRIDLINES
                        sheet.printSettings.printGridlines = readBool();
                        continue;
                    case 47: // FILEPASS
                        if (!super.nativeFormat) {
                            this.encryptionStream = new EncryptionStream(super.book.getGroup(), (int) super.input.getPosition(),
                                    super.buffer, super.recordPos, super.bufferLimit - super.recordPos, this.filePassword);
                            if (!biff8 && this.encryptionStream.encryptionType == 1) {
                                super.book.readResults.encryption = 0;
                            } else {
                                super.book.readResults.encryption = this.encryptionStream.encryptionType;
                            }
                            super.book.readResults.openPassword = this.encryptionStream.password;
                            this.encrypted = true;
                        }
                        continue;
                    case 49: { // FONT
                        short fontHeight = readShort();
                        int fontAttributes = readUShort();
                        int fontColorIndex = readUShort();
                        int fontWeight = readUShort();
                        readUShort(); // Superscript / subscript
                        boolean fontUnderlined = readUByte() != 0;
                        readUByte(); // Family
                        readUByte(); // Character set
                        if (readUByte() == 165) {
                            super.book.extFlag29 = true;
                        }
                        String fontName = readString(readUByte());
                        // Font index 4 is never stored.
                        if (fontIndex == 4) {
                            fontIndex++;
                        }
                        book.getOrCreateFont(fontIndex++)
                                .set(fontHeight, fontWeight >= 700, (fontAttributes & 2) != 0, fontUnderlined,
                                        (fontAttributes & 8) != 0, (fontAttributes & 0x10) != 0, (fontAttributes & 0x20) != 0,
                                        fontColorIndex >= 8 && fontColorIndex <= 63 ? fontColorIndex : 0, fontName);
                        continue;
                    }
                    case 50:
                        dataRange = readDataRangeOptions(book, dataRange);
                        continue;
                    case 53:
                        if (super.f1Records && object != null) {
                            object.readBrushURLName(this);
                        }
                        continue;
                    case 60: // CONTINUE
                        if (super.prevRecordType != 93) {
                            if (super.prevRecordType == 235) {
                                appendRecordTo(this.scratch);
                            }
                            continue;
                        }
                        break;
                    case 61: { // WINDOW1
                        BookViewInfo sheetviewinfo = book.bookViewInfo;
                        ((Insets2) sheetviewinfo).left = readShort();
                        ((Insets2) sheetviewinfo).top = readShort();
                        ((Insets2) sheetviewinfo).right = ((Insets2) super.book.bookViewInfo).left + readUShort();
                        ((Insets2) sheetviewinfo).bottom = ((Insets2) super.book.bookViewInfo).top + readUShort();
                        int flags = readUShort();
                        sheetviewinfo.activeTab = readUShort();
                        sheetviewinfo.firstTab = readUShort();
                        // the count of selected tabs; each sheet's window record marks its own tab
                        readUShort();
                        sheetviewinfo.tabRatio = readUShort();
                        sheetviewinfo.windowHidden = (flags & 1) != 0;
                        sheetviewinfo.iconic = (flags & 2) != 0;
                        vScrollMode = (flags & 0x10) != 0 ? 2 : 0;
                        hScrollMode = (flags & 8) != 0 ? 2 : 0;
                        if (!viewOptionsRead) {
                            sheetviewinfo.tabMode = (flags & 0x20) != 0 ? (short) 1 : (short) 0;
                        }
                        continue;
                    }
                    case 62: // WINDOW2
                        frozen = readWindow2(book, sheet, viewOptionsRead, (short) hScrollMode, (short) vScrollMode);
                        continue;
                    case 65: { // PANE
                        int splitX = unicode ? readInt() : readUShort();
                        int splitY = unicode ? readInt() : readUShort();
                        int topRow = readRow();
                        int leftCol = readColumn();
                        if (frozen) {
                            sheet.viewSettings.frozenCol = sheet.viewSettings.leftCol;
                            sheet.viewSettings.frozenRow = sheet.viewSettings.topRow;
                            sheet.viewSettings.frozenColCount = splitX;
                            if (splitX > 0) {
                                sheet.viewSettings.leftCol = leftCol;
                            }
                            sheet.viewSettings.frozenRowCount = splitY;
                            if (splitY > 0) {
                                sheet.viewSettings.topRow = topRow;
                            }
                        }
                        continue;
                    }
                    case 91: // FILESHARING
                        skip(2);
                        super.book.readResults.savePasswordHash = (short) readUShort();
                        if (super.book.readResults.savePasswordHash != 0) {
                            super.book.readResults.savePasswordUser = readString(biff8 ? readUShort() : readUByte());
                        }
                        continue;
                    case 93: // OBJ
                        object = super.f1Records ? readObject(sheet) : readObjectOrNull(sheet);
                        continue;
                    case 94: // UNCALCED
                        uncalced = 1;
                        continue;
                    case 95: // SAVERECALC
                        book.recalcBeforeSave = readBool();
                        continue;
                    case 97:
                        if (biff8 && !super.nativeFormat && readUShort() == 1) {
                            resultType = 14;
                        }
                        continue;
                    case 125: { // COLINFO
                        int firstCol = readUShort();
                        int lastCol = readUShort();
                        int width = readUShort();
                        int xf = readUShort();
                        int options = readUShort();
                        if (lastCol == 256) {
                            lastCol = 255;
                        }
                        if (lastCol < firstCol) {
                            invalidRecord();
                        }
                        sheet.m_colInfo.setRead(firstCol, lastCol, false, false, width, xfTable.formats[(xf & 0x8000) != 0 ? 0 : xf], (options & 0x700) >> 8,
                                (options & 0x1000) != 0, (options & 1) != 0);
                        continue;
                    }
                    case 126: { // RK
                        int row = readRow();
                        int col = readColumn();
                        FormulaArray table = xfTable;
                        int xf = readUShort();
                        CellValue cell = createCell(row, col, table.formats[(xf & 0x8000) != 0 ? 0 : xf]);
                        double value = readRkNumber();
                        cell.type = 1;
                        cell.number = value;
                        continue;
                    }
                    case 127: // IMDATA
                        if (object != null && object.getType() == 8) {
                            ((PictureObject) object).skipPadding3(this);
                        }
                        continue;
                    case 129: { // WSBOOL
                        int options = readUShort();
                        sheet.printSettings.fitToPage = (options & 0x100) != 0;
                        sheet.lotusEvaluation = (options & 0x4000) != 0;
                        sheet.m_rowInfo.summaryFirst = (options & 0x40) == 0;
                        sheet.m_colInfo.summaryFirst = (options & 0x80) == 0;
                        continue;
                    }
                    case 131: // HCENTER
                        sheet.printSettings.centerHorizontally = readBool();
                        continue;
                    case 132: // VCENTER
                        sheet.printSettings.centerVertically = readBool();
                        continue;
                    case 133: { // BOUNDSHEET
                        int streamOffset = super.nativeFormat ? 0 : readInt();
                        if (this.encrypted) {
                            this.encryptionStream.advance(super.recordPos);
                            this.encryptionStream.decrypt(super.buffer, super.recordPos, super.bufferLimit);
                        }
                        int visibility = readUByte();
                        int type = readUByte();
                        String name = readString(readUByte());
                        SheetImpl boundSheet = book.getOrCreateSheet(boundSheetCount);
                        boundSheet.setNameInternal(name, false, false);
                        boundSheet.streamOffset = streamOffset;
                        boundSheet.m_hiddenState = (short) (visibility & 3);
                        switch (type) {
                            case 1:
                                boundSheet.sheetType = 2;
                                break;
                            case 2:
                                if (getReader() != null) {
                                    boundSheet.sheetType = 1;
                                }
                                break;
                            default:
                                break;
                        }
                        boundSheetCount++;
                        continue;
                    }
                    case 134:
                    case 165:
                        unsupported();
                        break pageBreakRecord;
                    case 146: { // PALETTE
                        int count = readUShort();
                        for (int j5 = 0; j5 < count; j5++) {
                            int red = readUByte();
                            int green = readUByte();
                            int blue = readUByte();
                            skip(1);
                            // Custom entries start at index 8.
                            palette.setColor(j5 + 8, red, green, blue);
                        }
                        continue;
                    }
                    case 153: // STANDARDWIDTH
                        sheet.m_colInfo.setDefaultSize(readUShort(), false);
                        continue;
                    case 160: { // SCL
                        short numerator = readShort();
                        short denominator = readShort();
                        sheet.viewSettings.zoom = (short) (int) ((numerator * 100L + denominator / 2) / denominator);
                        continue;
                    }
                    case 161: { // SETUP
                        short paperSize = readShort();
                        short scale = readShort();
                        int pageStart = readUShort();
                        sheet.printSettings.pagesWide = readUShort();
                        sheet.printSettings.pagesTall = readUShort();
                        int options = readUShort();
                        short horizontalResolution = readShort();
                        short verticalResolution = readShort();
                        sheet.printSettings.headerMargin = readDouble();
                        sheet.printSettings.footerMargin = readDouble();
                        int copies = readUShort();
                        sheet.printSettings.usePrinterDefaults = (options & 4) != 0;
                        sheet.printSettings.blackAndWhite = (options & 8) != 0;
                        if (!sheet.printSettings.usePrinterDefaults) {
                            sheet.printSettings.paperSize = paperSize;
                            sheet.printSettings.zoomPercent = scale;
                            sheet.printSettings.acrossThenDown = (options & 1) != 0;
                            sheet.printSettings.landscape = (options & 2) == 0;
                            sheet.printSettings.horizontalDpi = horizontalResolution;
                            sheet.printSettings.verticalDpi = verticalResolution;
                            sheet.printSettings.copies = copies;
                            sheet.printSettings.startPageNumber = (short) pageStart;
                            sheet.printSettings.autoFirstPage = (options & 0x80) == 0;
                        }
                        continue;
                    }
                    case 169: // COORDLIST
                        if (object instanceof Polyline) {
                            ((Polyline) object).readPoints(this);
                        }
                        continue;
                    case 173:
                        if (unicode) {
                            dataRange = readDataRange(book, sheet);
                        }
                        continue;
                    case 174: { // SUPBOOK
                        CellReader cellreader4 = getReader();
                        if (cellreader4 != null) {
                            boolean selfReference = false;
                            boolean addIn = false;
                            int sheetCount = readUShort();
                            String path = null;
                            String[] sheetNames = null;
                            if (super.bufferLimit - super.recordPos == 2 && super.buffer[2] == 1) {
                                if (super.buffer[3] == 4) {
                                    selfReference = true;
                                } else if (super.buffer[3] == 58) {
                                    addIn = true;
                                }
                            }
                            if (!selfReference && !addIn) {
                                readRichString(super.richText, readUShort());
                                BaseFormat encoded = super.richText;
                                // Decode an encoded file path.
                                if ((encoded.length > 0 ? encoded.chars[0] : '\0') == '\u0001') {
                                    super.richText.delete(0, 1);
                                    int pos = ((BaseFormat) super.richText).length;
                                    while (pos-- > 0) {
                                        BaseFormat current = super.richText;
                                        switch (pos < current.length ? current.chars[pos] : '\0') {
                                            case '\u0001': {
                                                BaseFormat next = super.richText;
                                                int nextPos = pos + 1;
                                                if ((nextPos < next.length ? next.chars[nextPos] : '\0') == '@') {
                                                    ((BaseFormat) super.richText).chars[pos] = ((BaseFormat) super.richText).chars[pos + 1] = File.separatorChar;
                                                    continue;
                                                }
                                                ((BaseFormat) super.richText).chars[pos] = ((BaseFormat) super.richText).chars[pos + 1];
                                                ((BaseFormat) super.richText).chars[pos + 1] = ':';
                                                super.richText.insert('\\', pos + 2);
                                                continue;
                                            }
                                            case '\u0002':
                                            case '\u0003':
                                                ((BaseFormat) super.richText).chars[pos] = File.separatorChar;
                                                continue;
                                            case '\u0004':
                                                ((BaseFormat) super.richText).chars[pos] = '.';
                                                super.richText.insert('.', pos + 1);
                                                super.richText.insert(File.separatorChar, pos + 2);
                                                continue;
                                            case '\u0005':
                                            case '\u0006':
                                            case '\u0007':
                                            case '\b':
                                                super.richText.delete(pos, 1);
                                                continue;
                                            default:
                                                continue;
                                        }
                                    }
                                }
                                path = super.richText.toString();
                                sheetNames = new String[sheetCount];
                                for (int n = 0; n < sheetCount; n++) {
                                    sheetNames[n] = readString(biff8 ? readUShort() : readUByte());
                                }
                            }
                            cellreader4.showDialog(selfReference, addIn, path, sheetNames);
                        }
                        continue;
                    }
                    case 176: { // CONDFMT
                        ConditionalFormatGroup formatGroup = new ConditionalFormatGroup();
                        formatGroup.formats = new ConditionalFormat[readUShort()];
                        formatGroup.toughRecalc = (readUShort() & 1) != 0;
                        formatGroup.bounds.top = readRow();
                        formatGroup.bounds.bottom = readRow() + 1;
                        formatGroup.bounds.left = readColumn();
                        formatGroup.bounds.right = readColumn() + 1;
                        int rangeCount = unicode ? readInt() : readUShort();
                        for (int rangeCounter = 0; rangeCounter < rangeCount; rangeCounter++) {
                            new Bounds();
                            int firstRow = readRow();
                            int lastRow = readRow();
                            int firstCol = readColumn();
                            int lastCol = readColumn();
                            formatGroup.ranges.addBounds(firstCol, firstRow, lastCol + 1, lastRow + 1);
                        }
                        cfGroup = formatGroup;
                        cfIndex = 0;
                        sheet.addFormatSet(formatGroup);
                        continue;
                    }
                    case 177: { // CF
                        ConditionalFormat conditionalFormat = new ConditionalFormat(sheet);
                        conditionalFormat.type = (short) readUByte();
                        conditionalFormat.operator = (short) readUByte();
                        int formulaLength1 = 0;
                        int formulaLength2 = 0;
                        if (unicode) {
                            conditionalFormat.m_formula1 = readFormulaRef(0);
                            conditionalFormat.m_formula2 = readFormulaRef(0);
                        } else {
                            formulaLength1 = readUShort();
                            formulaLength2 = readUShort();
                        }
                        skip(1);
                        int borderFlags = readUByte();
                        conditionalFormat.hasLeftBorder = (borderFlags & 4) == 0;
                        conditionalFormat.hasRightBorder = (borderFlags & 8) == 0;
                        conditionalFormat.hasTopBorder = (borderFlags & 0x10) == 0;
                        conditionalFormat.hasBottomBorder = (borderFlags & 0x20) == 0;
                        int patternFlags = readUByte();
                        conditionalFormat.hasPatternType = (patternFlags & 1) == 0;
                        conditionalFormat.hasPatternFGIndex = (patternFlags & 2) == 0;
                        conditionalFormat.hasPatternBGIndex = (patternFlags & 4) == 0;
                        int blockFlags = readUByte();
                        conditionalFormat.hasFontFormat = (blockFlags & 4) != 0;
                        conditionalFormat.hasBorders = (blockFlags & 0x10) != 0;
                        conditionalFormat.hasPattern = (blockFlags & 0x20) != 0;
                        skip(2);
                        // Font block
                        if (conditionalFormat.hasFontFormat) {
                            skip(68);
                            int fontStyle = readUByte();
                            conditionalFormat.fontItalic = (fontStyle & 2) != 0;
                            conditionalFormat.fontStrikeout = (fontStyle & 0x80) != 0;
                            skip(3);
                            conditionalFormat.fontBold = readUShort() > 400;
                            skip(2);
                            conditionalFormat.fontUnderline = (short) (readUByte() & 0x1f);
                            skip(3);
                            int colorValue = readInt();
                            if (conditionalFormat.hasFontColor = colorValue >= 0) {
                                short color = (short) colorValue;
                                conditionalFormat.fontColorIndex = color >= 8 && color <= 63 ? (int) color : 0;
                            }
                            skip(4);
                            int modifiedFlags = readUByte();
                            conditionalFormat.hasFontStrikeout = (modifiedFlags & 0x80) == 0;
                            conditionalFormat.hasFontStyle = (modifiedFlags & 2) == 0;
                            skip(7);
                            conditionalFormat.hasFontUnderline = readInt() == 0;
                            // The weight counts as set when either the style or the weight is marked modified.
                            conditionalFormat.hasFontStyle |= readInt() == 0;
                            skip(14);
                        }
                        // Border block
                        if (conditionalFormat.hasBorders) {
                            int xl97_border_1_flags = readUShort();
                            int xl97_border_2_flags = readUShort();
                            int xl97_border_3_flags = readInt();
                            BorderSet bs = conditionalFormat.borders;
                            int border_d_color_index = xl97_border_2_flags & 0x7f;
                            int border_e_color_index = xl97_border_3_flags & 0x7f;
                            int border_f_color_index = (xl97_border_2_flags & 0x3f80) >> 7;
                            int border_g_color_index = (xl97_border_3_flags & 0x3f80) >> 7;
                            int border_h_color_index = (xl97_border_3_flags & 0x1fc000) >> 14;
                            bs.set(xl97_border_1_flags & 0xf, (xl97_border_1_flags & 0xf00) >> 8, (xl97_border_1_flags & 0xf0) >> 4, (xl97_border_1_flags & 0xf000) >> 12,
                                    (xl97_border_3_flags & 0x1e00000) >> 21,
                                    border_d_color_index >= 8 && border_d_color_index <= 63 ? border_d_color_index : 0,
                                    border_e_color_index >= 8 && border_e_color_index <= 63 ? border_e_color_index : 0,
                                    border_f_color_index >= 8 && border_f_color_index <= 63 ? border_f_color_index : 0,
                                    border_g_color_index >= 8 && border_g_color_index <= 63 ? border_g_color_index : 0,
                                    border_h_color_index >= 8 && border_h_color_index <= 63 ? border_h_color_index : 0,
                                    (xl97_border_2_flags & 0x8000) != 0,
                                    (xl97_border_2_flags & 0x4000) != 0);
                        } else {
                            conditionalFormat.hasRightBorder = false;
                            conditionalFormat.hasBottomBorder = false;
                            conditionalFormat.hasLeftBorder = false;
                            conditionalFormat.hasTopBorder = false;
                        }
                        // Pattern block
                        if (conditionalFormat.hasPattern) {
                            conditionalFormat.patternType = (byte) ((readUShort() & 0xfc00) >> 10);
                            int xl97_colour_flags = readUShort();
                            int background_colour_index = (xl97_colour_flags & 0x3f80) >> 7;
                            conditionalFormat.patternBGIndex = (byte) (background_colour_index >= 8 && background_colour_index <= 63 ? background_colour_index : 0);
                            int foreground_colour_index = xl97_colour_flags & 0x7f;
                            conditionalFormat.patternFGIndex = (byte) (foreground_colour_index >= 8 && foreground_colour_index <= 63 ? foreground_colour_index : 1);
                            if (conditionalFormat.hasPatternBGIndex && !conditionalFormat.hasPatternType) {
                                conditionalFormat.patternType = 1;
                            }
                            conditionalFormat.hasPatternType = true;
                        } else {
                            conditionalFormat.hasPatternFGIndex = false;
                            conditionalFormat.hasPatternBGIndex = false;
                            conditionalFormat.hasPatternType = false;
                        }
                        if (formulaLength1 > 0) {
                            conditionalFormat.m_formula1 = readFormula(sheet, 0, 0, super.recordPos, formulaLength1, formulaLength1, 0);
                        }
                        if (formulaLength2 > 0) {
                            conditionalFormat.m_formula2 = readFormula(sheet, 0, 0, super.recordPos + formulaLength1, formulaLength2, formulaLength2, 0);
                        }
                        cfGroup.formats[cfIndex++] = conditionalFormat;
                        continue;
                    }
                    case 184: { // HLINK
                        AutoFilterWriter.read(this, sheet);
                        continue;
                    }
                    case 189: { // MULRK
                        int row = readRow();
                        int col = readColumn();
                        int lastCol = col + (super.bufferLimit - super.recordPos) / 6 - 1;
                        ensureRow(row, lastCol);
                        Cell[] cellArray = currentRow.cells;
                        while (col <= lastCol) {
                            int index = col++;
                            FormulaArray table = xfTable;
                            int xf = readUShort();
                            CellValue singleRkCell = cellArray[index] = new Cell(sheet, table.formats[(xf & 0x8000) != 0 ? 0 : xf]);
                            double singleRkValue = readRkNumber();
                            singleRkCell.type = 1;
                            singleRkCell.number = singleRkValue;
                        }
                        continue;
                    }
                    case 190: { // MULBLANK
                        int row = readRow();
                        int col = readColumn();
                        int lastCol = col + (super.bufferLimit - super.recordPos - 1) / 2 - 1;
                        ensureRow(row, lastCol);
                        Cell[] cellArray = currentRow.cells;
                        while (col <= lastCol) {
                            int index = col++;
                            FormulaArray table = xfTable;
                            int xf = readUShort();
                            cellArray[index] = new Cell(sheet, table.formats[(xf & 0x8000) != 0 ? 0 : xf]);
                        }
                        continue;
                    }
                    case 224: { // XF
                        int xfFont = readUShort();
                        int xfFormat = readUShort();
                        int typeFlags = readUShort();
                        int alignFlags = readUShort();
                        int miscFlags = readUShort();
                        int borderFlags = readUShort();
                        int borderColors = readUShort();
                        int extraColors = readUShort();
                        CellStyle style = new CellStyle();
                        if (biff8) {
                            int fillFlags = extraColors | readUShort() << 16;
                            int patternColors = readUShort();
                            int foreColor = patternColors & 0x7f;
                            int backColor = (patternColors & 0x3f80) >> 7;
                            if (!biff8 || super.version != 13) {
                                int pattern = (fillFlags & 0xfc000000) >> 26;
                                if (pattern >= 2 && pattern <= 49) {
                                    int swap = foreColor;
                                    foreColor = backColor;
                                    backColor = swap;
                                }
                            }
                            short rotation = (short) ((alignFlags & 0xff00) >> 8);
                            if (rotation > 90) {
                                if (rotation > 180) {
                                    if (rotation == 255) {
                                        rotation = 91;
                                    } else {
                                        rotation = 0;
                                    }
                                } else {
                                    rotation = (short) (90 - rotation);
                                }
                            }
                            style.init(book.getOrCreateFont(xfFont), book.getOrCreateValueFormat(xfFormat, 0, true), book.getOrCreateStyle(0), (typeFlags & 1) != 0, (typeFlags & 2) != 0, (typeFlags & 4) != 0,
                                    (typeFlags & 8) != 0, (typeFlags & 0xfff0) >> 4, null, (short) (alignFlags & 7), (alignFlags & 8) != 0,
                                    (short) ((alignFlags & 0x70) >> 4), rotation, false, (short) ((miscFlags & 0xc0) >> 6),
                                    (miscFlags & 0x400) != 0, (miscFlags & 0x800) != 0, (miscFlags & 0x1000) != 0, (miscFlags & 0x2000) != 0,
                                    (miscFlags & 0x4000) != 0, (miscFlags & 0x8000) != 0, (fillFlags & 0xfc000000) >> 26,
                                    foreColor >= 8 && foreColor <= 63 ? foreColor : 1, backColor >= 8 && backColor <= 63 ? backColor : 0);
                            BorderSet border = style.borders;
                            int leftColor = borderColors & 0x7f;
                            int topColor = fillFlags & 0x7f;
                            int rightColor = (borderColors & 0x3f80) >> 7;
                            int bottomColor = (fillFlags & 0x3f80) >> 7;
                            int diagonalColor = (fillFlags & 0x1fc000) >> 14;
                            border.set(borderFlags & 0xf, (borderFlags & 0xf00) >> 8, (borderFlags & 0xf0) >> 4, (borderFlags & 0xf000) >> 12,
                                    (fillFlags & 0x1e00000) >> 21, leftColor >= 8 && leftColor <= 63 ? leftColor : 0,
                                    topColor >= 8 && topColor <= 63 ? topColor : 0, rightColor >= 8 && rightColor <= 63 ? rightColor : 0,
                                    bottomColor >= 8 && bottomColor <= 63 ? bottomColor : 0, diagonalColor >= 8 && diagonalColor <= 63 ? diagonalColor : 0,
                                    (borderColors & 0x8000) != 0, (borderColors & 0x4000) != 0);
                        } else {
                            int foreColor = miscFlags & 0x7f;
                            int backColor = (miscFlags & 0x1f80) >> 7;
                            if (!biff8 || super.version != 13) {
                                int pattern = borderFlags & 0x3f;
                                if (pattern >= 2 && pattern <= 49) {
                                    int swap = foreColor;
                                    foreColor = backColor;
                                    backColor = swap;
                                }
                            }
                            int rotation = 0;
                            switch ((alignFlags & 0x300) >> 8) {
                                case 2:
                                    rotation = -90;
                                    break;
                                case 3:
                                    rotation = 90;
                                    break;
                                default:
                                    break;
                            }
                            style.init(book.getOrCreateFont(xfFont), book.getOrCreateValueFormat(xfFormat, 0, true), book.getOrCreateStyle(0), (typeFlags & 1) != 0, (typeFlags & 2) != 0, (typeFlags & 4) != 0,
                                    (typeFlags & 8) != 0, (typeFlags & 0xfff0) >> 4, null, (short) (alignFlags & 7), (alignFlags & 8) != 0,
                                    (short) ((alignFlags & 0x70) >> 4), (short) rotation, false,
                                    (alignFlags & 0x80) != 0 ? (short) 1 : (miscFlags & 0x8000) != 0 ? (short) 2 : (short) 0,
                                    (alignFlags & 0x400) != 0, (alignFlags & 0x800) != 0, (alignFlags & 0x1000) != 0, (alignFlags & 0x2000) != 0,
                                    (alignFlags & 0x4000) != 0, (alignFlags & 0x8000) != 0, borderFlags & 0x3f,
                                    foreColor >= 8 && foreColor <= 63 ? foreColor : 1, backColor >= 8 && backColor <= 63 ? backColor : 0);
                            BorderSet border = style.borders;
                            int topColor = extraColors & 0x7f;
                            int leftColor = (borderColors & 0xfe00) >> 9;
                            int bottomColor = (extraColors & 0x3f80) >> 7;
                            int rightColor = (borderFlags & 0xfe00) >> 9;
                            border.set((borderColors & 0x38) >> 3, borderColors & 7, (borderColors & 0x1c0) >> 6, (borderFlags & 0x1c0) >> 6, 0,
                                    topColor >= 8 && topColor <= 63 ? topColor : 0, leftColor >= 8 && leftColor <= 63 ? leftColor : 0,
                                    bottomColor >= 8 && bottomColor <= 63 ? bottomColor : 0, rightColor >= 8 && rightColor <= 63 ? rightColor : 0, 0, false,
                                    false);
                        }
                        if (super.f1Records) {
                            int namedStyle = readUShort();
                            int userFlags = readUShort();
                            style.validation = book.getOrCreateStyle(namedStyle);
                            style.setUserFlags(userFlags);
                        }
                        xfTable.add((Obj) style);
                        continue;
                    }
                    case 228:
                        readDataSource();
                        continue;
                    case 229: { // MERGEDCELLS
                        int count = unicode ? readInt() : readUShort();
                        sheet.m_recalcRanges.ensureCapacity(sheet.m_recalcRanges.count + count);
                        for (int n = 0; n < count; n++) {
                            int firstRow = readRow();
                            int lastRow = readRow();
                            int firstCol = readColumn();
                            int lastCol = readColumn();
                            Bounds mergedbounds = new Bounds(firstRow, firstCol, lastRow, lastCol);
                            if (!(mergedbounds.isEmpty() | mergedbounds.isSingleCell())) {
                                sheet.m_recalcRanges.add(mergedbounds);
                                // each cell of the area, made where the file has none, as a merge through the API
                                RangeCursor scan = new RangeCursor(sheet, firstRow, firstCol, lastRow, lastCol);
                                if (scan.first()) {
                                    do {
                                        // the format may be shared: the cell takes a merged copy
                                        Cell cell = scan.cell;
                                        if (!cell.format.merged) {
                                            CellStyle merged = (CellStyle) cell.format.clone(BookImpl.sharedContext);
                                            merged.merged = true;
                                            cell.format = (CellStyle) book.cellFormats.intern(merged);
                                        }
                                    } while (scan.next());
                                }
                            }
                            sheet.m_recalcRanges.shrink();
                        }
                        continue;
                    }
                    case 230:
                        readDataQuery();
                        continue;
                    case 231:
                        readDataParameter();
                        continue;
                    case 232:
                        readDataRangeDefinition();
                        continue;
                    case 233:
                        readXsltDocument();
                        continue;
                    case 234:
                        readQueryXmlOptions();
                        continue;
                    case 235: // MSODRAWINGGROUP
                        if (this.scratch == null) {
                            this.scratch = new BitReader(2048, 4096);
                        }
                        appendRecordTo(this.scratch);
                        continue;
                    case 236: // MSODRAWING
                        break;
                    case 237: // a validation rule: its text and formula
                        if (super.f1Records && (super.f1Version < 1552 || super.f1Version == 1792)) {
                            int nameLength = readUShort();
                            Formula formula10 = null;
                            int formulaLength = 0;
                            if (unicode) {
                                formula10 = readFormulaRef(0);
                            } else {
                                formulaLength = readUShort();
                            }
                            if (super.recordPos + nameLength > super.bufferLimit) {
                                invalidRecord();
                            }
                            super.recordPos += nameLength;
                            String s3 = new String(super.buffer, 0, super.recordPos - nameLength, nameLength);
                            skip(1);
                            CellFormula externalref = book.getOrCreateStyle(externRefIndex++);
                            externalref.text = s3;
                            externalref.formula = formula10 != null ? formula10 : readFormula(sheet, 0, 0, super.recordPos, formulaLength, super.bufferLimit - super.recordPos, 0);
                        }
                        continue;
                    case 238: { // Version of the extended format
                        super.f1Version = readInt();
                        if (super.f1Version < 1792 && !unicode) {
                            super.book.extFlag28 = true;
                            if (super.f1Version < 1536 && !biff8) {
                                resultType = 5;
                            } else {
                                if (super.f1Version < 1537) {
                                    invalidRecord();
                                }
                                resultType = 12;
                            }
                        } else {
                            resultType = 13;
                            if (super.f1Version < 1792) {
                                super.f1Version = 1792;
                            }
                            if (super.bufferLimit - super.recordPos >= 4) {
                                int flags = readInt();
                                super.book.windowsFile = (flags & 8) != 0;
                                super.book.macFile = (flags & 0x10) != 0;
                                super.book.betaFile = (flags & 0x20) != 0;
                                super.book.riscFile = (flags & 0x100) != 0;
                                super.book.extFlag31 = (flags & 0x80000000) != 0;
                                super.book.extFlag30 = (flags & 0x40000000) != 0;
                                super.book.extFlag29 = (flags & 0x20000000) != 0;
                                super.book.extFlag28 = (flags & 0x10000000) != 0;
                                super.book.extFlag27 = (flags & 0x8000000) != 0;
                            } else {
                                super.book.extFlag28 = true;
                            }
                        }
                        super.version = (short) resultType;
                        super.f1Records = true;
                        Group localeGroup = book.getGroup();
                        basicLocaleInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(localeGroup, 0x40000000, 0x40000000);
                        continue;
                    }
                    case 239: // Book view options
                        if (super.f1Records) {
                            viewOptionsRead = true;
                            short aword0[] = new short[10];
                            for (int l4 = 0; l4 < 10; l4++) {
                                aword0[l4] = readShort();
                            }
                            BookViewInfo sheetviewinfo = book.bookViewInfo;
                            sheetviewinfo.showEditBar = (aword0[9] & 1) != 0;
                            sheetviewinfo.tabMode = (short) (aword0[9] >> 1 & 7);
                            if (sheetviewinfo.tabMode > 2) {
                                sheetviewinfo.tabMode = 1;
                            }
                            sheetviewinfo.allowDragDrop = (aword0[9] & 0x10) != 0;
                            sheetviewinfo.allowAutoFill = (aword0[9] & 0x20) != 0;
                            sheetviewinfo.moveAfterEnter = (aword0[9] & 0x40) != 0;
                            book.colWidthInTwips = (aword0[4] & 1) != 0;
                            sheetviewinfo.showCellTips = (aword0[4] & 2) != 0;
                            sheetviewinfo.showComments = (aword0[4] & 4) != 0;
                        }
                        continue;
                    case 240:
                        if (super.f1Records) {
                            object = super.f1Records ? readObject(sheet) : readObjectOrNull(sheet);
                        }
                        continue;
                    case 241:
                        if (super.f1Records && object != null) {
                            object.readName(this);
                        }
                        continue;
                    case 242: // Sheet extent and heading colors
                        if (super.f1Records) {
                            if (unicode) {
                                sheet.viewSettings.activeColumn = readColumn();
                                sheet.viewSettings.activeRow = readRow();
                            } else {
                                sheet.viewSettings.activeColumn = readUShort();
                                sheet.viewSettings.activeRow = readUShort();
                            }
                            readUShort();
                            if (super.bufferLimit - super.recordPos != 0) {
                                readUShort();
                                readUShort();
                                readUShort();
                                int colorFlags = readUShort();
                                int optionFlags = readUShort();
                                if ((colorFlags & 0x8000) != 0) {
                                    SheetSettings foreSettings = sheet.viewSettings;
                                    int foreColor = (colorFlags & 0x7f00) >> 8;
                                    foreSettings.rowIncrement = foreColor >= 8 && foreColor <= 63 ? foreColor : 1;
                                    SheetSettings backSettings = sheet.viewSettings;
                                    int backColor = colorFlags & 0x7f;
                                    backSettings.columnIncrement = backColor >= 8 && backColor <= 63 ? backColor : 2;
                                }
                                sheet.viewSettings.enterMovesDown = (optionFlags & 1) != 0;
                                sheet.viewSettings.showEditBar = (optionFlags & 2) != 0;
                                sheet.viewSettings.allowInCellEditing = (optionFlags & 4) != 0;
                            }
                        }
                        continue;
                    case 243: // Column heading text
                        if (super.f1Records) {
                            sheet.setColText(readColumn(), readString(biff8 ? readUShort() : readUByte()));
                        }
                        continue;
                    case 244: // Row heading text
                        if (super.f1Records) {
                            sheet.setRowText(readRow(), readString(biff8 ? readUShort() : readUByte()));
                        }
                        continue;
                    case 245: // Top left heading text
                        if (super.f1Records) {
                            sheet.setTopLeftText(readString(biff8 ? readUShort() : readUByte()));
                        }
                        continue;
                    case 246: // Heading styles
                        if (super.f1Records) {
                            int flag = readUShort();
                            sheet.m_rowFormat = xfTable.formats[(flag & 0x8000) != 0 ? 0 : flag];
                            int flag1 = readUShort();
                            sheet.m_colFormat = xfTable.formats[(flag1 & 0x8000) != 0 ? 0 : flag1];
                            int flag2 = readUShort();
                            sheet.m_defaultFormat = xfTable.formats[(flag2 & 0x8000) != 0 ? 0 : flag2];
                            sheet.m_rowInfo.headerSize = readUShort();
                            sheet.m_colInfo.headerSize = readUShort();
                        }
                        continue;
                    case 247: // Sheet view options
                        if (super.f1Records) {
                            int flag = readUShort();
                            int flag2 = readUShort();
                            sheet.viewSettings.rowIncrement = palette.findColor(readInt(), 1);
                            sheet.viewSettings.columnIncrement = palette.findColor(readInt(), 2);
                            // the type's own limits stand for no limit, as BiffWriter writes it
                            sheet.viewSettings.maxCol = readColumn();
                            if (sheet.viewSettings.maxCol == maxCol)
                                sheet.viewSettings.maxCol = 32767;
                            sheet.viewSettings.maxRow = readRow();
                            if (sheet.viewSettings.maxRow == maxRow)
                                sheet.viewSettings.maxRow = 1073741823;
                            if (unicode) {
                                sheet.viewSettings.frozenCol = readColumn();
                                sheet.viewSettings.frozenColCount = readInt();
                                sheet.viewSettings.frozenRow = readRow();
                                sheet.viewSettings.frozenRowCount = readInt();
                            } else {
                                sheet.viewSettings.frozenCol = readUShort();
                                sheet.viewSettings.frozenColCount = readUShort();
                                sheet.viewSettings.frozenRow = readUShort();
                                sheet.viewSettings.frozenRowCount = readUShort();
                            }
                            sheet.viewSettings.showSelections = (short) (flag & 7);
                            sheet.viewSettings.showHScrollBar = (flag >> 3 & 7) != 0;
                            sheet.viewSettings.showVScrollBar = (flag >> 6 & 7) != 0;
                            sheet.viewSettings.showSheetTabs = (flag2 & 1) != 0;
                            sheet.viewSettings.allowArrows = (flag2 & 2) != 0;
                            sheet.viewSettings.allowSelections = (flag2 & 4) != 0;
                            sheet.viewSettings.allowResize = (flag2 & 8) != 0;
                            sheet.viewSettings.allowFillRange = (flag2 & 0x10) != 0;
                            sheet.viewSettings.allowMoveRange = (flag2 & 0x20) != 0;
                            sheet.viewSettings.showRowHeaders = (flag2 & 0x40) != 0;
                            sheet.viewSettings.showColumnHeaders = (flag2 & 0x80) != 0;
                            sheet.printSettings.printHeaders = (flag2 & 0x300) != 0;
                            sheet.viewSettings.showTypeMarkers = (flag2 & 0x400) != 0;
                            sheet.viewSettings.allowEditHeaders = (flag2 & 0x800) != 0;
                            sheet.viewSettings.allowDelete = (flag2 & 0x1000) != 0;
                            sheet.m_enableProtection = (flag2 & 0x2000) != 0;
                            sheet.viewSettings.allowTabs = (flag2 & 0x4000) != 0;
                            sheet.viewSettings.allowEnterKey = (flag2 & 0x8000) != 0;
                        }
                        continue;
                    case 248: // a validation rule of the later extended versions
                        if (super.f1Records && super.f1Version >= 1552 && super.f1Version != 1792) {
                            CellFormula externalref = book.getOrCreateStyle(externRefIndex++);
                            externalref.text = readString(biff8 ? readUShort() : readUByte());
                            if (unicode) {
                                externalref.formula = readFormulaRef(0);
                                continue;
                            }
                            int formulaLength = readUShort();
                            externalref.formula = readFormula(sheet, 0, 0, super.recordPos, formulaLength, super.bufferLimit - super.recordPos, 0);
                        }
                        continue;
                    case 249:
                        if (super.f1Records) {
                            CellReader cellreader5 = getReader();
                            if (cellreader5 != null) {
                                cellreader5.readFrom(this);
                            }
                        }
                        continue;
                    case 250: { // Extended format encryption
                        super.f1Records = true;
                        if (super.bufferLimit - super.recordPos >= 2) {
                            int keyLength = readUShort();
                            if (keyLength > 0) {
                                this.encryptionStream = new EncryptionStream(super.book.getGroup(), keyLength, super.buffer, super.recordPos, keyLength, this.filePassword);
                                super.book.readResults.encryption = this.encryptionStream.encryptionType;
                                super.book.readResults.openPassword = this.encryptionStream.password;
                                super.recordPos += keyLength;
                                super.input = new TeeSource(super.input, this.encryptionStream);
                            }
                        }
                        Group localeGroup = book.getGroup();
                        basicLocaleInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(localeGroup, 0x40000000, 0x40000000);
                        super.input = new InflatingSource(super.input);
                        continue;
                    }
                    case 251: // Packed cell data
                        if (super.f1Records) {
                            short cellType = 1;
                            CellStyle xf3 = book.getDefaultFormat();
                            double d3 = 0.0;
                            RichString richtextstring = new RichString();
                            Formula colFormula = null;
                            int cellRow = -1;
                            int cellCol = -1;
                            Cell[] rowCells = null;
                            while (true) {
                                int flag = readUByte();
                                if (flag == 255) {
                                    break;
                                }
                                if ((flag & 1) != 0) {
                                    cellType = (short) readUByte();
                                }
                                if ((flag & 2) != 0) {
                                    d3 = readDouble();
                                }
                                if ((flag & 4) != 0) {
                                    readRichString(richtextstring, biff8 ? readUShort() : readUByte());
                                }
                                if ((flag & 8) != 0) {
                                    FormulaArray table = xfTable;
                                    int xf = readUShort();
                                    xf3 = table.formats[(xf & 0x8000) != 0 ? 0 : xf];
                                }
                                if ((flag & 0x10) != 0) {
                                    colFormula = readFormulaRef(0);
                                }
                                int nextRow = (flag & 0x20) != 0 ? readRow() : (flag & 0x80) != 0 ? cellRow - 1 : cellRow;
                                cellCol = (flag & 0x40) != 0 ? readColumn() : cellCol - 1;
                                if (nextRow != cellRow) {
                                    cellRow = nextRow;
                                    CellRow rowinfo1 = sheet.getOrCreateRow(nextRow);
                                    rowinfo1.growTo(cellCol);
                                    rowCells = rowinfo1.cells;
                                }
                                Cell cell11 = rowCells[cellCol] = colFormula != null ? this.calcEngine.getFormulaCell(sheet, xf3, cellRow, cellCol, colFormula)
                                        : new Cell(sheet, xf3);
                                if ((((CellValue) cell11).type = (byte) cellType) == 2) {
                                    FontRuns runs = richtextstring.getRuns();
                                    if (runs == null) {
                                        ((CellValue) cell11).text = new BaseFormat(richtextstring);
                                        continue;
                                    }
                                    ((CellValue) cell11).text = new RichString(richtextstring, runs);
                                    cell11.flags |= 0x800;
                                    continue;
                                }
                                if (cellType != 0) {
                                    ((CellValue) cell11).number = d3;
                                }
                            }
                        }
                        continue;
                    case 252: { // SST
                        skip(4);
                        int count = readInt();
                        if (count < 0) {
                            invalidRecord();
                        }
                        // Each string takes at least three bytes, so the array grows as strings are read.
                        BaseFormat[] strings = new BaseFormat[Math.min(count, (super.bufferLimit - super.recordPos) / 3 + 1)];
                        for (int n = 0; n < count; n++) {
                            if (n == strings.length) {
                                BaseFormat[] grown = new BaseFormat[(int) Math.min((long) count, Math.max(16L, n * 2L))];
                                System.arraycopy(strings, 0, grown, 0, n);
                                strings = grown;
                            }
                            strings[n] = readRichString((RichString) null, readUShort());
                        }
                        sharedStrings = strings;
                        sstUsed = new byte[(count + 7) / 8];
                        continue;
                    }
                    default:
                        continue;
                }
                // Drawing records and continued OBJ records go to the drawing reader.
                if (!viewOptionsRead && biff8) {
                    try {
                        this.failed = false;
                        inProgress = true;
                        if (this.drawingData == null) {
                            this.drawingData = new DrawingObject(this);
                        }
                        this.drawingData.read();
                    } catch (Throwable e) {
                        this.failed = true;
                    }
                }
                continue;
            }
            readPageBreaks(sheet.printSettings.rowBreaks, this.maxCol);
        }
    }

    /**
     * Reads an object, returning null if reading fails.
     */
    private GRObject readObjectOrNull(SheetImpl sheetimpl) {
        GRObject grobject;
        try {
            grobject = readObject(sheetimpl);
        } catch (Throwable throwable) {
            grobject = null;
        }
        return grobject;
    }

    /**
     * Reads a column index and checks it against the maximum column.
     */
    final int readColumn() throws Exception {
        int i = readUShort();
        if (i > maxCol) {
            invalidRecord();
        }
        return i;
    }

    /**
     * Reads a data query definition of a data source.
     */
    private void readDataQuery() throws Exception {
        int flags = readInt();
        boolean flag = (flags & 0x8000) != 0;

        int dataSourceType = readUByte();
        readInt();
        short textEncoding = readShort();
        int textHeaderRows = readInt();

        char textQualifier = '\0';
        String nonTextQualifierDelims;

        if (!flag) {
            // Only the first delimiter character is stored.
            StringBuffer temp = new StringBuffer(1);
            temp.append((char) readShort());
            nonTextQualifierDelims = temp.toString();
        } else {
            textQualifier = (char) readShort();
            nonTextQualifierDelims = readString(biff8 ? readUShort() : readUByte());
        }

        int columnCount = readInt();
        int[] colWidths = new int[columnCount];
        for (int xlTextDataColumnNr = 0; xlTextDataColumnNr < columnCount; xlTextDataColumnNr++) {
            colWidths[xlTextDataColumnNr] = readInt();
        }

        int[] colFormats = new int[0];
        String[] colNamesNoTextQualifier = new String[0];
        if (flag) {
            int columnFormatsCount = readInt();
            colFormats = new int[columnFormatsCount];
            for (int xlTextDataColumnFormat = 0; xlTextDataColumnFormat < columnFormatsCount; xlTextDataColumnFormat++) {
                colFormats[xlTextDataColumnFormat] = readInt();
            }

            int colNamesCount = readInt();
            colNamesNoTextQualifier = new String[colNamesCount];
            for (int xlTextDataColumnName = 0; xlTextDataColumnName < colNamesCount; xlTextDataColumnName++) {
                colNamesNoTextQualifier[xlTextDataColumnName] = readString(biff8 ? readUShort() : readUByte());
            }
        }

        String dataSourceName = readString(biff8 ? readUShort() : readUByte());
        String connectionFilePath = readString(biff8 ? readUShort() : readUByte());

        int characterSet = (flags & 0xe) >> 1;
        boolean autoRefreshFromDataSource = (flags & 0x10) != 0;
        boolean autoInsertExtraRowsDuringRefresh = (flags & 0x20) != 0;

        Source source = currentSheet.getBook().getDataSourceCollection().find(connectionFilePath);

        // Only read in supported types of information.
        if (source != null && characterSet >= 0 && characterSet <= 4) {
            DataQuery query = source.getDataQueryCollection().factory(dataSourceName);

            query.setEnableRefreshOnFileOpen(autoRefreshFromDataSource);
            query.setRefreshIndex(dataSourceType == 255 ? -1 : dataSourceType);
            query.setDataHandlerType(characterSet);
            query.getDataHandler().setCodePage(textEncoding);

            switch (characterSet) {
                case 2: {
                    DelimitedText textConverter = (DelimitedText) query.getDataHandler();
                    textConverter.setDelimiters(nonTextQualifierDelims);
                    textConverter.setStartRow(textHeaderRows);
                    textConverter.setTreatConsecutiveDelimitersAsOne(autoInsertExtraRowsDuringRefresh);
                    textConverter.setTextQualifier(textQualifier);
                    for (int column = 0; column < colNamesNoTextQualifier.length; column++) {
                        textConverter.setColumnName(column, colNamesNoTextQualifier[column]);
                    }
                    for (int columns = 0; columns < colFormats.length; columns++) {
                        textConverter.setColumnDataFormat(columns, colFormats[columns]);
                    }
                    break;
                }
                case 4: {
                    PositionalText posTextConverter = (PositionalText) query.getDataHandler();
                    posTextConverter.setDataPositions(colWidths);
                    posTextConverter.setStartRow(textHeaderRows);
                    for (int column = 0; column < colNamesNoTextQualifier.length; column++) {
                        posTextConverter.setColumnName(column, colNamesNoTextQualifier[column]);
                    }
                    for (int columns = 0; columns < colFormats.length; columns++) {
                        posTextConverter.setColumnDataFormat(columns, colFormats[columns]);
                    }
                    break;
                }
                default:
                    break;
            }

            switch (DataSourceCollectionImpl.typeCodeOf(source)) {
                case 0: {
                    // Database query text
                    boolean useODBCParameterFromWorkbookThisSession = (flags & 0x10000) != 0;
                    short fetchSize = readShort();
                    String queryText = readString(biff8 ? readUShort() : readUByte());
                    DatabaseQuery databaseQuery = (DatabaseQuery) query;
                    databaseQuery.setFetchSize(fetchSize);
                    databaseQuery.setQuery(queryText, useODBCParameterFromWorkbookThisSession);
                    break;
                }
                default:
                    break;
            }
        }
        skip(super.bufferLimit - super.recordPos);
    }

    private void readQueryXmlOptions() throws Exception {
        String biffFilePath = readString(biff8 ? readUShort() : readUByte());
        String name = readString(biff8 ? readUShort() : readUByte());
        int length = readInt();
        readInt();

        Source source = currentSheet.getBook().getDataSourceCollection().find(biffFilePath);
        if (source != null) {
            DataQuery dataquery = source.getDataQueryCollection().find(name);
            if (dataquery != null) {
                for (int i1 = 0; i1 < length; i1++) {
                    dataquery.setIntermediateXmlOption(readString(biff8 ? readUShort() : readUByte()), readString(biff8 ? readUShort() : readUByte()));
                }
            }
        }
        skip(super.bufferLimit - super.recordPos);
    }

    private void readDataRangeDefinition() throws Exception {
        int flags = readInt();
        int col = readInt();
        int row = readInt();

        boolean includeTableNameAndHeadings = (flags & 0x0001) != 0;
        boolean includePreviousRowNumbering = (flags & 0x0002) != 0;
        boolean fillDownFormulasFromPreviousRow = (flags & 0x0004) != 0;
        boolean updateColumnDataWidth = (flags & 0x0008) != 0;
        short insertMode = (short) ((flags & 0x0070) >> 4);
        short cellFormattingMode = (short) ((flags & 0x0380) >> 7);

        String rangeName = readString(biff8 ? readUShort() : readUByte());
        String filePath = readString(biff8 ? readUShort() : readUByte());
        String queryTable = readString(biff8 ? readUShort() : readUByte());

        DataRangeCollection drs = currentSheet.getDataRangeCollection();

        DataRange dr = drs.factory(rangeName, col, row);
        if (dr != null) {
            dr.setIncludeFieldNames(includeTableNameAndHeadings);
            dr.setIncludeRowNumbers(includePreviousRowNumbering);
            dr.setFillDownFormulasAdjacentToRange(fillDownFormulasFromPreviousRow);
            dr.setAdjustColWidth(updateColumnDataWidth);
            dr.setInsertMode(insertMode);
            dr.setCellFormattingMode(cellFormattingMode);

            Source source = currentSheet.getBook().getDataSourceCollection().find(queryTable);
            if (source != null) {
                DataQuery dataquery = source.getDataQueryCollection().find(filePath);
                if (dataquery != null) {
                    drs.setDataQuery(dr, dataquery);
                }
            }
        }
        skip(super.bufferLimit - super.recordPos);

        // Names on this sheet that refer to the range by index get its name.
        String thisSheetRangesRef = Integer.toString(drs.getNames().length - 1);
        for (int i1 = 0; i1 < super.book.getDefinedNameCount(); i1++) {
            DefinedName definedname = super.book.getDefinedNameAt(i1);
            String s3 = definedname.getRangeLink();
            if (currentSheet == definedname.sheet && s3 != null && thisSheetRangesRef.equals(s3)) {
                definedname.setRangeLink(dr.getName());
            }
        }
    }

    private void readXsltDocument() throws Exception {
        int linkedFlag = (readShort() & 1) != 0 ? 0 : 1;

        String uniqueID = readString(biff8 ? readUShort() : readUByte());
        String data = readString(biff8 ? readUShort() : readUByte());

        DataRange dr = currentSheet.getDataRangeCollection().find(uniqueID);
        if (dr != null) {
            XSLTDocument xsltdocument = dr.getXSLTDocument();
            if (linkedFlag != 0) {
                xsltdocument.setDocumentPath(data);
            } else {
                xsltdocument.setDocument(data);
            }
        }
        skip(super.bufferLimit - super.recordPos);
    }

    private void readDataSource() throws Exception {
        int flags = readInt();
        int dataSourceType = readUByte();

        String ID = readString(biff8 ? readUShort() : readUByte());
        short type = (short) (flags & 7);

        Source source = currentSheet.getBook().getDataSourceCollection().factory(ID, type);
        if (source != null) {
            source.setRefreshIndex(dataSourceType == 255 ? -1 : dataSourceType);

            switch (type) {
                case 0: {
                    // JDBC data source details
                    String driverName = readString(biff8 ? readUShort() : readUByte());
                    String database = readString(biff8 ? readUShort() : readUByte());
                    String userName = readString(biff8 ? readUShort() : readUByte());
                    String password = readString(biff8 ? readUShort() : readUByte());
                    int optimizationFlag = (flags & 0x70000) >> 16;

                    JDBC jdbcSource = (JDBC) source;
                    jdbcSource.setDriverName(driverName);
                    jdbcSource.setDatabase(database);
                    jdbcSource.setUserName(userName);
                    jdbcSource.setPassword(password);
                    jdbcSource.setConnectionUseOptimizationFlag(optimizationFlag);
                    break;
                }
                case 2: {
                    String filePathString = readString(biff8 ? readUShort() : readUByte());
                    ((com.f1j.data.source.File) source).setFilePath(filePathString);
                    break;
                }
                default:
                    break;
            }
        }
        skip(super.bufferLimit - super.recordPos);
    }

    /**
     * Reads the blip store entries of the drawing group.
     */
    void readBlipStore(RecordStream rec) throws Exception {
        fillStyles = new FillStyleList();
        fillStyles.setInstance(rec.instance);
        rec.enter();
        while (true) {
            if (!rec.next()) {
                rec.leave();
                return;
            }
            switch (rec.recordId) {
                case -4089: { // Blip store entry
                    if (rec.data.remaining() < 36) {
                        invalidRecord();
                    }

                    FillStyle hatch = new FillStyle();
                    hatch.category = (short) rec.data.readInt(1);
                    rec.data.skip(1);

                    hatch.data = new Guid();
                    byte[] hatchUid = hatch.data.bytes;
                    rec.data.readBytes(hatchUid, 16);
                    rec.data.skip(2);

                    int pictureSize = rec.data.readInt(4);
                    hatch.refCount = rec.data.readInt(4);
                    rec.data.skip(4);
                    hatch.mode = (short) rec.data.readInt(1);
                    int nameLength = rec.data.readInt(1);
                    rec.data.skip(2);

                    if (nameLength > 0) {
                        BaseFormat name = new BaseFormat();
                        char ch;
                        while ((ch = (char) rec.data.readInt(2)) != '\0') {
                            name.ensureCapacity(1);
                            name.chars[name.length++] = ch;
                        }
                        hatch.name = name.toString();
                    }

                    if (rec.data.remaining() != pictureSize) {
                        unsupported();
                    }

                    rec.enter();
                    if (!rec.next()) {
                        hatch.bytes = null;
                        hatch.category = 0;
                    } else {
                        boolean includesSecondUid = (rec.instance & 1) != 0;
                        switch (rec.recordId) {
                            case -4071: {
                                hatch.category = 1;
                                hatch.bytes = new byte[rec.data.remaining()];
                                byte[] data = hatch.bytes;
                                int length = rec.data.remaining();
                                rec.data.readBytes(data, length);
                                break;
                            }
                            case -4070:
                            case -4069:
                            case -4068: { // Metafile blips
                                hatch.extraData = new Guid();
                                byte[] blipUid = hatch.extraData.bytes;
                                rec.data.readBytes(blipUid, 16);
                                if (includesSecondUid) {
                                    byte[] uid = hatch.data.bytes;
                                    rec.data.readBytes(uid, 16);
                                }
                                int decompressedSize = rec.data.readInt(4);
                                hatch.offset = rec.data.readInt(4);
                                hatch.length = rec.data.readInt(4);
                                hatch.position = rec.data.readInt(4);
                                hatch.size = rec.data.readInt(4);
                                hatch.count = rec.data.readInt(4);
                                hatch.extent = rec.data.readInt(4);
                                int pictureDataSize = rec.data.readInt(4);
                                int compressionMethod = rec.data.readInt(1);
                                if (rec.data.readInt(1) != 254) {
                                    unsupported();
                                }
                                switch (compressionMethod) {
                                    case 0: {
                                        BitReader temp = new BitReader(pictureDataSize, 1024);
                                        rec.data.copyTo(temp, pictureDataSize);
                                        temp.inflate(decompressedSize);
                                        hatch.bytes = temp.getData();
                                        break;
                                    }
                                    case 254: {
                                        hatch.bytes = new byte[decompressedSize];
                                        byte[] data = hatch.bytes;
                                        rec.data.readBytes(data, decompressedSize);
                                        break;
                                    }
                                    default:
                                        unsupported();
                                        break;
                                }
                                break;
                            }
                            case -4067:
                            case -4066:
                            case -4065: { // Bitmap blips
                                hatch.extraData = new Guid();
                                byte[] blipUid = hatch.extraData.bytes;
                                rec.data.readBytes(blipUid, 16);
                                if (includesSecondUid) {
                                    byte[] uid = hatch.data.bytes;
                                    rec.data.readBytes(uid, 16);
                                }
                                rec.data.skip(1);
                                hatch.bytes = new byte[rec.data.remaining()];
                                byte[] data = hatch.bytes;
                                int length = rec.data.remaining();
                                rec.data.readBytes(data, length);
                                break;
                            }
                            default:
                                // The picture type is not supported.
                                hatch.category = 0;
                                break;
                        }
                    }
                    rec.leave();
                    fillStyles.add((Obj) hatch);
                    continue;
                }
                default:
                    continue;
            }
        }
    }

    /**
     * Read the drawing data from the scratch record.
     */
    void readDrawing() throws Exception {
        boolean inGroup = false;
        boolean inDrawing = false;
        RecordStream reader = new RecordStream(scratch);
        while (true) {
            if (!reader.next()) {
                if (!inGroup && !inDrawing) {
                    return;
                }
                reader.leave();
                inDrawing = false;
                inGroup = false;
                continue;
            }
            switch (reader.recordId) {
                case -4096: // Drawing group container
                case -4094: // Drawing container
                    if (!inGroup && !inDrawing) {
                        inGroup = reader.recordId == -4096;
                        inDrawing = reader.recordId == -4094;
                        reader.enter();
                    }
                    continue;
                case -4095: // Blip store container
                    if (inGroup) {
                        readBlipStore(reader);
                    }
                    continue;
                default:
                    continue;
            }
        }
    }

    /**
     * Parses the expression of a formula from the record buffer.
     *
     * @param offset
     *   The offset of the expression in the record.
     * @param contentLen
     *   The length of the expression.
     * @param remaining
     *   The bytes available from the offset, including any additional data.
     */
    final Formula readFormula(SheetImpl sheetimpl, int row, int col,
            int offset, int contentLen, int remaining, int mode) throws Exception {
        if (remaining > 0) {
            if (remaining < contentLen || offset + remaining > super.bufferLimit) {
                invalidRecord();
            }
            CellReader cellreader = getReader();
            if (cellreader != null) {
                return cellreader.parseFormula(super.buffer, offset, contentLen,
                        remaining, sheetimpl, row, col, mode);
            }
        }
        return null;
    }

    /**
     * Retrieve a formula by its reference index from the stream.
     */
    final Formula readFormulaRef(int flags) throws Exception {
        int referenceIndex = readInt();
        if (referenceIndex == -1) {
            return null;
        }
        CellReader cellreader = getReader();
        if (cellreader == null) {
            return null;
        } else {
            return cellreader.getFormulaAt(referenceIndex, flags);
        }
    }

    /**
     * Reads a parameter of a database query.
     */
    private void readDataParameter() throws Exception {
        int urlBookNameNumber = readUByte();

        int accessMode = readShort() & 3;
        int parameterType = readInt();

        String parameterValue = readString(biff8 ? readUShort() : readUByte());
        String parameterName = readString(biff8 ? readUShort() : readUByte());
        String queryTable = readString(biff8 ? readUShort() : readUByte());
        String dataSourceName = readString(biff8 ? readUShort() : readUByte());

        Source source = currentSheet.getBook().getDataSourceCollection().find(dataSourceName);
        if (source != null) {
            DatabaseQuery query = (DatabaseQuery) source.getDataQueryCollection().find(queryTable);
            if (query != null) {
                DatabaseQueryParamCollection parameters = query.getParameterCollection();
                if (accessMode == 1) {
                    parameters.addInputParameter(urlBookNameNumber, parameterType, parameterValue, parameterName);
                } else if (accessMode == 2) {
                    parameters.setOutputParameterInfo(urlBookNameNumber, parameterType, parameterName);
                }
            }
        }
        skip(super.bufferLimit - super.recordPos);
    }

    /**
     * Reads an object from the stream.
     *
     * @param sheetimpl
     *   The sheet where the object exists.
     * @return The object, or null if there is no corresponding internal object.
     */
    private GRObject readObject(SheetImpl sheetimpl) throws Exception {
        GRObject chartobject = null;
        boolean flag = true;
        try {
            if (!inProgress || !failed) {
                skip(4);
                short type = readShort();
                if (type == 5) {
                    // Chart
                    if (getReader() != null) {
                        chartobject = GRObject.createObject(type, sheetimpl);
                    }
                    if (chartobject == null) {
                        skipSubstream(false);
                    }
                } else {
                    chartobject = GRObject.createObject(type, sheetimpl);
                }
                if (chartobject == null) {
                    flag = false;
                    chartobject = GRObject.createObject((short) 0, sheetimpl);
                }
                if (chartobject.readProperties(this) >= 0) {
                    attachObject(sheetimpl, chartobject, flag);
                    // Group objects may take child objects.
                    if (flag && chartobject.getType() == 0) {
                        if (pendingObjects == null) {
                            pendingObjects = new Vector();
                        }
                        pendingObjects.addElement(chartobject);
                    }
                } else {
                    attachObject(sheetimpl, chartobject, false);
                    chartobject = null;
                }
            }
        } finally {
            failed = false;
            inProgress = false;
            if (!flag) {
                chartobject = null;
            }
        }
        return chartobject;
    }

    /**
     * Reads a page break record.
     *
     * @param target
     *   The list that receives the break positions.
     * @param flags
     *   The extent a break must span to be kept.
     */
    void readPageBreaks(PageBreaks target, int flags) throws Exception {
        int count = target.count = readUShort();

        int i = 0;
        int mergedFlags[] = new int[count];

        // With 6 bytes per break, each break also stores its extent.
        boolean match = super.bufferLimit - super.recordPos == 6 * count;
        for (int j = 0; j < count; j++) {
            int pos = readUShort();
            if (match) {
                int start = readUShort();
                int end = readUShort();
                if (start != 0 || end != flags) {
                    continue;
                }
            }
            mergedFlags[i++] = pos;
        }

        target.breaks = mergedFlags;
        target.count = i;
    }

    DataRangeImpl readDataRange(BookImpl book1, SheetImpl sheetimpl) throws Exception {
        int flags = readUShort();
        readShort();
        readShort();
        readInt();
        String name = readString(readUShort());
        readShort();

        DataRangeCollectionImpl drs = (DataRangeCollectionImpl) sheetimpl.getDataRangeCollection();
        if (drs == null) {
            return null;
        }

        nextRecord();
        if (super.recordType != 32312) {
            invalidRecord();
        }

        DataRangeImpl dr = (DataRangeImpl) drs.createRange(name, readInt(), readInt(), false);
        if (dr == null) {
            return null;
        }
        dr.setIncludeFieldNames((flags & 1) != 0);
        dr.setIncludeRowNumbers((flags & 2) != 0);

        boolean backgroundRefresh = (flags & 8) != 0;
        boolean refreshOnOpen = (flags & 0x20) != 0;
        dr.setFillDownFormulasAdjacentToRange((flags & 0x80) != 0);

        int insertMode = 2;
        if ((flags & 0x40) != 0) {
            insertMode = 1;
        } else if ((flags & 0x2000) != 0) {
            insertMode = 3;
        }
        dr.setInsertMode((short) insertMode);

        switch (readUShort() & 7) {
            case 1:
                dr.setCellFormattingMode((short) 2);
                break;
            case 2:
                dr.setCellFormattingMode((short) 3);
                break;
            case 3:
                dr.setCellFormattingMode((short) 1);
                break;
            case 4:
                dr.setCellFormattingMode((short) 4);
                break;
            case 5:
                dr.setCellFormattingMode((short) 5);
                break;
            default:
                break;
        }

        int numXslTransforms = readUShort();
        String uniqueIDForXSLTDocument = readString(numXslTransforms);
        int numXMLDocuments = readUShort();
        StringBuffer xmlDocument = new StringBuffer(readString(numXMLDocuments));
        if (numXslTransforms > 1 || numXMLDocuments > 1) {
            XSLTDocument xslt = dr.getXSLTDocument();
            if (xslt != null) {
                if (numXslTransforms > 1) {
                    xslt.setDocumentPath(uniqueIDForXSLTDocument);
                }
                if (numXMLDocuments > 1) {
                    xslt.setDocument(xmlDocument.toString());
                }
            }
        }

        nextRecord();
        if (super.recordType == 32311) {
            readDataRangeSource(book1, drs, dr, backgroundRefresh, refreshOnOpen);
        } else {
            invalidRecord();
        }

        return dr;
    }

    /**
     * Reads a row or column index and checks it against the maximum row.
     */
    /**
     * Reads a vertex count and that many x, y pairs of unsigned shorts.
     */
    Point2[] readPointArray() throws Exception {
        Point2[] points = new Point2[readUShort()];
        for (int i = 0; i < points.length; i++) {
            int x = readUShort();
            points[i] = new Point2(x, readUShort());
        }
        return points;
    }

    final int readRow() throws Exception {
        int i = unicode ? readInt() : readUShort();
        if (i < 0 || i > maxRow) {
            invalidRecord();
        }
        return i;
    }

    /**
     * Reads the data source of a data range and the records that follow it.
     */
    void readDataRangeSource(BookImpl book1, DataRangeCollection rangecoll, DataRangeImpl dr, boolean backgroundRefresh, boolean refreshOnOpen) throws Exception {
        if (!unicode) {
            invalidRecord();
        }
        int sourceFlags = readUShort();
        int handlerFlags = readUShort();
        int startRow = readInt();
        char delimiter = (char) readUByte();
        int arrayElementsCount = readInt();
        int[] arrayElements = null;
        if (arrayElementsCount > 0) {
            arrayElements = new int[arrayElementsCount];
        }
        for (int i1 = 0; i1 < arrayElementsCount; i1++) {
            arrayElements[i1] = readInt();
        }
        String source = readString(readUShort());
        DataSourceCollectionImpl sourcecoll = (DataSourceCollectionImpl) book1.getDataSourceCollection();
        Source querysource = null;
        boolean isNewQuery = true;
        try {
            sourcecoll.validateName(source);
        } catch (F1Exception e) {
            // The name of an existing source fails validation.
            if (e.getError() == 57) {
                isNewQuery = false;
            }
        }
        if (isNewQuery) {
            switch (sourceFlags & 7) {
                case 1:
                    querysource = sourcecoll.factory(source, 0);
                    break;
                case 3:
                    querysource = sourcecoll.factory(source, 2);
                    break;
                default:
                    invalidRecord();
                    break;
            }
        } else {
            querysource = sourcecoll.find(source);
        }

        switch (handlerFlags & 7) {
            case 1:
                querysource.setDataHandler(0);
                break;
            case 2:
                break;
            case 3: {
                querysource.setDataHandler(2);
                DelimitedText delimitedtext = (DelimitedText) querysource.getDataHandler();
                delimitedtext.setDelimiter(delimiter);
                delimitedtext.setStartRow(startRow);
                break;
            }
            case 4:
                querysource.setDataHandler(3);
                break;
            case 5: {
                querysource.setDataHandler(4);
                PositionalText positionaltext = (PositionalText) querysource.getDataHandler();
                positionaltext.setStartRow(startRow);
                positionaltext.setDataPositions(arrayElements);
                break;
            }
            default:
                invalidRecord();
                break;
        }

        nextRecord();
        if (super.recordType != 205) {
            invalidRecord();
        }
        int queryLength = readUShort();
        if (queryLength > 0) {
            String queryText = readString(queryLength);
            ((Query) querysource).setQuery(queryText);
        }

        nextRecord();
        if (super.recordType != 205) {
            invalidRecord();
        }
        String connectionParameters = readString(readUShort());
        if (querysource instanceof com.f1j.data.source.File) {
            ((com.f1j.data.source.File) querysource).setFilePath(connectionParameters);
        } else {
            ((Query) querysource).setConnectionParameters(connectionParameters);
        }

        nextRecord();
        if (super.recordType != 32308) {
            invalidRecord();
        }
        int numParameters = readInt();
        for (int i1 = 0; i1 < numParameters; i1++) {
            int parameterType = readInt();
            String parameterValue = readString(biff8 ? readUShort() : readUByte());
            if (querysource instanceof ParameterizedQuery) {
                ((ParameterizedQuery) querysource).setParameter(i1, parameterType, parameterValue);
            }
        }

        querysource.setEnableBackgroundRefresh(backgroundRefresh);
        querysource.setEnableRefreshOnFileOpen(refreshOnOpen);
        rangecoll.setDataSource(dr, querysource);
    }

    /**
     * Without biff8 the bytes are in the file's code page, as BiffWriter.encodeText wrote them.
     */
    final String readString(int len) throws Exception {
        readRichString(super.richText, len);
        return super.richText.toString();
    }

    /**
     * Reads a character string and, if present, the formatting information for
     * the string.
     *
     * @param ay1
     *   The string to read into, or null for a new one.
     * @param lncch
     *   The length of the string.
     * @return The resulting string object.
     */
    final BaseFormat readRichString(RichString ay1, int lncch) throws Exception {
        BaseFormat baseformat = ay1;

        if (!biff8) {
            if (baseformat == null) {
                baseformat = new BaseFormat(lncch);
            }
            if (unicodeBuffer == null || unicodeBuffer.length < lncch) {
                unicodeBuffer = new byte[lncch];
            }
            readBytes(unicodeBuffer, lncch);
            textConverter.toUnicode(baseformat, unicodeBuffer, 0, lncch);
            return baseformat;
        } else {
            int flags = readUByte();

            // Quick path for a new string of compressed characters.
            if (flags == 0 && baseformat == null && lncch <= super.bufferLimit - super.recordPos) {
                BaseFormat temp = new BaseFormat(lncch);
                temp.length = lncch;
                while (lncch > 0) {
                    lncch--;
                    temp.chars[lncch] = (char) (super.buffer[super.recordPos + lncch] & 0xff);
                }
                super.recordPos += temp.length;
                return temp;
            }

            boolean flag = (flags & 0x01) == 0x00;
            boolean hasExtStr = (flags & 0x04) != 0;
            int cRun = (flags & 0x08) != 0 ? readUShort() : 0;
            int cbExtRst = hasExtStr ? readInt() : 0;

            if (ay1 == null) {
                if (cRun != 0) {
                    baseformat = ay1 = new RichString(lncch);
                } else {
                    baseformat = new BaseFormat(lncch);
                }
            } else {
                ay1.runs = null;
                ay1.clear();
                ay1.ensureCapacity(lncch);
            }

            boolean flag2 = false;
            byte nextChar = 0;
            int capacity = 0;

            while (true) {
                int j5 = lncch - capacity;
                if (flag) {
                    if (j5 > super.bufferLimit - super.recordPos) {
                        j5 = super.bufferLimit - super.recordPos;
                    }
                    for (int pos = 0; pos < j5; pos++) {
                        baseformat.chars[baseformat.length++] = (char) (super.buffer[super.recordPos++] & 0xff);
                    }
                } else {
                    // A character may be split across records.
                    if (flag2 && super.bufferLimit > super.recordPos) {
                        baseformat.chars[baseformat.length++] = (char) (nextChar & 0xff | super.buffer[super.recordPos++] << 8);
                        j5--;
                        capacity++;
                        flag2 = false;
                    }
                    if (j5 > (super.bufferLimit - super.recordPos) / 2) {
                        j5 = (super.bufferLimit - super.recordPos) / 2;
                    }
                    for (int pos = 0; pos < j5; pos++) {
                        baseformat.chars[baseformat.length++] = (char) (super.buffer[super.recordPos] & 0xff | super.buffer[super.recordPos + 1] << 8);
                        super.recordPos += 2;
                    }
                    if (capacity + j5 < lncch && super.recordPos < super.bufferLimit) {
                        nextChar = super.buffer[super.recordPos++];
                        flag2 = true;
                    }
                }

                if ((capacity += j5) == lncch) {
                    break;
                }

                // String was split among continue records
                nextRecord();
                if (super.recordType != 60) {
                    invalidRecord();
                }
                if (biff8) {
                    flag = (readUByte() & 0x01) == 0x00;
                }
            }

            if (cRun != 0) {
                int runStart = readUShort();
                int runFont = readUShort();
                int leading = runStart > 0 ? 1 : 0;
                int runCount = cRun + leading;
                RangeSegment afontruns[] = new RangeSegment[runCount];
                if (leading > 0) {
                    afontruns[0] = new RangeSegment();
                }
                int i2 = leading;
                while (true) {
                    RangeSegment fontrun = afontruns[i2] = new RangeSegment();
                    fontrun.font = super.book.getFontAt(runFont);
                    fontrun.start = runStart;
                    if (++i2 == runCount) {
                        break;
                    }
                    runStart = readUShort();
                    runFont = readUShort();
                }
                ay1.runs = new FontRuns(afontruns);
            }

            if (cbExtRst > 0) {
                skip(cbExtRst);
            }

            return baseformat;
        }
    }

    final void readInternal() throws Exception {
        readRichString(super.richText, biff8 ? readUShort() : readUByte());
        formatParser.load(super.richText);
    }

    DataRangeImpl readDataRangeOptions(BookImpl book1, DataRangeImpl dr) throws Exception {
        if (!unicode) {
            invalidRecord();
        }
        if (dr == null) {
            return null;
        }
        readShort();
        readShort();
        readShort();
        readShort();
        dr.setAdjustColWidth((readUShort() & 2) != 0);
        readShort();
        readShort();
        readUByte();
        readUByte();
        readString(readUByte());

        nextRecord();
        if (super.recordType != 32307) {
            invalidRecord();
        }
        readShort();
        readShort();
        readShort();
        readShort();
        readShort();
        readInt();
        readInt();
        readInt();
        readShort();
        readInt();
        return dr;
    }

    /**
     * Reads a WINDOW2 record and returns whether the panes are frozen.
     */
    boolean readWindow2(BookImpl book1, SheetImpl sheetimpl, boolean flag, short hScrollMode, short vScrollMode)
            throws Exception {
        int flags = readUShort();

        sheetimpl.viewSettings.topRow = readRow();
        sheetimpl.viewSettings.leftCol = readColumn();
        readInt();

        sheetimpl.viewSettings.showFormulas = (flags & 0x0001) != 0;
        sheetimpl.viewSettings.showGridlines = (flags & 0x0002) != 0;
        if (!flag) {
            sheetimpl.viewSettings.showRowHeaders = sheetimpl.viewSettings.showColumnHeaders = (flags & 0x0004) != 0;
            sheetimpl.viewSettings.showHScrollBar = hScrollMode != 0;
            sheetimpl.viewSettings.showVScrollBar = vScrollMode != 0;
        }

        sheetimpl.viewSettings.showZeroValues = (flags & 0x0010) != 0;
        sheetimpl.viewSettings.defaultGridColor = (flags & 0x0020) != 0;
        sheetimpl.viewSettings.rightToLeft = (flags & 0x0040) != 0;
        sheetimpl.viewSettings.showOutlineSymbols = (flags & 0x0080) != 0;

        book1.bookViewInfo.setSelected(sheetimpl.index, (flags & 0x0200) != 0);

        if ((flags & 0x0008) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Remove the last pending object.
     */
    void removeLastObject() {
        if (pendingObjects != null && pendingObjects.size() > 0) {
            pendingObjects.removeElementAt(pendingObjects.size() - 1);
        }
    }

    /**
     * Skips the records of an embedded substream up to its EOF record.
     */
    void skipSubstream(boolean gobbleBOF) throws Exception {
        boolean wasNativeFormat = super.nativeFormat;
        super.nativeFormat = false;
        try {
            if (gobbleBOF) {
                while (super.recordType != 512) {
                    nextRecord();
                }
                super.nativeFormat = wasNativeFormat;
            }
            while (super.recordType != 10) {
                nextRecord();
            }
        } finally {
            super.nativeFormat = wasNativeFormat;
        }
    }
}
