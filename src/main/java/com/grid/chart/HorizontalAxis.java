/*
 * Axis that accepts only type 1, labels with SingleRowLabel and lays labels out unrotated.
 * valueToPixel multiplies the categories' scaled value by the axis length, rounds it, and measures
 * from the bounds edge chosen by orientation and reversal, clamping into the bounds when asked.
 * Index lookups resolve to a number and always go through the clamped path.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.AlignUtil;
import com.zenvarix.util.CellValue;

class HorizontalAxis extends AxisBase {

                /**
                 * Label space is a fixed 20 pixels, independent of the labels themselves.
                 */
                int getLabelSpace() {
                                return 20;
                }

                boolean acceptsAxisType(short type) {
                                if(type != 1) {
                                                return false;
                                } else {
                                                return true;
                                }
                }

                public AxisElement createLabelPainter() {
                                return new SingleRowLabel(this);
                }

                /**
                 * Crossing pixel for the maximum value, clamped into the bounds.
                 */
                int getStart() {
                                return this.valueToPixel(this.categories.getMaxValue(), true);
                }

                /**
                 * The offset is the scaled value times the length plus 0.5, truncated, which
                 * rounds non-negative values. For example, scaled 0.25 and length 400 give 100; on
                 * a vertical, non-reversed axis with bottom 500 the result is 400. With clip set,
                 * the result is forced into [top, bottom] or [left, right]; for example, 520
                 * becomes 500.
                 */
                int valueToPixel(double value, boolean clip) {
                                int size = (int)(this.categories.scaleValue(value, clip) * (double)this.getLength() + 0.5D);
                                int result;
                                if(this.isVertical) {
                                                if(this.isReversedAxis()) {
                                                                result = this.bounds.top + size;
                                                } else {
                                                                result = this.bounds.bottom - size;
                                                }

                                                if(clip) {
                                                                int min = this.bounds.top;
                                                                int max = this.bounds.bottom;
                                                                if(result < min) {
                                                                                result = min;
                                                                } else if(result > max) {
                                                                                result = max;
                                                                }
                                                }
                                } else {
                                                if(this.isReversedAxis()) {
                                                                result = this.bounds.right - size;
                                                } else {
                                                                result = this.bounds.left + size;
                                                }

                                                if(clip) {
                                                                int min = this.bounds.left;
                                                                int max = this.bounds.right;
                                                                if(result < min) {
                                                                                result = min;
                                                                } else if(result > max) {
                                                                                result = max;
                                                                }
                                                }
                                }

                                return result;
                }

                /**
                 * Label positions use the same point numbers and clamping as indexToPixel with the
                 * flag on.
                 */
                int indexToPosition(int index) {
                                return this.indexToPixel(index, true);
                }

                /**
                 * When the flag is true the index resolves to the point's number; when false it
                 * resolves to the label format's entry. In both cases the result is clamped.
                 */
                int indexToPixel(int index, boolean useFormat) {
                                double valueIndex = useFormat ? this.categories.getPoint(index).number : this.categories.getLabelFormat().get(index);
                                return this.valueToPixel(valueIndex, true);
                }

                /**
                 * Rotation is reset to 0 before placing, so an earlier rotation never carries
                 * over.
                 */
                public void placeAlignedLabels(Canvas canvas, AlignUtil align, boolean marking) {
                                align.setRotation(0);
                                this.placeLabels(canvas, align, marking);
                }

                HorizontalAxis(SeriesGroup owningRef) {
                                super(owningRef);
                }
}
