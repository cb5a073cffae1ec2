/*
 * Base class for axis label painters. It keeps the AxisBase it draws for and forwards length,
 * bounds, scale, label gaps and chart lookups to it. toPixel maps a scale value to a pixel, using
 * the scale's last index as resolution and the axis length as span, and flips direction for
 * reversed axes; lengthOf derives the pixel width of one unit from it. drawAxis(Canvas, Point2)
 * adds up the space the labels need into the point, with subclasses contributing through
 * applyLayout.
 */
package com.grid.chart;

import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.f1j.paint.AlignUtil;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;

public abstract class AxisElement extends Obj {

                /**
                 * Every delegating method here reads from this axis, so it must be set before any
                 * of them is called.
                 */
                AxisBase series;

                abstract void applyLayout(Point2 point);

                abstract void paint(Canvas canvas);

                /**
                 * Starts from (0, 0), and an invisible axis leaves the point there. For a
                 * highlighted axis the point is first seeded with the largest label size and then
                 * adjusted by the subclass. The tick length is added to x for a horizontal axis
                 * and to y otherwise.
                 */
                void drawAxis(Canvas canvas, Point2 point) {
                                point.set(0, 0);
                                if(this.series.visible) {
                                                if(this.series.isHighlighted) {
                                                                this.alignTo(point);
                                                                this.applyLayout(point);
                                                }

                                                int labelSize = this.series.getTickLength(canvas);
                                                if(this.series.isHorizontal) {
                                                                point.x += labelSize;
                                                } else {
                                                                point.y += labelSize;
                                                }
                                }

                }

                abstract int measure();

                int getLength() {
                                return this.series.getLength();
                }

                /**
                 * Pixel span of one unit starting at value. The absolute value keeps the result
                 * positive on axes that count downward; for example, toPixel(3) = 130 and
                 * toPixel(4) = 110 give 20.
                 */
                int lengthOf(double value) {
                                return Math.abs(this.toPixel(value + 1.0D) - this.toPixel(value));
                }

                void alignTo(Point2 point) {
                                this.series.getMaxLabelSize(point);
                }

                int getOffset() {
                                return this.series.getMinLabelGap();
                }

                ChartArea getChart() {
                                return this.series.chartContext;
                }

                ChartGroup getChartState() {
                                return this.series.chartContext.getTypeRenderer();
                }

                /**
                 * The scale's last index serves as the resolution, and adding half of it (integer
                 * division) rounds non-negative results. For example, value 2, length 300,
                 * resolution 6 gives (600 + 3) / 6 = 100.5, which truncates to 100. A horizontal
                 * axis then counts up from bounds.bottom (down from top when reversed); any other
                 * axis counts from left (or back from right when reversed).
                 */
                int toPixel(double value) {
                                Insets2 bounds = this.getBounds();
                                int resolution = this.getScaleMetric().getLastIndex();
                                int currentSize = this.getLength();
                                int pixel = (int)((value * (double)currentSize + (double)(resolution / 2)) / (double)resolution);
                                int result;
                                if(this.series.isHorizontal) {
                                                if(this.series.isReversedAxis()) {
                                                                result = bounds.top + pixel;
                                                } else {
                                                                result = bounds.bottom - pixel;
                                                }
                                } else if(this.series.isReversedAxis()) {
                                                result = bounds.right - pixel;
                                } else {
                                                result = bounds.left + pixel;
                                }

                                return result;
                }

                /**
                 * The axis categories serve as the scale, so toPixel and HorizontalAxis agree on
                 * the same range.
                 */
                ChartPointSource getScaleMetric() {
                                return this.series.categories;
                }

                Insets2 getBounds() {
                                return this.series.bounds;
                }

                abstract String getLabelText();

                /**
                 * Forwards both counts unchanged to the axis's setLabelCounts.
                 */
                void setOrigin(int x, int y) {
                                this.series.setLabelCounts(x, y);
                }

                /**
                 * Overload that leaves label arrangement entirely to the axis, passing the marking
                 * flag through.
                 */
                void drawAxis(Canvas canvas, boolean marking) {
                                this.series.arrangeLabels(canvas, marking);
                }

                abstract void drawLabel(Canvas canvas, AlignUtil align, Rect bounds, int labelsUsed);

                /**
                 * Resizes the axis's own slot array. Each slot from the old count up to the new
                 * count gets a fresh Rect, so slots below count hold a Rect after growing.
                 * Shrinking, or an unchanged count, creates nothing.
                 */
                void setSlotCount(int count) {
                                int existing = this.series.count;
                                if(existing != count) {
                                                this.series.setSize(count, false);

                                                for (int i = existing; i < count; ++i) {
                                                                ObjArray target = this.series;
                                                                Rect defaultObj = new Rect();
                                                                target.items[i] = defaultObj;
                                                }

                                }
                }

                AxisElement(AxisBase series) {
                                this.series = series;
                }
}
