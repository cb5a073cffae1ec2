/*
 * Holds a reference to a sheet in another workbook: a book name, a sheet name, a type and a
 * growable list of short slots. parse fills the names from a "[book]sheet" string and resets
 * count. addSlot only makes room for a new slot and leaves the value for the caller to write.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.SourceBaseObj;

public class ExternalSheetRef extends SourceBaseObj {
    public String bookName;
    public short type;
    public short[] slots;
    public int count;
    public int rangeStart;
    public int rangeEnd;
    public String sheetName;

    ExternalSheetRef() {
        this.sheetName = "";
        this.bookName = "";
        this.slots = new short[16];
        this.count = 0;
    }

    /**
     * count is raised first, and the array doubles when count reaches its length, so count stays
     * below slots.length. For example, the 16th call on the initial 16 slots grows the array to 32
     * and copies 16 entries.
     */
    public void addSlot() {
        this.count++;
        if (this.count >= this.slots.length) {
            short[] grown = new short[(this.slots.length * 2)];
            System.arraycopy(this.slots, 0, grown, 0, this.count);
            this.slots = grown;
        }
    }

    // Splits "[book]sheet" into its book and sheet parts.
    void parse(String url, short ft) {
        // Characters outside brackets build the sheet name, and the buffer is cleared after the
        // bracketed part, so "[Book1]Sheet1" gives bookName "Book1" and sheetName "Sheet1". If ']'
        // never comes, bookName stays empty and the cleared buffer leaves sheetName empty as well.
        BaseFormat buf = new BaseFormat(url.length());
        this.sheetName = "";
        this.bookName = "";
        this.count = 0;
        int length = url.length();
        for (int i = 0; i < length; i++) {
            char c = url.charAt(i);
            if (c == '[') {
                i++;
                while (i != length) {
                    char nameChar = url.charAt(i);
                    if (nameChar == ']') {
                        this.bookName = buf.toString();
                        break;
                    } else {
                        buf.ensureCapacity(1);
                        char[] chars = buf.chars;
                        int pos = buf.length;
                        buf.length = pos + 1;
                        chars[pos] = nameChar;
                        i++;
                    }
                }
                buf.clear();
            } else {
                buf.ensureCapacity(1);
                char[] chars = buf.chars;
                int pos = buf.length;
                buf.length = pos + 1;
                chars[pos] = c;
            }
        }
        this.sheetName = buf.toString();
        this.type = ft;
        // For any ft other than 3, a lone name with no brackets is taken as the book: "Sales"
        // gives bookName "Sales" and sheetName "".
        if (ft != 3 && this.bookName.length() == 0 && this.sheetName.length() != 0) {
            this.bookName = this.sheetName;
            this.sheetName = "";
        }
    }
}
