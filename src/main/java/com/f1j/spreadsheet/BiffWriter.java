/*
 * Turns a BookImpl into a stream of little-endian records. Each record is built in the inherited
 * buffer: type in bytes 0-1, length in bytes 2-3, body from byte 4. flushRecord then fills in the
 * length, shortens the header for the native format, encrypts or deflates, and writes to output.
 * writeWorkbookGlobals drives a save: it sets the version flags, writes the book-wide records,
 * then one block per sheet through writeSheet or writeDrawingObjects. Text and formulas take two
 * calls: encodeText or writeFormula stores the encoded data and returns its length, then
 * writeStringBody or writeMaxIndex writes the stored bytes. Anything cut to fit sets the flag
 * hasErrors reports.
 */
package com.f1j.spreadsheet;

import com.f1j.data.DataRange;
import com.f1j.data.DataRangeCollection;
import com.f1j.data.DataSourceCollectionImpl;
import com.f1j.data.XSLTDocument;
import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.PositionalText;
import com.f1j.data.query.DataQuery;
import com.f1j.data.query.DatabaseQuery;
import com.f1j.data.query.DatabaseQueryParameter;
import com.f1j.data.source.DOM;
import com.f1j.data.source.File;
import com.f1j.data.source.InputStream;
import com.f1j.data.source.JDBC;
import com.f1j.data.source.Source;
import com.f1j.io.ByteSink;
import com.f1j.io.MemoryBuffer;
import com.f1j.io.TeeSink;
import com.f1j.math.DecimalMath;
import com.f1j.paint.Insets2;
import com.f1j.paint.BorderSet;
import com.f1j.paint.Palette;
import com.f1j.paint.FontRuns;
import com.f1j.paint.FontSpec;
import com.f1j.cipher.EncryptionStream;
import com.f1j.cipher.PasswordHash;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.ExtendedLocaleInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.TextConverter;
import com.zenvarix.util.FormatOptions;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.SourceBaseObj;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.BaseFormat;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.Deflater;

/**
 * Fields used here but not declared here, such as buffer, recordPos, bufferLimit, tmp, textBuffer,
 * unicodeBuffer, biff8, unicode, nativeFormat, maxRow and maxCol, come from BaseWriter. One
 * instance writes one book. windowFlags, textBuffer and the pending text and formula fields are
 * reused from call to call, so they are not shared across threads.
 */
public class BiffWriter extends BaseWriter {
    /**
     * Null except in the unicode compact native save, where writeWorkbookGlobals creates it after
     * record 32506. Once set, flushRecord feeds every later record through it, and the end of
     * writeWorkbookGlobals calls finish and drains it.
     */
    Deflater deflater;
    /**
     * Output chunk for the deflater. flushRecord and the final drain loop write each filled part
     * of it to output.
     */
    byte[] deflateBuffer;
    /**
     * Maps each distinct cell text to its StringEntry. It is created only when biff8 && !biff5,
     * and filled in writeWorkbookGlobals before any sheet is written, because writeSheet looks up
     * entry.index for every string cell and would fail on a text it did not collect.
     */
    Hashtable stringTable;
    /**
     * Stream position where the current record began. startRecord sets it only for seekable
     * outputs and for types other than 60; startContinue sets it for each continuation record.
     */
    int recordStart;
    /**
     * Only decides what records 353 and 354 say. It does not turn on the deflater; that depends on
     * unicode and compact in writeWorkbookGlobals.
     */
    boolean compressed;
    /**
     * Character cap that encodeText applies when the caller gives none. writeWorkbookGlobals
     * lowers it to 255 for saves that are not biff8, so that writeUnicodeString's one-byte length
     * field holds every such string.
     */
    int defaultLimit = 32767;
    /**
     * Scratch words reused twice in writeWorkbookGlobals: all 10 for record 32495, then the first
     * 6 or 8 for each cell-format record 224. Each use clears or resets the words it writes first.
     */
    short[] windowFlags = new short[10];
    /**
     * True only while writeStringBody writes a string's characters. During that time writeBytes
     * and startContinue put flagByte first in each continuation record, so the character width is
     * restated after every split.
     */
    boolean inContinue;
    /**
     * 1 when the pending string is written two bytes per character, 0 for one byte. The runs bit
     * (8) is left out, so continuation records carry only the width.
     */
    int flagByte;
    /**
     * writeSheet sets this to 0, and objectStep to 1, before each sheet's graphic objects write
     * themselves through writeObj.
     */
    int objectIndex;
    int objectStep;
    /**
     * Text stored by encodeText and consumed by writeStringBody, which clears it in a finally
     * block. Each writeStringBody call therefore needs a fresh encodeText just before it.
     */
    BaseFormat pendingText;
    /**
     * Count returned by encodeText. In biff8 it is characters; otherwise it is the code-page bytes
     * held in unicodeBuffer. Either way it is capped at the limit given.
     */
    int textLength;
    /**
     * Encoded formula bytes taken from the CellWriter by writeFormula. writeMaxIndex copies
     * pendingSize bytes of it into the record.
     */
    byte[] recordBuffer;
    public int pendingSize;
    /**
     * writeFormula's result, the CellWriter's getRecordType. Callers write it as the 16-bit
     * formula length field that comes before the bytes writeMaxIndex adds.
     */
    int resultValue;
    /**
     * When null, the calc engine of book.cache is used, both for the formula writer and for
     * evaluating data-range names.
     */
    CalcEngine calcEngine;
    /**
     * Created by the first getWriter2 call for the type toBiffType reports at that moment, then
     * reused for the rest of the save.
     */
    CellWriter formulaWriter;
    /**
     * Set to the sink given to the constructor. A sink that is neither buffered nor seekable is
     * wrapped in a MemoryBuffer. In the unicode compact save with a password it is replaced by a
     * TeeSink that also feeds the encryption stream.
     */
    ByteSink output;
    /**
     * Set for the native types 5, 12 and 13 by writeWorkbookGlobals.
     */
    boolean biff5;
    /**
     * Set when something did not fit the format being written and was cut or left out.
     */
    private boolean overflow;

    /**
     * The base class gets the UI locale's code page and the password settings. A file or save
     * password over 15 characters ends construction with error 2 from checkPasswordLength.
     * bufferLimit becomes the full buffer capacity, header included.
     */
    BiffWriter(BookImpl bookImpl, ByteSink out, boolean buffered, boolean saveCache, boolean saveState, boolean compressed, WriteParams params) throws Exception {
        super(bookImpl, buffered, saveCache, saveState, Locale.getCodePage(bookImpl.getGroup().getUILocale()), params.encryptionPassword, params.password, params.encryptionType);
        this.compressed = compressed;
        if ((filePassword != null && filePassword.length() > 15) || (savePassword != null && savePassword.length() > 15))
            checkPasswordLength();
        // Records are built in buffer, up to its capacity, header included.
        bufferLimit = bufferCapacity;
        output = out;
        // The offset patching at the end of writeWorkbookGlobals calls output.seek and
        // getStreamPosition reads output.getPosition, both for saves that are not compact.
        if (!buffered && !out.isSeekable())
            output = new MemoryBuffer(out);
        // Hyperlinks are refreshed on each sheet before the save; writeWorkbookGlobals does it
        // again after the last sheet.
        for (int i = 0; i < book.getSheetCount(); i++)
            book.sheets[i].refreshHyperlinks();

    }

    /**
     * A range with no query is always kept. A range whose source is removed before save, or is an
     * InputStream or DOM source, is dropped. writeDataSources skips sources by the same test, so a
     * kept range never names a source that was left out.
     */
    private boolean isRangeSaveable(DataRange range) {
        DataQuery query = range.getQuery();
        if (query == null)
            return true;
        if (query.getDataSource().isEnableSourceRemovalBeforeSave() || (query.getDataSource() instanceof InputStream) || (query.getDataSource() instanceof DOM))
            return false;
        return true;
    }

    /**
     * Caps a column at 255 and notes the overflow. For example, 300 gives 255 with the flag set,
     * and 200 passes through. Negative values are returned unchanged.
     */
    int clampToByte(int i) {
        if (i > 255) {
            noteOverflow();
            return 255;
        } else {
            return i;
        }
    }

    /**
     * Caps a row at 16383 only in biff8 saves, noting the overflow. In other saves any value
     * passes through unchanged.
     */
    int clampToShort14(int i) {
        if (biff8 && i > 16383) {
            noteOverflow();
            return 16383;
        } else {
            return i;
        }
    }

    /**
     * Ends the current record and opens continuation record 60, so that the next item starts whole
     * in a new record. It does nothing outside biff8, or when biff5 is set. recordStart is set
     * here because startRecord skips type 60.
     */
    public void startContinue() throws Exception {
        if (!biff8 || biff5)
            return;
        flushRecord();
        recordStart = getStreamPosition();
        startRecord((short) 60);
        if (inContinue) // within a string's characters, as writeBytes repeats it
            buffer[recordPos++] = (byte) flagByte;
    }

    /**
     * Returns the cached formula writer, creating it on first use from calcEngine or from the book
     * cache's engine. writeWorkbookGlobals sets version before its first call, so the writer
     * matches the version being written.
     */
    final CellWriter getWriter2() {
        if (formulaWriter != null)
            return formulaWriter;
        CalcEngine engine = calcEngine == null ? book.cache.getCalcEngine() : calcEngine;
        return formulaWriter = engine.getWriter(book, toBiffType());
    }

    /**
     * Returns the 1-based place of the named range among the sheet's saveable ranges, or 0 when
     * the sheet, name, collection or array is null, the name is not found, or the match is not
     * saveable. Names match ignoring case. For example, with ranges A (saveable), B (dropped), C
     * (saveable), name "c" gives 2 and name "B" gives 0.
     */
    private int findNamedRangeIndex(SheetImpl sheet, String name) {
        if (sheet == null || name == null)
            return 0;
        DataRangeCollection rangeCollection = sheet.getDataRangeCollection();
        if (rangeCollection == null)
            return 0;
        DataRange ranges[] = rangeCollection.get();
        if (ranges == null)
            return 0;
        // Only saveable ranges advance the count, so the index matches the order in which
        // writeDataRanges writes them.
        int index = 1;
        for (int j = 0; j < ranges.length; j++) {
            boolean saveable = isRangeSaveable(ranges[j]);
            if (name.equalsIgnoreCase(ranges[j].getName()))
                return saveable ? index : 0;
            if (saveable)
                index++;
        }

        return 0;
    }

    /**
     * A password may have at most 15 characters.
     */
    void checkPasswordLength() throws F1Exception {
        // Always throws error code 2. The constructor calls it only after finding a password
        // longer than 15 characters.
        throw new F1Exception((short) 2);
    }

    /**
     * The flag is sticky: nothing in this class clears it, so hasErrors reports any cut made at
     * any point of the save.
     */
    void noteOverflow() {
        overflow = true;
    }

    /**
     * True when part of the book did not fit the format and was cut or left out.
     */
    boolean hasErrors() {
        return overflow;
    }

    /**
     * Stream offsets written into records are 32-bit, so the sink's long position is narrowed to
     * int.
     */
    int getStreamPosition() throws Exception {
        return (int) output.getPosition();
    }

    /**
     * pendingSize and resultValue are reset first, so a null formula returns 0 and a following
     * writeMaxIndex writes nothing. The CellWriter encodes the formula relative to cell i,j with
     * mode k, given the mask 1 << version; for example version 13 gives 8192. A result of 2 from
     * writeRecord means the formula did not fit and is noted as overflow.
     */
    public int writeFormula(Formula formula, int i, int j, int k) {
        pendingSize = 0;
        resultValue = 0;
        if (formula != null) {
            CellWriter cellWriter = getWriter2();
            if (cellWriter.writeRecord(formula, i, j, k, 1 << version) == 2)
                noteOverflow();
            recordBuffer = cellWriter.getBytes();
            resultValue = cellWriter.getRecordType();
            pendingSize = cellWriter.getDataLength();
        }
        return resultValue;
    }

    /**
     * Uses defaultLimit, so text over 255 characters is cut in saves that are not biff8.
     */
    public int encodeText(BaseFormat text) {
        return encodeText(text, defaultLimit);
    }

    /**
     * In biff8 the count is the character count. Otherwise the text is converted to the code page
     * into unicodeBuffer. A negative result means the buffer is too small, so a call with a null
     * buffer gets the size needed, the buffer is grown only if shorter, and the conversion is
     * repeated. A count over limit is cut to limit and noted: a 300-character name with limit 255
     * writes 255.
     */
    public int encodeText(BaseFormat text, int limit) {
        pendingText = text;
        if (biff8) {
            textLength = text.length;
        } else {
            textLength = textConverter.fromUnicode(unicodeBuffer, text, 0, text.length);
            if (textLength < 0) {
                int needed = textConverter.fromUnicode(null, text, 0, text.length);
                if (unicodeBuffer == null || unicodeBuffer.length < needed)
                    unicodeBuffer = new byte[needed];
                textLength = textConverter.fromUnicode(unicodeBuffer, text, 0, text.length);
            }
        }
        if (textLength > limit) {
            textLength = limit;
            noteOverflow();
        }
        return textLength;
    }

    /**
     * The text goes into the shared textBuffer, which writeString and writeUnicodeString also
     * overwrite. Between this call and writeStringBody, the caller must not write another string.
     */
    public int encodeString(String s) {
        textBuffer.setText(s);
        return encodeText(textBuffer);
    }

    public int encodeString(String s, int limit) {
        textBuffer.setText(s);
        return encodeText(textBuffer, limit);
    }

    /**
     * Writes a 16-bit value little-endian into buffer at offset without moving recordPos.
     * flushRecord uses it to fill the length field.
     */
    void writeShortAt(short value, int offset) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }

    /**
     * Does not flush. Bytes still in the buffer from an unflushed record are dropped, because
     * recordPos restarts at 4. Bytes 2-3 are left for flushRecord to fill with the length.
     */
    public void startRecord(short type) throws Exception {
        if (output.isSeekable() && type != 60)
            recordStart = getStreamPosition();
        buffer[0] = (byte) type;
        buffer[1] = (byte) (type >> 8);
        recordPos = 4;
    }

    /**
     * Returns 0 when the border style is 0, so a missing border stores no color. Otherwise it
     * returns the color with colors below 8 replaced by 64: style 1 with color 3 gives 64, and
     * with color 10 gives 10.
     */
    short computeFlagBits(short style, short color) {
        return (short) (style != 0 ? adjustCount(color, 64) : 0);
    }

    /**
     * Replaces i by j only when i is below 8 and j is above 63. So (3, 65) gives 65, while (3, 1)
     * and (3, 0) give 3 and (10, 64) gives 10. With j of 63 or less it always returns i unchanged.
     */
    int adjustCount(int i, int j) {
        if (i < 8 && j > 63)
            i = j;
        return i;
    }

    /**
     * Does nothing for an empty buffer. After a flush recordPos is 0, so a second flush writes
     * nothing. The body length is recordPos minus the 4 header bytes.
     */
    public void flushRecord() throws Exception {
        if (recordPos <= 0)
            return;
        writeShortAt((short) (recordPos - 4), 2);
        int start = 0;
        short type = (short) ((buffer[0] & 255) | (buffer[1] & 255) << 8);
        // The native format rewrites the header in place. If the table entry for the type's low
        // byte is below 255 (flipped by invert), only a one-byte code is written from offset 3.
        // Otherwise a body under 255 bytes gets code plus a one-byte length from offset 2. A
        // longer body keeps four bytes: the code, 0xFF, then the 16-bit length. For example, in
        // the second case type 24 with a 10-byte body is written as 24, 10, then the body.
        if (nativeFormat) {
            short length = (short) ((buffer[2] & 255) | (buffer[3] & 255) << 8);
            byte code = (byte) type;
            int invert = 0;
            // Version 13 writes type 2048 as code 1 and flips the table test. Version 12 renumbers
            // types 77, 169 and 171. Other types keep the low byte of their type as the code.
            if (version == 13) {
                switch (type) {
                    case 2048:
                        code = 1;
                        invert = 1;
                        break;
                    default:
                        break;
                }
            } else if (version == 12)
                switch (type) {
                    case 77:
                        code = 78;
                        break;
                    case 169:
                        code = -83;
                        break;
                    case 171:
                        code = -84;
                        break;
                    default:
                        break;
                }
            if ((((table.lowBytes[type & 255] & 255) >= 255 ? 0 : 1) ^ invert) != 0) {
                buffer[3] = code;
                start = 3;
            } else if (length < 255) {
                buffer[2] = code;
                buffer[3] = (byte) length;
                start = 2;
            } else {
                buffer[0] = code;
                buffer[1] = -1;
            }
        } else if (encrypted) {
            encryptionStream.recordStart(getStreamPosition(), recordPos - 4);
            switch (type) {
                case 47:
                case 225:
                case 2057:
                    encryptionStream.advance(recordPos - 4);
                    break;
                default:
                    encryptionStream.encrypt(buffer, 4, recordPos);
                    break;
            }
        }
        // deflate is called until the deflater asks for more input. Since finish is not called
        // here, the deflater may keep some data internally until the final drain in
        // writeWorkbookGlobals.
        if (deflater != null) {
            deflater.setInput(buffer, start, recordPos - start);
            do {
                if (deflater.needsInput())
                    break;
                int count = deflater.deflate(deflateBuffer);
                if (count > 0)
                    output.write(deflateBuffer, 0, count);
            } while (true);
        } else {
            output.write(buffer, start, recordPos - start);
        }
        recordPos = 0;
    }

    /**
     * Numbers go out little-endian through tmp and writeBytes, so they may be split at a record
     * boundary like any other bytes.
     */
    public void writeByte(byte value) throws Exception {
        tmp[0] = value;
        writeBytes(tmp, 0, 1);
    }

    public void writeDouble(double d) throws Exception {
        DecimalMath.putDouble(d, tmp, 0);
        writeBytes(tmp, 0, 8);
    }

    /**
     * For example, 0x12345678 goes out as the bytes 78 56 34 12.
     */
    public void writeInt(int i) throws Exception {
        tmp[0] = (byte) i;
        tmp[1] = (byte) (i >> 8);
        tmp[2] = (byte) (i >> 16);
        tmp[3] = (byte) (i >> 24);
        writeBytes(tmp, 0, 4);
    }

    public void writeShort(short value) throws Exception {
        tmp[0] = (byte) value;
        tmp[1] = (byte) (value >> 8);
        writeBytes(tmp, 0, 2);
    }

    public void writeBytes(byte bytes[]) throws Exception {
        writeBytes(bytes, 0, bytes.length);
    }

    public void writeBytes(byte bytes[], int length) throws Exception {
        writeBytes(bytes, 0, length);
    }

    /**
     * Copies as much as fits before bufferLimit. When more is left, it flushes, opens continuation
     * record 60 and carries on, repeating flagByte first when biff8 and inside a string. For
     * example, with 3 bytes free, 8 bytes go out as 3 in this record and 5 in the next. A length
     * of 0 copies nothing and flushes nothing.
     */
    public void writeBytes(byte bytes[], int offset, int length) throws Exception {
        int written = 0;
        do {
            int chunk = length - written;
            if (chunk > bufferLimit - recordPos)
                chunk = bufferLimit - recordPos;
            System.arraycopy(bytes, offset, buffer, recordPos, chunk);
            offset += chunk;
            recordPos += chunk;
            written += chunk;
            if (written == length)
                break;
            flushRecord();
            startRecord((short) 60);
            if (biff8 && inContinue)
                buffer[recordPos++] = (byte) flagByte;
        } while (true);
    }

    /**
     * Writes only the first count values, as writeWorkbookGlobals needs for the 6- or 8-word
     * cell-format records taken from the 10-word windowFlags.
     */
    public void writeShorts(short values[], int count) throws Exception {
        for (int j = 0; j < count; j++)
            writeShort(values[j]);

    }

    /**
     * Writes the body of a chart sheet. Nothing is written unless the sheet's first graphic object
     * has type 5, which is then treated as a GRChart.
     */
    void writeDrawingObjects(SheetImpl sheet) throws Exception {
        GRObject grObject = sheet.getFirstGRObject();
        if (grObject == null)
            return;
        if (grObject.getType() != 5)
            return;
        // The sheet's external references come first, as writeSheet writes them.
        if (!biff8 && getWriter2() != null)
            getWriter2().readRecord(sheet, this);
        // A chart sheet holds its chart's records, as SheetRecordReader reads them back.
        ((GRChart) grObject).writeChartRecords(this);
    }

    /**
     * unicode saves write the column unclamped as a short. Otherwise a column past maxCol is cut
     * to maxCol. 32767 is cut silently, other values are noted: with maxCol 255, 300 gives 255 and
     * sets the flag, while 32767 gives 255 without it.
     */
    void writeMaxColumn(int i) throws Exception {
        if (unicode) {
            writeShort((short) i);
            return;
        }
        if (i > maxCol) {
            if (i != 32767)
                noteOverflow();
            i = maxCol;
        }
        writeShort((short) i);
    }

    /**
     * Writes record 32486 for one query, then record 32490 for its XML options when there are any,
     * then one record 32487 per parameter of a database query. Text handlers 2 (delimited) and 4
     * (positional) add their settings; other handlers leave them empty.
     */
    private void writeDataQuery(DataQuery query) throws Exception {
        int flags = 32768;
        byte refreshIndex = (byte) query.getRefreshIndex();
        short codePage = (short) query.getDataHandler().getCodePage();
        int startRow = 0;
        String delimiters = null;
        int positions[] = null;
        int columnFormats[] = null;
        String columnNames[] = null;
        char qualifier = '\0';
        int handlerType = query.getDataHandlerType();
        DatabaseQuery databaseQuery = null;
        // & binds tighter than |, so this is the refresh bit 16 OR (handlerType << 1) & 14. Bit 15
        // is always set and bit 5 marks consecutive delimiters. For example, handler 2 with
        // refresh on open gives 32768 | 16 | 4 = 32788.
        flags |= (query.isEnableRefreshOnFileOpen() ? 16 : 0) | (handlerType << 1) & 14;
        switch (handlerType) {
            case 2:
                DelimitedText delimitedText = (DelimitedText) query.getDataHandler();
                delimiters = delimitedText.getDelimiters();
                startRow = delimitedText.getStartRow();
                flags |= delimitedText.isTreatConsecutiveDelimitersAsOne() ? 32 : 0;
                qualifier = delimitedText.getTextQualifier();
                columnFormats = delimitedText.getColumnDataFormats();
                columnNames = delimitedText.getColumnNames();
                break;

            case 4:
                PositionalText positionalText = (PositionalText) query.getDataHandler();
                positions = positionalText.getDataPositions();
                startRow = positionalText.getStartRow();
                columnFormats = positionalText.getColumnDataFormats();
                columnNames = positionalText.getColumnNames();
                break;

            default:
                break;
        }
        if (query instanceof DatabaseQuery) {
            databaseQuery = (DatabaseQuery) query;
            // Bit 16 marks a stored-procedure query.
            flags |= databaseQuery.isQueryStoredProcedure() ? 0x10000 : 0;
        }
        startRecord((short) 32486);
        writeInt(flags);
        writeByte(refreshIndex);
        writeInt(0);
        writeShort(codePage);
        writeInt(startRow);
        // The qualifier goes out as a 16-bit char; '\0' means no qualifier set.
        writeShort((short) qualifier);
        writeString(delimiters);
        // Each list is a 32-bit count followed by its items. An absent list is written as count 0,
        // so the reader sees the same layout in every case.
        if (positions != null) {
            writeInt(positions.length);
            for (int j = 0; j < positions.length; j++)
                writeInt(positions[j]);

        } else {
            writeInt(0);
        }
        if (columnFormats != null) {
            writeInt(columnFormats.length);
            for (int j = 0; j < columnFormats.length; j++)
                writeInt(columnFormats[j]);

        } else {
            writeInt(0);
        }
        if (columnNames != null) {
            writeInt(columnNames.length);
            for (int j = 0; j < columnNames.length; j++)
                writeString(columnNames[j]);

        } else {
            writeInt(0);
        }
        writeString(query.getName());
        writeString(query.getDataSource().getName());
        // Only database queries add the fetch size and the query text at the end of the record.
        if (databaseQuery != null) {
            writeShort(databaseQuery.getFetchSize());
            writeString(databaseQuery.getQuery());
        }
        flushRecord();
        Properties properties = query.getIntermediateXmlOptions();
        if (!properties.isEmpty()) {
            // propertyNames also lists the default options, which size() leaves out.
            int size = 0;
            for (Enumeration names = properties.propertyNames(); names.hasMoreElements(); names.nextElement())
                size++;
            Enumeration enumeration = properties.propertyNames();
            startRecord((short) 32490);
            writeString(query.getDataSource().getName());
            writeString(query.getName());
            // size counts the names from propertyNames, so it equals the number of key/value pairs
            // the loop below writes.
            writeInt(size);
            writeInt(0);
            do {
                if (!enumeration.hasMoreElements())
                    break;
                String key = (String) enumeration.nextElement();
                String value = properties.getProperty(key);
                writeString(key);
                writeString(value);
            } while (true);
            flushRecord();
        }
        if (databaseQuery == null)
            return;
        DatabaseQueryParameter parameters[] = databaseQuery.getParameterCollection().get();
        if (parameters == null)
            return;
        for (int j = 0; j < parameters.length; j++) {
            // 1 for input, 2 for output, 0 for neither. A parameter that reports both is written
            // as input, since that test comes first.
            int direction = 0;
            DatabaseQueryParameter parameter = parameters[j];
            if (parameter.isInputParameter())
                direction = 1;
            else if (parameter.isOutputParameter())
                direction = 2;
            startRecord((short) 32487);
            writeByte((byte) parameter.getIndex());
            writeShort((short) direction);
            writeInt(parameter.getType());
            writeString(parameter.getValue());
            writeString(parameter.getName());
            writeString(query.getName());
            writeString(query.getDataSource().getName());
            flushRecord();
        }

    }

    /**
     * The range's position comes from evaluating its defined name. A range without such a name, or
     * whose name has no formula, stops the save with error 33. Only the top-left row and column
     * are stored.
     */
    private void writeDataRange(DataRange range) throws Exception {
        SheetImpl sheet = (SheetImpl) range.getSheet();
        DefinedName definedName = book.findDefinedName(range.getName(), sheet);
        if (definedName == null || definedName.formula == null)
            throw new F1Exception((short) 33);
        CalcEngine engine = calcEngine == null ? book.cache.getCalcEngine() : calcEngine;
        CellRange cellRange = engine.evaluate(definedName.formula, sheet, 0, 0, false);
        int row = cellRange.getRow1();
        int col = cellRange.getCol1();
        int flags = 0;
        XSLTDocument xsltDocument = range.getXSLTDocument();
        // An XSLT record follows only when a document object or a path is set and the source type
        // is not 0.
        boolean hasXslt = xsltDocument != null && (xsltDocument.getDocument() != null || xsltDocument.getDocumentPath() != null) && xsltDocument.getSourceType() != 0;
        String queryName = range.getQuery() == null ? null : range.getQuery().getName();
        String sourceName = range.getQuery() == null ? null : range.getQuery().getDataSource().getName();
        if (range.isIncludeFieldNames())
            flags |= 1;
        if (range.isIncludeRowNumbers())
            flags |= 2;
        if (range.isFillDownFormulasAdjacentToRange())
            flags |= 4;
        if (range.isAdjustColWidth())
            flags |= 8;
        // Insert mode takes bits 4-6 and the cell formatting mode bits 7-9. For example, field
        // names plus column-width adjust, insert mode 1 and formatting mode 2 give 1 | 8 | 16 |
        // 256 = 281.
        flags |= (range.getInsertMode() << 4) & 0x70;
        flags |= (range.getCellFormattingMode() << 7) & 0x380;
        startRecord((short) 32488);
        writeInt(flags);
        writeInt(row);
        writeInt(col);
        writeString(range.getName());
        writeString(queryName);
        writeString(sourceName);
        flushRecord();
        if (hasXslt) {
            startRecord((short) 32489);
            // Source type 2 means the document is given by path. The short written is inverted: 0
            // for a path, 1 for the document's own text.
            int isPath = xsltDocument.getSourceType() != 2 ? 0 : 1;
            writeShort((short) (isPath != 0 ? 0 : 1));
            writeString(range.getName());
            String document = isPath != 0 ? xsltDocument.getDocumentPath() : xsltDocument.getDocument().toString();
            writeString(document);
            flushRecord();
        }
    }

    /**
     * Writes the saveable ranges in collection order, which is the order findNamedRangeIndex
     * counts them in.
     */
    private void writeDataRanges(SheetImpl sheet) throws Exception {
        DataRangeCollection rangeCollection = sheet.getDataRangeCollection();
        if (rangeCollection == null)
            return;
        DataRange ranges[] = rangeCollection.get();
        if (ranges == null)
            return;
        for (int i = 0; i < ranges.length; i++)
            if (isRangeSaveable(ranges[i]))
                writeDataRange(ranges[i]);

    }

    /**
     * The low 3 bits of the flags hold the source's type code. JDBC sources (code 0) also put
     * their connection optimization flag in bits 16-18. After the name, JDBC sources add driver,
     * database, user and password, and file sources (code 2) add the path. The source's queries
     * follow in their own records.
     */
    private void writeDataSource(Source source) throws Exception {
        int flags = 0;
        short typeCode = DataSourceCollectionImpl.typeCodeOf(source);
        byte refreshIndex = (byte) source.getRefreshIndex();
        flags |= typeCode & 7;
        switch (typeCode) {
            case 0:
                flags |= (((JDBC) source).getConnectionUseOptimizationFlag() & 7) << 16;
                break;
            default:
                break;
        }
        startRecord((short) 32484);
        writeInt(flags);
        writeByte(refreshIndex);
        writeString(source.getName());
        switch (typeCode) {
            case 0:
                JDBC jdbc = (JDBC) source;
                writeString(jdbc.getDriverName());
                writeString(jdbc.getDatabase());
                writeString(jdbc.getUserName());
                writeString(jdbc.getPassword());
                break;

            case 2:
                writeString(((File) source).getFilePath());
                break;
            default:
                break;
        }
        flushRecord();
        DataQuery queries[] = source.getDataQueryCollection().get();
        if (queries == null)
            return;
        for (int i = 0; i < queries.length; i++)
            writeDataQuery(queries[i]);

    }

    /**
     * Sources removed before save, InputStream sources and DOM sources are skipped, by the same
     * test isRangeSaveable uses for ranges.
     */
    private void writeDataSources() throws Exception {
        Source sources[] = book.getDataSourceCollection().get();
        if (sources == null)
            return;
        for (int i = 0; i < sources.length; i++) {
            Source source = sources[i];
            if (source.isEnableSourceRemovalBeforeSave() || (source instanceof InputStream) || (source instanceof DOM)) {
                continue;
            }
            writeDataSource(source);
        }

    }

    /** Numbers the items of list by their places in it. */
    private static void numberItems(ObjArray list) {
        // Only SourceBaseObj items get an index; other items keep the index they had. The index is
        // the item's place in the list, for example 0, 1, 2 for three items.
        for (int i = 0; i < list.count; i++) {
            if (list.items[i] instanceof SourceBaseObj)
                ((SourceBaseObj) list.items[i]).setIndex(i);
        }
    }

    /**
     * Writes one record 24 per defined name, in the book's order, which is the order numberItems
     * gave them. Each record holds the option flags, the shortcut key, the name length (at most
     * 255), the formula as a length or as an index, sheet data, four zero bytes, the name text,
     * and then the formula bytes or the extra int.
     */
    void writeDefinedNames() throws Exception {
        for (int i = 0; i < book.getDefinedNameCount(); i++) {
            DefinedName definedName = book.getDefinedNameAt(i);
            short options = 0;
            if (definedName.hidden)
                options |= 1;
            if (definedName.function)
                options |= 2;
            if (definedName.command)
                options |= 4;
            if (definedName.macro)
                options |= 8;
            if (definedName.complex)
                options |= 16;
            if (definedName.builtIn)
                options |= 32;
            // The function group starts at bit 6. For example, a hidden name in group 2 gives 1 |
            // 128 = 129.
            short flags = (short) (options | definedName.functionGroup << 6);
            // The flags SheetRecordReader reads back from the native format's name records.
            if (biff5 && definedName.typed)
                flags |= 0x8000;
            // A name with a value type (a typed report parameter) writes it in the extra bits.
            boolean valueTyped = definedName.binaryData || definedName.valueType != 0;
            if (biff5 && valueTyped)
                flags |= 0x1000;
            if (biff5 && definedName.published)
                flags |= 0x2000;
            startRecord((short) 24);
            writeShort(flags);
            writeByte(definedName.shortcutKey);
            // encodeString stores the name for writeStringBody further down. The formula calls in
            // between do not touch textBuffer, so the stored name is still intact there.
            writeByte((byte) encodeString(definedName.getNameText(), 255));
            if (unicode)
                writeFormulaIndex(definedName.formula);
            else
                writeShort((short) writeFormula(definedName.formula, 0, 0, 0));
            // biff8 stores the sheet as its index plus 1, with 0 for a book-level name. Older
            // saves store the size from the formula writer and 1 for a sheet name, or a zero int
            // for a book name or when there is no writer.
            if (biff8) {
                writeShort((short) 0);
                writeShort((short) (definedName.sheet == null ? 0 : definedName.sheet.index + 1));
            } else {
                CellWriter cellWriter = getWriter2();
                if (definedName.sheet == null || cellWriter == null) {
                    writeInt(0);
                } else {
                    writeShort((short) cellWriter.getSize(definedName.sheet));
                    writeShort((short) 1);
                }
            }
            writeByte((byte) 0);
            writeByte((byte) 0);
            writeByte((byte) 0);
            writeByte((byte) 0);
            writeStringBody();
            // The formula bytes from writeFormula go after the name text. writeStringBody does not
            // touch pendingSize or recordBuffer, so they are still there.
            if (!unicode)
                writeMaxIndex();
            if (unicode) {
                int extra = 0;
                if (biff5 && valueTyped)
                    extra |= definedName.valueType & 0xf;
                // The low 4 bits hold the value type, when biff5 and the name is typed. The high
                // 16 bits hold findNamedRangeIndex for the linked range. For example, value type 3
                // and range index 2 give 3 | 2 << 16 = 131075.
                writeInt(extra | (findNamedRangeIndex(definedName.sheet, definedName.getRangeLink()) << 16));
            }
            flushRecord();
        }
    }

    /**
     * Writes a whole book: the header, versions, encryption or deflate setup, passwords, code
     * page, window, fonts, number formats, cell formats, palette, sheet list, shared strings,
     * names, validation rules, data sources, and a block per sheet. The order matters: the sheet
     * list leaves placeholders that are patched at the end, and the string table and formula
     * numbering must exist before any sheet refers to them.
     */
    void writeWorkbookGlobals(short fileVersion) throws Exception {
        version = fileVersion;
        // Versions 5 and 12 reject a book with a password-protected sheet (error 65) before
        // anything is written. Version 13 allows it.
        biff5 = fileVersion == 5 || fileVersion == 12 || fileVersion == 13;
        if (fileVersion == 5 || fileVersion == 12)
            for (int j = 0; j < book.getSheetCount(); j++)
                if (book.getSheet(j).isPasswordProtected())
                    throw new F1Exception((short) 65);

        Group group = book.getGroup();
        int localeId = biff5 ? 0x40000000 : 0x40000001;
        BasicLocaleInfo basicLocaleInfo = Locale.s_localeInfoFactory.getBasicLocaleInfo(group, localeId, localeId);
        // A compact save leaves out the stream offsets in the sheet list and the extra header
        // fields, so nothing has to be patched afterwards.
        boolean compact = biff5 && nativeFormat;
        BookViewInfo bookViewInfo = book.bookViewInfo;
        // The format, font, validation and name tables are numbered before writing, so the
        // indexes that the records of this save refer to are the places in the tables.
        numberItems(book.cellFormats);
        numberItems(book.fonts);
        numberItems(book.styles);
        numberItems(book.definedNames);
        startRecord((short) 2057);
        if (biff8) {
            // Header record 2057. Its second word is 5, and the first word, 1792 for unicode and
            // 1536 otherwise, shows whether indexes or encoded formulas follow.
            writeShort((short) (unicode ? 1792 : 1536));
            writeShort((short) 5);
            if (compact) {
                writeInt(unicode ? 518 : 6);
            } else {
                writeShort((short) 6214);
                writeShort((short) 1997);
                // Bit 0 is always set. The book's windows, mac, beta and risc flags add bits 3, 4,
                // 5 and 8.
                int flags = 1;
                if (book.windowsFile)
                    flags |= 8;
                if (book.macFile)
                    flags |= 0x10;
                if (book.betaFile)
                    flags |= 0x20;
                if (book.riscFile)
                    flags |= 0x100;
                writeInt(flags);
                writeInt(518);
            }
        } else {
            // From here on encodeText caps every string without its own limit at 255, matching the
            // one-byte length writeUnicodeString uses outside biff8.
            defaultLimit = 255;
            writeInt(328960);
            if (!compact)
                writeInt(130814571);
        }
        flushRecord();
        if (biff5) {
            startRecord((short) 32494);
            // f1Version is 1793 for unicode, 1552 for other biff8 saves and 0 otherwise. The
            // validation-rule loop further down tests it.
            f1Version = unicode ? 1793 : biff8 ? 1552 : 0;
            writeInt(f1Version);
            if (unicode) {
                int flags = 0;
                if (book.windowsFile)
                    flags |= 8;
                if (book.macFile)
                    flags |= 0x10;
                if (book.betaFile)
                    flags |= 0x20;
                if (book.riscFile)
                    flags |= 0x100;
                // Bits 31 and 26 are always set. The four ext flags add bits 27 to 30 and the file
                // flags add the same low bits as the header record.
                flags |= 0x80000000;
                if (book.extFlag30)
                    flags |= 0x40000000;
                if (book.extFlag29)
                    flags |= 0x20000000;
                if (book.extFlag28)
                    flags |= 0x10000000;
                if (book.extFlag27)
                    flags |= 0x8000000;
                flags |= 0x4000000;
                writeInt(flags);
            }
            flushRecord();
        }
        // Record 32506 holds the encryption header length and header, or a zero short with no
        // password. The record is flushed before the deflater exists, so only what follows it is
        // deflated. When a password is set, output becomes a TeeSink that also feeds the
        // encryption stream, and the deflater writes into it.
        if (unicode && compact) {
            startRecord((short) 32506);
            if (filePassword != null && filePassword.length() > 0) {
                encryptionStream = new EncryptionStream(book.getGroup(), (short) 2, kind, 0, filePassword);
                writeShort((short) encryptionStream.headerLength());
                recordPos += encryptionStream.copyHeader(buffer, recordPos);
                flushRecord();
                output = new TeeSink(output, encryptionStream);
                book.readResults.openPassword = filePassword;
                book.readResults.encryption = kind;
            } else {
                writeShort((short) 0);
                flushRecord();
            }
            // the rest of the stream is deflated
            deflater = new Deflater();
            deflateBuffer = new byte[512];
        } else if (filePassword != null && filePassword.length() > 0) {
            // The cipher's base position is taken just past the next record header, but only when
            // the output is seekable; otherwise it is 0. encrypted is set only after the header
            // record has been flushed, so that header itself is never encrypted.
            encryptionStream = new EncryptionStream(book.getGroup(), biff8 ? (short) 2 : (short) 1, kind, output.isSeekable() ? (int) (output.getPosition() + 4L) : 0, filePassword);
            startRecord((short) 47);
            recordPos += encryptionStream.copyHeader(buffer, recordPos);
            flushRecord();
            encrypted = true;
            book.readResults.openPassword = filePassword;
            book.readResults.encryption = kind;
        }
        // Outside the native types, biff8 writes records 225 (1200), 193 and 226, then every save
        // writes record 92 with the user name.
        if (!biff5) {
            if (biff8) {
                startRecord((short) 225);
                writeShort((short) 1200);
                flushRecord();
                startRecord((short) 193);
                writeByte((byte) 0);
                writeByte((byte) 0);
                flushRecord();
                startRecord((short) 226);
                flushRecord();
            }
            startRecord((short) 92);
            writeString(book.getGroup().getUserName());
            // The record is padded with spaces to offset 114, and two fixed bytes end it at 116, a
            // 112-byte body. For example, a 10-character name in biff8 ends at 4 + 2 + 1 + 10 = 17
            // before padding. A name that already passes 114 is padded only up to 116 and gets no
            // fixed bytes.
            if (recordPos <= 114) {
                while (recordPos < 114)
                    writeByte((byte) 32);
                writeByte((byte) 70);
                writeByte((byte) 49);
            } else {
                while (recordPos < 116)
                    writeByte((byte) 32);
            }
            flushRecord();
        }
        if (savePassword != null && savePassword.length() != 0) {
            // The stored hash is reused when it tests equal to savePassword. Otherwise the
            // password is converted to the UI code page (2 bytes per character of room), hashed,
            // and stored with the current user name. Without a save password the stored hash and
            // user are cleared, so later saves write no record 91.
            if (book.readResults.savePasswordHash == 0 || !book.readResults.testSavePassword(savePassword)) {
                Group uiGroup = book.getGroup();
                TextConverter converter = Locale.s_localeInfoFactory.getTextConverter(Locale.getCodePage(uiGroup.getUILocale()));
                BaseFormat passwordText = new BaseFormat(savePassword);
                byte passwordBytes[] = new byte[savePassword.length() * 2];
                int length = converter.fromUnicode(passwordBytes, passwordText, 0, passwordText.length);
                book.readResults.savePasswordHash = PasswordHash.hashPassword(passwordBytes, length, true);
                book.readResults.savePasswordUser = book.getGroup().getUserName();
            }
            startRecord((short) 91);
            writeShort((short) 0);
            writeShort(book.readResults.savePasswordHash);
            writeString(book.readResults.getSavePasswordUser());
            flushRecord();
        } else {
            book.readResults.savePasswordHash = 0;
            book.readResults.savePasswordUser = null;
        }
        if (!biff5) {
            startRecord((short) 66);
            // Record 66 holds 1200 in biff8, otherwise the code page from the constructor.
            writeShort(biff8 ? (short) 1200 : codePage);
            flushRecord();
            if (biff8) {
                startRecord((short) 353);
                writeShort((short) (compressed ? 1 : 0));
                flushRecord();
            } else if (compressed) {
                startRecord((short) 354);
                flushRecord();
            }
        }
        // Outside biff8 the book-level references are written here, then the defined names. biff8
        // writes its names later, after load, so in both cases the names come after the references
        // they use.
        CellWriter cellWriter = getWriter2();
        if (!biff8 && cellWriter != null) {
            cellWriter.readRecord(null, this);
            writeDefinedNames();
        }
        // Record 32495: words 0-4 start at zero and words 5-9 at all ones. Then bits of word 9 are
        // cleared for settings that are off, and bits of word 4 are set for settings that are on.
        if (biff5) {
            for (int i = 0; i < 10; i++)
                windowFlags[i] = (short) (i < 5 ? 0 : -1);

            if (!bookViewInfo.showEditBar)
                windowFlags[9] &= ~1;
            // Bits 1-3 of word 9 are masked by tabMode shifted left by 1. Only bits that are set
            // in the shifted tabMode survive in that field. The bits are the ones that
            // SheetRecordReader reads back from record 32495.
            windowFlags[9] &= 0xfffffff1 | (bookViewInfo.tabMode << 1);
            if (!bookViewInfo.allowDragDrop)
                windowFlags[9] &= ~0x10;
            if (!bookViewInfo.allowAutoFill)
                windowFlags[9] &= ~0x20;
            if (!bookViewInfo.moveAfterEnter)
                windowFlags[9] &= ~0x40;
            if (book.colWidthInTwips)
                windowFlags[4] |= 1;
            if (bookViewInfo.showCellTips)
                windowFlags[4] |= 2;
            if (bookViewInfo.showComments)
                windowFlags[4] |= 4;
            startRecord((short) 32495);
            writeShorts(windowFlags, 10);
            flushRecord();
        } else {
            startRecord((short) 25);
            writeShort((short) 0);
            flushRecord();
            startRecord((short) 19);
            writeShort((short) 0);
            flushRecord();
        }
        short windowOptions = 0;
        // The scroll bar bits are set if any sheet shows that bar. The book-wide window record
        // cannot store them per sheet.
        for (int sheetIndex = book.getSheetCount(); sheetIndex-- > 0; ) {
            SheetSettings sheetSettings = book.sheets[sheetIndex].viewSettings;
            if (sheetSettings.showVScrollBar)
                windowOptions |= 16;
            if (sheetSettings.showHScrollBar)
                windowOptions |= 8;
        }

        if (bookViewInfo.windowHidden)
            windowOptions |= 1;
        if (bookViewInfo.iconic)
            windowOptions |= 2;
        if (bookViewInfo.tabMode != 0)
            windowOptions |= 0x20;
        startRecord((short) 61);
        int width = ((Insets2) bookViewInfo).right - ((Insets2) bookViewInfo).left;
        int height = ((Insets2) bookViewInfo).bottom - ((Insets2) bookViewInfo).top;
        // A window with zero width or height is written as 7200 by 4320. left and top are still
        // written as stored.
        if (width == 0 || height == 0) {
            height = 4320;
            width = 7200;
        }
        writeShort((short) ((Insets2) bookViewInfo).left);
        writeShort((short) ((Insets2) bookViewInfo).top);
        writeShort((short) width);
        writeShort((short) height);
        writeShort(windowOptions);
        writeShort((short) bookViewInfo.activeTab);
        writeShort((short) bookViewInfo.firstTab);
        // the count of selected tabs; each sheet's own window record says whether it is one
        int selectedTabs = 0;
        for (int i = 0; i < bookViewInfo.selectedTabs.length; i++)
            if (bookViewInfo.selectedTabs[i])
                selectedTabs++;
        writeShort((short) selectedTabs);
        writeShort((short) bookViewInfo.tabRatio);
        flushRecord();
        if (!biff5) {
            startRecord((short) 34);
            writeShort((short) 0);
            flushRecord();
        }
        startRecord((short) 14);
        // The stored value is the inverse of precisionAsDisplayed: 0 when it is set, 1 when not.
        writeShort((short) (book.precisionAsDisplayed ? 0 : 1));
        flushRecord();
        // The font at index 4 is not written, so the font records skip that place. Flags: italic
        // 2, wrapped 8, underline 0x10, strikethrough 32. The weight goes through adjustCount with
        // 32767, so weights below 8 are written as 32767. The bold flag is written separately as
        // 700 or 400. Names are cut at 255 characters.
        for (int i = 0; i < book.getFontCount(); i++) {
            FontSpec fontSpec = book.getFontAt(i);
            if (i == 4)
                continue;
            short fontFlags = 0;
            if (fontSpec.italic)
                fontFlags |= 2;
            if (fontSpec.wrapped)
                fontFlags |= 8;
            if (fontSpec.underline)
                fontFlags |= 0x10;
            if (fontSpec.strikethrough)
                fontFlags |= 32;
            startRecord((short) 49);
            writeShort((short) fontSpec.size);
            writeShort(fontFlags);
            writeShort((short) adjustCount(fontSpec.weight, 32767));
            writeShort((short) (fontSpec.bold ? 700 : 400));
            writeShort((short) 0);
            writeByte((byte) (fontSpec.rotated ? 1 : 0));
            writeByte((byte) 0);
            writeByte((byte) 0);
            writeByte((byte) 0);
            writeByte((byte) encodeString(fontSpec.name, 255));
            writeStringBody();
            flushRecord();
        }

        ExtendedLocaleInfo extendedLocaleInfo = book.getGroup().getExtendedLocaleInfo();
        byte formatsToWrite[] = extendedLocaleInfo.m_valueFormatsToWrite;
        // The locale's listed formats are written first, then every format past the built-in
        // count. For example, with 50 built-in formats and 53 in the book, indexes 50 to 52 are
        // written. Formats marked written are skipped in both loops.
        for (int i = 0; i < formatsToWrite.length; i++) {
            FormatOptions formatOptions = book.getValueFormatAt(formatsToWrite[i]);
            if (!formatOptions.written) {
                formatOptions.formatTo(book.getGroup(), basicLocaleInfo, textBuffer);
                startRecord((short) 1054);
                writeShort((short) formatsToWrite[i]);
                writeUnicodeString(textBuffer);
                flushRecord();
            }
        }

        int formatCount = book.getValueFormatCount();
        for (int index = extendedLocaleInfo.m_valueFormats.length; index < formatCount; index++) {
            FormatOptions formatOptions = book.getValueFormatAt(index);
            if (!formatOptions.written) {
                formatOptions.formatTo(book.getGroup(), basicLocaleInfo, textBuffer);
                startRecord((short) 1054);
                writeShort((short) index);
                writeUnicodeString(textBuffer);
                flushRecord();
            }
        }

        int styleCount = ((ObjArray) book.cellFormats).count;
        // Record 224 has 8 words in biff8 and 6 otherwise, filled from the start of windowFlags.
        // The unused words are cleared at the start of each format.
        int shortCount = biff8 ? 8 : 6;
        for (int i = 0; i < styleCount; i++) {
            CellStyle cellStyle = book.cellFormats.formats[i];
            for (int j = 0; j < shortCount; j++)
                windowFlags[j] = 0;

            if (cellStyle.locked)
                windowFlags[0] |= 1;
            if (cellStyle.hidden)
                windowFlags[0] |= 2;
            if (cellStyle.styleXf)
                windowFlags[0] |= 4;
            if (cellStyle.quotePrefix)
                windowFlags[0] |= 8;
            // A format with no parent style stores 4095 in its parent field.
            windowFlags[0] |= (cellStyle.parent != null ? cellStyle.parent.getIndex() : 4095) << 4;
            windowFlags[1] = cellStyle.hAlign;
            if (cellStyle.wordWrap)
                windowFlags[1] |= 8;
            windowFlags[1] |= cellStyle.vAlign << 4;
            int rotation = cellStyle.rotation;
            // In biff8, 91 becomes 255, a negative angle r becomes 90 - r (-45 gives 135), and 0
            // to 90 are kept. Older saves store only 2 for -90, 3 for 90 and 0 for any other
            // angle.
            if (biff8) {
                if (rotation == 91)
                    rotation = 255;
                else if (rotation < 0)
                    rotation = 90 - rotation;
            } else {
                rotation = rotation != -90 ? ((rotation != 90) ? 0 : 3) : 2;
            }
            windowFlags[1] |= rotation << 8;
            // The apply flags take bits 10-15 of word 2 in biff8 and of word 1 otherwise. In word
            // 1 they sit above the two rotation bits at 8-9.
            int borderWord = biff8 ? 2 : 1;
            if (cellStyle.applyValueFormat)
                windowFlags[borderWord] |= 0x400;
            if (cellStyle.applyFont)
                windowFlags[borderWord] |= 0x800;
            if (cellStyle.applyAlignment)
                windowFlags[borderWord] |= 0x1000;
            if (cellStyle.applyBorder)
                windowFlags[borderWord] |= 0x2000;
            if (cellStyle.applyPattern)
                windowFlags[borderWord] |= 0x4000;
            if (cellStyle.applyProtection)
                windowFlags[borderWord] |= 0x8000;
            // These are the fallbacks adjustCount uses for pattern colors below 8. They are
            // swapped when not biff5 and the fill pattern is 0 or in the range 2 to 49.
            int startDefault = 65;
            int endDefault = 64;
            if (!biff5) {
                if (cellStyle.pattern != 0) {
                    int pattern = cellStyle.pattern;
                    if (pattern >= 2 && pattern <= 49) {
                        startDefault = 64;
                        endDefault = 65;
                    }
                } else {
                    startDefault = 64;
                    endDefault = 65;
                }
            }
            int alignStart = cellStyle.patternFG;
            int alignEnd = cellStyle.patternBG;
            // The pattern colors are swapped for fill patterns 2 to 49, except in biff8 files of
            // version 13, as SheetRecordReader swaps them back.
            if (!biff8 || version != 13) {
                int pattern = cellStyle.pattern;
                if (pattern >= 2 && pattern <= 49) {
                    int swap = alignStart;
                    alignStart = alignEnd;
                    alignEnd = swap;
                }
            }
            BorderSet borderSpec = cellStyle.borders;
            // biff8 layout. Word 2 gets the orientation in bits 6-7. Word 3 gets the four border
            // styles, 4 bits each. Word 4 gets the left and right colors, 7 bits each, plus the
            // diagonal bits 14 and 15. Words 5 and 6 split a 32-bit value: top color, bottom color
            // << 7, diagonal color << 14, diagonal style << 21, pattern << 26. Word 7 gets the two
            // pattern colors. For example, left 1, right 2, top 0, bottom 5 give word 3 = 1 | 32 |
            // 20480 = 20513.
            if (biff8) {
                windowFlags[2] |= (short) ((cellStyle.orientation << 6) & 192);
                windowFlags[3] = (short) (borderSpec.left | (borderSpec.right << 4) | (borderSpec.top << 8) | (borderSpec.bottom << 12));
                windowFlags[4] = (short) (computeFlagBits(borderSpec.left, (short) borderSpec.leftColor) | (computeFlagBits(borderSpec.right, (short) borderSpec.rightColor) << 7) | (borderSpec.diagDown ? 16384 : 0)
                        | (borderSpec.diagUp ? 32768 : 0));
                int borderBits = computeFlagBits(borderSpec.top, (short) borderSpec.topColor) | (computeFlagBits(borderSpec.bottom, (short) borderSpec.bottomColor) << 7) | (computeFlagBits(borderSpec.diagStyle, (short) borderSpec.diagColor) << 14)
                        | (borderSpec.diagStyle << 21) | (cellStyle.pattern << 26);
                windowFlags[5] = (short) borderBits;
                windowFlags[6] = (short) (borderBits >>> 16);
                windowFlags[7] = (short) (adjustCount(alignStart, startDefault) | (adjustCount(alignEnd, endDefault) << 7));
            } else {
                // Older layout. Orientation 1 sets bit 7 of word 1, and orientation 2 sets bit 15
                // of word 2. The pattern colors go into word 2, and the pattern, border styles and
                // border colors fill words 3 to 5.
                switch (cellStyle.orientation) {
                    case 1:
                        windowFlags[1] |= 0x80;
                        break;

                    case 2:
                        windowFlags[2] |= 0x8000;
                        break;
                    default:
                        break;
                }
                windowFlags[2] |= adjustCount(alignStart, startDefault);
                windowFlags[2] |= adjustCount(alignEnd, endDefault) << 7;
                windowFlags[3] = (short) (cellStyle.pattern | (borderSpec.bottom << 6) | (computeFlagBits(borderSpec.bottom, (short) borderSpec.bottomColor) << 9));
                windowFlags[4] = (short) (borderSpec.top | (borderSpec.left << 3) | (borderSpec.right << 6) | (computeFlagBits(borderSpec.top, (short) borderSpec.topColor) << 9));
                windowFlags[5] = (short) (computeFlagBits(borderSpec.left, (short) borderSpec.leftColor) | (computeFlagBits(borderSpec.right, (short) borderSpec.rightColor) << 7));
            }
            startRecord((short) 224);
            writeShort((short) cellStyle.font.getIndex());
            // The number format is stored as its place in book.valueFormats. The native types add
            // the validation rule index (0 when none) and the format's flags.
            writeShort((short) book.valueFormats.indexOf(cellStyle.numberFormat));
            writeShorts(windowFlags, shortCount);
            if (biff5) {
                writeShort((short) (cellStyle.validation != null ? cellStyle.validation.getIndex() : 0));
                writeShort((short) cellStyle.flags);
            }
            flushRecord();
        }

        if (!biff5) {
            // Six records 659 with fixed pairs of words. They are written outside the native types
            // only.
            startRecord((short) 659);
            writeShort((short) -32752);
            writeShort((short) -253);
            flushRecord();
            startRecord((short) 659);
            writeShort((short) -32751);
            writeShort((short) -250);
            flushRecord();
            startRecord((short) 659);
            writeShort((short) -32750);
            writeShort((short) -252);
            flushRecord();
            startRecord((short) 659);
            writeShort((short) -32749);
            writeShort((short) -249);
            flushRecord();
            startRecord((short) 659);
            writeShort((short) -32768);
            writeShort((short) -256);
            flushRecord();
            startRecord((short) 659);
            writeShort((short) -32748);
            writeShort((short) -251);
            flushRecord();
        }
        Palette colorPalette = book.getPalette();
        // Only a changed palette is written: 56 entries for colors 8 to 63, each as red, green,
        // blue and a zero byte from the 0xRRGGBB value. For example, 0x336699 goes out as 0x33,
        // 0x66, 0x99, 0.
        if (!colorPalette.isDefault()) {
            startRecord((short) 146);
            writeShort((short) 56);
            for (int i = 8; i <= 63; i++) {
                int color = colorPalette.getColor(i);
                writeByte((byte) (color >> 16 & 0xff));
                writeByte((byte) (color >> 8 & 0xff));
                writeByte((byte) (color & 0xff));
                writeByte((byte) 0);
            }

            flushRecord();
        }
        for (int i = 0; i < book.getSheetCount(); i++) {
            SheetImpl sheet = book.sheets[i];
            // When not compact, the record's position is saved in pendingCount, and a zero int is
            // reserved for the sheet's stream offset, which is patched once the sheet blocks are
            // written.
            if (!compact)
                sheet.pendingCount = getStreamPosition();
            startRecord((short) 133);
            if (!compact)
                writeInt(0);
            writeByte((byte) sheet.m_hiddenState);
            int sheetType = 0;
            // Sheet type 1 is stored as 2 only for versions 4, 11 and 13. In other versions it is
            // noted as overflow and stored as 0, and its block later goes through writeSheet
            // instead of writeDrawingObjects. Type 2 is stored as 1.
            switch (sheet.sheetType) {
                case 1:
                    if (version != 4 && version != 11 && version != 13) {
                        noteOverflow();
                        break;
                    }
                    sheetType = 2;
                    break;

                case 2:
                    sheetType = 1;
                    break;

                default:
                    break;
            }
            writeByte((byte) sheetType);
            writeByte((byte) encodeString(sheet.name, 255));
            writeStringBody();
            flushRecord();
        }

        if (biff8 && !biff5)
            stringTable = new Hashtable();
        StringEntry firstEntry = null;
        StringEntry lastEntry = null;
        // Record 140 holds the UI and format locale country codes, then the formulas and names are
        // written.
        if (biff8) {
            startRecord((short) 140);
            writeShort((short) Locale.getCountryCode(book.getGroup().getUILocale()));
            writeShort((short) Locale.getCountryCode(book.getGroup().getFormatLocale()));
            flushRecord();
            if (cellWriter != null) {
                // load numbers the formulas and writes the book links; save then writes the
                // formula table that cells refer to by those numbers.
                getWriter2().load(this);
                if (unicode)
                    getWriter2().save(this);
            }
            writeDefinedNames();
            if (!biff5) {
                // Record 449 with fixed words, then the shared string table. Every string cell in
                // range is counted, and each distinct text gets the next index in first-seen
                // order. Cells past maxRow or maxCol are noted and skipped, as writeSheet does, so
                // the table holds only texts the sheets will refer to.
                startRecord((short) 449);
                writeShort((short) 449);
                writeShort((short) 0);
                writeShort((short) -29356);
                writeShort((short) 1);
                flushRecord();
                stringTable.clear();
                int totalStrings = 0;
                for (int i = 0; i < book.getSheetCount(); i++) {
                    SheetImpl sheet = book.sheets[i];
                    for (int row = 0; row < ((ObjArray) sheet).count; row++) {
                        CellRow cellRow = row < ((ObjArray) sheet).count ? sheet.rows[row] : null;
                        if (cellRow == null)
                            continue;
                        int col = cellRow.getFirstIndex();
                        int lastCol = cellRow.count - 1;
                        if (col == -1)
                            continue;
                        for (; col <= lastCol; col++) {
                            Cell cell = col < cellRow.count ? cellRow.cells[col] : null;
                            if (row > maxRow || col > maxCol) {
                                noteOverflow();
                                continue;
                            }
                            // Flag 0x2000 marks a formula cell, whose string result goes in record
                            // 519 rather than the table.
                            if (cell != null && (cell.flags & 0x2000) == 0 && ((CellValue) cell).type == 2) {
                                totalStrings++;
                                if (stringTable.get(((CellValue) cell).text) == null) {
                                    StringEntry entry = new StringEntry();
                                    entry.text = ((CellValue) cell).text;
                                    entry.next = null;
                                    if (lastEntry == null) {
                                        entry.index = 0;
                                        lastEntry = entry;
                                        firstEntry = entry;
                                    } else {
                                        entry.index = lastEntry.index + 1;
                                        lastEntry.next = entry;
                                        lastEntry = entry;
                                    }
                                    stringTable.put(((CellValue) cell).text, entry);
                                }
                            }
                        }

                    }

                }

                int uniqueCount = lastEntry == null ? 0 : lastEntry.index + 1;
                // The table index splits the strings into at most 127 buckets of at least 8. For
                // example, 100 strings give 7 buckets, then 15 per bucket, then 7 buckets. 5
                // strings give 1 bucket of 8. 10000 strings hit the cap of 127, giving 79 per
                // bucket and 127 buckets. With no strings, 1 bucket of 8 remains.
                int bucketCount = uniqueCount == 0 ? 1 : (uniqueCount + 14) / 15;
                if (bucketCount > 127)
                    bucketCount = 127;
                int perBucket = (uniqueCount + bucketCount - 1) / bucketCount;
                if (perBucket < 8)
                    perBucket = 8;
                if (uniqueCount != 0)
                    bucketCount = (uniqueCount + perBucket - 1) / perBucket;
                int streamPositions[] = new int[bucketCount];
                int recordOffsets[] = new int[bucketCount];
                startRecord((short) 252);
                writeInt(totalStrings);
                writeInt(uniqueCount);
                StringEntry entry = firstEntry;
                // The first bucket is filled before the loop so that it has a value even when
                // there are no strings.
                streamPositions[0] = getStreamPosition() + recordPos;
                recordOffsets[0] = recordPos;
                for (; entry != null; entry = entry.next) {
                    // The first string of each bucket records its absolute stream position and its
                    // offset within the current record. After a split, the offset counts from the
                    // start of the continuation record.
                    if (entry.index % perBucket == 0) {
                        int bucket = entry.index / perBucket;
                        streamPositions[bucket] = getStreamPosition() + recordPos;
                        recordOffsets[bucket] = recordPos;
                    }
                    BaseFormat text = entry.text;
                    // The worst case assumes two bytes per character, plus 3 for the length and
                    // flag, plus 2 and 4 per font run. For example, 10 characters with no runs
                    // need 23 bytes. When fewer are free, a continuation record is started first.
                    int needed = text.length * 2 + 3;
                    FontRuns fontRuns = text.getRuns();
                    if (fontRuns != null && fontRuns.getCount() != 0)
                        needed += 2 + fontRuns.getCount() * 4;
                    // keep a string header and its first characters in the same record
                    if (bufferLimit - recordPos < needed)
                        startContinue();
                    writeShort((short) encodeText(entry.text));
                    writeStringBody();
                }
                flushRecord();
                startRecord((short) 255);
                // Record 255 holds the bucket size, then per bucket a 32-bit stream position, a
                // 16-bit offset and a zero word.
                writeShort((short) perBucket);
                for (int i = 0; i < bucketCount; i++) {
                    writeInt(streamPositions[i]);
                    writeShort((short) recordOffsets[i]);
                    writeShort((short) 0);
                }

                flushRecord();
            }
        }
        // The validation rules (book.styles), each a text and a formula, in the order of the
        // indexes that the cell formats above refer to. Only the native format keeps them.
        int nameEntryCount = book.getStyleCount();
        for (int i = 0; i < nameEntryCount; i++) {
            CellFormula nameEntry = book.getStyleAt(i);
            // In the native types each rule writes record 32504 (text and formula) when f1Version
            // is 1793 or 1552, not when it is 0. Then record 32493 follows with the text length,
            // the formula index or length, the characters, a zero byte and, outside unicode, the
            // formula bytes.
            if (biff5) {
                // The first of these records is written only for f1Version 1552 and above, except
                // 1792.
                if (f1Version >= 1552 && f1Version != 1792) {
                    startRecord((short) 32504);
                    writeString(nameEntry.text);
                    if (unicode)
                        writeFormulaIndex(nameEntry.formula);
                    else {
                        writeShort((short) writeFormula(nameEntry.formula, 0, 0, 0));
                        writeMaxIndex();
                    }
                    flushRecord();
                }
                short nameLength = (short) (nameEntry.text != null ? nameEntry.text.length() : 0);
                startRecord((short) 32493);
                writeShort(nameLength);
                if (unicode)
                    writeFormulaIndex(nameEntry.formula);
                else
                    writeShort((short) writeFormula(nameEntry.formula, 0, 0, 0));
                // Each character is put straight into the buffer as its low eight bits, one byte
                // per character.
                for (int j = 0; j < nameLength; j++)
                    buffer[recordPos++] = (byte) nameEntry.text.charAt(j);

                writeByte((byte) 0);
                if (!unicode)
                    writeMaxIndex();
                flushRecord();
            } else if (nameEntry.formula != null)
                noteOverflow();
        }

        // Data sources are written only in unicode saves. Otherwise, if the book has any, that is
        // noted as overflow.
        if (unicode)
            writeDataSources();
        else if (book.getDataSourceCollection().get() != null)
            noteOverflow();
        // An empty record 10 ends the book-wide block, and another ends each sheet block below.
        startRecord((short) 10);
        flushRecord();
        for (int i = 0; i < book.getSheetCount(); i++) {
            SheetImpl sheet = book.sheets[i];
            // When not compact, the sheet's start offset is kept so that the patch loop below can
            // write it into the sheet's record 133.
            if (!compact)
                sheet.streamOffset = getStreamPosition();
            // The sheet header's type word is 16 for a normal sheet, 32 for a sheet type 1 the
            // version supports (its body comes from writeDrawingObjects), and 64 for sheet type 2.
            int sheetType = 16;
            switch (sheet.sheetType) {
                case 1:
                    if (version != 4 && version != 11 && version != 13) {
                        noteOverflow();
                        break;
                    }
                    sheetType = 32;
                    break;

                case 2:
                    sheetType = 64;
                    break;

                default:
                    break;
            }
            startRecord((short) 2057);
            if (biff8) {
                writeShort((short) 1536);
                writeShort((short) sheetType);
                if (!compact) {
                    writeInt(130881606);
                    writeInt(1);
                }
                writeInt(518);
            } else {
                writeShort((short) 1280);
                writeShort((short) sheetType);
                if (!compact)
                    writeInt(130615660);
            }
            flushRecord();
            if (sheetType == 32)
                writeDrawingObjects(sheet);
            else
                writeSheet(sheet, fileVersion, compact);
            startRecord((short) 10);
            flushRecord();
        }

        if (!compact) {
            // patch each sheet's stream position into its BOUNDSHEET record
            for (int i = 0; i < book.getSheetCount(); i++) {
                SheetImpl sheet = book.sheets[i];
                // Each patch seeks to the int just after the 4-byte header of the sheet's record
                // 133. It builds the 4 bytes in buffer at offset 0 and writes them straight to
                // output, outside flushRecord. recordPos is reset so no later flush resends them.
                // The position is not restored, since nothing else is written after this loop when
                // not compact.
                output.seek(sheet.pendingCount + 4);
                recordPos = 0;
                writeInt(sheet.streamOffset);
                output.write(buffer, 0, 4);
                recordPos = 0;
            }

        }
        // finish makes the deflater write out everything it still holds; the loop drains it until
        // finished.
        if (deflater != null) {
            deflater.finish();
            do {
                if (deflater.finished())
                    break;
                int count = deflater.deflate(deflateBuffer);
                if (count > 0)
                    output.write(deflateBuffer, 0, count);
            } while (true);
        }
        for (int i = 0; i < book.getSheetCount(); i++)
            book.sheets[i].refreshHyperlinks();

    }

    /**
     * Writes the bytes from the last writeFormula, or nothing when pendingSize is 0. It must be
     * called before the next writeFormula, which replaces them.
     */
    public void writeMaxIndex() throws Exception {
        if (pendingSize > 0) {
            writeBytes(recordBuffer, 0, pendingSize);
        }
    }

    public void writeFormulaIndex(Formula formula) throws Exception {
        // A null formula is written as index -1.
        writeInt(formula != null ? formula.getIndex() : -1);
    }

    /**
     * A list with no breaks writes no record. Each break is a 16-bit position. Versions 11 and 12
     * add a zero and limit after each, so row breaks carry maxCol and column breaks maxRow. For
     * example, 2 breaks in version 11 make a 14-byte body.
     */
    void writePageBreaks(PageBreaks pageBreaks, short type, int limit) throws Exception {
        int count = pageBreaks.count;
        if (count == 0) {
            return;
        } else {
            startRecord(type);
            writeShort((short) count);
            for (int k = 0; k < count; k++) {
                writeShort((short) pageBreaks.breaks[k]);
                if (version == 11 || version == 12) {
                    writeShort((short) 0);
                    writeShort((short) limit);
                }
            }

            flushRecord();
            return;
        }
    }

    /**
     * unicode saves write the row unclamped as an int. Otherwise a row past maxRow is cut to
     * maxRow. 0x3fffffff is cut silently, other values are noted.
     */
    void writeMaxRow(int i) throws Exception {
        if (unicode) {
            writeInt(i);
            return;
        }
        if (i > maxRow) {
            if (i != 0x3fffffff)
                noteOverflow();
            i = maxRow;
        }
        writeShort((short) i);
    }

    /**
     * Writes one sheet's block: calculation and print settings, protection, dimensions, the view
     * records of the native types, row and column texts, column and row records, cells, graphic
     * objects, window, panes, selection, zoom, column bitmap, default width, recalc ranges,
     * conditional formats, data ranges and filters. Each part has a unicode layout and an older
     * one, chosen by the same flags.
     */
    void writeSheet(SheetImpl sheet, int fileVersion, boolean compact) throws Exception {
        SheetSettings2 printSettings = sheet.printSettings;
        SheetSettings viewInfo = sheet.viewSettings;
        // Records 13, 12, 17, 16 and 95 hold what SheetRecordReader reads back as the calculation
        // mode, iteration count, iteration, maximum change and recalc before save.
        startRecord((short) 13);
        // Bit 1 (recalcExceptTables) is stored only in the native format.
        writeShort((short) ((book.autoRecalc ? 1 : 0) | (nativeFormat && book.recalcExceptTables ? 2 : 0)));
        flushRecord();
        startRecord((short) 12);
        writeShort((short) book.iterationMax);
        flushRecord();
        if (!biff5) {
            startRecord((short) 15);
            writeShort((short) 1);
            flushRecord();
        }
        startRecord((short) 17);
        writeShort((short) (book.iterationEnabled ? 1 : 0));
        flushRecord();
        startRecord((short) 16);
        writeDouble(book.iterationMaxChange);
        flushRecord();
        startRecord((short) 95);
        writeShort((short) (book.recalcBeforeSave ? 1 : 0));
        flushRecord();
        startRecord((short) 42);
        writeShort((short) (printSettings.printHeaders ? 1 : 0));
        flushRecord();
        startRecord((short) 43);
        writeShort((short) (printSettings.printGridlines ? 1 : 0));
        flushRecord();
        // Outside unicode, record 128 holds the outline gutters. A maxLevel of 2 is written as 3
        // levels with a gutter of 4 + 3 * 13 = 43; no levels gives 0 for both.
        if (!unicode) {
            startRecord((short) 128);
            short rowGutter = 0;
            short colGutter = 0;
            short rowLevels = (short) sheet.m_rowInfo.maxLevel;
            short colLevels = (short) sheet.m_colInfo.maxLevel;
            if (rowLevels > 0) {
                rowLevels++;
                rowGutter = (short) (4 + rowLevels * 13);
            }
            if (colLevels > 0) {
                colLevels++;
                colGutter = (short) (4 + colLevels * 13);
            }
            writeShort(rowGutter);
            writeShort(colGutter);
            writeShort(rowLevels);
            writeShort(colLevels);
            flushRecord();
        }
        ColumnTable rowTable = sheet.m_rowInfo;
        int defaultSize = rowTable.getDefaultSize();
        boolean defaultAutoSize = rowTable.autoSize;
        // The comparison is strict, so among blocks of equal span the first wins. If no block
        // spans more than one row, the table's own default is kept.
        if (!unicode) {
            // the widest block of rows sets the default row height
            int widest = 0;
            for (ColumnBlock block = rowTable.head; block != null; block = block.next) {
                int span = block.last - block.first;
                if (span > widest) {
                    widest = span;
                    defaultSize = block.size;
                    defaultAutoSize = block.autoSize;
                }
            }

        }
        startRecord((short) 549);
        // 0 when rows size automatically, 1 for a fixed default height.
        writeShort((short) (defaultAutoSize ? 0 : 1));
        writeShort((short) defaultSize);
        flushRecord();
        if (!biff8) {
            startRecord((short) 140);
            writeShort((short) 1);
            writeShort((short) 1);
            flushRecord();
        }
        startRecord((short) 129);
        // 1025 plus 256 for fit to page. Summary rows and columns placed last add 0x40 and 0x80,
        // and Lotus evaluation adds 0x4000. For example, fit to page with summary rows last gives
        // 1345.
        int sheetOptions = printSettings.fitToPage ? 1281 : 1025;
        if (!sheet.m_rowInfo.summaryFirst)
            sheetOptions |= 0x40;
        if (!sheet.m_colInfo.summaryFirst)
            sheetOptions |= 0x80;
        if (sheet.lotusEvaluation)
            sheetOptions |= 0x4000;
        writeShort((short) sheetOptions);
        flushRecord();
        writePageBreaks(printSettings.rowBreaks, (short) 27, maxCol);
        writePageBreaks(printSettings.colBreaks, (short) 26, maxRow);
        startRecord((short) 20);
        // A missing or empty header or footer still writes its record, with an empty body.
        if (printSettings.header != null && printSettings.header.length() > 0)
            writeString(printSettings.header);
        flushRecord();
        startRecord((short) 21);
        if (printSettings.footer != null && printSettings.footer.length() > 0)
            writeString(printSettings.footer);
        flushRecord();
        startRecord((short) 131);
        writeShort((short) (printSettings.centerHorizontally ? 1 : 0));
        flushRecord();
        startRecord((short) 132);
        writeShort((short) (printSettings.centerVertically ? 1 : 0));
        flushRecord();
        startRecord((short) 38);
        writeDouble(printSettings.marginLeft);
        flushRecord();
        startRecord((short) 39);
        writeDouble(printSettings.marginRight);
        flushRecord();
        startRecord((short) 40);
        writeDouble(printSettings.marginTop);
        flushRecord();
        startRecord((short) 41);
        writeDouble(printSettings.marginBottom);
        flushRecord();
        // Portrait (landscape off) sets bit 1, and a page number not chosen automatically sets
        // 0x80.
        short setupFlags = 0;
        if (printSettings.acrossThenDown)
            setupFlags |= 1;
        if (!printSettings.landscape)
            setupFlags |= 2;
        if (printSettings.usePrinterDefaults)
            setupFlags |= 4;
        if (printSettings.blackAndWhite)
            setupFlags |= 8;
        if (!printSettings.autoFirstPage)
            setupFlags |= 0x80;
        startRecord((short) 161);
        writeShort(printSettings.paperSize);
        writeShort(printSettings.zoomPercent);
        writeShort(printSettings.startPageNumber);
        writeShort((short) printSettings.pagesWide);
        writeShort((short) printSettings.pagesTall);
        writeShort(setupFlags);
        writeShort(printSettings.horizontalDpi);
        writeShort(printSettings.verticalDpi);
        writeDouble(printSettings.headerMargin);
        writeDouble(printSettings.footerMargin);
        writeShort((short) printSettings.copies);
        flushRecord();
        if (!biff5) {
            startRecord((short) 18);
            writeShort((short) (sheet.m_enableProtection ? 1 : 0));
            flushRecord();
        }
        // Record 18 is written only outside the native types. Record 19 with the protection
        // password is always written outside them, and in them only when the password is set.
        if (!biff5 || sheet.m_protectionPassword != 0) {
            startRecord((short) 19);
            writeShort(sheet.m_protectionPassword);
            flushRecord();
        }
        if (!biff8 && getWriter2() != null)
            getWriter2().readRecord(sheet, this);
        if (!biff5) {
            startRecord((short) 85);
            writeShort((short) 8);
            flushRecord();
        }
        Bounds bounds = new Bounds();
        // The record stores the first row and column and one past the last. For example, data in
        // rows 0-9 and columns 0-3 gives 0, 10, 0, 4. Bounds past maxRow or maxCol are cut and
        // noted. biff8 writes the rows as ints.
        sheet.extendRangeToData(bounds);
        if (bounds.firstRow == -1) {
            bounds.setRow2(0);
            bounds.setCol1(0);
        }
        startRecord((short) 512);
        if (bounds.lastRow > maxRow) {
            noteOverflow();
            bounds.setRow2(maxRow);
        }
        if (bounds.lastCol > maxCol) {
            noteOverflow();
            bounds.setCol2(maxCol);
        }
        if (biff8) {
            writeInt(bounds.firstRow);
            writeInt(bounds.lastRow + 1);
        } else {
            writeShort((short) bounds.firstRow);
            writeShort((short) (bounds.lastRow + 1));
        }
        writeShort((short) bounds.firstCol);
        writeShort((short) (bounds.lastCol + 1));
        writeShort((short) 0);
        flushRecord();
        // These bits are the ones SheetRecordReader reads back from record 32503.
        short scrollModes = (short) ((viewInfo.showSelections & 7) | (viewInfo.showHScrollBar ? 1 : 0) << 3 | (viewInfo.showVScrollBar ? 1 : 0) << 6);
        short viewOptions = (short) ((viewInfo.showSheetTabs ? 1 : 0) | (viewInfo.allowArrows ? 1 : 0) << 1 | (viewInfo.allowSelections ? 1 : 0) << 2 | (viewInfo.allowResize ? 1 : 0) << 3
                | (viewInfo.allowFillRange ? 1 : 0) << 4 | (viewInfo.allowMoveRange ? 1 : 0) << 5 | (viewInfo.showRowHeaders ? 1 : 0) << 6 | (viewInfo.showColumnHeaders ? 1 : 0) << 7
                | (printSettings.printHeaders ? 3 : 0) << 8 | (viewInfo.showTypeMarkers ? 1 : 0) << 10 | (viewInfo.allowEditHeaders ? 1 : 0) << 11
                | (viewInfo.allowDelete ? 1 : 0) << 12 | (sheet.m_enableProtection ? 1 : 0) << 13 | (viewInfo.allowTabs ? 1 : 0) << 14 | (viewInfo.allowEnterKey ? 1 : 0) << 15);
        // Record 32503 holds the palette colors at the rowIncrement and columnIncrement indexes,
        // then the largest column and row. The sentinels 32767 and 1073741823 are replaced by this
        // format's maxCol and maxRow.
        if (biff5) {
            startRecord((short) 32503);
            writeShort(scrollModes);
            writeShort(viewOptions);
            Palette colorPalette = book.getPalette();
            writeInt(colorPalette.getColor(viewInfo.rowIncrement));
            writeInt(colorPalette.getColor(viewInfo.columnIncrement));
            writeMaxColumn(viewInfo.maxCol == 32767 ? maxCol : viewInfo.maxCol);
            writeMaxRow(viewInfo.maxRow == 1073741823 ? maxRow : viewInfo.maxRow);
            if (unicode) {
                writeMaxColumn(viewInfo.frozenCol);
                writeInt(viewInfo.frozenColCount);
                writeMaxRow(viewInfo.frozenRow);
                writeInt(viewInfo.frozenRowCount);
            } else {
                // Outside unicode the frozen area is clamped by its first and last cell. For
                // example, frozenCol 250 with 10 columns gives first 250 and last 255, so 6
                // columns with the overflow noted.
                int firstCol = clampToByte(viewInfo.frozenCol);
                int colCount = viewInfo.frozenColCount;
                if (colCount > 0)
                    colCount = clampToByte(viewInfo.frozenCol + viewInfo.frozenColCount - 1) - firstCol + 1;
                writeShort((short) firstCol);
                writeShort((short) colCount);
                int firstRow = clampToShort14(viewInfo.frozenRow);
                int rowCount = viewInfo.frozenRowCount;
                if (rowCount > 0)
                    rowCount = clampToShort14(viewInfo.frozenRow + viewInfo.frozenRowCount - 1) - firstRow + 1;
                writeShort((short) firstRow);
                writeShort((short) rowCount);
            }
            flushRecord();
            startRecord((short) 32498);
            writeMaxColumn(viewInfo.activeColumn);
            writeMaxRow(viewInfo.activeRow);
            writeShort((short) 0);
            writeShort((short) 0);
            writeShort((short) 0);
            writeShort((short) 0);
            // adjustCount with 1 and 2 never substitutes, since it does so only when its second
            // value exceeds 63, so both increments are written as stored.
            writeShort((short) (0x8000 | (adjustCount(viewInfo.rowIncrement, 1) << 8) | adjustCount(viewInfo.columnIncrement, 2)));
            // 0xfff8 keeps the top 13 bits set; the low 3 bits hold the enter, edit bar and
            // in-cell editing settings.
            writeShort((short) (0xfff8 | (viewInfo.enterMovesDown ? 1 : 0) | (viewInfo.showEditBar ? 1 : 0) << 1 | (viewInfo.allowInCellEditing ? 1 : 0) << 2));
            flushRecord();
            startRecord((short) 32502);
            // In the order that SheetRecordReader reads record 32502: row, column and corner
            // heading styles (0x8000 for none), then the two heading sizes.
            writeShort((short) (sheet.m_rowFormat != null ? sheet.m_rowFormat.getIndex() : 0x8000));
            writeShort((short) (sheet.m_colFormat != null ? sheet.m_colFormat.getIndex() : 0x8000));
            writeShort((short) (sheet.m_defaultFormat != null ? sheet.m_defaultFormat.getIndex() : 0x8000));
            writeShort((short) sheet.getHeaderHeight());
            writeShort((short) sheet.getHeaderWidth());
            flushRecord();
        }
        // Only the native types store the top-left text; others note it as overflow.
        String topLeftText = sheet.getTopLeftText();
        if (topLeftText != null) {
            if (biff5) {
                startRecord((short) 32501);
                writeString(topLeftText);
                flushRecord();
            } else {
                noteOverflow();
            }
        }
        // Row texts are written from the last row down. A text on a row past maxRow, or in a save
        // that is not a native type, is noted as overflow.
        int row = sheet.m_rowText.size();
        while (row-- > 0) {
            String rowText = sheet.getRowText(row);
            if (rowText != null) {
                if (biff5 && row <= maxRow) {
                    startRecord((short) 32500);
                    writeMaxRow(row);
                    writeString(rowText);
                    flushRecord();
                    continue;
                }
                noteOverflow();
            }
        }
        int col = sheet.m_colText.size();
        while (col-- > 0) {
            String colText = sheet.getColText(col);
            if (colText != null) {
                if (biff5 && col <= maxCol) {
                    startRecord((short) 32499);
                    writeMaxColumn(col);
                    writeString(colText);
                    flushRecord();
                    continue;
                }
                noteOverflow();
            }
        }
        col = 0;
        // col tracks the first column of each block, since a block holds only its last. Record 125
        // is written for a block that is not default, has a format other than the book default, or
        // has options: outline level << 8, 1 when hidden or zero width, 0x1000 when collapsed. For
        // example, level 2 hidden gives 513.
        for (ColumnBlock block = sheet.m_colInfo.head; block != null; block = block.next) {
            short colOptions = (short) (block.level << 8);
            int width = block.size;
            if (block.hidden || block.size == 0)
                colOptions |= 1;
            if (block.collapsed)
                colOptions |= 0x1000;
            if (!block.isDefault || block.format != book.getDefaultFormat() || colOptions != 0) {
                // Widths stored in twips are converted for formats other than the native types,
                // which keep them in twips.
                if (book.colWidthInTwips && !biff5)
                    width = new AxisMetrics(sheet, sheet.viewSettings, sheet.viewSettings, false, book.getTextLayout()).convertLength(width, false);
                if (col <= maxCol) {
                    startRecord((short) 125);
                    writeMaxColumn(col);
                    writeMaxColumn(block.last);
                    writeShort((short) width);
                    writeShort((short) block.format.getIndex());
                    writeShort(colOptions);
                    writeShort((short) 0);
                    flushRecord();
                } else {
                    noteOverflow();
                }
            }
            col = block.last + 1;
        }

        row = 0;
        if (!unicode) {
            // Outside unicode, rows up to the sheet's row count get one record 520 each when they
            // have cells, a height other than the default, or options. The record holds first
            // column, last column + 1 (both clamped to 255), height, options with 0x100 set, and
            // the format.
            for (; row < ((ObjArray) sheet).count; row++) {
                ColumnBlock block = rowTable.getBlock(row);
                short rowOptions = (short) block.level;
                short xfIndex = (short) book.getDefaultFormat().getIndex();
                if (block.collapsed)
                    rowOptions |= 0x10;
                if (block.hidden || block.size == 0)
                    rowOptions |= 0x20;
                if (block.format != book.getDefaultFormat() && sheet.isFormatUsedInCols(block.format)) {
                    xfIndex = (short) block.format.getIndex();
                    rowOptions |= 0x80;
                }
                int firstCol = 0;
                int lastCol = -1;
                ObjArray cellRow = row < ((ObjArray) sheet).count ? sheet.rows[row] : null;
                if (cellRow != null) {
                    firstCol = cellRow.getFirstIndex();
                    lastCol = cellRow.count - 1;
                    if (firstCol == -1)
                        firstCol = 0;
                }
                // A default block is standard. A block with a different auto-size setting is not.
                // Two auto-size blocks match, and two fixed blocks match only on equal height:
                // default 255 against 300 is not standard and gets bit 0x40.
                boolean standardHeight;
                if (!block.isDefault) {
                    if (block.autoSize != defaultAutoSize)
                        standardHeight = false;
                    else if (block.autoSize)
                        standardHeight = true;
                    else
                        standardHeight = block.size == defaultSize;
                } else {
                    standardHeight = true;
                }
                if (cellRow != null || !standardHeight || rowOptions != 0) {
                    if (!block.autoSize)
                        rowOptions |= 0x40;
                    if (row <= maxRow) {
                        startRecord((short) 520);
                        writeMaxRow(row);
                        writeShort((short) clampToByte(firstCol));
                        writeShort((short) (clampToByte(lastCol) + 1));
                        writeShort((short) (block.size | (biff5 && standardHeight ? 0x8000 : 0)));
                        writeShort((short) 0);
                        writeShort((short) 0);
                        writeShort((short) (0x100 | rowOptions));
                        writeShort(xfIndex);
                        flushRecord();
                    } else {
                        noteOverflow();
                    }
                }
            }

        }
        // This loop starts where the one above stopped (row 0 in unicode) and steps a whole block
        // at a time up to maxRow. unicode writes all blocks into one record 520: last row, height
        // with 0x8000 for a default block, options and format. Older saves write one record per
        // row, only for non-standard blocks.
        if (unicode)
            startRecord((short) 520);
        ColumnBlock rowBlock;
        for (; row <= maxRow; row = rowBlock.last + 1) {
            rowBlock = rowTable.getBlock(row);
            short rowOptions = (short) rowBlock.level;
            short xfIndex = 15;
            if (rowBlock.collapsed)
                rowOptions |= 0x10;
            if (rowBlock.hidden || rowBlock.size == 0)
                rowOptions |= 0x20;
            if (rowBlock.format != book.getDefaultFormat() && sheet.isFormatUsedInCols(rowBlock.format)) {
                xfIndex = (short) rowBlock.format.getIndex();
                rowOptions |= 0x80;
            }
            if (unicode) {
                if (!rowBlock.autoSize)
                    rowOptions |= 0x40;
                writeMaxRow(rowBlock.last);
                writeShort((short) (rowBlock.size | (rowBlock.isDefault ? 0x8000 : 0)));
                writeShort((short) (0x100 | rowOptions));
                writeShort((short) rowBlock.format.getIndex());
            } else {
                boolean standardHeight;
                if (!rowBlock.isDefault) {
                    if (rowBlock.autoSize != defaultAutoSize)
                        standardHeight = false;
                    else if (rowBlock.autoSize)
                        standardHeight = true;
                    else
                        standardHeight = rowBlock.size == defaultSize;
                } else {
                    standardHeight = true;
                }
                if (!standardHeight || rowOptions != 0) {
                    if (!rowBlock.autoSize)
                        rowOptions |= 0x40;
                    for (; row <= rowBlock.last; row++)
                        if (row <= maxRow) {
                            startRecord((short) 520);
                            writeMaxRow(row);
                            writeShort((short) 0);
                            writeShort((short) 0);
                            writeShort((short) (rowBlock.size | (biff5 && standardHeight ? 0x8000 : 0)));
                            writeShort((short) 0);
                            writeShort((short) 0);
                            writeShort((short) (0x100 | rowOptions));
                            writeShort(xfIndex);
                            flushRecord();
                        } else {
                            noteOverflow();
                        }

                }
            }
        }
        // Cells go out in one record 32507 from the last row and column backwards. The change byte
        // tells which fields follow: 1 type, 2 number, 4 text, 8 format, 0x10 formula index, 0x20
        // row, 0x40 column. 0x80 means the row is one above the last, with no row written. The
        // previous cell starts as type 1, format 15, number 0, empty text, formula -1, row and
        // column -1.
        if (unicode) {
            flushRecord();
            // cells are written as deltas against the previously written cell
            short lastType = 1;
            int lastFormat = 15;
            double lastNumber = 0.0;
            double number = 0.0;
            BaseFormat lastText = Obj.emptyCharBuffer;
            int lastFormulaIndex = -1;
            int lastRow = -1;
            int lastCol = -1;
            startRecord((short) 32507);
            CellRow rows[] = sheet.rows;
            int rowIndex = ((ObjArray) sheet).count;
            while (rowIndex-- > 0) {
                CellRow cellRow = rows[rowIndex];
                if (cellRow == null)
                    continue;
                int firstCol = cellRow.getFirstIndex();
                int colIndex = cellRow.count - 1;
                if (firstCol == -1)
                    continue;
                Cell cells[] = cellRow.cells;
                for (; colIndex >= firstCol; colIndex--) {
                    Cell cell = cells[colIndex];
                    if (cell == null)
                        continue;
                    short type = (short) ((CellValue) cell).type;
                    BaseFormat text = ((CellValue) cell).type == 2 ? ((CellValue) cell).text : Obj.emptyCharBuffer;
                    int format = cell.format.getIndex();
                    Formula formula = cell.getFormula();
                    int formulaIndex = formula != null ? formula.getIndex() : -1;
                    int changes = 0;
                    if (type != lastType)
                        changes |= 1;
                    if (((CellValue) cell).type != 0) {
                        if (((CellValue) cell).type == 2) {
                            if (!lastText.sameAs(text))
                                changes |= 4;
                        } else if ((number = ((CellValue) cell).number) != lastNumber) {
                            changes |= 2;
                        }
                    }
                    if (format != lastFormat)
                        changes |= 8;
                    if (formulaIndex != lastFormulaIndex)
                        changes |= 0x10;
                    if (rowIndex != lastRow)
                        changes |= rowIndex == lastRow - 1 ? 128 : 32;
                    // Since columns run backwards, the expected next column is one less than the
                    // last. For example, number cells 1.5 at row 5, columns 3 then 2, format 15:
                    // the first gives 2 | 32 | 64 = 98 with a double, row and column; the second
                    // gives just the byte 0.
                    if (colIndex != lastCol - 1)
                        changes |= 0x40;
                    writeByte((byte) changes);
                    if ((changes & 1) != 0) {
                        lastType = type;
                        writeByte((byte) type);
                    }
                    if ((changes & 2) != 0) {
                        lastNumber = number;
                        writeDouble(number);
                    } else if ((changes & 4) != 0) {
                        lastText = text;
                        writeUnicodeString(text);
                    }
                    if ((changes & 8) != 0) {
                        lastFormat = format;
                        writeShort((short) format);
                    }
                    if ((changes & 0x10) != 0) {
                        lastFormulaIndex = formulaIndex;
                        writeInt(formulaIndex);
                    }
                    if ((changes & 0x20) != 0)
                        writeMaxRow(rowIndex);
                    if ((changes & 0x40) != 0)
                        writeMaxColumn(colIndex);
                    lastRow = rowIndex;
                    lastCol = colIndex;
                }

            }

            // Bits 0x20 and 0x80 are never both set, so a change byte never equals 0xFF and this
            // end marker cannot be read as a cell.
            writeByte((byte) -1);
            flushRecord();
        } else {
            int rkValue[] = new int[1];
            for (int rowIndex = 0; rowIndex < ((ObjArray) sheet).count; rowIndex++) {
                CellRow cellRow = rowIndex < ((ObjArray) sheet).count ? sheet.rows[rowIndex] : null;
                if (cellRow == null)
                    continue;
                int colIndex = cellRow.getFirstIndex();
                int lastCol = cellRow.count - 1;
                if (colIndex == -1)
                    continue;
                for (; colIndex <= lastCol; colIndex++) {
                    Cell cell = colIndex < cellRow.count ? cellRow.cells[colIndex] : null;
                    if (rowIndex > maxRow || colIndex > maxCol) {
                        noteOverflow();
                        continue;
                    }
                    if (cell == null)
                        continue;
                    // A formula cell writes record 6: position, format, the 8-byte value from
                    // writeRecord, options (1 when constant), a zero int, then the formula. When
                    // isSingleCell is true the formula is a 5-byte reference to the anchor cell at
                    // formula.getRow and getCol; otherwise it is the length and bytes.
                    if ((cell.flags & 0x2000) != 0) {
                        Formula formula = cell.getFormula();
                        short formulaOptions = 0;
                        if (formula.isConstant())
                            formulaOptions |= 1;
                        startRecord((short) 6);
                        writeMaxRow(rowIndex);
                        writeMaxColumn(colIndex);
                        writeShort((short) cell.format.getIndex());
                        cell.writeRecord(buffer, recordPos);
                        recordPos += 8;
                        writeShort(formulaOptions);
                        writeInt(0);
                        boolean shared = formula.isSingleCell();
                        if (shared) {
                            writeShort((short) 5);
                            writeByte((byte) 1);
                            writeMaxRow(formula.getRow());
                            writeMaxColumn(formula.getCol());
                        } else {
                            writeShort((short) writeFormula(formula, rowIndex, colIndex, 2));
                            writeMaxIndex();
                        }
                        flushRecord();
                        // The anchor cell alone adds record 545 with the area's rows and columns
                        // and the encoded formula.
                        if (shared && rowIndex == formula.getRow() && colIndex == formula.getCol()) {
                            startRecord((short) 545);
                            writeMaxRow(formula.getRow());
                            writeMaxRow(formula.getLastRow());
                            writeByte((byte) formula.getCol());
                            writeByte((byte) formula.getLastCol());
                            writeShort(formulaOptions);
                            writeInt(0);
                            writeShort((short) writeFormula(formula, rowIndex, colIndex, 2));
                            writeMaxIndex();
                            flushRecord();
                        }
                        // A formula with a string result adds record 519 with that text.
                        if (((CellValue) cell).type == 2) {
                            startRecord((short) 519);
                            writeShort((short) encodeText(((CellValue) cell).text));
                            writeStringBody();
                            flushRecord();
                        }
                    } else if (((CellValue) cell).type == 1) {
                        // encodeAsInts fills rkValue with the packed form when the number allows
                        // it. firstRk is saved because testing the next cell overwrites
                        // rkValue[0].
                        if (cell.encodeAsInts(rkValue)) {
                            int firstRk = rkValue[0];
                            Cell next;
                            if (colIndex < lastCol && colIndex < maxCol) {
                                int nextCol = colIndex + 1;
                                next = nextCol < cellRow.count ? cellRow.cells[nextCol] : null;
                            } else {
                                next = null;
                            }
                            // Adjacent packed numbers form one record 189: row, first column,
                            // format and value pairs, then the last column. For example, packed
                            // cells in columns 2, 3 and 4 with lastCol 4 give three pairs and last
                            // column 4. A formula cell or unpackable number ends the run.
                            if (next != null && (next.flags & 0x2000) == 0 && next.encodeAsInts(rkValue)) {
                                startRecord((short) 189);
                                writeMaxRow(rowIndex);
                                writeMaxColumn(colIndex);
                                writeShort((short) cell.format.getIndex());
                                writeInt(firstRk);
                                writeShort((short) next.format.getIndex());
                                writeInt(rkValue[0]);
                                colIndex++;
                                for (; colIndex < lastCol && colIndex < maxCol; colIndex++) {
                                    int nextCol = colIndex + 1;
                                    Cell following = nextCol < cellRow.count ? cellRow.cells[nextCol] : null;
                                    if (following == null || (following.flags & 0x2000) != 0 || !following.encodeAsInts(rkValue))
                                        break;
                                    writeShort((short) following.format.getIndex());
                                    writeInt(rkValue[0]);
                                }

                                writeShort((short) colIndex);
                            } else {
                                // A lone packed number uses record 638; a number that does not
                                // pack uses record 515 with the full double.
                                startRecord((short) 638);
                                writeMaxRow(rowIndex);
                                writeMaxColumn(colIndex);
                                writeShort((short) cell.format.getIndex());
                                writeInt(firstRk);
                            }
                        } else {
                            startRecord((short) 515);
                            writeMaxRow(rowIndex);
                            writeMaxColumn(colIndex);
                            writeShort((short) cell.format.getIndex());
                            writeDouble(((CellValue) cell).number);
                        }
                        flushRecord();
                    } else if (((CellValue) cell).type == 2) {
                        // biff8 outside the native types refers to the string table index. Other
                        // saves write the text inline in record 516.
                        if (biff8 && !biff5) {
                            StringEntry entry = (StringEntry) stringTable.get(((CellValue) cell).text);
                            startRecord((short) 253);
                            writeMaxRow(rowIndex);
                            writeMaxColumn(colIndex);
                            writeShort((short) cell.format.getIndex());
                            writeInt(entry.index);
                            flushRecord();
                        } else {
                            startRecord((short) 516);
                            writeMaxRow(rowIndex);
                            writeMaxColumn(colIndex);
                            writeShort((short) cell.format.getIndex());
                            writeShort((short) encodeText(((CellValue) cell).text));
                            writeStringBody();
                            flushRecord();
                        }
                    } else if (((CellValue) cell).type != 3 && ((CellValue) cell).type != 4) {
                        Cell next;
                        if (colIndex < lastCol && colIndex < maxCol) {
                            int nextCol = colIndex + 1;
                            next = nextCol < cellRow.count ? cellRow.cells[nextCol] : null;
                        } else {
                            next = null;
                        }
                        if (next != null && (next.flags & 0x2000) == 0 && ((CellValue) next).type == 0) {
                            startRecord((short) 190);
                            writeMaxRow(rowIndex);
                            writeMaxColumn(colIndex);
                            writeShort((short) cell.format.getIndex());
                            writeShort((short) next.format.getIndex());
                            colIndex++;
                            for (; colIndex < lastCol && colIndex < maxCol; colIndex++) {
                                int nextCol = colIndex + 1;
                                Cell following = nextCol < cellRow.count ? cellRow.cells[nextCol] : null;
                                if (following == null || (following.flags & 0x2000) != 0 || ((CellValue) following).type != 0)
                                    break;
                                writeShort((short) following.format.getIndex());
                            }

                            writeShort((short) colIndex);
                        } else {
                            startRecord((short) 513);
                            writeMaxRow(rowIndex);
                            writeMaxColumn(colIndex);
                            writeShort((short) cell.format.getIndex());
                        }
                        flushRecord();
                    } else {
                        // Types 3 and 4 share record 5 in the native types and 517 otherwise. The
                        // value byte is 0 or 1 for a boolean (from number), or the error code,
                        // followed by 0 for a boolean or 1 for an error.
                        startRecord(biff5 ? (short) 5 : (short) 517);
                        writeMaxRow(rowIndex);
                        writeMaxColumn(colIndex);
                        writeShort((short) cell.format.getIndex());
                        if (((CellValue) cell).type == 3) {
                            writeByte((byte) (((CellValue) cell).number == 0.0 ? 0 : 1));
                            writeByte((byte) 0);
                        } else {
                            writeByte((byte) cell.getErrorCode());
                            writeByte((byte) 1);
                        }
                        flushRecord();
                    }
                }
            }

        }
        ObjectIterator objects = new ObjectIterator(sheet.grObjects);
        if (objects.first()) {
            objectIndex = 0;
            objectStep = 1;
            do {
                // An object that cannot be written in this format returns false and is noted as
                // overflow; the rest still follow.
                if (!objects.current.writeObj(this))
                    noteOverflow();
            } while (objects.moveNext());
        }
        // Frozen panes are stored only outside the native types, which keep them in record 32503
        // instead. Both bits 3 and 8 mark them, and bit 9 marks a selected sheet.
        boolean frozen = !biff5 && (viewInfo.frozenRowCount > 0 || viewInfo.frozenColCount > 0);
        short windowOptions = (short) ((viewInfo.showFormulas ? 1 : 0) | (viewInfo.showGridlines ? 1 : 0) << 1 | (viewInfo.showRowHeaders || viewInfo.showColumnHeaders ? 1 : 0) << 2
                | (frozen ? 1 : 0) << 3 | (viewInfo.showZeroValues ? 1 : 0) << 4 | (viewInfo.defaultGridColor ? 1 : 0) << 5 | (viewInfo.rightToLeft ? 1 : 0) << 6
                | (viewInfo.showOutlineSymbols ? 1 : 0) << 7 | (frozen ? 1 : 0) << 8 | (book.bookViewInfo.isSelected(sheet.index) ? 1 : 0) << 9);
        startRecord((short) 574);
        writeShort(windowOptions);
        // With a frozen area the window starts at the frozen row or column; otherwise at the top
        // row and left column.
        writeMaxRow(frozen && viewInfo.frozenRowCount > 0 ? viewInfo.frozenRow : viewInfo.topRow);
        writeMaxColumn(frozen && viewInfo.frozenColCount > 0 ? viewInfo.frozenCol : viewInfo.leftCol);
        writeInt(0);
        if (biff8 && !nativeFormat) {
            writeShort((short) 0);
            writeShort((short) 0);
            writeInt(0);
        }
        flushRecord();
        short activePane = getActivePane(viewInfo);
        // Record 65 holds the frozen column and row counts (ints in unicode), the top row, left
        // column and active pane.
        if (frozen) {
            startRecord((short) 65);
            if (unicode) {
                writeInt(viewInfo.frozenColCount);
                writeInt(viewInfo.frozenRowCount);
            } else {
                writeShort((short) viewInfo.frozenColCount);
                writeShort((short) viewInfo.frozenRowCount);
            }
            writeMaxRow(viewInfo.topRow);
            writeMaxColumn(viewInfo.leftCol);
            writeShort(activePane);
            flushRecord();
        }
        if (unicode) {
            startRecord((short) 29);
            MergeList selection = viewInfo.cache;
            // An empty selection is written as a single cell at 0,0, so every sheet has at least
            // one range.
            if (selection.size() == 0) {
                selection = new MergeList(viewInfo);
                selection.addPoint(0, 0);
            }
            writeByte((byte) activePane);
            writeMaxRow(selection.getCursorRow());
            writeMaxColumn(selection.getCursorCol());
            writeShort((short) selection.getActiveIndex());
            short rangeCount = (short) selection.size();
            writeShort(rangeCount);
            for (int i = 0; i < rangeCount; i++) {
                Bounds range = selection.get(i);
                writeMaxRow(range.firstRow);
                writeMaxRow(range.lastRow);
                writeMaxColumn(range.firstCol);
                writeMaxColumn(range.lastCol);
            }

            flushRecord();
        } else {
            MergeList selection = viewInfo.cache;
            if (selection.size() == 0) {
                selection = new MergeList(viewInfo);
                selection.addPoint(0, 0);
            }
            int rangeCount = selection.size();
            // The 13 bytes are the header plus pane, cursor row, cursor column, active index and
            // count. Each range takes 6: two row shorts and two column bytes. Ranges beyond one
            // record's room go into further records 29 that repeat the header fields.
            int perRecord = (bufferLimit - 13) / 6;
            int chunk;
            for (int done = 0; done < rangeCount; done += chunk) {
                startRecord((short) 29);
                writeByte((byte) activePane);
                writeMaxRow(selection.getCursorRow());
                writeMaxColumn(selection.getCursorCol());
                writeShort((short) selection.getActiveIndex());
                chunk = rangeCount - done;
                if (chunk > perRecord)
                    chunk = perRecord;
                writeShort((short) chunk);
                for (int i = 0; i < chunk; i++) {
                    Bounds range = selection.get(done + i);
                    writeShort((short) range.firstRow);
                    writeShort((short) range.lastRow);
                    writeByte((byte) range.firstCol);
                    writeByte((byte) range.lastCol);
                }

                flushRecord();
            }

        }
        startRecord((short) 160);
        writeShort(viewInfo.zoom);
        writeShort((short) 100);
        flushRecord();
        if (!biff5) {
            // Record 171 holds a count of 32 and a 256-bit column map, all ones at first. A column
            // in a block that is not default, hidden or zero width gets its bit cleared; column 10
            // clears bit 2 of byte 1. Columns from 256 up are left out.
            startRecord((short) 171);
            writeShort((short) 32);
            byte bytes[] = buffer;
            int start = recordPos;
            int k = 32;
            while (k-- > 0)
                bytes[start + k] = -1;
            int firstCol = 0;
            for (ColumnBlock block = sheet.m_colInfo.head; block != null; block = block.next) {
                if (!block.isDefault || block.hidden || block.size == 0)
                    for (int c = firstCol; c <= block.last && c < 256; c++)
                        buffer[recordPos + c / 8] &= ~(1 << (c & 7));

                firstCol = block.last + 1;
            }

            recordPos += 32;
            flushRecord();
        }
        startRecord((short) 153);
        // The default column width is converted like the column widths: only in twips and only
        // outside the native types.
        int defaultWidth = sheet.m_colInfo.getDefaultSize();
        if (book.colWidthInTwips && !biff5)
            defaultWidth = new AxisMetrics(sheet, sheet.viewSettings, sheet.viewSettings, false, book.getTextLayout()).convertLength(defaultWidth, false);
        writeShort((short) defaultWidth);
        flushRecord();
        int mergedCount = sheet.getRecalcRangeCount();
        // Only biff8 stores these ranges; other saves note them as overflow. unicode writes one
        // record with a 32-bit count. Older biff8 saves write at most 1023 per record 229, so 2500
        // ranges become 1023, 1023 and 454.
        if (mergedCount > 0)
            if (biff8) {
                if (unicode) {
                    startRecord((short) 229);
                    writeInt(mergedCount);
                    for (int i = 0; i < mergedCount; i++) {
                        Bounds range = sheet.getRecalcRange(i);
                        writeMaxRow(range.firstRow);
                        writeMaxRow(range.lastRow);
                        writeMaxColumn(range.firstCol);
                        writeMaxColumn(range.lastCol);
                    }

                    flushRecord();
                } else {
                    int i = 0;
                    while (i < mergedCount) {
                        int end = i + 1023;
                        if (end > mergedCount)
                            end = mergedCount;
                        startRecord((short) 229);
                        writeShort((short) (end - i));
                        while (i < end) {
                            Bounds range = sheet.getRecalcRange(i++);
                            writeMaxRow(range.firstRow);
                            writeMaxRow(range.lastRow);
                            writeMaxColumn(range.firstCol);
                            writeMaxColumn(range.lastCol);
                        }
                        flushRecord();
                    }
                }
            } else {
                noteOverflow();
            }
        int groupCount = sheet.getConditionalFormatCount();
        if (groupCount > 0)
            if (!biff8) {
                noteOverflow();
            } else {
                // Outside unicode the group count and each group's area count are cut to 32767 and
                // noted.
                if (!unicode && groupCount > 32767) {
                    groupCount = 32767;
                    noteOverflow();
                }
                for (int i = 0; i < groupCount; i++) {
                    ConditionalFormatGroup formatGroup = sheet.getConditionalFormat(i);
                    int ruleCount = formatGroup.getFormatCount();
                    startRecord((short) 432);
                    writeShort((short) ruleCount);
                    writeShort((short) (formatGroup.toughRecalc ? 1 : 0));
                    // Group bounds and areas keep bottom and right one past the last cell, so 1 is
                    // taken off before writing.
                    writeMaxRow(formatGroup.bounds.top);
                    writeMaxRow(formatGroup.bounds.bottom - 1);
                    writeMaxColumn(formatGroup.bounds.left);
                    writeMaxColumn(formatGroup.bounds.right - 1);
                    int areaCount = formatGroup.ranges.size();
                    if (unicode) {
                        writeInt(areaCount);
                    } else {
                        if (areaCount > 32767) {
                            areaCount = 32767;
                            noteOverflow();
                        }
                        writeShort((short) areaCount);
                    }
                    for (int j = 0; j < areaCount; j++) {
                        Insets2 area = formatGroup.ranges.get(j);
                        writeMaxRow(area.top);
                        writeMaxRow(area.bottom - 1);
                        writeMaxColumn(area.left);
                        writeMaxColumn(area.right - 1);
                    }

                    flushRecord();
                    for (int j = 0; j < ruleCount; j++) {
                        ConditionalFormat conditionalFormat = formatGroup.getFormat(j);
                        startRecord((short) 433);
                        writeByte((byte) conditionalFormat.type);
                        writeByte((byte) conditionalFormat.operator);
                        // In unicode the two formula indexes go here. Otherwise 4 zero bytes are
                        // reserved and patched below with the formula lengths. The patch writes
                        // into buffer at this offset, which holds the length field only while the
                        // record is still in the buffer.
                        int formulaLengthPos = recordPos;
                        if (unicode) {
                            writeFormulaIndex(conditionalFormat.m_formula1);
                            writeFormulaIndex(conditionalFormat.m_formula2);
                        } else {
                            writeInt(0);
                        }
                        writeByte((byte) -1);
                        // The base flags are 195. Each absent side border adds 4, 8, 0x10 or 0x20.
                        // The pattern flags start at 248 and add 1, 2, 4 for absent parts; a
                        // pattern type of 0 also marks both colors absent.
                        short borderFlags = 195;
                        if (!conditionalFormat.hasLeftBorder)
                            borderFlags |= 4;
                        if (!conditionalFormat.hasRightBorder)
                            borderFlags |= 8;
                        if (!conditionalFormat.hasTopBorder)
                            borderFlags |= 0x10;
                        if (!conditionalFormat.hasBottomBorder)
                            borderFlags |= 0x20;
                        writeByte((byte) borderFlags);
                        short patternFlags = 248;
                        if (!conditionalFormat.hasPatternType)
                            patternFlags |= 1;
                        if (!conditionalFormat.hasPatternFGIndex || conditionalFormat.hasPatternType && conditionalFormat.patternType == 0)
                            patternFlags |= 2;
                        if (!conditionalFormat.hasPatternBGIndex || conditionalFormat.hasPatternType && conditionalFormat.patternType == 0)
                            patternFlags |= 4;
                        writeByte((byte) patternFlags);
                        short blockFlags = (short) (conditionalFormat.hasFontFormat ? 4 : 0);
                        if (conditionalFormat.hasBorders)
                            blockFlags |= 0x10;
                        if (conditionalFormat.hasPattern)
                            blockFlags |= 0x20;
                        writeByte((byte) blockFlags);
                        writeShort((short) 2);
                        // A fixed 118-byte font block. Only the style (italic 2, strikeout 0x80),
                        // weight 700 or 400, underline, color (-1 when none) and the flags for
                        // absent parts vary. adjustCount with 0 never substitutes, so the color
                        // index is written as stored.
                        if (conditionalFormat.hasFontFormat) {
                            writeZeros(10);
                            writeShort((short) 16352);
                            writeZeros(6);
                            writeShort((short) 16352);
                            writeShort((short) 1);
                            writeShort((short) 80);
                            writeShort((short) 83);
                            writeZeros(28);
                            writeShort((short) 1025);
                            writeInt(14418944);
                            writeInt(1595080884);
                            writeInt(-1);
                            short fontStyle = 0;
                            if (conditionalFormat.fontItalic)
                                fontStyle |= 2;
                            if (conditionalFormat.fontStrikeout)
                                fontStyle |= 0x80;
                            writeByte((byte) fontStyle);
                            writeByte((byte) 0);
                            writeShort((short) 0);
                            writeShort((short) (conditionalFormat.fontBold ? 700 : 400));
                            writeShort((short) 0);
                            writeByte((byte) conditionalFormat.fontUnderline);
                            writeZeros(3);
                            writeInt(conditionalFormat.hasFontColor ? adjustCount(conditionalFormat.fontColorIndex, 0) : -1);
                            writeInt(0);
                            short modifiedFlags = 24;
                            if (!conditionalFormat.hasFontStyle)
                                modifiedFlags |= 2;
                            if (!conditionalFormat.hasFontStrikeout)
                                modifiedFlags |= 0x80;
                            writeByte((byte) modifiedFlags);
                            writeByte((byte) 0);
                            writeShort((short) 0);
                            writeInt(1);
                            writeInt(conditionalFormat.hasFontUnderline ? 0 : 1);
                            writeInt(conditionalFormat.hasFontStyle ? 0 : 1);
                            writeInt(1);
                            writeInt(0);
                            writeInt(Integer.MAX_VALUE);
                            writeShort((short) 1);
                        }
                        // An 8-byte border block laid out like the biff8 cell-format words 3 to 6,
                        // but with diagonal up at 0x8000 and down at 0x4000.
                        if (conditionalFormat.hasBorders) {
                            BorderSet borderSpec = conditionalFormat.borders;
                            short borderStyles = (short) (borderSpec.left | (borderSpec.right << 4) | (borderSpec.top << 8) | (borderSpec.bottom << 12));
                            short borderColors = (short) (computeFlagBits(borderSpec.left, (short) borderSpec.leftColor) | (computeFlagBits(borderSpec.right, (short) borderSpec.rightColor) << 7));
                            if (borderSpec.diagUp)
                                borderColors |= 0x8000;
                            if (borderSpec.diagDown)
                                borderColors |= 0x4000;
                            int moreColors = computeFlagBits(borderSpec.top, (short) borderSpec.topColor) | (computeFlagBits(borderSpec.bottom, (short) borderSpec.bottomColor) << 7)
                                    | (computeFlagBits(borderSpec.diagStyle, (short) borderSpec.diagColor) << 14) | (borderSpec.diagStyle << 21);
                            writeShort(borderStyles);
                            writeShort(borderColors);
                            writeInt(moreColors);
                        }
                        // A 4-byte pattern block: the type in bits 10-15, then the two colors 7
                        // bits apart. adjustCount with 1 and 0 leaves them unchanged.
                        if (conditionalFormat.hasPattern) {
                            writeShort((short) (conditionalFormat.patternType << 10));
                            writeShort((short) (adjustCount(conditionalFormat.patternFGIndex, 1) | (adjustCount(conditionalFormat.patternBGIndex, 0) << 7)));
                        }
                        if (!unicode) {
                            // formula lengths are patched in once the formulas are encoded
                            if (conditionalFormat.m_formula1 != null) {
                                int length = writeFormula(conditionalFormat.m_formula1, 0, 0, 0);
                                buffer[formulaLengthPos] = (byte) length;
                                buffer[formulaLengthPos + 1] = (byte) (length >> 8);
                                writeMaxIndex();
                            }
                            if (conditionalFormat.m_formula2 != null) {
                                int length = writeFormula(conditionalFormat.m_formula2, 0, 0, 0);
                                buffer[formulaLengthPos + 2] = (byte) length;
                                buffer[formulaLengthPos + 3] = (byte) (length >> 8);
                                writeMaxIndex();
                            }
                        }
                        flushRecord();
                    }

                }
            }
        // Only unicode saves store data ranges. Otherwise, if the sheet has any, that is noted as
        // overflow.
        if (unicode) {
            writeDataRanges(sheet);
        } else if (sheet.getDataRangeCollection().get() != null)
            noteOverflow();
        // Filters are written for unicode saves and for biff8 outside the native types.
        if (unicode || (biff8 && !biff5))
            AutoFilterWriter.writeAll(this, sheet);
    }

    /**
     * In biff8 the flag byte and optional run count are kept together (at least 5 free bytes). A
     * two-byte character is never split across records. Single-byte characters go through
     * writeBytes, which repeats flagByte after a split. Each 4-byte font run is kept whole, with
     * no flag byte repeated. Older saves copy textLength converted bytes. pendingText is cleared
     * even when writing fails.
     */
    public void writeStringBody() throws Exception {
        try {
            if (biff8) {
                if (bufferLimit - recordPos < 5)
                    startContinue();
                boolean wide = pendingText.isWide();
                FontRuns fontRuns = pendingText.getRuns();
                flagByte = wide ? 1 : 0;
                // The flag byte is 1 for wide characters plus 8 when font runs follow.
                writeByte((byte) (flagByte | (fontRuns == null ? 0 : 8)));
                int runCount = 0;
                if (fontRuns != null)
                    writeShort((short) (runCount = fontRuns.getCount()));
                inContinue = true;
                if (wide) {
                    for (int j = 0; j < textLength; j++) {
                        if (bufferLimit - recordPos < 2)
                            startContinue();
                        writeShort((short) pendingText.chars[j]);
                    }

                } else {
                    for (int k = 0; k < textLength; k++)
                        writeByte((byte) pendingText.chars[k]);

                }
                inContinue = false;
                if (fontRuns != null) {
                    for (int l = 0; l < runCount; l++) {
                        if (bufferLimit - recordPos < 4)
                            startContinue();
                        writeShort((short) fontRuns.getStart(l));
                        writeShort((short) fontRuns.getFont(l).getIndex());
                    }

                }
            } else {
                writeBytes(unicodeBuffer, 0, textLength);
            }
        } finally {
            pendingText = null;
        }
    }

    /**
     * In biff8 at least 7 bytes are kept free so that the 2-byte length stays in the same record
     * as the flag byte. Older saves store the length in one byte, which defaultLimit's 255 cap
     * keeps in range.
     */
    public void writeUnicodeString(BaseFormat text) throws Exception {
        int length = encodeText(text);
        if (biff8) {
            if (bufferLimit - recordPos < 7)
                startContinue();
            writeShort((short) length);
        } else {
            writeByte((byte) length);
        }
        writeStringBody();
    }

    /**
     * Ends a string inside an object record with a zero byte when needed to bring the record to an
     * even length.
     */
    public void endString() throws Exception {
        // recordPos counts the 4 header bytes, so its parity matches the body's. For example, at 9
        // one zero byte brings it to 10; at 10 nothing is written.
        if (recordPos % 2 != 0)
            writeByte((byte) 0);
    }

    /**
     * Uses the shared textBuffer, so it replaces any text stored by an earlier encodeString that
     * has not been written yet.
     */
    public void writeString(String s) throws Exception {
        textBuffer.setText(s);
        writeUnicodeString(textBuffer);
    }

    /**
     * The scratch bytes are cleared, then written in blocks of 8 bytes. For example, count 20 writes 8, 8 and
     * 4 bytes.
     */
    public void writeZeros(int count) throws Exception {
        byte zeros[] = tmp;
        int j = 8;
        while (j-- > 0)
            zeros[j] = 0;
        // A count of 0 or less writes nothing. tmp must hold at least 8 bytes, which writeDouble
        // also needs.
        for (; count > 8; count -= 8)
            writeBytes(tmp, 0, 8);

        if (count > 0)
            writeBytes(tmp, 0, count);
    }

    /**
     * One distinct cell text in the string table. Entries are linked in first-seen order, and
     * index is the text's place in record 252, which string cells in record 253 refer to.
     */
    private final class StringEntry {
        BaseFormat text;
        int index;
        StringEntry next;
    }
}
