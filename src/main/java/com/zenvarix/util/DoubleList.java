/*
 * Growable array of doubles. ensureCapacity manages the capacity and also sets the element count,
 * and add appends through it.
 */
package com.zenvarix.util;

public class DoubleList extends Obj {
    private int count;
    private double[] values;

    public int add(double d) {
        int n = this.count;
        this.ensureCapacity(n + 1, false);
        this.values[n] = d;
        return n;
    }

    public final int size() {
        return this.count;
    }

    /**
     * Bounded only by the array length, not by the count.
     */
    public double get(int n) {
        return this.values[n];
    }

    /**
     * With bl false, the array only grows, by max(4, count/6) capped at 1024 and at least up to n;
     * for example, 4 slots with count 4 become 8 after an add. With bl true, the array is resized
     * to exactly n, and n of zero drops it. Either way, count becomes n.
     */
    public void ensureCapacity(int n, boolean bl) {
        int n2 = this.values == null ? 0 : this.values.length;
        int n3 = n;
        if (!bl) {
            if (n3 > n2) {
                n3 = n2 + Math.min(1024, Math.max(4, this.count / 6));
                if (n3 < n) {
                    n3 = n;
                }
            } else {
                n3 = n2;
            }
        }
        if (n3 != n2) {
            if (n3 > n2) {
                double[] dArray = new double[n3];
                if (n2 > 0) {
                    System.arraycopy(this.values, 0, dArray, 0, n2);
                }
                this.values = dArray;
            } else if (n3 > 0) {
                try {
                    double[] dArray = new double[n3];
                    System.arraycopy(this.values, 0, dArray, 0, n3);
                    this.values = dArray;
                }
                catch (OutOfMemoryError outOfMemoryError) {
                    // keep the larger array if shrinking fails
                }
            } else {
                this.values = null;
            }
        }
        this.count = n;
    }

    public void set(int n, double d) {
        this.values[n] = d;
    }
}
