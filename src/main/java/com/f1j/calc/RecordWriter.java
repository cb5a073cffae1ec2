/*
 * Works on the byte array data at the cursor pos, little-endian; the plain read and write methods
 * advance pos, while the ...At variants address pos plus an offset and leave it alone. Cell and
 * range references use one of three layouts chosen by formatId, move between the rowFrom..colRelTo
 * fields and bytes through readRef and writeRef, and shift relative parts by rowOffset and
 * colOffset within rowMask and colMask. addToken reserves a 2-byte slot per token and removeToken
 * later fills it. Only writeString and writeArray call ensureCapacity themselves; the other
 * writers expect room to be reserved beforehand.
 */
package com.f1j.calc;

import com.f1j.math.DecimalMath;
import com.f1j.spreadsheet.BookImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.Grid;

// Reads and writes binary formula tokens in a growable byte buffer.
public class RecordWriter extends com.f1j.calc.Base
{
    /**
     * Bit 1 (value 2) turns off the sign-bit step in readRef and the second offset add in
     * writeRef; no other bit is read here.
     */
    int options;
    int rowOffset;
    int colOffset;
    /**
     * Replaced by a larger copy in ensureCapacity, so other references to the old array stop
     * seeing writes.
     */
    byte data[];
    int pos;
    int tokenCount;

    int tokenOffsets[];
    int tokenExtras[];
    Token tokens[];
    /**
     * unicodeMode adds a flag byte, and optionally a high length byte, to strings and stores array
     * counts minus one.
     */
    boolean unicodeMode;
    boolean compactMode;

    int rowFrom;
    int rowTo;
    int colFrom;
    int colTo;
    boolean rowRelFrom;
    boolean rowRelTo;
    boolean colRelFrom;
    boolean colRelTo;
    /**
     * Largest encodable row and column in the non-format-3 layouts; writeRef flags values beyond
     * them.
     */
    int rowMask;
    int colMask;
    int rowSignBit;
    int colSignBit;
    /**
     * Set by writeRef on an out-of-range reference; nothing in this class clears it.
     */
    boolean hasError;

    RecordWriter chained;

    BookImpl book;

    // Selects the reference encoding (3: 32-bit rows; 2 and 5: 16-bit columns; else 8-bit columns)
    short formatId;

    /**
     * Leaves data null; it must be assigned before any read, write or ensureCapacity, which reads
     * data.length.
     */
    RecordWriter()
    {
        unicodeMode = true;
        compactMode = true;
    }

    /**
     * Stores the caller's array itself, so writes land in it until ensureCapacity swaps in a
     * larger one.
     */
    RecordWriter(byte[] data)
    {
        this();
        this.data = data;
    }

    /**
     * Records the token with the current pos and extra, then moves pos past a 2-byte slot without
     * writing or reserving it.
     */
    void addToken(Token token, int extra)
    {
        int n = tokenCount;

        // The three arrays grow together by 10: the first token creates size 10, the 11th grows
        // them to 20.
        if (tokens == null || n == tokens.length)
        {
            Token   tok[] = new Token[n+10];
            int     off[] = new int[n+10];
            int     ext[] = new int[n+10];
            if (n > 0)
            {
                System.arraycopy(tokens, 0, tok, 0, n);
                System.arraycopy(tokenOffsets, 0, off, 0, n);
                System.arraycopy(tokenExtras, 0, ext, 0, n);
            }
            tokens = tok;
            tokenOffsets = off;
            tokenExtras = ext;
        }

        tokens[n] = token;
        tokenOffsets[n] = pos;
        tokenExtras[n] = extra;

        ++tokenCount;
        pos += 2;
    }

    /**
     * Fills the slot of every entry holding the token and removes it; scanning downward keeps
     * lower indices valid after each shift.
     */
    void removeToken(Token token)
    {
        for (int i = tokenCount; --i >= 0;)
        {
            if (tokens[i] == token)
            {
                // The value is the byte count from the slot's end to pos, plus extra, written at
                // the slot itself: slot 10, pos 30, extra 0 give 18.
                writeShortAt(pos - tokenOffsets[i] + tokenExtras[i] - 2,
                        tokenOffsets[i] - pos);
                if (i < --tokenCount)
                {
                    System.arraycopy(tokens, i + 1, tokens, i, tokenCount - i);
                    System.arraycopy(tokenOffsets, i + 1, tokenOffsets, i, tokenCount - i);
                    System.arraycopy(tokenExtras, i + 1, tokenExtras, i, tokenCount - i);
                }
            }
        }
    }

    // ========================================================================
    // Ensure data array has capacity
    // ========================================================================
    void ensureCapacity(int needed)
    {
        // Grows even when pos+needed exactly equals the length, to the larger of pos+needed and
        // double the length; length 16, pos 14, needed 2 gives 32.
        if (pos+needed >= data.length)
        {
            int newSize = pos + needed;
            if (newSize < data.length * 2)
            {
                newSize = data.length * 2;
            }
            byte[] newData = new byte[newSize];
            System.arraycopy(data, 0, newData, 0, data.length);
            data = newData;
        }
    }

    final double readDouble()
    {
        double result = DecimalMath.toDouble(data, pos);
        pos += 8;
        return result;
    }

    /**
     * Read signed 32-bit int at current pos + offset.
     */
    final int readIntAt(int offset)
    {
        int p = pos + offset;
        // The top byte is not masked, so it sign-extends; in format 3 bit 31 is the relative-row
        // flag.
        return (data[p] & 0xFF)
             | ((data[p + 1] & 0xFF) << 8)
             | ((data[p + 2] & 0xFF) << 16)
             | (data[p + 3] << 24);
    }

    /**
     * Read a cell or range reference.
     * Reads format-dependent cell/range reference bytes; except for format 3,
     * row/col offsets are applied and the values are masked.
     * Returns the total bytes read, and sets rowFrom, colFrom, rowTo, colTo,
     * rowRelFrom, colRelFrom, rowRelTo, colRelTo.
     */
    int readRef(int offset, boolean isRange, boolean applyOffset)
    {
        int rowFromV, rowToV;
        int colFromV, colToV;
        boolean rrF, crF, rrT, crT;
        int bytesRead;

        // Format 3 applies no offsets or masks; its flag bits are only removed by the final 30-bit
        // and 15-bit masks.
        if (formatId == 3)
        {
            // 32-bit row, 16-bit col; bit31=rel_row, bit15=rel_col
            rowFromV = readIntAt(offset);
            if (isRange)
            {
                rowToV = readIntAt(offset + 4);
                colFromV = readUShortAt(offset + 8);
                colToV = readUShortAt(offset + 10);
                bytesRead = 12;
            }
            else
            {
                rowToV = rowFromV;
                colFromV = colToV = readUShortAt(offset + 4);
                bytesRead = 6;
            }
            rrF = (rowFromV & 0x80000000) != 0;
            crF = (colFromV & 0x8000) != 0;
            rrT = (rowToV & 0x80000000) != 0;
            crT = (colToV & 0x8000) != 0;
        }
        else
        {
            if (formatId == 2 || formatId == 5)
            {
                // 16-bit row, 16-bit col
                rowFromV = readUShortAt(offset);
                if (isRange)
                {
                    rowToV = readUShortAt(offset + 2);
                    colFromV = readUShortAt(offset + 4);
                    colToV = readUShortAt(offset + 6);
                    bytesRead = 8;
                }
                else
                {
                    rowToV = rowFromV;
                    colFromV = colToV = readUShortAt(offset + 2);
                    bytesRead = 4;
                }
                // Col has bit15=rel_row, bit14=rel_col
                rrF = (colFromV & 0x8000) != 0;
                crF = (colFromV & 0x4000) != 0;
                rrT = (colToV & 0x8000) != 0;
                crT = (colToV & 0x4000) != 0;
            }
            else
            {
                // 16-bit row with bit15=rel_row, bit14=rel_col; col byte
                rowFromV = readUShortAt(offset);
                // Columns here are single bytes read straight from data, so they carry no flags.
                if (isRange)
                {
                    rowToV = readUShortAt(offset + 2);
                    colFromV = data[offset + 4 + pos] & 0xFF;
                    colToV = data[offset + 5 + pos] & 0xFF;
                    bytesRead = 6;
                }
                else
                {
                    rowToV = rowFromV;
                    colFromV = colToV = data[offset + 2 + pos] & 0xFF;
                    bytesRead = 3;
                }
                rrF = (rowFromV & 0x8000) != 0;
                crF = (rowFromV & 0x4000) != 0;
                rrT = (rowToV & 0x8000) != 0;
                crT = (rowToV & 0x4000) != 0;
            }

            // With applyOffset the offsets are added before masking; the subtraction after the
            // masks runs either way, so relative parts end up as signed distances.
            if (applyOffset)
            {
                if (rrF) rowFromV += rowOffset;
                if (crF) colFromV += colOffset;
                if (rrT) rowToV += rowOffset;
                if (crT) colToV += colOffset;
            }

            // Example with rowMask 0x3FFF, rowOffset 5 and no applyOffset: stored relative word
            // 0x8003 masks to 3, minus 5 gives -2, and the final mask turns it into 0x3FFFFFFE.
            rowFromV &= rowMask;
            colFromV &= colMask;
            rowToV &= rowMask;
            colToV &= colMask;

            // Sign-extend relative coordinates when options bit 1 is NOT set
            if ((options & 2) == 0)
            {
                if (rrF && (rowFromV & rowSignBit) != 0) rowFromV |= rowSignBit;
                if (rrT && (rowToV & rowSignBit) != 0) rowToV |= rowSignBit;
                if (crF && (colFromV & colSignBit) != 0) colFromV |= colSignBit;
                if (crT && (colToV & colSignBit) != 0) colToV |= colSignBit;
            }

            if (rrF) rowFromV -= rowOffset;
            if (rrT) rowToV   -= rowOffset;
            if (crF) colFromV -= colOffset;
            if (crT) colToV   -= colOffset;
        }

        // A span from 0 to the mask covers every row (or column) and widens to the 30-bit (or
        // 15-bit) maximum; writeRef maps it back to the mask.
        if (rowFromV == 0 && rowToV == rowMask)
            rowToV = 0x3FFFFFFF;

        if (colFromV == 0 && colToV == colMask)
            colToV = 0x7FFF;

        this.rowFrom = rowFromV & 0x3FFFFFFF;
        this.rowTo   = rowToV   & 0x3FFFFFFF;
        this.colFrom = colFromV & 0x7FFF;
        this.colTo   = colToV   & 0x7FFF;
        rowRelFrom = rrF;
        colRelFrom = crF;
        rowRelTo   = rrT;
        colRelTo   = crT;

        // pos is not moved; the size is 12 or 6 in format 3, 8 or 4 in formats 2 and 5, and 6 or 3
        // otherwise, for range or cell.
        return bytesRead;
    }

    /**
     * The short cast sign-extends: bytes FF FF give -1, where readUShort gives 65535.
     */
    final short readShort()
    {
        short value = (short)(data[pos] & 0xFF
                    | (data[pos+1] & 0xFF) << 8);

        pos += 2;

        return value;
    }

    /**
     * Read a short at current pos + offset.
     */
    final int readShortAt(int offset)
    {
        int p = pos + offset;
        int v = (data[p] & 0xFF)
              | ((data[p + 1] & 0xFF) << 8);
        return (short) v;
    }

    /**
     * Read a length-prefixed string.
     * Format: <len1> <len2> <flag> <chars>
     * len2 only present when unicodeMode and writeLen2=true; flag only present when unicodeMode.
     * Flag: bit 0 = 16-bit chars (appended to dest), else 8-bit chars (replace dest).
     */
    void readString(BaseFormat dest, boolean writeLen2)
    {
        int len = data[pos++] & 0xFF;
        if (writeLen2 && unicodeMode)
        {
            len |= (data[pos++] & 0xFF) << 8;
        }

        // The flag byte is consumed whenever unicodeMode is on; with bit 0 set, len 3 reads 6 more
        // bytes, otherwise 3.
        if (unicodeMode && (data[pos++] & 0xFF & 1) != 0)
        {
            while (len-- > 0)
            {
                dest.ensureCapacity(1);
                dest.chars[dest.length++] = (char)readUShort();
            }
        }
        else
        {
            dest.length = 0;
            // append copies the raw bytes without moving pos, so pos is advanced by len after it.
            dest.append(data, pos, len);
            pos += len;
        }
    }

    /**
     * Bytes that follow each token type (0 to 63) in the binary workbook format, -1 for the
     * string (23) and attribute (25) tokens, whose length is read from their data.
     */
    static final byte[] m_bSizes = {
        0, 4, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, -1, 0, -1, 0, 0, 1, 1, 2, 8,
        7, 2, 3, 4, 4, 8, 6, 6, 6, 2, 4, 8, 4, 8, 2, 2,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 6, 6, 10, 6, 10, 0, 0
    };

    /**
     * Return byte size of a token given its type.
     * Types with size -1 have variable length, measured from the data at the current pos.
     */
    final int sizeOfRecord(short type)
    {
        // type must be 0 to 63, the table's length.
        int size = m_bSizes[type];
        if (size == -1)
        {
            // String token: size is the length byte at pos, doubled when bit 0 of the next byte
            // marks 16-bit chars, plus those 2 header bytes; 5 wide chars give 12.
            if (type == 23)
            {
                size = (data[pos] & 0xFF);
                if ((data[pos + 1] & 0xFF & 1) != 0)
                    size *= 2;
                size += 2;
            }
            else
            {
                // Attribute token: 3 fixed bytes, plus (n+1) 16-bit entries when bit 2 of the
                // first byte is set, n being the 16-bit value at pos+1; n 2 gives 9.
                size = 3;
                int varFlags = data[pos] & 0xFF;
                int arrayDim = readUShortAt(1);
                if ((varFlags & 4) != 0)
                    size += (arrayDim + 1) * 2;
            }
        }
        return size;
    }

    final int readUShort()
    {
        int value = data[pos] & 0xFF
                  | (data[pos+1] & 0xFF) << 8;

        pos += 2;

        return value;
    }

    /**
     * Read unsigned 16-bit short at current pos + offset.
     */
    final int readUShortAt(int offset)
    {
        int p = pos + offset;
        return (data[p] & 0xFF)
             | ((data[p + 1] & 0xFF) << 8);
    }

    // ========================================================================
    // Write array constant to binary output
    // ========================================================================
    void writeArray(Grid grid)
    {
        // Only the 3 header bytes are reserved up front; each element reserves its own room.
        int numRows = grid.getRowCount();
        int numCols = grid.getColumnCount();
        ensureCapacity(3);
        // A 1x1 grid thus writes column byte 0 and row short 0 in unicodeMode, 1 and 1 otherwise.
        if (unicodeMode)
        {
            // Counts stored minus one
            writeByte(numCols - 1);
            writeShort(numRows - 1);
        }
        else
        {
            writeByte(numCols);
            writeShort(numRows);
        }
        for (int r = 0; r < numRows; r++)
        {
            for (int c = 0; c < numCols; c++)
            {
                CellValue val = grid.getCell(r, c);
                // Each element is a 1-byte tag and payload: 2 a string, 4 a boolean byte plus 7
                // zeros, 16 an error code plus 7 zeros, 1 a double for other types; non-strings
                // take 9 bytes.
                switch (val.type)
                {
                    case 2:
                        ensureCapacity(3 + val.text.length * 2);
                        writeByte(2);
                        writeString(val.text.toChars(), true);
                        break;
                    case 3:
                        ensureCapacity(9);
                        writeByte(4);
                        writeByte(val.number != 0 ? 1 : 0);
                        writePadding(7);
                        break;
                    case 4:
                        ensureCapacity(9);
                        writeByte(16);
                        writeByte(CellValue.indexToCode((short)val.number));
                        writePadding(7);
                        break;
                    default:
                        ensureCapacity(9);
                        writeByte(1);
                        writeDouble(val.number);
                        break;
                }
            }
        }
    }

    public void writeByte(int value)
    {
        data[pos++] = (byte)value;
    }

    /**
     * Write byte at current pos + offset.
     */
    void writeByteAt(int value, int offset)
    {
        data[pos + offset] = (byte) value;
    }

    /**
     * Write raw byte array to output.
     */
    void writeBytes(byte[] buf, int len)
    {
        System.arraycopy(buf, 0, data, pos, len);
        pos += len;
    }

    /**
     * Write chars as single bytes (compact format).
     */
    void writeCharsCompact(char[] chars, int off, int n)
    {
        for (int i = 0; i < n; ++i)
        {
            // The cast keeps only the low 8 bits; writeString also takes this path outside
            // unicodeMode, where 0x263A would be written as 0x3A.
            data[pos++] = (byte)chars[off++];
        }
    }

    /**
     * Write chars as 16-bit values (Unicode format).
     */
    void writeChars16(char[] chars, int off, int n)
    {
        for (int i = 0; i < n; ++i)
        {
            writeShort(chars[off++]);
        }
    }

    /**
     * Write 64-bit double value to stream.
     */
    public void writeDouble(double value)
    {
        DecimalMath.putDouble(value, data, pos);

        pos += 8;
    }

    /**
     * Write signed 32-bit int at current pos.
     */
    void writeInt(int v)
    {
        data[pos]     = (byte) v;
        data[pos + 1] = (byte)(v >> 8);
        data[pos + 2] = (byte)(v >> 16);
        data[pos + 3] = (byte)(v >> 24);
        pos += 4;
    }

    public void writeByteRaw(int value)
    {
        data[pos++] = (byte)value;
    }

    /**
     * Set the full cell or range reference in coordinate values, then write them.
     */
    void setRefFull(int rF, int cF, int rT, int cT,
            boolean rrF, boolean crF, boolean rrT, boolean crT,
            int offset, short retType)
    {
        rowFrom = rF; colFrom = cF;
        rowTo = rT;   colTo = cT;
        rowRelFrom = rrF; colRelFrom = crF;
        rowRelTo = rrT;   colRelTo = crT;
        writeRef(true, offset, retType);
    }

    /**
     * Set partial ref coordinates and flags, then write.
     */
    void setRefPartial(int rF, int cF,
                       boolean rrF, boolean crF,
                       int offset, short retType)
    {
        // The to-fields keep older values; for a single cell writeRef's output does not depend on
        // them.
        rowFrom = rF; colFrom = cF;
        rowRelFrom = rrF;
        colRelFrom = crF;
        writeRef(false, offset, retType);
    }

    void writeRef(boolean isRange, int offset, short retType)
    {
        int rf = rowFrom, rt = rowTo;
        int cf = colFrom, ct = colTo;

        // Format 3 writes values and flags as given, with no offsets, masks or range check: the
        // row int, then for a range the second row int, then the column shorts.
        if (formatId == 3)
        {
            // 32-bit row, 16-bit col; bit31=rel_row, bit15=rel_col
            if (rowRelFrom) rf |= 0x80000000;
            if (colRelFrom) cf |= 0x8000;
            writeInt(rf);
            if (isRange)
            {
                if (rowRelTo) rt |= 0x80000000;
                writeInt(rt);
                writeShort(cf);
                if (colRelTo) ct |= 0x8000;
                writeShort(ct);
            }
            else
            {
                writeShort(cf);
            }
            return;
        }

        // Apply relative offsets
        if (rowRelFrom) rf += rowOffset;
        if (rowRelTo)   rt += rowOffset;
        if (colRelFrom) cf += colOffset;
        if (colRelTo)   ct += colOffset;

        rf &= 0x3FFFFFFF;
        rt &= 0x3FFFFFFF;
        cf &= 0x7FFF;
        ct &= 0x7FFF;

        // Check for whole row/column span
        if (rf == 0 && rt == 0x3FFFFFFF)
        {
            rt = rowMask;
        }
        else
        {
            // A relative row with every bit above rowMask set folds into range; with rowMask
            // 0xFFFF, -1 cut to 0x3FFFFFFF becomes 0xFFFF.
            if (rf > rowMask && rowRelFrom && (rf & ~rowMask) == (0x3FFFFFFF & ~rowMask))
                rf &= rowMask;
            if (rt > rowMask && rowRelTo && (rt & ~rowMask) == (0x3FFFFFFF & ~rowMask))
                rt &= rowMask;
        }

        // Columns follow the same two rules with 0x7FFF and colMask.
        if (cf == 0 && ct == 0x7FFF)
        {
            ct = colMask;
        }
        else
        {
            if (cf > colMask && colRelFrom && (cf & ~colMask) == (0x7FFF & ~colMask))
                cf &= colMask;
            if (ct > colMask && colRelTo && (ct & ~colMask) == (0x7FFF & ~colMask))
                ct &= colMask;
        }

        // Validate
        if (rf < 0 || rf > rowMask || cf < 0 || cf > colMask ||
            (isRange && (rt < 0 || rt > rowMask || ct < 0 || ct > colMask)))
        {
            // The write is not stopped: retType goes to the byte at pos+offset and the masked
            // coordinates are still written below.
            writeByteAt(retType, offset);
            hasError = true;
        }

        // Re-apply relative offsets for output
        if ((options & 2) == 0)
        {
            if (rowRelFrom) rf += rowOffset;
            if (colRelFrom) cf += colOffset;
            if (rowRelTo)   rt += rowOffset;
            if (colRelTo)   ct += colOffset;
        }

        rf &= rowMask;
        cf &= colMask;
        rt &= rowMask;
        ct &= colMask;

        // A range takes 8 bytes and a cell 4, matching readRef.
        if (formatId == 2 || formatId == 5)
        {
            // 16-bit col gets bit15=rel_row, bit14=rel_col flags
            if (rowRelFrom) cf |= 0x8000;
            if (rowRelTo)   ct |= 0x8000;
            if (colRelFrom) cf |= 0x4000;
            if (colRelTo)   ct |= 0x4000;
            writeShort(rf);
            if (isRange)
            {
                writeShort(rt);
                writeShort(cf);
                writeShort(ct);
            }
            else
            {
                writeShort(cf);
            }
            return;
        }

        // row+flags (16-bit), col byte
        if (rowRelFrom) rf |= 0x8000;
        if (rowRelTo)   rt |= 0x8000;
        if (colRelFrom) rf |= 0x4000;
        if (colRelTo)   rt |= 0x4000;

        writeShort(rf);
        if (isRange)
        {
            writeShort(rt);
            writeByte(cf);
            writeByte(ct);
        }
        else
        {
            writeByte(cf);
        }
    }

    /**
     * Write unsigned 16-bit value at current pos.
     */
    void writeShortRaw(int v)
    {
        data[pos]     = (byte) v;
        data[pos + 1] = (byte)(v >> 8);
        pos += 2;
    }

    /**
     * Write a length-prefixed string.
     * Writes len1, optional len2/high byte, then flag byte, then chars.
     */
    public void writeString(char[] chars, boolean twoByteLen)
    {
        // The first length byte keeps only the low 8 bits; a second byte carrying bits 8 to 15 is
        // written only in unicodeMode with twoByteLen.
        int len = chars.length;
        // Reserves the worst case, 3 header bytes plus 2 per char, before the width is known.
        ensureCapacity(len * 2 + 3);
        writeByte(len);
        boolean wrote16 = false;
        if (unicodeMode)
        {
            if (twoByteLen)
                writeByte(len >> 8);
            // Check if any char requires 16-bit encoding
            for (int i = 0; i < len; ++i)
            {
                if (chars[i] > 255)
                {
                    wrote16 = true;
                    break;
                }
            }
            writeByte(wrote16 ? 1 : 0);
        }
        // Outside unicodeMode wrote16 stays false, so no flag byte is written and chars always go
        // out as single bytes.
        if (wrote16)
            writeChars16(chars, 0, len);
        else
            writeCharsCompact(chars, 0, len);
    }

    public void writeByteFlag(int d)
    {
        data[pos++] = (byte)d;
    }

    void writeByteShort(short s)
    {
        data[pos++] = (byte)s;
    }

    /**
     * Write unsigned 16-bit int to stream (little-endian).
     */
    public void writeShort(int value)
    {
        data[pos]   = (byte)value;
        data[pos+1] = (byte)(value >> 8);

        pos += 2;
    }

    /**
     * Write 16-bit short (as unsigned) at current pos + offset.
     */
    void writeShortAt(int value, int offset)
    {
        // removeToken patches its reserved slot through this; pos is not moved.
        data[pos + offset]     = (byte) value;
        data[pos + offset + 1] = (byte)(value >> 8);
    }

    void writePadding(int count)
    {
        while (count-- > 0)
        {
            data[pos++] = 0;
        }
    }
}
