/*
 * Lays out and paints axis labels with one point per page. For textual scales, paint draws the
 * axis, reads the last index back as the next base (starting from 10), and redraws one lower while
 * the drawn axis falls short of its threshold. This stops once the base is at most 1. Other scales
 * are refreshed and drawn once, and in both cases updateRange then sets the origin from the row
 * count and the label format size.
 */
package com.grid.chart;

import com.f1j.paint.AlignUtil;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.zenvarix.util.FormatBuffer;

public class SingleRowLabel extends AxisElement {

    public SingleRowLabel(AxisBase series) { 
        super(series); 
    }

    void applyLayout(Point2 baseExtent) {

        ChartArea chart = getChart();
        if (series.isHorizontal) {
            baseExtent.x += chart.scrollX;
            // Horizontal axes shift x by the horizontal scroll, halve y and then add the vertical
            // scroll. Vertical axes shift y by the vertical scroll and halve x.
            baseExtent.y /= 2;
            baseExtent.y += chart.scrollY;
        } else {
            baseExtent.y += chart.scrollY;
            baseExtent.x /= 2;
        }

    }

    void paint(Canvas g) {
        
        ChartPointSource scale = getScaleMetric();
        if (scale.isTextual()) {

            boolean isHorizontal = series.isHorizontal;
            ChartArea chart = getChart();
            // The point taken from nextPoint is released by popPoint before the loop exits.
            Point2 region = chart.nextPoint();

            // Textual data. Shorten scale until it fits.
            int base = 10;
            while (true) {

                scale.setIndex(base);
                scale.reset();

                int count = series.visible && series.hasValues? getScaleMetric().getRowCount(): 0;
                setSlotCount(count);

                drawAxis(g, true);
                // The next try starts from the last index actually drawn, lowered by one if it
                // still falls short.
                base = scale.getLastIndex();

                // If we haven't reached the bottom of scale
                // limit and this scale would overlap, then
                // try again with smaller scale.
                if (base > 1) {

                    alignTo(region);

                    // Falls short when the offset is under half of region.y (horizontal), or under
                    // the larger of half of region.x and borderRight (vertical).
                    if (isHorizontal? getOffset() < region.y*50/100:
                            getOffset() < Math.max(region.x/2, chart.borderRight)) {
                        --base;
                        continue;
                    }
                }
                chart.popPoint();
                break;
            }
            
        } else {

            scale.refresh();
                
            int count = series.visible && series.hasValues? getScaleMetric().getRowCount(): 0;
            setSlotCount(count);

            drawAxis(g, true);
        }

        updateRange();
    }

    int measure() { 
        // One point per page, unlike the multi-row label's point count.
        return 1; 
    }

    String getLabelText() {
        return getChart().getString(18);
    }

    private void updateRange() {
        ChartPointSource scale = getScaleMetric();
        // The origin is the row count paired with the number of entries in the label format.
        setOrigin(scale.getRowCount(), scale.getLabelFormat().size());
    }

    void drawLabel(Canvas g, AlignUtil align, Rect region, int index) {

        int mode = series.isHorizontal? 8192: 32768;

        align.setLocked(false);
        
        ChartArea aspect = getChart();
        FormatBuffer textBuffer = aspect.getTextBuffer();
        getScaleMetric().formatPoint(index, textBuffer);
        g.drawText(textBuffer, region, align, mode);
    
    }

}
