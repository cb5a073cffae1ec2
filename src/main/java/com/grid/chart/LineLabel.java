/*
 * Places a line chart's data label next to a region, and converts between where the user has moved
 * the label and an offset stored in a ChartFrame. layoutBeside works out two points. One centres
 * the label on the region; the other sits just outside the region, on a side chosen by orientation
 * and the reversed flag. It records the chosen base in labelX/labelY, may shift left/top by
 * alignment, and then clamps. applyState turns the frame's stored offset (in thousandths of the
 * owner's layout bounds) into pixels, and afterState turns the moved position back into that
 * offset. Both rely on labelX/labelY being set by layoutBeside first.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;

public class LineLabel extends ChartLabel {

    public LineLabel(ChartArea ca, SeriesElement prop) { 
        super(ca, prop); 
    }

    boolean isLine() { 
        return true; 
    }

    void layoutBeside(Canvas g, Rect region, boolean isHorizontal) {
            
        if (isEnabled()) {

            // The reversed flag of the point's ReversibleOption decides which side of the region
            // the label goes to, here and in applyState/afterState.
            boolean reversed = ((ReversibleOption)point).reversed;
 
            int dx = view.marginLeft, dy = view.marginTop;
            drawLabel(g);

            // Centred position. For example, region left 100 with half width 30 and label half
            // width 10 gives x = 120.
            int x = region.left + region.getHalfWidth() - getHalfWidth();
            int y = region.top + region.getHalfHeight() - getHalfHeight();

            int nx = x, ny = y;

            if (isHorizontal) {

                nx = x;
                // Horizontal: just above the region, a label height plus the top margin up. When
                // reversed, just below it with one extra pixel of gap.
                ny = reversed? region.top + region.height + dy + 1: region.top - height - dy;

            } else {

                // Vertical: just right of the region. When reversed, just left of it by a label
                // width plus the left margin.
                nx = reversed? region.left - width - dx: region.left + region.width + dx + 1;
                ny = y;
                
            }

            // Label position 1 uses the outside point as the base, and any other value uses the
            // centre. labelX/labelY keep this base, and afterState measures user moves from it.
            if (source.getLabelPosition() == 1) {

                left = labelX = nx;
                top = labelY = ny;

            } else {

                left = labelX = x;
                top = labelY = y;

            }
                
            // Fixed-width labels can be moved off the base by alignment. Cases 2 and 4 place the
            // label inside the region against opposite edges, with the edges swapped when
            // reversed. Case 1 uses the outside point, case 3 the centre, and any other value
            // keeps the base.
            if (isFixedWidth()) {

                switch (getAlignment()) {
                case 1:

                    left = nx;
                    top = ny;
                    break;

                case 2:

                    if (isHorizontal) {
                        left = x;
                        top = reversed? region.top + region.height - height - dy: region.top + dy + 1;
                    } else {
                        left = reversed? region.left + dx + 1: region.left + region.width - width - dx;
                        top = y;
                    }
                    break;

                case 4:

                    if (isHorizontal) {
                        left = x;
                        top = reversed? region.top + dy + 1: region.top + region.height - height - dy;
                    } else {
                        left = reversed? region.left + region.width - width - dx: region.left + dx + 1;
                        top = y;
                    }
                    break;

                case 3:

                    left = x;
                    top = y;
                    break;
                }

                relayout();

            } else {

                updateLayout();
            }
        
            // The clamp anchor is the middle of the region's edge on the label's side, 3 pixels
            // outside it.
            if (isHorizontal) {
                clampToBounds(region.left + region.getHalfWidth(), reversed? region.top + region.height + 3: region.top - 3);
            } else {
                clampToBounds(reversed? region.left - 3: region.left + region.width + 3, region.top + region.getHalfHeight());
            }

        }
    }
    
    public void applyState(ChartFrame frame) {
            
        Point2 offset = frame.getOffset();
        int dx = offset.x, dy = offset.y;
        // A zero offset leaves the laid-out position as it is and skips the bounds lookup.
        if (dx == 0 && dy == 0) return;
     
        Rect region = getOwner().getLayoutBounds();
        int w = region.width, h = region.height;
        // Offsets are thousandths of the layout width and height. Adding half the divisor with the
        // value's sign rounds half away from zero, so dx 250 with w 200 gives (50000 + 500)/1000 =
        // 50.
        if (view.getTypeRenderer().active) {

            dx = (dx*w + ((dx < 0)? -1000: 1000)/2)/1000;
            dy = (dy*h + ((dy < 0)? -1000: 1000)/2)/1000;

            if (((ReversibleOption)point).reversed) {
                dy = -dy;
            }

        } else {

            // Otherwise the axes are swapped: the stored y scales across the width into dx and the
            // stored x across the height into dy. dx is negated unless reversed, and dy is always
            // negated.
            int temp = dx;

            dx = (dy*w + ((dy < 0)? -1000: 1000)/2)/1000;
            dy = (temp*h + ((temp < 0)? -1000: 1000)/2)/1000;

            if (!((ReversibleOption)point).reversed) {
                dx = -dx;
            }

            dy = -dy;

        }

        left += dx;
        top += dy;
    }

    public void afterState(ChartFrame frame) {

        int dx = 0, dy = 0;
        // When isColorAuto is true the stored offset is reset to zero instead of being measured.
        if (!frame.isColorAuto()) {

            // Displacement of the current position from the base recorded by layoutBeside.
            dx = left - labelX;
            dy = top - labelY;

            if (dx != 0 || dy != 0) {

                Rect region = getOwner().getLayoutBounds();
                int w = region.width, h = region.height;

                if (view.getTypeRenderer().active) {

                    // Inverse of applyState's scaling, from pixels to thousandths, rounded half
                    // away from zero. For example, dx 50 with w 200 gives (50000 + 100)/200 = 250,
                    // which applyState maps back to 50.
                    dx = (1000*dx + ((dx < 0)? -w: w)/2)/w;
                    dy = (1000*dy + ((dy < 0)? -h: h)/2)/h;

                    if (((ReversibleOption)point).reversed) {
                        dy = -dy;
                    }

                } else {

                    // Mirrors applyState's swapped branch, so applying the stored offset
                    // reproduces this displacement.
                    int temp = dx;

                    dx = -((1000*dy + ((dy < 0)? -h: h)/2)/h);
                    dy = (1000*temp + ((temp < 0)? -w: w)/2)/w;

                    if (!((ReversibleOption)point).reversed) {
                        dy = -dy;
                    }

                }
            }
        }

        // Always written, so a zero displacement clears any earlier offset.
        frame.setOffset(dx, dy);

    }

}
