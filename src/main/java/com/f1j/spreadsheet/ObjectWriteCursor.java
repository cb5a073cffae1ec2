/*
 * Walks an ObjectCollection's linked GRObjects while skipping deleted ones. "Left" starts at head
 * and follows nextObject; "right" starts at tail and follows prevObject. current holds the
 * position and is null once a walk returns false.
 */
package com.f1j.spreadsheet;

public class ObjectWriteCursor
{
    public GRObject current;
    ObjectCollection range;   // range on which the cursor operates

    /**
     * Leaves range null, so use the startLeft or startRight overload that takes a collection.
     */
    ObjectWriteCursor()
    {
    }

    ObjectWriteCursor(ObjectCollection range)
    {
        this.range = range;
    }

    public boolean startLeft()
    {
        if ((current = range.head) == null)
        {
            return false;
        }
        if (current.m_bDeleted)
        {
            return advanceLeft();
        }
        return true;
    }

    public boolean startLeft(ObjectCollection range)
    {
        this.range = range;
        return startLeft();
    }

    public boolean startRight()
    {
        if ((current = range.tail) == null)
        {
            return false;
        }
        if (current.m_bDeleted)
        {
            return advanceRight();
        }
        return true;
    }

    public boolean startRight(ObjectCollection range)
    {
        this.range = range;
        return startRight();
    }

    /**
     * Requires a non-null current, so call it only after a start or advance that returned true.
     */
    public boolean advanceLeft()
    {
        // skip deleted objects
        do
        {
            if ((current = current.nextObject) == null)
            {
                return false;
            }
        } while (current.m_bDeleted);
        return true;
    }

    public boolean advanceRight()
    {
        // skip deleted objects
        do
        {
            if ((current = current.prevObject) == null)
            {
                return false;
            }
        } while (current.m_bDeleted);
        return true;
    }
}
