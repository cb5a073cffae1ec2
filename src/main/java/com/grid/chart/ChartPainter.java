/*
 * Prints the chart as a single page through PaintEngine. Each public step holds the chart's lock
 * between beginUpdate and endUpdate, and layoutOn releases it in a finally block even when it
 * returns early. layoutOn works out the free print area from the engine's margin and scale values
 * and chooses the output size from the print settings' printSize. It then paints a new ChartArea
 * at the computed origin with that size and zoom.
 */
package com.grid.chart;

import com.grid.mvc.Adapter;
import com.f1j.paint.Canvas;
import com.f1j.paint.PaintEngine;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;

public class ChartPainter extends PaintEngine 
{
    private ChartEngine chart;

    public ChartPainter(ChartEngine engine, Adapter adapter, Object obj) 
    {
        super(adapter, engine.getPrintSettings(), false, obj);
        chart = engine;
    }

    /**
     * Must be paired with endUpdate; the chart lock is held in between.
     */
    public void beginUpdate() 
    {
        chart.getLock();
    }

    public void endUpdate() 
    {
        chart.releaseLock();
    }

    /**
     * Always one page; the lock is still taken, as in the other steps.
     */
    public int computePageCount(Canvas canvas) 
    {
        beginUpdate();
        int j = 1;
        endUpdate();
        return j;
    }

    // Fits the point into the chart's aspect ratio and returns the zoom in percent.
    private int fitRatio(Point2 point) 
    {
        // Example: a 400 by 200 chart (ratio 2) and a 1000 by 800 target give k1 = 1600 and l1 =
        // 500; the width overshoots, so the else branch uses height 500, scale 2.5, width 1000,
        // and 250 is returned.
        Rect l = chart.getBounds();
        int _width = l.width;
        int _height = l.height;
        int i1 = point.x;
        int j1 = point.y;
        double d = (double)_width / (double)_height;
        int k1 = (int)((double)j1 * d + 0.5D);
        // A rounded result exactly one over the target is pulled back, so rounding alone does not
        // lose the fit.
        if (k1 - 1 == i1)
            k1--;
        int l1 = (int)((double)i1 / d + 0.5D);
        if (l1 - 1 == j1)
            l1--;
        int i2 = i1 - k1;
        int j2 = j1 - l1;
        // The width-based branch is taken when the ratio-based width fits and its slack is no
        // larger than the height's; the clamps keep the result inside the target.
        if (i2 >= 0 && (j2 < 0 || i2 <= j2)) {
            d = (double)k1 / (double)_width;
            l1 = (int)(d * (double)_height + 0.5D);
            if (l1 > j1) {
                l1 = j1;
                d = (double)l1 / (double)_height;
            }
        } else {
            d = (double)l1 / (double)_height;
            k1 = (int)(d * (double)_width + 0.5D);
            if (k1 > i1) {
                k1 = i1;
                d = (double)k1 / (double)_width;
            }
        }
        point.x = k1;
        point.y = l1;
        return (int)(d * 100D + 0.5D);
    }

    public void layoutOn(Canvas canvas, int options) 
    {
        beginUpdate();
        try {
            double d = getMarginBottom();
            double tmpX = getScaleY();
            double tmpY = getScaleX();
            double d3 = getMarginRight();
            // d4 and d5 are the free width and height; when either is not positive nothing is
            // painted, and the finally block still releases the lock.
            double d4 = getMarginLeft() - tmpX - d3;
            double d5 = getMarginTop() - d - tmpY;
            if (d4 <= 0.0D || d5 <= 0.0D)
                return;
            ChartStyle2 style = chart.getPrintSettings();
            int k = 100;
            double d6, d7;
            boolean flag1 = false;
            boolean flag2 = false;
            switch (style.printSize) {
            // Mode 2 fits the chart to the free area keeping its aspect ratio and centers it both
            // ways.
            case 2:
            {
                Point2 point = new Point2();
                point.set(pointsToTwips(d4), pointsToTwips(d5));
                k = fitRatio(point);
                d6 = twipsToPoints(point.x);
                d7 = twipsToPoints(point.y);
                flag2 = true;
                flag1 = true;
                break;
            }

            // Mode 3 stretches the chart over the whole free area at zoom 100.
            case 3:
            {
                d6 = d4;
                d7 = d5;
                flag2 = false;
                flag1 = false;
                break;
            }

            // Other modes print at the chart's own size cut to the free area, centered only as the
            // settings ask.
            default:
                Rect rect = chart.getBounds();
                d6 = Math.min(d4, twipsToPoints(rect.width));
                d7 = Math.min(d5, twipsToPoints(rect.height));
                flag2 = style.centerHorizontally;
                flag1 = style.centerVertically;
                break;
            }
            // Centering adds half the unused space to the origin offsets.
            if (flag2)
                tmpX += (d4 - d6) / 2D;
            if (flag1)
                d += (d5 - d7) / 2D;
            ChartArea area = new ChartArea(chart);
            canvas.setOrigin(scaledWidth(canvas, tmpX), 
                             scaledHeight(canvas, d));
            area.setSize(scaledWidth(canvas, d6), 
                                    scaledHeight(canvas, d7));
            area.setZoom(k);
            area.paint(canvas);
        }
        finally {
            endUpdate();
        }
    }
}
