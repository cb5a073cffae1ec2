/*
 * Tracks a workbook referenced from formulas, either as a bound BookImpl or by name, together with
 * a sheet name list, external names resolved against that book, and a set of registered open
 * books. Sheet and name entries are created on demand through findOrAddSheet and findOrAddName.
 * refreshBindings finds the book again in the engine's book cache, then renames or rebuilds the
 * sheet list and remaps the engine's refLinks spans that point at this link. It also resolves
 * every external name again. Name lookups ignore case.
 */
package com.f1j.calc;

import com.f1j.spreadsheet.BookImpl;
import com.zenvarix.util.CopyInfo;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.SourceBaseObj;

class ExternalBookLink extends SourceBaseObj {

    /**
     * setBookName replaces null with an empty string, so the equalsIgnoreCase calls on this field
     * do not fail on null.
     */
    private String name = "";
    /**
     * When this is set, ExternalNameEntry.resolve looks names up as functions instead of as
     * defined names in the book.
     */
    boolean isExternal;
    /**
     * Set on the first class load attempt by any of this link's names, so at most one load is
     * tried for each link.
     */
    boolean classLoadAttempted;
    BookImpl book;
    ObjArray sheetNames = new ObjArray();
    ObjArray externalNames = new ObjArray();
    ObjArray openBooks = new ObjArray();
    CalcEngine engine;

    ExternalBookLink(CalcEngine eng) {
        this.engine = eng;
    }

    boolean registerBook(BookImpl book) {
        // Returns false and adds nothing when the book is already registered.
        if(openBooks.indexOf(book) < 0) {
            openBooks.add(book);
            return true;
        } else {
            return false;
        }
    }

    public Obj clone(CopyInfo copyInfo) throws F1Exception {
        ExternalBookLink other = new ExternalBookLink(engine);
        other.copy(this, copyInfo);
        return other;
    }

    public int compare(Obj objb) {
        ExternalBookLink other = (ExternalBookLink)objb;
        // Two links match only when their flags and books match and, if no book is bound, their
        // names match ignoring case; after that, the sheet lists must match entry by entry. Any
        // difference returns 1 and a match returns 0, never a negative value, so this is an
        // equality test rather than an ordering.
        if(this.isExternal == other.isExternal && this.book == other.book && (this.book != null || this.name.equalsIgnoreCase(other.name))) {
            int n = this.getSheetCount();
            if(n != other.getSheetCount()) {
                return 1;
            } else {
                for(int i = 0; i < n; ++i) {
                    if(!this.getSheetEntry(i).equals(other.getSheetEntry(i))) {
                        return 1;
                    }
                }
                return 0;
            }
        } else {
            return 1;
        }
    }

    public void copy(Obj objb, CopyInfo copyInfo) throws F1Exception {
        ExternalBookLink other = (ExternalBookLink)objb;
        this.sheetNames.copy(other.sheetNames, copyInfo);
        this.externalNames.copy(other.externalNames, copyInfo);
        // openBooks entries are shared with the source rather than cloned, and they are filled
        // from the last index down.
        int n = other.openBooks.count;
        this.openBooks.setSize(n, true);
        while(n-- > 0) {
            ObjArray e = this.openBooks;
            ObjArray source = other.openBooks;
            Obj item = n >= source.count?null:source.items[n];
            e.items[n] = item;
        }
        this.name = other.name;
        this.isExternal = other.isExternal;
        this.book = other.book;
    }

    boolean matches(BookImpl book, boolean isExternal, String name) {
        // A bound book decides the match: a non-null book equal to this.book is enough, whatever
        // the flag or name. An unbound link must instead match both the flag and the name,
        // ignoring case.
        return book != null && this.book == book || this.book == null && this.isExternal == isExternal && name != null && this.name.equalsIgnoreCase(name);
    }

    int findSheetIndex(String name) {
        if(name == null) {
            name = "";
        }
        int i;
        // Searches from the last entry down and returns -1 when no sheet name matches; a null name
        // is searched as an empty one. When names are duplicated, the highest index wins.
        for(i = this.sheetNames.count; --i >= 0 && !name.equalsIgnoreCase(this.getSheetName(i)); ) {
            ;
        }
        return i;
    }

    BookImpl getOpenBook(int index) {
        ObjArray books = this.openBooks;
        // Indexes at or past the count give null.
        return (BookImpl)(index >= books.count?null:books.items[index]);
    }

    int getOpenBookCount() {
        return this.openBooks.count;
    }

    ExternalNameEntry getExternalName(int index) {
        ObjArray names = this.externalNames;
        return (ExternalNameEntry)(index >= names.count?null:names.items[index]);
    }

    int getExternalNameCount() {
        return this.externalNames.count;
    }

    public String getBookName() {
        return this.book != null?this.book.getName():this.name;
    }

    String getSheetName(int index) {
        ObjArray sheets = this.sheetNames;
        // Callers must pass an index below getSheetCount(), since a null entry here would be
        // dereferenced.
        return ((SheetNameEntry)(index >= sheets.count?null:sheets.items[index])).sheetName;
    }

    SheetNameEntry getSheetEntry(int index) {
        ObjArray sheets = this.sheetNames;
        return (SheetNameEntry)(index >= sheets.count?null:sheets.items[index]);
    }

    int getSheetCount() {
        return this.sheetNames.count;
    }

    ExternalNameEntry findOrAddName(Group grp, String name, int sheetIndex) {
        ExternalNameEntry entry;
        // Entries match on the name ignoring case and on the sheet index, so one name can have one
        // entry for each sheet index. A new entry is resolved at once by init, without remapping
        // its sheet index.
        for(int i = 0; i < this.getExternalNameCount(); ++i) {
            entry = this.getExternalName(i);
            if(entry.name.equalsIgnoreCase(name) && entry.sheetIndex == sheetIndex) {
                return entry;
            }
        }
        entry = new ExternalNameEntry();
        entry.init(grp, name, sheetIndex, false, this);
        this.externalNames.add(entry);
        return entry;
    }

    int findOrAddSheet(String name) {
        int sheetIndex = this.findSheetIndex(name);
        if(sheetIndex < 0) {
            SheetNameEntry entry = new SheetNameEntry(name);
            this.sheetNames.add(entry);
            // New sheets are added at the end, so existing indexes stay valid.
            sheetIndex = this.sheetNames.count - 1;
        }
        return sheetIndex;
    }

    void unregisterBook(BookImpl book) {
        int index = this.openBooks.indexOf(book);
        if(index >= 0) {
            this.openBooks.remove(index, 1);
        }
    }

    public void setBookName(String name) {
        this.name = name == null?"":name;
    }

    public void resetState() {
        // Also resets the state of each sheet entry and each name entry.
        super.resetState();
        this.sheetNames.resetStates();
        this.externalNames.resetStates();
    }

    /**
     * Rebinds the link to the engine's book cache and brings its sheet list and external names up
     * to date. It does nothing further if the found book is closed.
     */
    void refreshBindings(Group grp) {
        BookImpl cachedBook = this.book;
        if(cachedBook != null) {
            this.name = cachedBook.getName();
            // A bound book that is no longer in the cache is dropped, but its last name is kept
            // for the lookup by name below.
            if(this.engine.bookCache.indexOf(cachedBook) < 0) {
                cachedBook = null;
            }
        }

        if(cachedBook == null) {
            cachedBook = this.engine.bookCache.findBook(this.name);
        }

        this.book = cachedBook;
        // If the found book is closed, the sheet list and names are left as they are. If no book
        // is found, the names are still resolved again, with hasNames false.
        if(cachedBook == null || !cachedBook.closed) {
            boolean hasNames = false;
            ObjArray sheets = this.sheetNames;
            if(cachedBook != null) {
                int sheetCount = cachedBook.getSheetCount();
                // When the counts are equal, entries are renamed in place by position, and their
                // indexes stay the same.
                if(this.getSheetCount() == sheetCount) {
                    while(sheetCount-- > 0) {
                        this.getSheetEntry(sheetCount).setSheetName(cachedBook.getSheet(sheetCount).getName());
                    }
                } else {
                    // Rebuild the sheet list and remember where each old sheet moved to
                    this.sheetNames.resetStates();
                    // resetStates clears earlier mappings, so only sheets still present in the
                    // book get a mapped index. The old list stays in sheetNames until the end so
                    // that spans and names can map old indexes.
                    sheets = new ObjArray();
                    sheets.setSize(sheetCount, true);
                    for(int i = 0; i < sheetCount; ++i) {
                        String sheetName = cachedBook.getSheet(i).getName();
                        SheetNameEntry entry = new SheetNameEntry(sheetName);
                        sheets.items[i] = entry;
                        int oldIndex = this.findSheetIndex(sheetName);
                        if(oldIndex >= 0) {
                            this.getSheetEntry(oldIndex).setMappedIndex(i);
                        }
                    }
                    hasNames = this.sheetNames.count > 0;
                    int linkIndex = this.engine.refLinks.count;
                    while(linkIndex-- > 0) {
                        ObjArray links = this.engine.refLinks;
                        SheetSpan span = (SheetSpan)(linkIndex >= links.count?null:links.items[linkIndex]);
                        if(span.link == this) {
                            int first = span.firstSheet;
                            int last = span.lastSheet;
                            // Span ends past the old list are clamped to its last entry and then
                            // replaced by their new positions. For example, with old sheets A, B,
                            // C and a new book with B, C, a span 0..2 maps to -1..1 because A is
                            // gone.
                            if(hasNames) {
                                if(first >= 0) {
                                    if(first >= this.getSheetCount()) {
                                        first = this.getSheetCount() - 1;
                                    }
                                    SourceBaseObj firstEntry = this.getSheetEntry(first);
                                    first = firstEntry.hasMappedIndex()?firstEntry.getMappedIndex():-1;
                                }
                                if(last >= 0) {
                                    if(last >= this.getSheetCount()) {
                                        last = this.getSheetCount() - 1;
                                    }
                                    SourceBaseObj lastEntry = this.getSheetEntry(last);
                                    last = lastEntry.hasMappedIndex()?lastEntry.getMappedIndex():-1;
                                }
                            }

                            // A -2 on either end is kept on both ends. A span reversed by
                            // reordering is swapped so that first is not above last. Any other
                            // case with a negative end becomes -1 on both ends, as in the example
                            // above.
                            if(first == -2 || last == -2) {
                                first = last = -2;
                            } else if(first >= 0 && last >= 0) {
                                if(first > last) {
                                    int swap = first;
                                    first = last;
                                    last = swap;
                                }
                            } else {
                                first = last = -1;
                            }

                            span.firstSheet = (short)first;
                            span.lastSheet = (short)last;
                        }
                    }
                }
            }

            // Names are resolved before sheetNames is replaced, because resolve reads the old
            // entries' mapped indexes when hasNames is true.
            for(int i2 = 0; i2 < this.getExternalNameCount(); ++i2) {
                this.getExternalName(i2).resolve(grp, this, hasNames);
            }

            // When the counts matched or no book was found, sheets is still the old list, and this
            // assignment changes nothing.
            this.sheetNames = sheets;
        }
    }
}
