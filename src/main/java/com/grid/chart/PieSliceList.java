/*
 * List of PieSlice records, each created with the list's sliceCount as capacity. setSpacing
 * resizes every existing slice and setSize fills new slots, so every slot below count holds a
 * slice. sortSlices reorders the slices by start, keeping ties in their original order.
 */
package com.grid.chart;

import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public class PieSliceList extends ObjArray {

                /**
                 * Capacity given to every slice, new or existing; changed only by setSpacing.
                 */
                private int sliceCount;

                /**
                 * Sets start and value only; the sweep slot keeps whatever the new slice holds.
                 */
                void addSlice(double plotLeft, double variance) {
                                PieSlice slice = new PieSlice(this.sliceCount);
                                slice.setStart(plotLeft);
                                slice.setValue(variance);
                                super.add(slice);
                }

                public PieSlice getSlice(int i) {
                                return (PieSlice)(i >= this.count ? null : super.items[i]);
                }

                /**
                 * Nothing happens when the count is unchanged; otherwise every current slice is
                 * resized.
                 */
                void setSpacing(int count) {
                                if(this.sliceCount != count) {
                                                this.sliceCount = count;

                                                for (int i = 0; i < this.count; ++i) {
                                                                PieSlice slice = this.getSlice(i);
                                                                slice.ensureCapacity(this.sliceCount, true);
                                                }

                                }
                }

                /**
                 * Slots from the old count up to the new count receive fresh slices with the
                 * current capacity; shrinking creates none.
                 */
                public void setSize(int count, boolean preserve) {
                                int colCount = this.count;
                                if(colCount != count) {
                                                super.setSize(count, preserve);

                                                for (int i = colCount; i < count; ++i) {
                                                                PieSlice column = new PieSlice(this.sliceCount);
                                                                super.items[i] = column;
                                                }

                                }
                }

                /**
                 * Insertion sort into a temporary list: each slice goes before the first sorted
                 * slice with a strictly larger start, so equal starts stay in their original
                 * order. For example, starts 30, 10, 30 become 10, then the first 30, then the
                 * second 30. The result is then copied back slot by slot.
                 */
                void sortSlices() {
                                ObjArray sorted = new ObjArray();

                                for (int i = 0; i < this.count; ++i) {
                                                PieSlice slice = this.getSlice(i);
                                                double angle = slice.getStart();
                                                boolean moved = false;
                                                int m = sorted.count;

                                                for (int j = 0; j < m; ++j) {
                                                                PieSlice sortedSlice = (PieSlice)(j >= sorted.count ? null : sorted.items[j]);
                                                                if(angle < sortedSlice.getStart()) {
                                                                                sorted.insertSlots(j, 1);
                                                                                sorted.items[j] = slice;
                                                                                moved = true;
                                                                                break;
                                                                }
                                                }

                                                if(!moved) {
                                                                sorted.add(slice);
                                                }
                                }

                                for (int i = 0; i < this.count; ++i) {
                                                Obj r = i >= sorted.count ? null : sorted.items[i];
                                                super.items[i] = r;
                                }
                }
}
