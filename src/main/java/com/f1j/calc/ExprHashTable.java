/*
 * Interns formula expressions in a chained hash table, so that expressions for which sameAs holds
 * share one pooled instance. intern returns the pooled match or links the new expression at the
 * head of its bucket. startSweep zeroes every reference count so that users can mark what they
 * keep, and finishSweep's purge unlinks the unmarked ones. rehash resizes the table once the count
 * leaves the band between lowWater and highWater, and renumber gives the live expressions
 * consecutive indexes in bucket order.
 */
package com.f1j.calc;

import com.zenvarix.util.Obj;

public class ExprHashTable extends Obj {
    Expression[] buckets;
    int count;
    int lowWater;
    int highWater;
    int capacity = 16;
    ExprHashTable() {
        this.buckets = new Expression[16];
        this.lowWater = 0;
        // With lowWater 0 a fresh table is never shrunk. The thresholds are recomputed from the
        // capacity on every real resize.
        this.highWater = 14;
    }
    void purge() {
        int k = this.capacity;
        while(k-- > 0) {
            Expression prev = null;
            for(Expression curr = this.buckets[k]; curr != null; curr = curr.nextInBucket) {
                // prev stays on the last kept node, so an unused node is unlinked correctly both
                // at the head of a chain and in its middle.
                if(curr.isUnused()) {
                    --this.count;
                    if(prev == null) {
                        this.buckets[k] = curr.nextInBucket;
                    }
                    else {
                        prev.nextInBucket = curr.nextInBucket;
                    }
                }
                else {
                    prev = curr;
                }
            }
        }
        if(this.count < this.lowWater) {
            this.rehash();
        }
    }
    Expression intern(Expression expression1) {
        // Masking the sign bit keeps the slot non-negative when hashCode is negative.
        int k = (expression1.hashCode() & 0x7fffffff) % this.capacity;
        Expression expression2 = this.buckets[k];
        Expression expression3 = expression2;
        while(expression3 != null) {
            if(expression3.sameAs(expression1)) {
                return expression3;
            }
            expression3 = expression3.nextInBucket;
        }
        this.buckets[k] = expression1;
        expression1.nextInBucket = expression2;
        ++this.count;
        // Growth is checked only when the new entry shares a bucket. rehash grows only when count
        // exceeds highWater, so at exactly 14 of 16 nothing changes, while 15 entries resize to
        // 15*100/60 = 25 buckets.
        if(this.count >= this.highWater && expression2 != null) {
            this.rehash();
        }
        return expression1;
    }
    /** Clears the marks; users mark the expressions they keep through addRef. */
    void startSweep() {
        for(int k = this.capacity; k-- > 0;) {
            for(Expression curr = this.buckets[k]; curr != null; curr = curr.nextInBucket) {
                curr.refCount = 0;
            }
        }
    }
    /** Drops the expressions that were not marked since startSweep. */
    void finishSweep() {
        this.purge();
    }
    int size() {
        return this.count;
    }
    void rehash() {
        int newCapacity = this.capacity;
        if(this.count < this.lowWater) {
            // A shrink sizes the table so the entries fill about 90% of it, and growth about 60%.
            // The '| 1' makes the size odd, and 16 is the floor.
            newCapacity = this.count * 100 / 90 | 1;
        }
        else if(this.count > this.highWater) {
            newCapacity = this.count * 100 / 60 | 1;
        }
        if(newCapacity < 16) {
            newCapacity = 16;
        }
        if(newCapacity == this.capacity) {
            return;
        }
        Expression[] newBuckets = new Expression[newCapacity];
        // Nodes are pushed onto the heads of their new chains, so entries that stay together come
        // out in reverse order.
        for(int k = this.capacity; k-- > 0;) {
            Expression curr;
            Expression next;
            for(curr = this.buckets[k]; curr != null; curr = next) {
                next = curr.nextInBucket;
                int slot = (curr.hashCode() & 0x7fffffff) % newCapacity;
                curr.nextInBucket = newBuckets[slot];
                newBuckets[slot] = curr;
            }
        }
        this.buckets = newBuckets;
        this.capacity = newCapacity;
        // Example: at 25 buckets, lowWater = 15 - 9 = 6 and highWater = 22.
        this.lowWater = this.capacity * 60 / 100 - 9;
        this.highWater = this.capacity * 90 / 100;
    }
    boolean remove(Expression expression1) {
        int k = (expression1.hashCode() & 0x7fffffff) % this.capacity;
        Expression prev = null;
        Expression curr = this.buckets[k];
        while(curr != null) {
            // Matching is by identity, and the slot comes from the current hash. A caller must
            // remove an expression before changing what its hash depends on, as
            // Expression.setArrayRange does.
            if(curr == expression1) {
                --this.count;
                if(prev == null) {
                    this.buckets[k] = expression1.nextInBucket;
                }
                else {
                    prev.nextInBucket = expression1.nextInBucket;
                }
                return true;
            }
            prev = curr;
            curr = curr.nextInBucket;
        }
        return false;
    }
    void updateAll() {
        // Each entry recomputes its flags from its tokens and clears its cached hash, but it stays
        // in its present bucket.
        for(int k = this.buckets.length; k-- > 0;) {
            Expression curr = this.buckets[k];
            while(curr != null) {
                curr.rehash();
                curr = curr.nextInBucket;
            }
        }
    }
    int renumber() {
        int index = 0;
        int capacity = this.capacity;
        for(int k = 0; k < capacity; ++k) {
            Expression curr;
            for(curr = this.buckets[k]; curr != null; curr = curr.nextInBucket) {
                // Unused entries are skipped, so the indexes run from 0 to n-1 over the live
                // entries and n is returned.
                if(!curr.isUnused()) {
                    curr.setIndex(index++);
                }
            }
        }
        return index;
    }
}
