/*
 * Three-number record stored in a DoubleList: slot 0 holds the value, slot 1 the start and slot 2
 * the sweep. BubbleSeries reads them as y, x and size.
 */
package com.grid.chart;

import com.zenvarix.util.DoubleList;

public class PieSlice extends DoubleList {

                /**
                 * The given count sets the list's capacity; PieSliceList passes its current
                 * sliceCount here.
                 */
                PieSlice(int spacing) {
                                this.ensureCapacity(spacing, true);
                }

                public double getSweep() {
                                return this.get(2);
                }

                public double getStart() {
                                return this.get(1);
                }

                public double getValue() {
                                return this.get(0);
                }

                void setSweep(double angle) {
                                this.set(2, angle);
                }

                void setStart(double angle) {
                                this.set(1, angle);
                }

                void setValue(double value) {
                                this.set(0, value);
                }
}
