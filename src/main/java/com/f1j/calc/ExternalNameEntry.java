/*
 * Holds one name referenced through an ExternalBookLink, keyed by its name (ignoring case) and an
 * optional sheet index. resolve binds it either to a function, for external links, or to a defined
 * name in the link's book, optionally remapping its sheet index through the link's sheet entries
 * first. init sets the key fields and resolves the entry once.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.SheetCopier;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.SourceBaseObj;

class ExternalNameEntry extends SourceBaseObj {

    boolean hidden;
    String name;
    DefinedName sheetRef;
    Expression token;
    BaseFunction function;
    /**
     * -1 means no sheet, and the defined name is then looked up at book level with a null sheet.
     */
    int sheetIndex = -1;

    public Obj clone(CopyInfo copyinfo) {
        ExternalNameEntry newObj = new ExternalNameEntry();
        newObj.copy(this, copyinfo);
        return newObj;
    }

    public int compare(Obj objb) {
        ExternalNameEntry b = (ExternalNameEntry)objb;
        // Returns 1 on any difference and 0 on equality.
        return this.name.equalsIgnoreCase(b.name) && this.hidden == b.hidden && this.sheetIndex == b.sheetIndex?0:1;
    }

    public void copy(Obj objb, CopyInfo copyinfo) {
        ExternalNameEntry b = (ExternalNameEntry)objb;
        this.hidden = b.hidden;
        // sheetRef is not carried over; only resolve sets it again.
        this.sheetRef = null;
        this.name = b.name;
        this.sheetIndex = b.sheetIndex;
        this.token = b.token != null?(Expression)b.token.resolve((SheetCopier)copyinfo):null;
    }

    public int hashCode() {
        int nHash = 0;
        if(this.name != null) {
            int nStrLen = this.name.length();

            for(int i = 0; i < nStrLen; ++i) {
                // Characters are upper-cased so names that differ only in case hash alike,
                // matching compare's name test; for example, "ab" gives 31*65+66 = 2081.
                nHash = 31 * nHash + Character.toUpperCase(this.name.charAt(i));
            }
        }

        return nHash;
    }

    void init(Group grp, String name, int sheetIndex, boolean isHidden, ExternalBookLink bookrec) {
        this.name = name;
        this.hidden = isHidden;
        this.sheetIndex = sheetIndex;
        this.resolve(grp, bookrec, false);
    }

    void resolve(Group grp, ExternalBookLink bookrec, boolean bindSheets) {
        if(bookrec.isExternal) {
            // The table is fetched again on each attempt, so the second lookup sees a table
            // reloaded after the class load. A second lookup happens only when this link had no
            // class load yet and an instance of the named class, a BaseFunction subclass, was
            // created without error.
            for(int attempts = 1; attempts <= 2; ++attempts) {
                FunctionNameTable table = FunctionNameTable.getFunctionTable(grp, grp.getUILocale());
                this.function = BaseFunction.lookup(table, this.name, grp);
                if(this.function != null) {
                    return;
                }

                if(bookrec.classLoadAttempted) {
                    return;
                }

                // Load a function class of that name once, then look the function up again
                try {
                    bookrec.classLoadAttempted = true;
                    Class<?> cls = Class.forName(this.name, false, ExternalNameEntry.class.getClassLoader());
                    if(!BaseFunction.class.isAssignableFrom(cls)) {
                        return;
                    }
                    cls.newInstance();
                } catch (Throwable ex) {
                    return;
                }
            }

        } else {
            this.sheetRef = null;
            BookImpl book = bookrec.book;
            if(book != null) {
                SheetImpl sheet = null;
                if(this.sheetIndex >= 0) {
                    if(bindSheets) {
                        SourceBaseObj b = bookrec.getSheetEntry(this.sheetIndex);
                        // With bindSheets, the stored index is replaced by where that sheet now
                        // sits in the rebuilt list. A missing entry or a negative mapped index
                        // gives -1, which falls back to a book-level lookup.
                        if(b == null || (this.sheetIndex = b.getMappedIndex()) < 0) {
                            this.sheetIndex = -1;
                        }
                    }

                    if(this.sheetIndex >= 0) {
                        // The sheet index is used directly as a position in the book's sheets
                        // array.
                        sheet = book.sheets[this.sheetIndex];
                    }
                }

                this.sheetRef = book.findDefinedName(this.name, sheet);
            }

        }
    }
}
