/*
 * Axis for every type other than 1, labelled by MultiRowLabel. Values map through the label
 * painter's toPixel. On a stacked axis, valueToPixel returns the midpoint between the pixels for
 * value and value + 1, so points sit in the middle of their slot, while indexToPixel always
 * returns the slot edge. placeAlignedLabels may try several label rotations to make the labels
 * fit.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.AlignUtil;

class VerticalAxis extends AxisBase {

                boolean acceptsAxisType(short type) {
                                return type != 1;
                }

                public AxisElement createLabelPainter() {
                                return new MultiRowLabel(this);
                }

                /**
                 * Stacked axes use the slot centre; unstacked axes use the edge pixel.
                 */
                int valueToPixel(double value) {
                                return !this.isStacked ? this.scaleToPixel(value) : this.valueToCentre(value);
                }

                /**
                 * Pixel width of one unit starting at value, taken from the label painter.
                 */
                int valueToCoord(double value) {
                                return this.labelPainter.lengthOf(value);
                }

                /**
                 * Midpoint of the pixels for value and value + 1, with +1 before halving to round
                 * up; for example, 100 and 130 give 231 / 2 = 115.
                 */
                int valueToCentre(double value) {
                                return (this.scaleToPixel(value) + this.scaleToPixel(value + 1.0D) + 1) / 2;
                }

                /**
                 * Label space equals the width of the first unit, from 0 to 1.
                 */
                int getLabelSpace() {
                                return this.valueToCoord(0.0D);
                }

                int scaleToPixel(double value) {
                                return this.labelPainter.toPixel(value);
                }

                /**
                 * Crossing pixel for the maximum value, taken as an edge pixel and never centred.
                 */
                int getStart() {
                                return this.scaleToPixel(this.categories.getMaxValue());
                }

                /**
                 * Both overloads lead to the one-argument form; the clip argument is not passed
                 * on.
                 */
                int valueToPixel(double value, boolean clip) {
                                return this.valueToPixel(value);
                }

                /**
                 * Label positions treat the index as a value, so they are centred on stacked axes.
                 */
                int indexToPosition(int index) {
                                return this.valueToPixel((double)index, true);
                }

                /**
                 * Tick and grid positions use the slot edge for the index, whatever the flag.
                 */
                int indexToPixel(int index, boolean useFormat) {
                                return this.scaleToPixel((double)index);
                }

                /**
                 * A horizontal axis places labels at rotation 0. Otherwise, when marking, it tries
                 * 0, then 45, then 90 degrees, stopping once the minimum label gap is at least the
                 * chart's borderLeft. 90 is always the last attempt, even if the labels still do
                 * not fit. Without marking, labels are placed with the rotation align already
                 * holds.
                 */
                public void placeAlignedLabels(Canvas canvas, AlignUtil align, boolean marking) {
                                int leftSpace;
                                if(this.isHorizontal) {
                                                align.setRotation(0);
                                                this.placeLabels(canvas, align, marking);
                                } else if(marking) {
                                                leftSpace = super.chartContext.borderLeft;

                                                // try 0, 45 and 90 degrees until the labels fit
                                                for (int angle = 0; ; angle += 45) {
                                                                align.setRotation(angle);
                                                                this.placeLabels(canvas, align, marking);
                                                                if(angle == 90) {
                                                                                break;
                                                                }
                                                                if(this.getMinLabelGap() >= leftSpace) {
                                                                                break;
                                                                }
                                                }

                                } else {
                                                this.placeLabels(canvas, align, marking);
                                }

                }

                VerticalAxis(SeriesGroup series) {
                                super(series);
                }
}
