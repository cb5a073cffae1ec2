/*
 * Keeps a sheet's page breaks as a sorted array of distinct positions, with count giving how many
 * are in use; breaks is null when there are none. insert and remove keep the order and report each
 * call to the owning SheetSettings2 through onChange(true). copyFrom copies the breaks without
 * notifying the owner.
 */
package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

public class PageBreaks extends Obj {
    SheetSettings2 owner;
    int count;
    int[] breaks;

    PageBreaks(SheetSettings2 ss) {
        this.owner = ss;
    }

    public void clear() {
        this.breaks = null;
        this.count = 0;
        this.owner.onChange(true);
    }

    public void copyFrom(PageBreaks src) {
        this.breaks = src.breaks != null ? src.breaks.clone() : null;
        this.count = src.count;
    }

    /**
     * A linear scan that relies on ascending order: with breaks 3, 7, 10, row 8 gives 10 and row
     * 11 gives -1.
     */
    public int findAtOrAfter(int row) {
        int j = 0;
        while (true) {
            if (j >= this.count) {
                return -1;
            }
            if (this.breaks[j] >= row) {
                return this.breaks[j];
            }
            j++;
        }
    }

    /**
     * Finds the first entry not below row, then builds a new array one element longer. Inserting 7
     * into 3, 10 gives 3, 7, 10. A row that is already present is left alone, but the owner is
     * still notified.
     */
    public void insert(int row) {
        int i = 0;
        while (i < this.count && this.breaks[i] < row) {
            i++;
        }
        if (i == this.count || this.breaks[i] > row) {
            int[] grown = new int[(this.count + 1)];
            grown[i] = row;
            if (i > 0) {
                System.arraycopy(this.breaks, 0, grown, 0, i);
            }
            if (this.count > i) {
                System.arraycopy(this.breaks, i, grown, i + 1, this.count - i);
            }
            this.breaks = grown;
            this.count++;
        }
        this.owner.onChange(true);
    }

    /**
     * Later entries shift left and the array is not shrunk, so breaks.length can exceed count.
     * Removing the last entry goes through clear, which sets breaks to null and notifies the owner
     * as well.
     */
    public void remove(int row) {
        int i = 0;
        while (true) {
            if (i < this.count) {
                if (this.breaks[i] == row) {
                    if (this.count == 1) {
                        clear();
                    } else {
                        int k = this.count - (i + 1);
                        System.arraycopy(this.breaks, i + 1, this.breaks, i, k);
                        this.count--;
                    }
                    break;
                } else {
                    i++;
                }
            } else {
                break;
            }
        }
        this.owner.onChange(true);
    }
}
