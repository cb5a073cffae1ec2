/*
 * Keeps a set of BookImpl objects, starting with only the book passed in, along with status flags
 * and a reference count.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

public class BookGroup extends Obj
{
    public boolean dirty;
    public boolean initialized;
    public int refCount;
    public int lastIndex;
    public BookImpl[] books;
    /** The next recalc goes over every formula, not only those whose inputs changed. */
    public boolean fullRecalc;

    public BookGroup(BookImpl book)
    {
        super();
        this.books = new BookImpl[] {book};
        // A new object always has initialized false, so every group starts with refCount 1.
        if (!this.initialized)
        {
            this.initialized = true;
            ++this.refCount;
        }
    }

    public boolean containsBook(BookImpl book)
    {
        // Compares by identity from the last element down; an empty array returns false.
        int index = this.books.length;

        do
        {
            if (index-- <= 0)
            {
                return false;
            }
        }
        while (this.books[index] != book);

        return true;
    }
}
