/*
 * Reads references from a FormatParser's weight array. On success it leaves the result in its
 * inherited Bounds, plus flags for each end point. parseRange drives the work: it calls parseCell
 * for each end, and parseCell uses parseColumn for the letters. A failed attempt at any level puts
 * the parser position back where it started. parseReference and parseInto wrap parseRange: the
 * first accepts only full single cells, the second copies the result out.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.FormatParser;
import com.zenvarix.util.WeightTableBase;

/**
 * Parses A1-style cell and range references.
 * Flag bits per end point: 0x1 absolute column, 0x2 absolute row,
 * 0x4 row missing, 0x8 column missing.
 */
public class RangeRefParser extends Bounds
{
    /**
     * Index 0 holds the first end point and index 1 the second; rows and cols use the same
     * indexes.
     */
    byte[] flags;
    int[] rows;
    int[] cols;
    boolean isRange;
    
    /**
     * Reads letters in base 26 with A as 1: "AB" gives 1 * 26 + 2 = 28, which is returned as
     * column 27. The position advances only for values from 1 to 32768; otherwise it stays put and
     * -1 is returned.
     */
    static final int parseColumn(final FormatParser formatParser) {
        int pos = formatParser.pos;
        long column = 0L;
        // column letters 'A'..'Z'
        while (pos < formatParser.length) {
            final short ch = formatParser.weights[pos];
            if (ch > 90) {
                break;
            }
            if (ch < 65) {
                break;
            }
            column = column * 26L + ch - 65L + 1L;
            ++pos;
        }
        if (column > 0L && column <= 32768L) {
            formatParser.pos = pos;
        }
        else {
            column = 0L;
        }
        return (int)column - 1;
    }
    
    /**
     * Reads an optional '$', a column, an optional '$' and a 1-based row from 1 to 1073741824,
     * stored 0-based. A missing part takes the first or last index depending on the end: "3" as
     * end 0 gives row 2, column 0 and flags 0x9, and as end 1 it gives column 32767. In "A$"
     * without a row the column is dropped too, so the parse fails.
     */
    boolean parseCell(final FormatParser formatParser, final int index) {
        final WeightTableBase weightTable = formatParser.weightTable;
        final int start = formatParser.pos;
        int cellFlags = 0;
        boolean absolute;
        // '$' marks an absolute part
        if (formatParser.weights[formatParser.pos] == 36) {
            ++formatParser.pos;
            absolute = true;
        }
        else {
            absolute = false;
        }
        int col = parseColumn(formatParser);
        if (col >= 0) {
            if (absolute) {
                cellFlags |= 0x1;
            }
            absolute = (formatParser.weights[formatParser.pos] == 36);
            if (absolute) {
                ++formatParser.pos;
            }
        }
        else {
            cellFlags |= 0x9;
        }
        int row;
        if (formatParser.readIntInRange(1, 1073741824)) {
            row = formatParser.number - 1;
        }
        else {
            row = -1;
        }
        if (row >= 0) {
            if (absolute) {
                cellFlags |= 0x2;
            }
        }
        else {
            if (absolute) {
                col = -1;
            }
            cellFlags |= 0x6;
        }
        if (row >= 0 || col >= 0) {
            short next;
            if (formatParser.pos < formatParser.length) {
                next = formatParser.weights[formatParser.pos];
            }
            else {
                next = 0;
            }
            // the reference must not run on into a name ('_', '\\', '?', '!')
            if (!weightTable.isLetterOrDigit(next) && next != 95 && next != 92 && next != 63 && next != 33) {
                this.flags[index] = (byte)cellFlags;
                this.rows[index] = ((row >= 0) ? row : ((index == 0) ? 0 : 1073741823));
                this.cols[index] = ((col >= 0) ? col : ((index == 0) ? 0 : 32767));
                return true;
            }
        }
        formatParser.pos = start;
        return false;
    }
    
    /**
     * Accepts only one cell with both row and column, rejecting ranges and whole-row or
     * whole-column forms.
     */
    public boolean parseReference(final FormatParser formatParser, final CellPosition cellPosition) {
        boolean parsed = this.parseRange(formatParser, false);
        if (this.isRange || (this.flags[0] & 0xC) != 0x0) {
            parsed = false;
        }
        if (parsed) {
            cellPosition.row = super.firstRow;
            cellPosition.col = super.firstCol;
        }
        return parsed;
    }
    
    public boolean parseInto(final FormatParser formatParser, final Bounds bounds, final boolean normalize) {
        if (this.parseRange(formatParser, normalize)) {
            bounds.set(this);
            return true;
        }
        return false;
    }
    
    /**
     * Accepts ':', '.' or '..' between the ends. Both ends must lack the same parts, and a single
     * dot is allowed only between full cells. A lone cell is accepted only when both of its parts
     * are present; its second end copies the first, and the position goes back to just after it,
     * which undoes a separator consumed without a valid second cell.
     */
    public boolean parseRange(final FormatParser formatParser, final boolean normalize) {
        boolean singleDot = false;
        this.isRange = false;
        final int start = formatParser.pos;
        if (this.parseCell(formatParser, 0)) {
            final int afterFirst = formatParser.pos;
            if (formatParser.pos < formatParser.length) {
                final short separator = formatParser.weights[formatParser.pos];
                // ':' or '.'
                if (separator == 58 || separator == 46) {
                    ++formatParser.pos;
                    if (formatParser.pos < formatParser.length) {
                        if (separator == 46) {
                            if (formatParser.weights[formatParser.pos] == 46) {
                                ++formatParser.pos;
                            }
                            else {
                                singleDot = true;
                            }
                        }
                        if (this.parseCell(formatParser, 1)) {
                            if (normalize) {
                                if (this.rows[0] > this.rows[1]) {
                                    final int row = this.rows[0];
                                    this.rows[0] = this.rows[1];
                                    this.rows[1] = row;
                                    // XOR swaps the absolute-row bit along with the rows: flags
                                    // 0x2 and 0 give swapped 0x2, which leaves 0 and 0x2.
                                    final int swapped = (this.flags[0] ^ this.flags[1]) & 0x2;
                                    this.flags[0] ^= (byte)swapped;
                                    this.flags[1] ^= (byte)swapped;
                                }
                                if (this.cols[0] > this.cols[1]) {
                                    final int col = this.cols[0];
                                    this.cols[0] = this.cols[1];
                                    this.cols[1] = col;
                                    final int swapped = (this.flags[0] ^ this.flags[1]) & 0x1;
                                    this.flags[0] ^= (byte)swapped;
                                    this.flags[1] ^= (byte)swapped;
                                }
                            }
                            this.isRange = true;
                        }
                    }
                }
            }
            if (!this.isRange) {
                if ((this.flags[0] & 0xC) == 0x0) {
                    this.flags[1] = this.flags[0];
                    this.rows[1] = this.rows[0];
                    this.cols[1] = this.cols[0];
                    formatParser.pos = afterFirst;
                    this.set(this.rows[0], this.cols[0], this.rows[1], this.cols[1]);
                    return true;
                }
            }
            else if ((this.flags[0] & 0xC) == (this.flags[1] & 0xC) && (!singleDot || (this.flags[0] & 0xC) == 0x0)) {
                this.set(this.rows[0], this.cols[0], this.rows[1], this.cols[1]);
                return true;
            }
        }
        formatParser.pos = start;
        return false;
    }
    
    /**
     * A missing column also sets bit 0x1, so whole-row references report their columns as
     * absolute.
     */
    public boolean isFirstColRelative() {
        return (this.flags[0] & 0x1) == 0x0;
    }
    
    public boolean isSecondColRelative() {
        return (this.flags[1] & 0x1) == 0x0;
    }
    
    public boolean isRange() {
        return this.isRange;
    }
    
    public boolean isFirstRowRelative() {
        return (this.flags[0] & 0x2) == 0x0;
    }
    
    public boolean isSecondRowRelative() {
        return (this.flags[1] & 0x2) == 0x0;
    }
    
    public RangeRefParser() {
        this.flags = new byte[2];
        this.rows = new int[2];
        this.cols = new int[2];
    }
}
