package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CharSymbol;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ParseConstants;

import java.io.Serializable;

/*
 * List of cell ranges.
 */
public class RangeList extends Obj implements ParseConstants, Serializable
{

    public RangeList()
    {
    }


    public RangeList(RangeList model)
    {
        copyFrom(model);
    }


    // add a single cell, extending an adjacent range where possible
    public void addPoint(int row, int col)
    {
        boolean found = false;
        final int count = this.size();

        // find  adjacent point range
        for(int i = 0; i < count; i++)
        {
            // Extends a one-row range whose right edge is just left of col. For example, cols 1 to
            // 2 on row 2 plus (3, 2) becomes cols 1 to 3. Only the first match grows; ranges are
            // not merged.
            if(ranges[i].lastRow - ranges[i].firstRow == 0 && ranges[i].firstRow == row && col == ranges[i].lastCol + 1)
            {
                // extend point range
                found = true;
                ranges[i].lastCol++;
                break;
            }
            else if(ranges[i].lastCol - ranges[i].firstCol == 0 && ranges[i].firstCol == col && row == ranges[i].lastRow + 1)
            {
                // extend point range
                found = true;
                ranges[i].lastRow++;
                break;
            }
        }
        if(!found)
            this.addRange(row, col, row, col);
    }


    // add range to range list
    public void addRange(int row1, int col1, int row2, int col2)
    {
        this.appendNew().set(row1, col1, row2, col2);
    }


    // add ranges to range list
    public void addRanges(int count, Bounds[] rng)
    {
        if(count > 0)
        {
            // New ranges go after the current ones. Copying from the end fills the same slots in
            // the same order.
            final int base = this.count;
            this.grow(count);

            for(; count-- > 0; )
            {
                this.ranges[base + count].set(rng[count]);
            }
        }
    }


    public void addAll(RangeList rng)
    {
        this.addRanges(rng.size(), rng.ranges);
    }


    // add range to range list
    public void addBlocks(CellPosition p1, CellPosition p2)
    {
        Bounds tag = this.appendNew();
        tag.set(p1, p2);
    }


    public void add(Bounds rng)
    {
        this.appendNew().set(rng);
    }


    // add a range of rows row1..row2 and columns col1..col2 on the given sheet
    public void add(SheetImpl sheet, int row1, int col1, int row2, int col2)
    {
        this.sheet = sheet;
        this.addRange(row1, col1, row2, col2);
    }


    // empty RangeList
    public void clear()
    {
        // Slots are kept for reuse. Only the count and the sheet are reset.
        this.count = 0;
        this.sheet = null;
    }


    public void copyFrom(RangeList model)
    {
        this.clear();
        this.sheet = model.sheet;
        this.addRanges(model.size(), model.ranges);
    }


    // number of ranges in the list
    public int size()
    {
        return this.count;
    }


    // range at the given index
    public Bounds get(int idx)
    {
        return this.ranges[idx];
    }


    public Bounds appendNew()
    {
        this.grow(1);
        return this.ranges[this.count - 1];
    }


    /**
     * Increases count by no. The array grows only past capacity, to exactly count + no, and new
     * slots are filled with Bounds objects so appendNew can return one directly.
     */
    public void grow(int no)
    {
        int size = this.ranges != null ? this.ranges.length : 0;

        if(size < this.count + no)
        {          
            Bounds[] tmp = new Bounds[this.count + no];
            if(size > 0)
                System.arraycopy(this.ranges, 0, tmp, 0, size);
              
            while(size < tmp.length)
                tmp[size++] = new Bounds();
            this.ranges = tmp;
        }
        this.count += no;
    }


    // helper method to format a reference list, using the locale's list separator
    // between ranges.
    public static void formatRanges(int count, Bounds[] rng, BaseFormat dest, boolean abColRef, boolean abRowRef, SheetImpl sheet,
            BasicLocaleInfo u)
    {
        // format list
        final CharSymbol sep = u.m_ctListSeparator;
        dest.clear();

        for(int i = 0; i < count; i++)
        {

            final Bounds r = rng[i];

            // dest is cleared first, so a separator goes only between ranges.
            if(dest.length != 0)
            {
                // add separator
                dest.ensureCapacity(1);
                dest.chars[dest.length++] = (char) sep.weight;
            }

            // With a sheet, every range gets the sheet name and '!' in front. format() passes
            // null, so it has no prefix.
            if(sheet != null)
            {
                dest.append(sheet.getName());
                dest.ensureCapacity(1);
                dest.chars[dest.length++] = '!';
            }

            // The same absolute flags apply to both corners.
            RefFormatter.appendArea(r.firstRow, r.firstCol, r.lastRow, r.lastCol, abRowRef, abColRef, abRowRef, abColRef, false, dest);
        }
    }


    public BaseFormat format(BasicLocaleInfo u)
    {
        return this.format(u, false, false);
    }


    public BaseFormat format(BasicLocaleInfo u, boolean abColRef, boolean abRowRef)
    {
        BaseFormat lstr = new BaseFormat();

        formatRanges(this.size(), this.ranges, lstr, abColRef, abRowRef, null, u);
        return lstr;
    }


    // clear current list and set range to the supplied range
    public void setSingleRange(SheetImpl sheet, int left, int top, int right, int bottom)
    {
        this.sheet = sheet;
        // A non-null array always has at least one slot, because grow only allocates past
        // capacity.
        if(this.ranges == null)
        {
            // add range creates object
            this.appendNew().set(left, top, right, bottom);
        }
        else
        {
            this.count = 1;
            this.ranges[0].set(left, top, right, bottom);
        }
    }

    transient public SheetImpl sheet;
    public Bounds[] ranges;
    public int count;   // number of reference ranges
}
