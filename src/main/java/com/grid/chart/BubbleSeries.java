/*
 * Bubble series for type 9. layout maps each slice's start to an x pixel and its value to a y
 * pixel without clipping, and scales its sweep into the bubble size. It builds a full-circle arc
 * into the point's region and places the point's label at the centre pixel. refresh passes the
 * region list and the point count to fillPaths before layout reuses the regions. Hit testing,
 * painting and selection markers all read the same per-index regions.
 */
package com.grid.chart;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;
import com.zenvarix.util.ObjArray;

/**
 * one Region per point in items, rebuilt by layout and shared by paint, hit testing and
 * selection markers
 */
class BubbleSeries extends AbstractSeries {

                /**
                 * Region list indexed in step with the series points.
                 */
                private ObjArray items;

                /**
                 * Scans in ascending index order and stops at the first region containing the hit,
                 * so where bubbles overlap the lower index wins; with no match the selection is
                 * left untouched.
                 */
                void hitTest(SelectionItem selection) {
                                for (int i = 0; i < this.count; i++) {
                                                if (itemAt(i).contains(selection.hitX, selection.hitY)) {
                                                                hitTestPoint(selection, getPointAt(i));
                                                                return;
                                                }
                                }
                }

                public boolean supportsType(short type) {
                                if (type != 9) {
                                                return false;
                                }
                                return true;
                }

                /**
                 * For each point the background is painted first, then the item, then the region
                 * path, so the shape is drawn over the point's fill.
                 */
                public void paint(Canvas canvas) {
                                for (int i = 0; i < this.count; i++) {
                                                DataPoint point = getDataPoint(i);
                                                super.context.paintItemBack(canvas, point);
                                                super.context.paintItem(canvas, point);
                                                ChartArea.paintPath(canvas, this.itemAt(i));
                                }
                }

                public Region getPathAt(int index) {
                                return this.itemAt(index);
                }

                /**
                 * An index at or past the list count yields null instead of throwing.
                 */
                Region itemAt(int i) {
                                return (Region)(i >= this.items.count ? null : this.items.items[i]);
                }

                /**
                 * Adds a lead marker for every region, starting from the last index.
                 */
                public void addToPath(CellBoundsList bounds) {
                                int j = this.count;
                                while (j-- > 0) {
                                                SelectionItem.addLeadMarker(bounds, this.itemAt(j));
                                }
                }

                public void paintItem(CellBoundsList bounds, int pos) {
                                SelectionItem.addLeadMarker(bounds, this.itemAt(pos));
                }

                public void refresh(Series series) {
                                super.refresh(series);
                                this.fillPaths(this.items, this.count);
                }

                /**
                 * scale is the bubble-size percentage divided by 100, and e is the shorter axis
                 * length. Each square has side e * scale * sweep / 4 and is centred on the point's
                 * pixel. For example, e 400, size 100, sweep 1 gives side 100, centre 50 and
                 * bounds (x - 50, y - 50, 100, 100). The arc starts at -90 and spans 360 degrees,
                 * forming a full circle. Values are mapped with clip false, so bubbles may extend
                 * past the axes.
                 */
                public void layout(Canvas canvas) {
                                AxisBase xAxis = getXAxis();
                                AxisBase yAxis = getYAxis();
                                PieSliceList style = getStyle();
                                Rect bounds = super.context.resetScratchBounds();
                                double scale = getFormatSettings().getBubbleSize() / 100.0D;
                                int e = Math.min(xAxis.getLength(), yAxis.getLength());

                                for (int i = 0; i < this.count; ++i) {
                                                PieSlice slice = style.getSlice(i);
                                                int imageX = xAxis.valueToPixel(slice.getStart(), false);
                                                int imageY = yAxis.valueToPixel(slice.getValue(), false);
                                                int radius = (int)((double)e * (scale * slice.getSweep()) / 4.0D);
                                                int centre = radius / 2;
                                                bounds.setBounds(imageX - centre, imageY - centre, radius, radius);
                                                ChartArea.buildArc(itemAt(i), bounds, -90.0D, 360.0D, false);
                                                getLabelAt(i).layoutAligned(canvas, imageX, imageY, centre);
                                }

                }

                BubbleSeries(ChartArea value) {
                                super(value);
                                this.items = new ObjArray();
                }
}
