/*
 * Converts category indices and data values into pixel positions along the axis bounds, and uses
 * them to place grid lines, tick anchors, label anchors and the title. Subclasses supply the
 * mapping through valueToPixel, indexToPixel, indexToPosition and getStart. The shared methods
 * here use isVertical to decide which coordinate runs along the axis and which stays fixed at a
 * bounds edge. Axes are held by a SeriesGroup, and many methods ask that group whether this is the
 * first axis and fetch the paired axis through getOtherSeries. As a result, overhang stacking,
 * grid line extent and title visibility all depend on the paired axis's bounds and state.
 */
package com.grid.chart;

import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;

abstract class AxisBase extends SeriesBase {

                /**
                 * Group that holds this axis, set once by the constructor. It answers which axis
                 * is first, returns the paired axis, and its own rectangle supplies the cross
                 * position in layoutContent.
                 */
                SeriesGroup owner;

                /**
                 * HorizontalAxis accepts only type 1; VerticalAxis accepts every other type.
                 */
                abstract boolean acceptsAxisType(short type);

                public Insets2 createBounds() {
                                return new Insets2();
                }

                /**
                 * The title keeps a reference to this axis and reads its orientation and reversal
                 * whenever it measures or positions itself.
                 */
                public AxisTitle createItemRenderer() {
                                return new AxisTitle(this);
                }

                /**
                 * Pins one coordinate to the axis edge and puts pos on the other. For a vertical
                 * axis with bounds.left 40 and pos 120 the point becomes (40, 120); for a
                 * horizontal axis with bounds.top 300 it becomes (120, 300).
                 */
                private void setAxisPos(Point2 start, int pos) {
                                if(this.isVertical) {
                                                start.x = this.bounds.left;
                                                start.y = pos;
                                } else {
                                                start.x = pos;
                                                start.y = this.bounds.top;
                                }

                }

                /**
                 * HorizontalAxis returns a fixed 20, while VerticalAxis measures the pixel width
                 * of one unit at value 0.
                 */
                abstract int getLabelSpace();

                /**
                 * Both subclasses map categories.getMaxValue() to a pixel. stackAfterPrevious
                 * reads this value from the paired axis as the point where the axes cross.
                 */
                abstract int getStart();

                /**
                 * Acts as an exclusive or of the two flags: true only when exactly one of
                 * isReversed and isCrossMax is set. If both are set they cancel out and the result
                 * is false.
                 */
                boolean isReversedAxis() {
                                boolean fixed = this.categories.isCrossMax();
                                boolean date = this.categories.isReversed();
                                return date || fixed ? date != fixed : false;
                }

                /**
                 * The line crosses the paired axis's whole bounds at this axis's pixel for offset.
                 * A vertical axis therefore yields a horizontal line from the paired axis's left
                 * to its right edge at y = pos, and a horizontal axis yields a vertical line from
                 * top to bottom at x = pos.
                 */
                public void getGridLine(Point2 start, Point2 end, int offset, boolean clip, boolean fx) {
                                int pos = this.indexToPixel(offset, fx);
                                Insets2 axisBounds = this.owner.getOtherSeries(this).bounds;
                                if(this.isVertical) {
                                                start.x = axisBounds.left;
                                                end.x = axisBounds.right;
                                                end.y = pos;
                                                start.y = pos;
                                } else {
                                                end.x = pos;
                                                start.x = pos;
                                                start.y = axisBounds.top;
                                                end.y = axisBounds.bottom;
                                }

                }

                /**
                 * Maps a data value to a pixel along the axis; clip asks the subclass to keep the
                 * result inside the bounds.
                 */
                abstract int valueToPixel(double value, boolean clip);

                abstract int indexToPosition(int index);

                /**
                 * Maps a category index to a pixel; in HorizontalAxis, fx chooses between the
                 * point number and the label-format entry as the index source.
                 */
                abstract int indexToPixel(int index, boolean fx);

                /**
                 * The base class computes the overhang first; a visible axis then adjusts it so it
                 * stacks past the paired axis.
                 */
                public void getOverhang(Canvas canvas, Point2 point) {
                                super.getOverhang(canvas, point);
                                if(super.visible) {
                                                this.stackAfterPrevious(point);
                                }

                }

                /**
                 * The chart context for the base class comes from the group, so an axis and its
                 * group always share one chart.
                 */
                AxisBase(SeriesGroup series) {
                                super(series.chartContext);
                                this.owner = series;
                }

                /**
                 * The tick sits on the axis line at indexToPixel, whereas labels use
                 * indexToPosition.
                 */
                public void getTickAnchor(Point2 start, int offset, boolean fx) {
                                this.setAxisPos(start, this.indexToPixel(offset, fx));
                }

                /**
                 * Vertical: x is the owner's left edge, or its right edge (left + width) when
                 * reversed, and y is the middle of this axis measured from bounds.top. Horizontal:
                 * x is the middle of the axis and y is the owner's bottom edge, or its top edge
                 * when reversed. For example, owner left 10, width 300, reversed gives x = 310.
                 */
                public void layoutContent(Canvas canvas, Point2 point) {
                                // the owning group's own rectangle gives the cross position
                                if(super.isVertical) {
                                                Rect area = this.owner;
                                                point.x = super.isReversed ? area.left + area.width : area.left;
                                                point.y = super.bounds.top + this.getLength() / 2;
                                } else {
                                                Rect area = this.owner;
                                                point.x = super.bounds.left + this.getLength() / 2;
                                                point.y = super.isReversed ? area.top : area.top + area.height;
                                }

                }

                public void getLabelAnchor(Point2 start, int offset) {
                                this.setAxisPos(start, this.indexToPosition(offset));
                }

                public boolean isDraggable() {
                                return false;
                }

                /**
                 * An axis always counts as exactly one series.
                 */
                public int getSeriesCount() {
                                return 1;
                }

                /**
                 * Only a non-first axis changes the overhang; it compares the overhang with the
                 * paired axis's crossing pixel. Vertical, not reversed: x = max(0, other.left + x
                 * - start), so other.left 50, x 30, start 60 gives 20. The horizontal branches
                 * mirror this with top and bottom, but the reversed case uses top. Clamping at
                 * zero keeps the overhang from going negative.
                 */
                void stackAfterPrevious(Point2 offset) {
                                if(!this.owner.isFirst(this)) {
                                                AxisBase other = this.owner.getOtherSeries(this);
                                                int start = other.getStart();
                                                if(super.isVertical) {
                                                                if(super.isReversed) {
                                                                                offset.x = Math.max(0, start - (other.bounds.right - offset.x));
                                                                } else {
                                                                                offset.x = Math.max(0, other.bounds.left + offset.x - start);
                                                                }
                                                } else if(super.isReversed) {
                                                                offset.y = Math.max(0, other.bounds.top + offset.y - start);
                                                } else {
                                                                offset.y = Math.max(0, start - (other.bounds.bottom - offset.y));
                                                }
                                }

                }

                /**
                 * The first axis follows the visibility of the paired axis's source; any other
                 * axis is always shown.
                 */
                public boolean isShown() {
                                if(this.owner.isFirst(this)) {
                                                AxisBase axis = this.owner.getOtherSeries(this);
                                                return axis.source.isVisible();
                                } else {
                                                return true;
                                }
                }

                /**
                 * An axis is reversed exactly when its group marks it as optional.
                 */
                public boolean computeReversed() {
                                return this.owner.isOptional(this);
                }

                /**
                 * A non-first axis always shows its title, and so does a first axis in a group
                 * with at most one item. Otherwise countSeries decides: at index 0 the title shows
                 * only when reversed, at the last index only when not reversed, and in between it
                 * is hidden. For example, 3 items, index 2, not reversed gives true.
                 */
                boolean showsTitle() {
                                if(this.owner.isFirst(this)) {
                                                int axisCount = this.owner.getSeriesList().itemCount();
                                                if(axisCount > 1) {
                                                                int index = this.owner.countSeries();
                                                                if(index == 0) {
                                                                                return super.isReversed;
                                                                }
                                                                if(index == axisCount - 1) {
                                                                                if(super.isReversed) {
                                                                                                return false;
                                                                                }
                                                                                return true;
                                                                }
                                                                return false;
                                                }
                                }
                                return true;
                }

                /**
                 * The horizontal flag is copied from the source's vertical flag.
                 */
                public boolean computeHorizontal() {
                                return super.source.isVertical();
                }
}
