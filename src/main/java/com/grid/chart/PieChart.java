/*
 * Pie series for type 6 that keeps one Region per slice in sliceViews, indexed like the points.
 * refresh recomputes the PieLayout total and passes the region list to fillPaths. layout then
 * draws the enabled labels, lets the layout helper place the cells, and builds the slices in
 * paintPie. Each slice starts where the previous one ended, beginning at startAngle - 90, and
 * sweeps 360 times value / total. drawSliceFull shrinks and shifts the shared clip rectangle for
 * explosion, and paintPie restores it for every slice. Labels are RotatableLabels placed at each
 * slice's mid angle, and dragging one yields a RotationHandle.
 */
package com.grid.chart;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;
import com.zenvarix.util.ObjArray;

class PieChart extends ChartContainer {

                /**
                 * Holds the clip rectangle and the value total shared by layout and angle lookups.
                 */
                PieLayout layout;
                private ObjArray sliceViews;

                /**
                 * Each slice's bounds are grown by marginLeft in both directions, merged into
                 * visibleRect, then shrunk back. The second inflate restores the rectangle the
                 * region keeps.
                 */
                public void drawItems(Rect visibleRect) {
                                super.drawItems(visibleRect);
                                int i = this.count;

                                while (i-- > 0) {
                                                Rect bounds = this.sliceViewAt(i).getBounds();
                                                bounds.inflate(super.context.marginLeft, super.context.marginLeft);
                                                visibleRect.union(bounds);
                                                bounds.inflate(-super.context.marginLeft, -super.context.marginLeft);
                                }

                }

                /**
                 * The first slice in index order that contains the hit point is selected; with no
                 * match nothing changes.
                 */
                void onHitTest(SelectionItem sel) {
                                for (int i = 0; i < this.count; ++i) {
                                                if(this.sliceViewAt(i).contains(sel.hitX, sel.hitY)) {
                                                                this.hitTestPoint(sel, this.getPointAt(i));
                                                                return;
                                                }
                                }

                }

                public boolean supportsType(short typeId) {
                                return typeId == 6;
                }

                public ChartLabel createLabel(SeriesElement marker) {
                                return new RotatableLabel(super.context, marker);
                }

                public Draggable getTooltipFor(ChartInputHandler input, SeriesElement label) {
                                return new RotationHandle(input, label);
                }

                /**
                 * For each point: background, then item, then slice outline, in index order.
                 */
                public void paint(Canvas canvas) {
                                for (int i = 0; i < this.count; ++i) {
                                                DataPoint point = this.getDataPoint(i);
                                                super.context.paintItemBack(canvas, point);
                                                super.context.paintItem(canvas, point);
                                                ChartArea.paintPath(canvas, this.sliceViewAt(i));
                                }

                }

                /**
                 * Reports the slice's mid angle from the layout rather than its raw value.
                 */
                public double getValueAt(int i) {
                                return this.layout.getAngleAt(i);
                }

                public Region getBoundsAt(int i) {
                                return this.sliceViewAt(i);
                }

                public Region getPathAt(int i) {
                                return this.sliceViewAt(i);
                }

                /**
                 * The painter must be a LineChartGroup, otherwise the cast throws
                 * ClassCastException.
                 */
                ChartLayoutHelper getLayoutHelper() {
                                return ((LineChartGroup)this.getPainter()).layoutHelper;
                }

                RotatableLabel getSliceAt(int i) {
                                return (RotatableLabel)(this.getLabelAt(i));
                }

                /**
                 * The same mutable Rect as layout.bounds; drawSliceFull changes it in place.
                 */
                public Rect getClipRegion() {
                                return this.layout.bounds;
                }

                Region sliceViewAt(int i) {
                                return (Region)(i >= this.sliceViews.count ? null : this.sliceViews.items[i]);
                }

                /**
                 * Adds a middle marker for each slice, starting from the last; a single slice gets
                 * end markers instead.
                 */
                public void addToPath(CellBoundsList bounds) {
                                int i = this.count;

                                while (i-- > 0) {
                                                SelectionItem.addMiddleMarker(bounds, this.getBoundsAt(i));
                                }

                }

                public void paintItem(CellBoundsList bounds, int pos) {
                                SelectionItem.addEndMarkers(bounds, this.getBoundsAt(pos));
                }

                public void refresh(Series series) {
                                super.refresh(series);
                                // The total must be recomputed before fillPaths and before
                                // isVisible or the angle lookups use it.
                                this.layout.computeTotal();
                                this.fillPaths(this.sliceViews, this.count);
                }

                public boolean isCombined() {
                                return true;
                }

                /**
                 * A pie with no positive total is hidden.
                 */
                public boolean isVisible() {
                                return this.layout.hasTotal();
                }

                /**
                 * Labels are drawn first, so their sizes are known when the helper lays out cells
                 * and when paintPie places them on the slices.
                 */
                public void layout(Canvas canvas) {
                                this.layout.paintAll(canvas);
                                ChartLayoutHelper style = this.getLayoutHelper();
                                style.layoutCells(this.layout);
                                this.paintPie(canvas);
                }

                /**
                 * The label is placed within the current clip region at midAngle.
                 */
                void paintSlice(Canvas canvas, RotatableLabel label, Region shape, double midAngle) {
                                label.placeAtAngle(canvas, this.getClipRegion(), midAngle);
                }

                /**
                 * For example, values 1, 1 and 2 give total 4; with start angle 0 the slices are
                 * at -90 sweeping 90, 0 sweeping 90, and 90 sweeping 180. The clip rectangle is
                 * saved before drawSlice because drawSliceFull inflates and translates it. It is
                 * restored only after the label is placed, so each label sees its own slice's
                 * shifted rectangle and every slice starts from the same one. The series explosion
                 * comes from the format, and the per-point value is passed as the separate
                 * argument.
                 */
                void paintPie(Canvas canvas) {
                                ChartSeriesModel format = this.getFormatSettings();
                                double angle = (double)(format.getStartAngle() - 90);
                                int explosion = format.getExplosion();
                                PieSliceList style = this.getStyle();
                                Rect bounds = this.getClipRegion();
                                double total = this.layout.total;

                                for (int i = 0; i < this.count; ++i) {
                                                double sweep = 360.0D * (style.getSlice(i).getValue() / total);
                                                Region plotArea = this.sliceViewAt(i);
                                                int savedX = bounds.left;
                                                int savedY = bounds.top;
                                                int savedW = bounds.width;
                                                int savedH = bounds.height;
                                                int colorIndex = this.getDataPoint(i).getExplosion();
                                                this.drawSlice(plotArea, angle, sweep, explosion, colorIndex);
                                                this.paintSlice(canvas, this.getSliceAt(i), plotArea, angle + sweep / 2.0D);
                                                bounds.setBounds(savedX, savedY, savedW, savedH);
                                                angle += sweep;
                                }

                }

                /**
                 * Intentionally empty paint hooks.
                 */
                void beginPaint(Canvas canvas) {
                }

                void endPaint(Canvas canvas) {
                }

                /**
                 * Full slice with no inset, with the offset along the mid angle applied and curved
                 * edges.
                 */
                void drawSlice(Region slice, double angle, double sweep, int explode, int separate) {
                                this.drawSliceFull(slice, angle, sweep, explode, separate, 0, true, true);
                }

                /**
                 * For example, explode 25 with half width 100 gives a shrink of 2500 / 125 = 20
                 * pixels per side. With separate above -1 and different from explode, the slice
                 * counts as exploded and moves by halfWidth * separate / 100 of the shrunk
                 * rectangle. Otherwise it moves by the shrink amount itself. The move follows the
                 * mid angle in degrees, so e = 20 at angle 0 gives (20, 0) and at 90 gives roughly
                 * (0, 20). With explode and separate both at most zero, only the inset is applied.
                 */
                void drawSliceFull(Region slice, double angle, double sweep, int explode, int separate, int inset, boolean updatePath, boolean curve) {
                                int plotX = 0;
                                int plotY = 0;
                                boolean exploded = false;
                                Rect bounds = this.getClipRegion();
                                if(explode > 0 || separate > 0) {
                                                plotX = bounds.left + bounds.getHalfWidth();
                                                plotY = bounds.top + bounds.getHalfHeight();
                                                exploded = separate > -1 && separate != explode;
                                                int e = explode * bounds.getHalfWidth() / (explode + 100);
                                                if(!exploded || explode != 0) {
                                                                bounds.inflate(-e, -e);
                                                }

                                                if(exploded) {
                                                                e = bounds.getHalfWidth() * separate / 100;
                                                }

                                                if(updatePath) {
                                                                double midAngle = angle + sweep / 2.0D;
                                                                bounds.translate((int)((double)e * Math.cos(midAngle * 3.141592653589793D / 180.0D) + 0.5D), (int)((double)e * Math.sin(midAngle * 3.141592653589793D / 180.0D) + 0.5D));
                                                }
                                }

                                bounds.inflate(-inset, -inset);
                                ChartArea.buildArc(slice, bounds, angle, sweep, curve);
                                if(exploded) {
                                                // slope from the old centre to the moved one
                                                double m = (double)(plotY - (bounds.top + bounds.getHalfHeight())) / (double)(plotX - (bounds.left + bounds.getHalfWidth()));
                                                if(super.context.clipToPlot(m, slice.getBounds(), bounds)) {
                                                                ChartArea.buildArc(slice, bounds, angle, sweep, curve);
                                                }
                                }

                }

                /**
                 * The layout is created with this chart as its owner, so its counts and styles
                 * come from these points.
                 */
                PieChart(ChartArea value) {
                                super(value);
                                this.sliceViews = new ObjArray();
                                this.layout = new PieLayout(this);
                }
}
