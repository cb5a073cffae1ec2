/*
 * Keeps a sheet's graphic objects in a doubly linked list with head, tail and a count, and hands
 * out numeric ids. Reordering goes through unlink followed by append or relinking at the head.
 * This keeps count equal to the number of linked objects, provided each object is linked only
 * once. Lookups walk from head by id, name or identity, and computeBounds folds every object's
 * position into one cell rectangle.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.F1Exception;

public class ObjectCollection
{
    GRObject head;
    GRObject tail;
    SheetImpl sheet;
    int count;
    int nextId;
    
    /**
     * Expects grObject not to be linked yet; its nextObject is not reset here.
     */
    public void append(final GRObject grObject) {
        if ((grObject.prevObject = this.tail) != null) {
            this.tail.nextObject = grObject;
        }
        else {
            this.head = grObject;
        }
        this.tail = grObject;
        ++this.count;
    }
    
    /**
     * unlink takes one from count and append adds it back, so the total is unchanged.
     */
    void moveToEnd(final GRObject grObject) {
        if (this.tail != grObject) {
            this.unlink(grObject);
            this.append(grObject);
        }
    }
    
    /**
     * Unlinks from the head until the list is empty, leaving every removed object with null links.
     */
    void removeAll() {
        while (this.head != null) {
            this.unlink(this.head);
        }
    }
    
    void resetSequence() {
        for (GRObject object = this.head; object != null; object = object.nextObject) {
            object.sequence = 0;
        }
    }
    
    /**
     * Copies keep their source ids, and nextId is taken over, so ids handed out later continue
     * from the source's sequence.
     */
    void copyFrom(final ObjectCollection objectCollection, final SheetCopier sheetCopier) throws F1Exception {
        this.removeAll();
        for (GRObject grObject = objectCollection.head; grObject != null; grObject = grObject.nextObject) {
            final GRObject copy = grObject.createCopy(this.sheet, sheetCopier);
            this.append(copy);
            copy.objectId = grObject.objectId;
        }
        this.nextId = objectCollection.nextId;
    }
    
    /**
     * Only flags the object; it stays linked and is still counted.
     */
    void markDeleted(final GRObject grObject) {
        grObject.m_bDeleted = true;
    }
    
    /**
     * Returns the first object with that id, or null when none matches.
     */
    GRObject findById(final int id) {
        GRObject grObject;
        for (grObject = this.head; grObject != null; grObject = grObject.nextObject) {
            if (grObject.objectId == id) {
                break;
            }
        }
        return grObject;
    }
    
    /**
     * Returns grObject itself when it is linked here, otherwise null once the walk runs off the
     * tail.
     */
    GRObject containsObject(final GRObject grObject) {
        GRObject current;
        for (current = this.head; current != grObject; current = current.nextObject) {
            if (current == null) {
                break;
            }
        }
        return current;
    }
    
    /**
     * Objects without a name are skipped; names are compared with equals, so the match is
     * case-sensitive.
     */
    GRObject findByName(final String name) {
        GRObject grObject;
        for (grObject = this.head; grObject != null; grObject = grObject.nextObject) {
            if (grObject.name != null && grObject.name.equals(name)) {
                break;
            }
        }
        return grObject;
    }
    
    void computeBounds(final Bounds bounds) {
        // The start values lie past any real position (row 1073741824, column 32768, ends at -1),
        // so the first object always replaces them.
        bounds.set(1073741824, 32768, -1, -1);
        for (GRObject object = this.head; object != null; object = object.nextObject) {
            if (((Bounds)object.m_pos).firstCol < bounds.firstCol) {
                bounds.setCol1(((Bounds)object.m_pos).firstCol);
            }
            if (((Bounds)object.m_pos).lastCol > bounds.lastCol) {
                bounds.setCol2(((Bounds)object.m_pos).lastCol);
            }
            if (((Bounds)object.m_pos).firstRow < bounds.firstRow) {
                bounds.setRow1(((Bounds)object.m_pos).firstRow);
            }
            if (((Bounds)object.m_pos).lastRow > bounds.lastRow) {
                bounds.setRow2(((Bounds)object.m_pos).lastRow);
            }
        }
        // no objects: empty bounds
        if (bounds.firstCol > bounds.lastCol) {
            // With no objects, firstCol stays 32768 above lastCol -1, which yields all -1.
            bounds.set(-1, -1, -1, -1);
        }
    }
    
    /**
     * Returns nextId if it is free, otherwise the next free id after it, without moving past the
     * returned id, so a second call gives the same id until it is used. For example, if 65535 is
     * taken, the counter reaches 65536, wraps to 1 and continues from there.
     */
    int findFreeId() {
        while (this.findById(this.nextId) != null) {
            // wrap back to 1 once the id leaves the 16-bit range
            if ((++this.nextId & ~0xFFFF) != 0) {
                this.nextId = 1;
            }
        }
        return this.nextId;
    }
    
    boolean isFull() {
        // Caps the list at 65535 objects, one per id from 1 to 65535.
        return this.count >= 65535;
    }
    
    /**
     * count is reduced before the links change; head and tail are moved when grObject was at
     * either end.
     */
    public void unlink(final GRObject grObject) {
        --this.count;
        final GRObject prevObject = grObject.prevObject;
        final GRObject nextObject = grObject.nextObject;
        grObject.prevObject = null;
        grObject.nextObject = null;
        if (nextObject != null) {
            nextObject.prevObject = prevObject;
        }
        else {
            this.tail = prevObject;
        }
        if (prevObject != null) {
            prevObject.nextObject = nextObject;
        }
        else {
            this.head = nextObject;
        }
    }
    
    /**
     * unlink has already cleared prevObject and taken one from count; relinking at the head adds
     * that one back.
     */
    void moveToFront(final GRObject grObject) {
        if (this.head != grObject) {
            this.unlink(grObject);
            (grObject.nextObject = this.head).prevObject = grObject;
            this.head = grObject;
            ++this.count;
        }
    }
    
    ObjectCollection(final SheetImpl sheet) {
        this.sheet = sheet;
        this.nextId = 1;
    }
}
