/*
 * Places a pie label and keeps user moves as a polar offset around the clip centre. paintCentered
 * puts it at the midpoint of two slice outline vertices. placeAtAngle puts it at a point on the
 * circle with extra corrections for angles off the diagonals, and clampToBounds may collapse the
 * label frame to the anchor. applyState and afterState store the move as whole degrees plus radius
 * thousandths of the clip width, measured from labelX/labelY.
 */
package com.grid.chart;

import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;

/**
 * Label specialized to adjust itself relative to pie segments.
 */
public class RotatableLabel extends ChartLabel {

    public RotatableLabel(ChartArea ca, SeriesElement prop) { 
        super(ca, prop); 
    }
    
    boolean hasFixedExtent() { 
        return true; 
    }

    private boolean isAxisAligned(double angle) {
        // True for angles within 45 degrees of 0 or 180, in either the 0..360 or the -180..0
        // range.
        return  angle >= -45 && angle <=  45 ||
                angle >= 135 && angle <= 225 ||
                angle >= 315 && angle <= 360 ||
                angle >= -180 && angle <=  -135;
    }
    
    void paintCentered(Canvas g, Region area) {

        if (isEnabled()) {

            drawLabel(g);

            // Vertices at 75% and 25% of the outline. For example, count 20 gives indices 15 and
            // 5, and their integer average is the label centre.
            int x1 = area.xs[area.count*75/100], y1 = area.ys[area.count*75/100];
            int x2 = area.xs[area.count*25/100], y2 = area.ys[area.count*25/100];
    
            int x = (x1 + x2)*50/100, y = (y1 + y2)*50/100;
            
            left = x - getHalfWidth();
            top = y - getHalfHeight();

            // labelX/labelY hold the centre, the base that afterState measures moves from.
            labelX = left + getHalfWidth();
            labelY = top + getHalfHeight();
                
            if (isFixedWidth()) {
                relayout();
            } else {
                updateLayout();
            }
        
            clampToBounds(x, y);
        }
    }

    public void placeAtAngle(Canvas g, Rect area, double angle) {

        if (isEnabled()) {

            int r = area.getHalfWidth();
            int cx = area.left + area.getHalfWidth(), cy = area.top + area.getHalfHeight();

            int x, y;

            // Point on the circle of half-width radius, rounded to the nearest pixel.
            x = (int) (cx + r*Math.cos(angle*Math.PI/180.0) + 0.5);
            y = (int) (cy + r*Math.sin(angle*Math.PI/180.0) + 0.5);

            // Puts the label on the outer side of the point: left/above when the point is left
            // of/above the centre, and centred when level with it.
            left = cx > x? x - width: cx == x? x - getHalfWidth(): x;
            top = cy > y? y - height: cy == y? y - getHalfHeight(): y;

            // Only angles whose integer part isn't a multiple of 45 are corrected. For example, 90
            // is left alone and 30 is corrected.
            if ((int)angle%45 != 0) {

                double offset = r*Math.sin(Math.PI/4);
                
                // Near-horizontal angles interpolate top from the sine and then push left out to
                // the circle's edge at the label's near row. Other angles do the same with the
                // axes swapped, which is why the centre arguments are passed in the other order.
                if (isAxisAligned(angle)) {

                    offset = r*Math.sin(angle*Math.PI/180.0);

                    top = interpolate(top, getHalfHeight(), offset, r*Math.sin(Math.PI/4));
                    left = clampToCircle(left, width, left > cx, offset < 0? top + height: top, r, cy, cx);

                } else {

                    offset = r*Math.cos(angle*Math.PI/180.0);

                    left = interpolate(left, getHalfWidth(), offset, r*Math.sin(Math.PI/4));
                    top = clampToCircle(top, height, top > cy, offset < 0? left + width: left, r, cx, cy);

                }
            }
                
            labelX = left + getHalfWidth();
            labelY = top + getHalfHeight();

            if (isFixedWidth()) {

                // Alignment 2 or 3 recentres fixed-width labels 75% or 50% of the way from the
                // centre to the circle point. labelX/labelY keep the earlier position.
                switch (getAlignment()) {
                case 2: 

                    left = cx + (x - cx)*75/100 - getHalfWidth(); 
                    top = cy + (y - cy)*75/100 - getHalfHeight(); 
                    break;

                case 3: 

                    left = cx + (x - cx)*50/100 - getHalfWidth(); 
                    top = cy + (y - cy)*50/100 - getHalfHeight(); 
                    break;
                }
                
                relayout();

            } else {

                updateLayout();
            }
        
            clampToBounds(x, y);
        }
    }

    void clampToBounds(int x, int y) {

        super.clampToBounds(x, y);

        if (hasFrame()) {

            final int x0 = labelFrame.right, y0 = labelFrame.bottom;

            // When the anchor differs from the frame's right/bottom corner, the frame collapses to
            // the anchor. The exception is a label that isn't fixed-width, where segmentsCross
            // reports a crossing for the anchor, the old corner and the clip centre.
            if (!(x == x0 && y == y0)) {
                
                boolean cross = false;

                if (!isFixedWidth()) {
                    Rect area = getOwner().getClipRegion();
                    final int cx = area.left + area.getHalfWidth(), cy = area.top + area.getHalfHeight();
                    cross = ChartLayoutHelper.segmentsCross(x, y, x0, y0, cx, cy);
                }

                if (!cross) {
                    labelFrame.setBounds(x, y, x, y);
                }
            }
        }
    }

    public void applyState(ChartFrame frame) {
            
        Point2 offset = frame.getOffset();
        int dx = offset.x, dy = offset.y;
    
        Rect area = getOwner().getClipRegion();
        moveRelative(dx, dy, area.left + area.getHalfWidth(), area.top + area.getHalfHeight(), area.width);
    }

    private void moveRelative(int dx, int dy, int cx, int cy, int w) {

        if (dx != 0 || dy != 0) {

            // The base angle is truncated to whole degrees before adding dx. The radius grows by
            // w*dy/1000, so w 200 and dy 100 adds 20 pixels.
            double angle = (int) (Math.atan2(labelY - cy, labelX - cx)*180.0/Math.PI) + dx;
            int r = (int) Math.sqrt((labelY - cy)*(labelY - cy) + (labelX - cx)*(labelX - cx)) + w*dy/1000;

            left = cx + (int)(r*Math.cos(angle*Math.PI/180.0) + 0.5) - getHalfWidth();
            top = cy + (int)(r*Math.sin(angle*Math.PI/180.0) + 0.5) - getHalfHeight();
        }
    }

    private int clampToCircle(int a, int w, boolean inc, int p, int R, int cy, int cx) {

        // Horizontal extent of the circle at coordinate p. When p lies outside the circle the
        // square root is NaN, both comparisons are false, and a is returned unchanged.
        double offset = inc?
                Math.sqrt(R*R - (p - cy)*(p - cy)) + cx:
                -Math.sqrt(R*R - (p - cy)*(p - cy)) + cx - w;
        // The label is only ever pushed outward, to the right edge when inc is true or to the left
        // edge minus w otherwise.
        return inc?
                (offset > a? (int)(offset + 0.5): a):
                (offset < a? (int)(offset + 0.5): a);
    }

    // Shifts a coordinate in proportion to the offset relative to the 45 degree offset.
    private int interpolate(int p0, int p1, double k, double sin45) {

        // At k equal to sin45 this returns p0. As k falls to zero it moves to p0 - p1 (positive k)
        // or p0 + p1 (non-positive k). For example, p0 100, p1 10 and k/sin45 of 0.5 give 95.
        if (k > 0) {

            return (int) (p0 - (1 - k/sin45)*p1 + 0.5);

        } else {

            return (int) (p0 + (p1 + (k/sin45)*p1) + 0.5);
        }
        
    }

    public void afterState(ChartFrame frame) {
            
        int angleDelta = 0, radiusDelta = 0;
        if (!frame.isColorAuto()) {

            Rect area = getOwner().getClipRegion();
            int w = area.width;

            final int cx = area.left + area.getHalfWidth(), cy = area.top + area.getHalfHeight();
            final int x = left + getHalfWidth(), y = top + getHalfHeight();
                
            // The base angle is truncated exactly as in moveRelative, so the stored delta
            // reproduces this angle.
            double angle = Math.atan2(y - cy, x - cx)*180.0/Math.PI - (int) (Math.atan2(labelY - cy, labelX - cx)*180.0/Math.PI);
                
            angleDelta = angle < 0? (int)(angle - 0.5): (int)(angle + 0.5);
                
            double r1 = Math.sqrt((y - cy)*(y - cy) + (x - cx)*(x - cx));
            int r2 = (int) Math.sqrt((labelY - cy)*(labelY - cy) + (labelX - cx)*(labelX - cx));

            // Radius change in thousandths of the clip width. r1 120, r2 100 and w 200 give 100.
            double r = 1000*(r1 - r2)/(double)w;

            radiusDelta = r < 0? (int)(r - 0.5): (int)(r + 0.5);

            // Snaps the label to the rounded polar position that applyState would rebuild.
            moveRelative(angleDelta, radiusDelta, cx, cy, w);
        }

        // When isColorAuto is true, zeros are stored.
        frame.setOffset(angleDelta, radiusDelta);
    }

}
