/*
 * Reads a workbook's record stream into one reusable byte buffer and decodes little-endian values
 * from it. The constructors fix the limits that depend on the format: buffer capacity, row and
 * column maximums and the text converter. They end by filling the type table that nextRecord uses
 * to rebuild record types. nextRecord or readHeader loads one body and resets the cursor. The
 * typed readers then take values from that body, using a fast path when a value fits and readBytes
 * when it runs into a continuation record. When encrypted is set, encryptionStream must already
 * exist, because both loaders call it for each record.
 */
package com.f1j.spreadsheet;

import com.f1j.io.ByteSink;
import com.f1j.io.RandomAccessSource;
import com.f1j.math.DecimalMath;
import com.f1j.cipher.EncryptionStream;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BitReader;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.FormatParser;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Obj;
import com.zenvarix.util.RichString;
import com.zenvarix.util.TextConverter;

/**
 * The record stream that SheetRecordReader reads and BiffWriter writes: the book, the format flags
 * (nativeFormat for the compact layout of the native types, biff8, unicode), the passwords and the
 * record buffer. Reading takes a stream of records into buffer, one record body at a time.
 * recordPos and bufferLimit form a cursor inside the current body; reads that run past it continue
 * into the next record, which must be of type 60.
 */
public class BaseWriter extends Obj
    implements Constants
{

    /**
     * Used for reading: it does the shared setup, then keeps the source that readHeader and
     * nextRecord pull bytes from. The other constructor leaves input null.
     */
    BaseWriter(BookImpl book, RandomAccessSource input, boolean nativeFormat, boolean biff8, boolean unicode, short codePage, String filePassword, String savePassword, short kind)
    {
        this(book, nativeFormat, biff8, unicode, codePage, filePassword, savePassword, kind);
        this.input = input;
    }

    /**
     * Order matters here: biff8 and unicode are stored before the buffer size, the row and column
     * limits and initTable read them.
     */
    BaseWriter(BookImpl book, boolean nativeFormat, boolean biff8, boolean unicode, short codePage, String filePassword, String savePassword, short kind)
    {
        richText = new RichString();
        tmp = new byte[8];
        this.book = book;
        this.nativeFormat = nativeFormat;
        this.filePassword = filePassword;
        this.savePassword = savePassword;
        this.kind = kind;
        // kind is the encryption type (1 XOR, 2 RC4); 0 takes 2 when biff8 is set and 1 otherwise.
        if(kind == 0)
            this.kind = ((short) (biff8 ? 2 : 1));
        encrypted = false;
        formatParser = new FormatParser(book.getGroup());
        this.biff8 = biff8;
        this.unicode = unicode;
        this.codePage = codePage;
        if(!biff8)
        {
            unicodeBuffer = new byte[64];
            short cp = this.codePage;
            // A codePage of 0 means none was given, so the default locale's code page is used. The
            // converter is built only when biff8 is off.
            textConverter = Locale.s_localeInfoFactory.getTextConverter(cp == 0
                    ? Locale.getCodePage(Locale.s_localeInfoFactory.getDefault()) : cp);
        }
        // Header and body share this buffer, so a body may be at most bufferCapacity - 4 bytes:
        // 8224 when biff8, 2080 otherwise.
        bufferCapacity = biff8 ? 8228 : 2084;
        buffer = new byte[bufferCapacity];
        table = new ByteLookupTable();
        // With unicode the limits stay at 0x3fffffff (1073741823) rows and 32767 columns.
        maxRow = 0x3fffffff;
        maxCol = 32767;
        // Without unicode the limits shrink to 255 columns and to 65535 rows (biff8) or 16383 rows.
        if(!unicode)
        {
            maxCol = 255;
            maxRow = biff8 ? 65535 : 16383;
        }
        // Must run last, because initTable reads biff8 and unicode.
        initTable();
    }

    /**
     * Maps version to a small code: 4 gives 4, 5 gives 1, 12 gives 2 and 11 gives 5. Any other
     * value, including an unset 0, gives 3.
     */
    final short toBiffType()
    {
        switch(version)
        {
        default:
            return 3;

        case 4:
            return 4;

        case 5:
            return 1;

        case 12:
            return 2;

        case 11:
            return 5;
        }
    }

    /**
     * Returns 3 when readOnly. Otherwise frozen rows and columns give 0, frozen rows alone give 1,
     * frozen columns alone give 2, and no frozen panes give 3; the two flags only test the frozen
     * counts for being above 0.
     */
    public short getActivePane(SheetSettings settings)
    {
        if(readOnly)
            return 3;
        boolean singleCol = settings.frozenColCount > 0;
        boolean singleRow = settings.frozenRowCount > 0;
        if(singleRow)
            return ((short) (singleCol ? 0 : 1));
        else
            return ((short) (singleCol ? 2 : 3));
    }

    /**
     * Both arrays are indexed by the low byte of a record type. nextRecord rebuilds the full type
     * from highBytes and, when lowBytes holds a value below 255, takes that value as the body
     * length. Types sharing a low byte share one slot, so the later write wins and the order here
     * matters.
     */
    void initTable()
    {
        ByteLookupTable h = table;
        // Added to several lengths below: 4 extra bytes with unicode, 2 without.
        int off = unicode ? 4 : 2;
        if(biff8)
        {
            h.highBytes[0] = 8;
            h.put((short)512, 14);
            // With unicode, off is 4, so 513 gets 8, 515 gets 16, 517 gets 10 and 638 gets 12;
            // without unicode they get 6, 14, 8 and 10.
            h.put((short)513, off + 4);
            h.highBytes[2] = 0;
            h.put((short)515, off + 12);
            h.highBytes[4] = 2;
            h.put((short)517, off + 6);
            h.highBytes[6] = 0;
            h.highBytes[7] = 2;
            // 520 gets a length, off + 14 = 16, only without unicode; with unicode it is given -1
            // instead.
            h.put((short)520, unicode ? -1 : off + 14);
            h.put((short)2057, 8);
            h.put((short)10, 0);
            h.highBytes[11] = 2;
            h.put((short)12, 2);
            h.put((short)13, 2);
            h.put((short)14, 2);
            h.highBytes[15] = 0;
            h.put((short)16, 8);
            h.put((short)17, 2);
            h.highBytes[18] = 0;
            h.put((short)19, 2);
            h.highBytes[20] = 0;
            h.highBytes[21] = 0;
            h.put((short)22, 2);
            h.highBytes[23] = 0;
            h.highBytes[24] = 0;
            h.highBytes[25] = 0;
            h.highBytes[27] = 0;
            h.highBytes[26] = 0;
            h.highBytes[29] = 0;
            h.highBytes[30] = 4;
            h.highBytes[33] = 2;
            h.put((short)34, 2);
            h.highBytes[35] = 0;
            h.put((short)549, 4);
            h.put((short)38, 8);
            h.put((short)39, 8);
            h.put((short)40, 8);
            h.put((short)41, 8);
            h.put((short)42, 2);
            h.put((short)43, 2);
            h.highBytes[49] = 0;
            h.highBytes[60] = 0;
            h.highBytes[61] = 0;
            h.highBytes[62] = 2;
            h.highBytes[64] = 0;
            h.highBytes[65] = 0;
            h.put((short)66, 2);
            h.highBytes[77] = 0;
            h.highBytes[85] = 0;
            h.highBytes[92] = 0;
            h.put((short)95, 2);
            h.highBytes[99] = 0;
            h.put((short)125, 12);
            h.put((short)638, off + 8);
            h.highBytes[127] = 0;
            h.highBytes[128] = 0;
            h.put((short)129, 2);
            h.highBytes[130] = 0;
            h.put((short)131, 2);
            h.put((short)132, 2);
            h.highBytes[133] = 0;
            h.put((short)140, 4);
            h.highBytes[141] = 0;
            h.highBytes[146] = 0;
            h.highBytes[147] = 2;
            h.highBytes[148] = 0;
            h.put((short)153, 2);
            h.put((short)160, 4);
            h.highBytes[161] = 0;
            h.highBytes[169] = 1;
            h.put((short)426, 64);
            h.put((short)427, 0);
            // This write comes after the put of 427 (0x1AB, low byte 171), so it decides slot
            // 171's high byte.
            h.highBytes[171] = 0;
            // This second write to slot 169 replaces the 1 set a few lines above, so a low byte of
            // 169 is rebuilt as 169 itself.
            h.highBytes[169] = 0;
            h.highBytes[174] = 1;
            h.highBytes[188] = 4;
            h.highBytes[189] = 0;
            h.highBytes[190] = 0;
            h.highBytes[224] = 0;
            h.highBytes[229] = 0;
            // 126 is the high byte 0x7E: byte 251 is rebuilt as 126 * 256 + 251 = 32507, and slots
            // 237 to 251 map to 32493 to 32507, with 246 filled by the put of 32502.
            h.highBytes[251] = 126;
            h.highBytes[250] = 126;
            h.highBytes[249] = 126;
            h.highBytes[237] = 126;
            h.highBytes[238] = 126;
            h.highBytes[239] = 126;
            h.highBytes[240] = 126;
            h.highBytes[241] = 126;
            h.highBytes[242] = 126;
            h.highBytes[243] = 126;
            h.highBytes[244] = 126;
            h.highBytes[245] = 126;
            h.put((short)32502, 10);
            h.highBytes[247] = 126;
            h.highBytes[236] = 0;
            h.highBytes[235] = 0;
            h.highBytes[248] = 126;
            h.highBytes[214] = 0;
            h.highBytes[253] = 0;
            h.highBytes[252] = 0;
            h.highBytes[94] = 0;
            h.highBytes[47] = 0;
            h.highBytes[93] = 0;
            h.highBytes[177] = 1;
            h.highBytes[176] = 1;
            h.highBytes[173] = 1;
            h.highBytes[56] = 126;
            h.highBytes[55] = 126;
            h.highBytes[205] = 0;
            h.highBytes[50] = 126;
            h.highBytes[51] = 126;
            h.highBytes[52] = 126;
            h.highBytes[228] = 126;
            h.highBytes[230] = 126;
            h.highBytes[231] = 126;
            h.highBytes[232] = 126;
            h.highBytes[233] = 126;
            h.highBytes[53] = 126;
            h.highBytes[225] = 0;
            h.highBytes[226] = 0;
            h.highBytes[193] = 0;
            h.highBytes[91] = 0;
            h.highBytes[97] = 1;
            h.highBytes[184] = 1;
            h.highBytes[234] = 126;
        } else
        {
            // The non-biff8 table uses the same scheme without the unicode offset, and with its
            // own fixed lengths, for example 4 for 2057 and 10 for 512.
            h.put((short)2057, 4);
            h.highBytes[92] = 0;
            h.highBytes[11] = 2;
            h.put((short)66, 2);
            h.put((short)12, 2);
            h.put((short)13, 2);
            h.put((short)14, 2);
            h.highBytes[15] = 0;
            h.put((short)16, 8);
            h.put((short)17, 2);
            h.put((short)22, 2);
            h.highBytes[23] = 0;
            h.highBytes[33] = 2;
            h.put((short)34, 2);
            h.highBytes[35] = 0;
            h.put((short)42, 2);
            h.put((short)43, 2);
            h.put((short)95, 2);
            h.highBytes[130] = 0;
            h.highBytes[128] = 0;
            h.put((short)549, 4);
            h.put((short)140, 4);
            h.highBytes[141] = 0;
            h.put((short)129, 2);
            h.highBytes[26] = 0;
            h.highBytes[27] = 0;
            h.highBytes[49] = 0;
            h.highBytes[20] = 0;
            h.highBytes[21] = 0;
            h.put((short)131, 2);
            h.put((short)132, 2);
            h.put((short)38, 8);
            h.put((short)39, 8);
            h.put((short)40, 8);
            h.put((short)41, 8);
            h.highBytes[161] = 0;
            h.highBytes[65] = 0;
            h.highBytes[64] = 0;
            h.highBytes[30] = 4;
            h.highBytes[24] = 0;
            h.highBytes[18] = 0;
            h.highBytes[25] = 0;
            h.highBytes[99] = 0;
            h.put((short)19, 2);
            h.highBytes[224] = 0;
            h.highBytes[147] = 2;
            h.highBytes[85] = 0;
            h.put((short)125, 12);
            h.put((short)512, 10);
            h.put((short)520, 16);
            h.put((short)513, 6);
            h.highBytes[2] = 0;
            h.put((short)515, 14);
            h.highBytes[4] = 2;
            h.put((short)5, 8);
            h.highBytes[6] = 0;
            h.highBytes[7] = 2;
            h.highBytes[61] = 0;
            h.highBytes[62] = 2;
            h.highBytes[29] = 0;
            h.highBytes[148] = 0;
            h.highBytes[171] = 0;
            h.highBytes[146] = 0;
            h.put((short)153, 2);
            h.highBytes[93] = 0;
            h.highBytes[127] = 0;
            h.highBytes[169] = 0;
            h.highBytes[188] = 4;
            h.highBytes[249] = 126;
            h.highBytes[247] = 126;
            h.put((short)32502, 10);
            h.highBytes[245] = 126;
            h.highBytes[244] = 126;
            h.highBytes[243] = 126;
            h.highBytes[242] = 126;
            h.highBytes[241] = 126;
            h.highBytes[240] = 126;
            h.highBytes[239] = 126;
            h.highBytes[238] = 126;
            h.highBytes[237] = 126;
            h.highBytes[236] = 126;
            h.put((short)160, 4);
            h.put((short)10, 0);
            h.highBytes[60] = 0;
            h.put((short)638, 10);
            h.highBytes[133] = 0;
            h.highBytes[189] = 0;
            h.highBytes[190] = 0;
            h.highBytes[77] = 0;
            h.highBytes[214] = 0;
            h.highBytes[225] = 0;
            h.highBytes[226] = 0;
            h.highBytes[193] = 0;
            h.highBytes[91] = 0;
            h.highBytes[47] = 0;
            h.highBytes[98] = 1;
        }
    }

    /**
     * Only markAtEnd sets this private flag; nothing in this class clears it again.
     */
    public final boolean isAtEnd()
    {
        return atEnd;
    }

    /**
     * Copies only what is left of the current body and does not follow continuation records. It
     * then marks the whole body as consumed, so the next read starts on a new record.
     */
    public final void appendRecordTo(BitReader dr)
        throws Exception
    {
        dr.writeBytes(buffer, recordPos, bufferLimit - recordPos);
        recordPos = bufferLimit;
    }

    /**
     * Copies count bytes into buf from index 0, first from the current body and then from
     * following records. A count of 0 returns at once and moves nothing. For example, with 3 bytes
     * left and count 5, 3 bytes are copied, nextRecord loads the next body, and the other 2 come
     * from its start.
     */
    public final void readBytes(byte buf[], int count)
        throws Exception
    {
        int done = 0;
        while(true)
        {
            int part = count - done;
            // The copy is capped at what remains in the body; when 0 bytes remain it copies
            // nothing and goes straight to the next record.
            if(part > bufferLimit - recordPos)
                part = bufferLimit - recordPos;
            System.arraycopy(buffer, recordPos, buf, done, part);
            recordPos += part;
            if((done += part) == count)
                return;
            // nextRecord resets recordPos to 0, so the copy resumes at the start of the new body.
            nextRecord();
            // data running past the record must continue in a record of type 60
            if(recordType != 60)
                throwCorrupt();
        }
    }

    /**
     * The fast path takes one byte from the body. At the end of a body, readBytes moves on into
     * the continuation record. The & 0xff gives a value from 0 to 255.
     */
    public final int readUByte()
        throws Exception
    {
        if(recordPos < bufferLimit)
            return buffer[recordPos++] & 0xff;
        readBytes(tmp, 1);
        return tmp[0] & 0xff;
    }

    /**
     * Little-endian, low byte first. The high byte is not masked, but the cast to char keeps only
     * 16 bits, so sign extension has no effect: bytes 0x34 0x92 give 0x9234.
     */
    public final char readChar()
        throws Exception
    {
        if(recordPos + 2 <= bufferLimit)
        {
            recordPos += 2;
            return (char)((buffer[recordPos - 2] & 0xff) + (buffer[recordPos - 1] << 8));
        } else
        {
            readBytes(tmp, 2);
            return (char)((tmp[0] & 0xff) + (tmp[1] << 8));
        }
    }

    /**
     * Loads one record with a 4-byte header, but does not map the type through the table and does
     * not handle the native format. Header bytes 09 08 10 00 give type 0x0809 = 2057 and a 16-byte
     * body. A body longer than bufferCapacity - 4, or a short read, throws.
     */
    final void readHeader()
        throws Exception
    {
        // The header offset is captured before reading so that encryptionStream.recordStart can line up
        // with the stream.
        if(encrypted)
        {
            int loc = (int)input.getPosition();
            if(input.read(buffer, 0, 4) != 4)
                throwCorrupt();
            recordType = (short)((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8));
            bufferLimit = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
            // The whole body is read before any decryption, so decrypt always works on a complete
            // record.
            if(bufferLimit > bufferCapacity - 4 || input.read(buffer, 0, bufferLimit) != bufferLimit)
                throwCorrupt();
            encryptionStream.recordStart(loc, bufferLimit);
            switch(recordType)
            {
            default:
                encryptionStream.decrypt(buffer, 0, bufferLimit);
                break;

            // These bodies skip encryptionStream.decrypt, but the encryptionStream still advances by their
            // length to stay in step. Types 133 and 32506 do neither.
            case 47:
            case 225:
            case 2057: 
                encryptionStream.advance(bufferLimit);
                break;

            case 133: 
            case 32506: 
                break;
            }
        } else
        {
            if(input.read(buffer, 0, 4) != 4)
                throwCorrupt();
            recordType = (short)((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8));
            bufferLimit = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
            if(bufferLimit > bufferCapacity - 4 || input.read(buffer, 0, bufferLimit) != bufferLimit)
                throwCorrupt();
        }
        recordPos = 0;
    }

    public final double readDouble()
        throws Exception
    {
        if(recordPos + 8 <= bufferLimit)
        {
            recordPos += 8;
            return DecimalMath.toDouble(buffer, recordPos - 8);
        } else
        {
            readBytes(tmp, 8);
            return DecimalMath.toDouble(tmp, 0);
        }
    }

    /**
     * Reads a little-endian 32-bit value: bytes 01 02 00 00 give 513. The top byte needs no mask,
     * because a shift by 24 pushes its sign bits out of the int.
     */
    public final int readInt()
        throws Exception
    {
        if(recordPos + 4 <= bufferLimit)
        {
            recordPos += 4;
            return (buffer[recordPos - 4] & 0xff) + ((buffer[recordPos - 3] & 0xff) << 8) + ((buffer[recordPos - 2] & 0xff) << 16) + (buffer[recordPos - 1] << 24);
        } else
        {
            readBytes(tmp, 4);
            return (tmp[0] & 0xff) + ((tmp[1] & 0xff) << 8) + ((tmp[2] & 0xff) << 16) + (tmp[3] << 24);
        }
    }

    /**
     * Decodes a 4-byte packed number. If bit 1 is set, the upper 30 bits are a signed integer,
     * taken with an arithmetic shift by 2. If it is clear, they become the top 30 bits of a double
     * whose low 32 bits are zero. Bit 0 then divides the result by 100. For example, 403 has both
     * bits set, so 403 >> 2 = 100 becomes 1.0; 0x3FF00000 has neither, gives 0x3FF0000000000000
     * and so 1.0.
     */
    public final double readRkNumber()
        throws Exception
    {
        int bits;
        if(recordPos + 4 <= bufferLimit)
        {
            bits = (buffer[recordPos] & 0xff) + ((buffer[recordPos + 1] & 0xff) << 8) + ((buffer[recordPos + 2] & 0xff) << 16) + (buffer[recordPos + 3] << 24);
            recordPos += 4;
        } else
        {
            bits = readInt();
        }
        double value;
        if((bits & 2) != 0)
            value = bits >> 2;
        else
            value = Double.longBitsToDouble(((long)bits & 0xfffffffcL) << 32);
        if((bits & 1) != 0)
            value /= 100D;
        return value;
    }

    /**
     * Loads the next body and resets the cursor, handling one of three layouts: native (a type
     * byte and a short length), encrypted, and plain (a 4-byte header).
     */
    final void nextRecord()
        throws Exception
    {
        // Type 60 does not overwrite prevRecordType, so during a run of continuations it still
        // names the record being extended.
        if(recordType != 60)
            prevRecordType = recordType;
        if(nativeFormat)
        {
            // A native type is a single byte; -1 at the end of input throws.
            short b = (short)input.read();
            if(b == -1)
                throwCorrupt();
            boolean f = false;
            // Versions 12 and 13 remap some type bytes before the table is used. In version 13,
            // byte 1 becomes 2048 and sets f, which inverts the fixed-length test below: 2048
            // reads its length from the stream when its slot has a fixed length, and the other way
            // round.
            switch(version)
            {
            case 12:
                switch(b)
                {
                case 78:
                    recordType = 77;
                    break;

                case 172: 
                    recordType = 171;
                    break;

                case 173: 
                    recordType = 169;
                    break;

                default:
                    recordType = (short)(((table.highBytes[b & 0xff] & 0xff) << 8) | b & 0xff);
                    break;
                }
                break;

            case 13:
                switch(b)
                {
                case 1:
                    recordType = 2048;
                    f = true;
                    break;

                default:
                    recordType = (short)(((table.highBytes[b & 0xff] & 0xff) << 8) | b & 0xff);
                    break;
                }
                break;

            default:
                recordType = (short)(((table.highBytes[b & 0xff] & 0xff) << 8) | b & 0xff);
                break;
            }
            if(recordType >= 0)
                b = recordType;
            // If the slot's entry is below 255 and f is false, that entry is the body length and
            // no length byte is stored: for an entry of 8, an 8-byte body follows the type byte
            // directly.
            f ^= (table.lowBytes[recordType & 0xff] & 0xff) < 255;
            if(f)
            {
                bufferLimit = (short)(table.lowBytes[recordType & 0xff] & 0xff);
            } else
            {
                // Otherwise one length byte follows. 255 is an escape meaning two little-endian
                // bytes follow, so FF 00 01 gives 256, which lets lengths above 254 fit.
                bufferLimit = input.read();
                if(bufferLimit == -1)
                    throwCorrupt();
                if(bufferLimit == 255)
                {
                    if(input.read(buffer, 0, 2) != 2)
                        throwCorrupt();
                    bufferLimit = (buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8);
                }
            }
            // The same length cap as the other layouts applies, because header and body share the
            // buffer.
            if(bufferLimit > bufferCapacity - 4 || input.read(buffer, 0, bufferLimit) != bufferLimit)
                throwCorrupt();
        } else
        if(encrypted)
        {
            // As in readHeader, the offset is taken before the header is read, so recordStart gets
            // the record's own start.
            int loc = (int)input.getPosition();
            if(input.read(buffer, 0, 4) != 4)
                throwCorrupt();
            bufferLimit = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
            short b = (short)((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8));
            // The full 16-bit type is read, then rebuilt from its low byte and the table's high
            // byte. If they differ, 5 and 517 keep the rebuilt value, 2048, the chart records and
            // the chart's page records keep their own, and every other type becomes -1.
            recordType = (short)(((table.highBytes[b & 0xff] & 0xff) << 8) | b & 0xff);
            if(b != recordType)
                switch(b)
                {
                case 5:
                case 517:
                    break;

                case 51:
                case 2048: 
                case 2134:
                    recordType = b;
                    break;

                default:
                    // chart records (4098-4198) keep their own type for ChartRecordLoader
                    recordType = b >= 4098 && b <= 4198 ? b : -1;
                    break;
                }
            if(bufferLimit > bufferCapacity - 4 || input.read(buffer, 0, bufferLimit) != bufferLimit)
                throwCorrupt();
            encryptionStream.recordStart(loc, bufferLimit);
            // The choice to decrypt uses the raw type b, not the remapped recordType, so a type
            // changed to -1 is still treated by its own number.
            switch(b)
            {
            default:
                encryptionStream.decrypt(buffer, 0, bufferLimit);
                break;

            case 47:
            case 225:
            case 2057: 
                encryptionStream.advance(bufferLimit);
                break;

            case 133: 
            case 32506: 
                break;
            }
        } else
        {
            // Plain records use the same header decoding and type remapping as the encrypted
            // branch, but make no encryption calls.
            if(input.read(buffer, 0, 4) != 4)
                throwCorrupt();
            bufferLimit = (buffer[2] & 0xff) | ((buffer[3] & 0xff) << 8);
            short b = (short)((buffer[0] & 0xff) | ((buffer[1] & 0xff) << 8));
            recordType = (short)(((table.highBytes[b & 0xff] & 0xff) << 8) | b & 0xff);
            if(b != recordType)
                switch(b)
                {
                case 5:
                case 517:
                    break;

                case 51:
                case 2048: 
                case 2134:
                    recordType = b;
                    break;

                default:
                    // chart records (4098-4198) keep their own type for ChartRecordLoader
                    recordType = b >= 4098 && b <= 4198 ? b : -1;
                    break;
                }
            if(bufferLimit > bufferCapacity - 4 || input.read(buffer, 0, bufferLimit) != bufferLimit)
                throwCorrupt();
        }
        // Every branch ends here, so after a load the readers start at byte 0 of the new body.
        recordPos = 0;
    }

    /**
     * Signed 16-bit value: bytes FF FF give -1.
     */
    public final short readShort()
        throws Exception
    {
        if(recordPos + 2 <= bufferLimit)
        {
            recordPos += 2;
            return (short)((buffer[recordPos - 2] & 0xff) + (buffer[recordPos - 1] << 8));
        } else
        {
            readBytes(tmp, 2);
            return (short)((tmp[0] & 0xff) + (tmp[1] << 8));
        }
    }

    /**
     * True when either byte is non-zero, so 00 01 and 01 00 both read as true. Across a record
     * boundary it falls back to readShort.
     */
    public final boolean readBool()
        throws Exception
    {
        if(recordPos + 2 <= bufferLimit)
        {
            recordPos += 2;
            return buffer[recordPos - 2] != 0 || buffer[recordPos - 1] != 0;
        } else
        {
            return readShort() != 0;
        }
    }

    /**
     * recordPos is advanced first and rolled back before readBytes, so the slow path starts at the
     * right byte. The result ranges from 0 to 65535.
     */
    public final int readUShort()
        throws Exception
    {
        recordPos += 2;
        if(recordPos <= bufferLimit)
            return (char)((buffer[recordPos - 2] & 0xff) + (buffer[recordPos - 1] << 8));
        recordPos -= 2;
        readBytes(tmp, 2);
        return (char)((tmp[0] & 0xff) + (tmp[1] << 8));
    }

    /**
     * Reads at an absolute offset without moving recordPos, and only within the current record.
     */
    public final int readUShortAt(int loc)
        throws Exception
    {
        if(loc + 2 > bufferLimit)
            throwCorrupt();
        return (char)((buffer[loc] & 0xff) + (buffer[loc + 1] << 8));
    }

    /**
     * Leaves the rest of the current record unread.
     */
    public final void skipRest()
    {
        recordPos = bufferLimit;
    }

    public final void markAtEnd()
    {
        atEnd = true;
    }

    /**
     * Each pass skips what is left of the body. If more is needed, readBytes(tmp, 1) loads the
     * next record, which must be of type 60, and consumes its first byte, hence n--. For example,
     * skipping 5 with 2 bytes left skips 2, reads 1 byte from the next body, then skips 2 more
     * there.
     */
    public final void skip(int n)
        throws Exception
    {
        while(true)
        {
            int part = n;
            if(part > bufferLimit - recordPos)
                part = bufferLimit - recordPos;
            recordPos += part;
            n -= part;
            if(n == 0)
                return;
            readBytes(tmp, 1);
            n--;
        }
    }

    /**
     * All the corrupt-data paths above end here: short reads, lengths beyond the buffer, and a
     * continuation that is not of type 60.
     */
    public void throwCorrupt()
        throws Exception
    {
        throw new F1Exception((short)12);
    }

    public void invalidRecord()
        throws Exception
    {
        throw new F1Exception((short)64);
    }

    public void unsupported()
        throws Exception
    {
        throw new F1Exception((short)45);
    }

    public final RichString richText;
    BookImpl book;
    RandomAccessSource input;
    ByteLookupTable table;
    boolean nativeFormat;
    short codePage;
    /**
     * Invariant: 0 <= recordPos <= bufferLimit within the current record body.
     */
    int recordPos;
    /**
     * The type of the current record after remapping; it is -1 when nextRecord rejects a type read
     * from a 4-byte header.
     */
    short recordType;
    short prevRecordType;
    /**
     * Length of the current body; bytes at and beyond this index belong to no record.
     */
    int bufferLimit;
    /**
     * Selects the native-type remapping in nextRecord and the code that toBiffType returns; this
     * class never sets it.
     */
    short version;
    int lastLength;
    public boolean readOnly;
    /**
     * Makes controls skip their fields when read in text mode; nothing sets it, so they are read.
     */
    boolean ignoreControls;
    byte buffer[];
    FormatParser formatParser;
    boolean biff8;
    boolean unicode;
    int maxRow;
    int maxCol;
    /**
     * Scratch space for values that cross a record boundary; its 8 bytes cover the widest read,
     * readDouble.
     */
    byte tmp[];
    byte unicodeBuffer[];
    /**
     * Holds a string while it is read, or while it is encoded for writing.
     */
    BaseFormat textBuffer = new BaseFormat();
    TextConverter textConverter;
    ByteSink stringStore;
    private boolean atEnd;
    /**
     * 8228 or 2084, with the 4-byte header included.
     */
    int bufferCapacity;
    /**
     * When true, readHeader and nextRecord send each body through encryptionStream.
     */
    boolean encrypted;
    /**
     * Set once the file's own records (types 32494 and 32505) have been met; f1Version then holds
     * the version they carry.
     */
    boolean f1Records;
    int f1Version;
    String filePassword;
    String savePassword;
    short kind;
    EncryptionStream encryptionStream;
}
