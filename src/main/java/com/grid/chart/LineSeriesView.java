/*
 * Series collection of kind 19 whose group is a TimeAxisOptions set through setAxis. fillCoords
 * and paintFormat both read that options object, so setAxis must come first. Selection markers go
 * on every step-th point plus the far corner of the last point.
 */
package com.grid.chart;

import com.f1j.paint.Insets2;
import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Canvas;

class LineSeriesView extends SeriesCollection {

                /**
                 * Stride between point markers, set together with the point count by
                 * setStepLayout.
                 */
                private short step;
                TimeAxisOptions axis;

                public void fillCoords(int[] arr) {
                                // Slot 0 receives the options' series index and slot 1 its index,
                                // so the array needs at least two slots.
                                arr[0] = this.axis.getSeriesIndex();
                                arr[1] = this.axis.getIndex();
                }

                Formattable getGroup() {
                                return this.axis;
                }

                /**
                 * Markers go on the left/top corner of points 0, step, 2 * step, and so on, then
                 * on the right/bottom corner of the last point. For example, count 5 and step 2
                 * give points 0, 2 and 4 plus the last point's far corner. An empty view adds
                 * nothing.
                 */
                public void addToPath(CellBoundsList bounds) {
                                if(this.count > 0) {
                                                for (int i = 0; i < this.count; i += this.step) {
                                                                Insets2 point = this.getPoint(i);
                                                                SelectionItem.addMarker(bounds, point.left, point.top);
                                                }

                                                Insets2 lastPoint = this.getPoint(this.count - 1);
                                                SelectionItem.addMarker(bounds, lastPoint.right, lastPoint.bottom);
                                }

                }

                /**
                 * stepSize is narrowed to short, so values outside the short range wrap around.
                 */
                void setStepLayout(int count, int stepSize) {
                                super.setPointCount(count);
                                this.step = (short)stepSize;
                }

                void setAxis(TimeAxisOptions trendAxis) {
                                this.axis = trendAxis;
                }

                void paintFormat(Canvas canvas) {
                                super.owner.paintSeries(canvas, this.axis);
                }

                LineSeriesView(ChartArea value) {
                                super(value, 24, (short)19, false, true);
                }
}
