/*
 * Lays out and paints axis labels that are grouped into pages of scale points, each label
 * stretched across the axis's plot group. paint sets the scale start and runs two steps in this
 * order: updateOffset derives the slot count and updatePage derives the origin, then the axis is
 * drawn. For textual scales it redraws with a larger start until the offset reaches the chart
 * margin. drawLabel sizes each label to the span across the axis and lengthOf(index) along it,
 * then picks a draw mode by text angle. When a wrapped label overflows that size, drawLabel
 * redraws it cut back to the size.
 */
package com.grid.chart;

import com.f1j.paint.AlignUtil;
import com.f1j.paint.Canvas;
import com.f1j.paint.Insets2;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.zenvarix.util.FormatBuffer;

public class MultiRowLabel extends AxisElement {

    /**
     * Shared instance overwritten by every getSpan call.
     */
    private Insets2 span = new Insets2();

    public MultiRowLabel(AxisBase series) { 
        super(series); 
    }

    /** The room a label may take across the axis: the extent of the axis' plot group. */
    Insets2 getSpan() {
        Rect group = series.owner;
        // Fills left, top, right and bottom from the group's left, top, width and height.
        span.setBounds(group.left, group.top, group.left + group.width, group.top + group.height);
        return span;
    }

    void applyLayout(Point2 baseExtent) {

        ChartArea chart = getChart();
        // Horizontal axes shift x by the horizontal scroll and zero y. Vertical axes shift y by
        // the vertical scroll and halve x, or zero x when stacked.
        if (series.isHorizontal) {
            baseExtent.x += chart.scrollX;
            baseExtent.y = 0;
        } else {
            baseExtent.y += chart.scrollY;
            baseExtent.x = series.isStacked? 0: baseExtent.x/2;
        }
    }
    
    void paint(Canvas g) {

        ChartPointSource scale = getScaleMetric();
        // Start -1 is set before the first drawing; the textual loop below replaces it.
        scale.setStart(-1);

        updateOffset();
        updatePage();
    
        drawAxis(g, true);

        if (scale.isTextual()) {
            // Textual data. Redraw with a larger start until the axis reaches the margin.
            int margin = series.isHorizontal? getChart().marginRightOffset: getChart().borderLeft;
            // The loop ends only once the offset reaches marginRightOffset (horizontal) or
            // borderLeft (vertical).
            while (getOffset() < margin) {
                scale.setStart(measure() + 1);
                updateOffset();
                drawAxis(g, true);
            }
        }
    }

    int measure() { 
        // Points per page, taken from the scale's point count. updateOffset divides by it.
        return getScaleMetric().getPointCount();
    }

    String getLabelText() {
        int stringId;
        switch (getScaleMetric().getScaleType()) {
            case 0:
                stringId = 19;  
                break;
            case 3:
                stringId = 19;
                // falls through to default
            default:
                stringId = 20;
                break;
        }
        return getChart().getString(stringId);
    }

    private void updatePage() {
        ChartPointSource scale = getScaleMetric();
        // The origin's first coordinate is the page after the last index. For example, last index
        // 25 with 10 columns gives 3.
        setOrigin(scale.getLastIndex()/scale.getColumnCount() + 1, 0);
    }
    
    private void updateOffset() {
        int count = 0;
        if (series.visible && series.hasValues) {
            int lastIndex = getScaleMetric().getLastIndex();
            int ppP = measure();
            // Counts full pages of ppP points. Stacked axes add one only for a partial remainder;
            // others always add one. Last index 20 with ppP 10 gives 2 when stacked and 3
            // otherwise. A hidden or valueless series gets 0 slots.
            count = lastIndex/ppP;
            if (series.isStacked) {
                count += lastIndex%ppP > 0? 1: 0;
            } else {
                count += 1;
            }
        }
        setSlotCount(count);
    }

    void drawLabel(Canvas g, AlignUtil align, Rect region, int index) {
    
        int mode, width, height;
        boolean wrapped, clipped;

        if (series.isHorizontal) {

            switch (align.getAngle()) {
            default:
                mode = 8192;  
                wrapped = false;   
                clipped = true; 
                break;
            case 0:
                mode = 33554432;
                wrapped = true;  
                clipped = false; 
                break;
            case 1: 
            case 2:
            case 3:
                mode = 8192;   
                wrapped = true; 
                clipped = true; 
                break;
            }
            // Horizontal labels take the plot group's width across and the slot length down. The
            // vertical branch swaps the two.
            width = getSpan().getWidth();
            height = lengthOf(index);

        } else {

            switch (align.getAngle()) {
            default:
                mode = 8192;  
                wrapped = false; 
                clipped = false; 
                break;
            case 0:
                mode = 32768;
                wrapped = true;  
                clipped = false; 
                break;
            case 1: 
            case 2:
            case 3: 
                mode = 16777216;   
                wrapped = true; 
                clipped = true; 
                break;
            }   
            width = lengthOf(index);
            height = getSpan().getHeight();
        }

        align.setLocked(wrapped);
        align.setUnderline(wrapped);

        // Never below 1 pixel, even when the span or slot length is zero or negative.
        region.width = Math.max(1, width);
        region.height = Math.max(1, height);
        
        ChartArea aspect = getChart();
        FormatBuffer textBuffer = aspect.getTextBuffer();

        getScaleMetric().formatPoint(index, textBuffer);
        // The checks below read region after drawing and treat a dimension larger than the
        // requested one as overflow.
        g.drawText(textBuffer, region, align, mode);

        // Clipped modes check width and the others check height. Only wrapped text is redrawn,
        // with the region cut back to the requested size.
        if (clipped) {

            if (region.width > width) {

                region.width = Math.min(region.width, width);
                if (wrapped) {
                    g.drawText(textBuffer, region, align, 67108864);
                }
            }

        } else if (region.height > height) {

            region.height = Math.min(region.height, height);
            if (wrapped) {
                g.drawText(textBuffer, region, align, 67108864);
            }

        }
    }
}
