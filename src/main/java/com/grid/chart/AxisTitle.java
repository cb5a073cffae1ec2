/*
 * Title attached to one axis. It is enabled only when its model is enabled and the axis agrees to
 * show a title. expandBounds reserves inset space on the side the title occupies. position
 * computes the resting top-left from AxisBase.layoutContent and records it as both the drag base
 * (offsetX, offsetY) and the current location (left, top). applyState turns a stored offset in
 * thousandths into pixels added to left/top, and afterState turns the pixel drift from the base
 * back into thousandths, so position must run before either of them.
 */
package com.grid.chart;

import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;

public class AxisTitle extends ChartTitle {
                public AxisBase series;

                public void fillCoords(int[] dimensions) {
                                this.series.fillCoords(dimensions);
                }

                AxisBase getAxis() {
                                return this.series;
                }

                public int getLength() {
                                return this.series.getLength();
                }

                /**
                 * An enabled title is measured first: drawScaled gets 18,78 for a vertical axis
                 * and 78,18 for a horizontal one. Then one inset is widened to at least the
                 * title's size: right or left for vertical (reversed picks right), top or bottom
                 * for horizontal (reversed picks top). Math.max keeps a larger inset that is
                 * already there.
                 */
                public void expandBounds(Canvas canvas, Insets2 insets) {
                                if(this.isEnabled()) {
                                                if(this.series.isVertical) {
                                                                this.drawScaled(canvas, 18, 78);
                                                                if(this.series.isReversed) {
                                                                                insets.right = Math.max(insets.right, this.width);
                                                                } else {
                                                                                insets.left = Math.max(insets.left, this.width);
                                                                }
                                                } else {
                                                                this.drawScaled(canvas, 78, 18);
                                                                if(this.series.isReversed) {
                                                                                insets.top = Math.max(insets.top, this.height);
                                                                } else {
                                                                                insets.bottom = Math.max(insets.bottom, this.height);
                                                                }
                                                }
                                }

                }

                public String getText() {
                                return super.view.getString(21);
                }

                public short getKind() {
                                return 6;
                }

                /**
                 * The model is the axis source's title cast to TextLabel; isEnabled depends on it.
                 */
                public TextLabel getModel() {
                                return (TextLabel) this.series.source.getTitle();
                }

                public boolean isEnabled() {
                                return this.getModel().isEnabled() && this.getAxis().showsTitle();
                }

                /**
                 * Borrows the view's next scratch point and copies x and y before popPoint returns
                 * it, so the values survive later reuse of the point. Vertical: the title sits
                 * left of the anchor (x minus width) unless reversed, and y is centred using
                 * getHalfHeight. Horizontal: x is centred using getHalfWidth, and y moves up by
                 * the height only when reversed. For example, anchor (100, 200), vertical, not
                 * reversed, width 30 gives x = 70. Base and current location start equal, so
                 * afterState sees no drift until the title is moved.
                 */
                public void position(Canvas canvas) {
                                if(this.isEnabled()) {
                                                Point2 origin = super.view.nextPoint();
                                                this.series.layoutContent(canvas, origin);
                                                int x = origin.x;
                                                int y = origin.y;
                                                super.view.popPoint();
                                                if(this.series.isVertical) {
                                                                this.drawScaled(canvas, 18, 78);
                                                                if(!this.series.isReversed) {
                                                                                x -= this.width;
                                                                }

                                                                y -= this.getHalfHeight();
                                                } else {
                                                                this.drawScaled(canvas, 78, 18);
                                                                x -= this.getHalfWidth();
                                                                if(this.series.isReversed) {
                                                                                y -= this.height;
                                                                }
                                                }

                                                this.offsetX = x;
                                                this.left = x;
                                                this.offsetY = y;
                                                this.top = y;
                                                if(super.view.readFlag) {
                                                                this.relayout();
                                                } else {
                                                                this.updateLayout();
                                                }

                                }
                }

                /**
                 * Adding plus or minus 500 before dividing by 1000 rounds half away from zero; for
                 * example, offX 250 with plot width 400 gives (100000 + 500) / 1000 = 100.
                 * Vertical: offX scales by plot width (negated when reversed) and offY by the axis
                 * length (always negated). Horizontal: the roles swap, so offY scales along the
                 * axis length and offX across the plot height, negated unless reversed. A zero
                 * offset leaves left and top unchanged.
                 */
                public void applyState(ChartFrame state) {
                                Point2 offset = state.getOffset();
                                int offX = offset.x;
                                int offY = offset.y;
                                if(offX != 0 || offY != 0) {
                                                Rect plotRect = super.view.getTypeRenderer();
                                                int headingLength = this.getLength();
                                                int dx;
                                                int dy;
                                                // offsets are stored in thousandths of the plot size
                                                if(this.series.isVertical) {
                                                                dx = (offX * plotRect.width + (offX < 0?-1000:1000) / 2) / 1000;
                                                                if(this.series.isReversed) {
                                                                                dx = -dx;
                                                                }

                                                                dy = -((offY * headingLength + (offY < 0?-1000:1000) / 2) / 1000);
                                                } else {
                                                                dx = (offY * headingLength + (offY < 0?-1000:1000) / 2) / 1000;
                                                                dy = (offX * plotRect.height + (offX < 0?-1000:1000) / 2) / 1000;
                                                                if(!this.series.isReversed) {
                                                                                dy = -dy;
                                                                }
                                                }

                                                this.left += dx;
                                                this.top += dy;
                                }
                }

                /**
                 * Inverse of applyState. The drift of left/top from the base is scaled to
                 * thousandths, rounding half away from zero by adding plus or minus half the
                 * divisor. For example, x = 100 with plot width 400 gives (100000 + 200) / 400 =
                 * 250, which matches the applyState example. The sign flips mirror applyState, so
                 * a round trip restores the value. When isColorAuto is true or there is no drift,
                 * the stored offset becomes (0, 0).
                 */
                public void afterState(ChartFrame state) {
                                int x = this.left - this.offsetX;
                                int y = this.top - this.offsetY;
                                int offX = 0;
                                int offY = 0;
                                if(!state.isColorAuto() && (x != 0 || y != 0)) {
                                                Rect plotRect = super.view.getTypeRenderer();
                                                int headingLength = this.getLength();
                                                int h;
                                                if(this.series.isVertical) {
                                                                h = plotRect.width;
                                                                offX = (x * 1000 + (x < 0?-h:h) / 2) / h;
                                                                if(this.series.isReversed) {
                                                                                offX = -offX;
                                                                }

                                                                offY = -((y * 1000 + (y < 0?-headingLength:headingLength) / 2) / headingLength);
                                                } else {
                                                                offY = (x * 1000 + (x < 0?-headingLength:headingLength) / 2) / headingLength;
                                                                h = plotRect.height;
                                                                offX = (y * 1000 + (y < 0?-h:h) / 2) / h;
                                                                if(!this.series.isReversed) {
                                                                                offX = -offX;
                                                                }
                                                }
                                }

                                state.setOffset(offX, offY);
                }

                public AxisTitle(AxisBase series) {
                                super(series.chartContext);
                                this.series = series;
                }
}
