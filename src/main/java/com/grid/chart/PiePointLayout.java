/*
 * Lays out chart type 7 as a pie whose items are drawn as nested rings. layout works out step, the
 * thickness given to each point, and then paints the pie. drawSlice reads step, so it depends on
 * layout having run first. Each slice outline is inset by the item's z order and closed with an
 * arc one step inside the outer radius. addToPath and paintItem build selection markers from the
 * slice outlines.
 */
package com.grid.chart;

import com.f1j.paint.CellBoundsList;
import com.f1j.paint.Canvas;
import com.f1j.paint.Rect;
import com.f1j.paint.Region;

class PiePointLayout extends PieChart {

    /**
     * Ring thickness in pixels, set by layout before paintPie and read by drawSlice.
     */
    private int step;

    PiePointLayout(ChartArea ca) { 
        super(ca); 
    }

    /**
     * Only chart type 7 is handled by this layout.
     */
    public boolean supportsType(short type) {
        switch (type) {
        case 7: return true;
        default: return false;
        }
    }

    /**
     * Adds the outline of every slice to the path.
     */
    public void addToPath(CellBoundsList path) {
        // Visits slices from count - 1 down to 0.
        for (int i = count; i-- > 0; ) {
            Region area = sliceViewAt(i);
            SelectionItem.addQuarterMarker(path, area);
        }
    }

    /**
     * Adds markers at both ends and the middle of a slice outline, plus the outline itself.
     */
    public void paintItem(CellBoundsList path, int slot) {
        Region area = sliceViewAt(slot);
        // Markers at the first vertex, the last vertex and the two middle vertices. This needs at
        // least 2 vertices so that count/2 - 1 is a valid index.
        SelectionItem.addMarker(path, area.xs[0], area.ys[0]);
        SelectionItem.addMarker(path, area.xs[area.count - 1], area.ys[area.count - 1]);
        SelectionItem.addMarker(path, area.xs[area.count/2], area.ys[area.count/2]);
        SelectionItem.addMarker(path, area.xs[area.count/2 - 1], area.ys[area.count/2 - 1]);
        SelectionItem.addQuarterMarker(path, area);
    }        

    public boolean isCombined() {
        return isLastItem();
    }

    /**
     * Computes the ring width, then paints the pie.
     */
    public void layout(Canvas g) {

        ChartSeriesModel seriesModel = getFormatSettings();
        ChartLayoutHelper helper = getLayoutHelper();
        helper.layoutSingle(layout);

        Rect box = getClipRegion();

        int slicePoints = seriesModel.getExplosion();
        // Shrinks the radius by the explosion share. Half width 100 with explosion 25 gives 100 -
        // 2500/125 = 80.
        int radius = box.getHalfWidth() - slicePoints*box.getHalfWidth()/(slicePoints + 100);
        // Radius 80 with a doughnut percent of 50 and 4 points gives (80 - 40)/4 = 10.
        step = (radius - radius*seriesModel.getDoughnutPercent()/100)/helper.countPoints();

        paintPie(g);
    }

    void paintSlice(Canvas g, RotatableLabel label, Region sliceRegion, double angle) {
        label.paintCentered(g, sliceRegion);
    }

    void drawSlice(Region sliceRegion, double start, double sweep, int x, int y) {

        ChartLayoutHelper helper = getLayoutHelper();

        // Inset is (points - zOrder - 1)*step. With 4 points and step 10, z order 0 gets 30 and z
        // order 3 gets 0.
        int offset = helper.countPoints()*step - (getZOrder() + 1)*step;
        drawSliceFull(sliceRegion, start, sweep, x, y, offset, isLastItem(), false);

        Rect box = getClipRegion();

        int radius = box.getHalfWidth();
        int centerX = box.left + box.getHalfWidth();
        int centerY = box.top + box.getHalfHeight();

        // Degrees between arc points, kept within 3..12 and smaller for larger radii. Radius 50
        // gives 7, and radius 100 gives 2, which is raised to 3.
        int segments = Math.max(3, Math.min(12, 12 - radius/10));
        radius -= step;

        // Walks back from the end angle in steps of segments degrees. The last point is clamped to
        // exactly start and the loop stops after adding it, so the arc always ends on the start
        // angle.
        for (int i = 0; ; i += segments) {
            double angle = ((start + sweep) - i);
            angle = Math.max(angle, start);
            sliceRegion.addPoint((int)(centerX + radius*Math.cos(angle*Math.PI/180.0) + 0.5), (int) (centerY + radius*Math.sin(angle*Math.PI/180.0) + 0.5));
            if (angle <= start) break;
        }

    }

}
