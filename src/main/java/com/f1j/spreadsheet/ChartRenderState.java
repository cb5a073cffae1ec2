/*
 * Gathers what one chart render needs from a GRChart: its chart engine, the engine's plot data and
 * the data source's palette. It also keeps one grid painter, one axis painter, one legend painter
 * and a clip rectangle, all reused across calls. The accessor methods reset the shared object
 * before returning it: the grid is reset, the legend disabled and the clip zeroed. Callers
 * therefore get a clean state without new allocations.
 */
package com.f1j.spreadsheet;

import com.grid.chart.AxisPainter;
import com.grid.chart.ChartModel2;
import com.grid.chart.DefaultChartEngine;
import com.grid.chart.GridPainter;
import com.grid.chart.LegendPainter;
import com.f1j.paint.Palette;
import com.f1j.paint.Rect;
import com.zenvarix.util.Obj;

class ChartRenderState extends Obj implements com.grid.chart.Constants
{
    GRChart chart;
    ChartModel2 series;
    DefaultChartEngine chartModel;
    Palette palette;
    boolean loaded;
    boolean enabled;
    boolean printing;
    private GridPainter gridPainter;
    private AxisPainter axisPainter;
    private LegendPainter legendPainter;
    private Rect clipRect;
    static final byte[] table = new byte[] {0, 6, 32, 0, 107, 18, -52, 7};

    ChartRenderState(GRChart chart, boolean printing)
    {
        super();
        this.chart = chart;
        this.printing = printing;
        this.chartModel = this.chart.chartEngine;
        this.series = this.chartModel.plotData;
        this.palette = this.chartModel.getDataSource().getPalette();
        this.gridPainter = new GridPainter(this.chartModel);
        this.axisPainter = new AxisPainter(this.chartModel);
        this.legendPainter = new LegendPainter();
        this.clipRect = new Rect();
    }

    GridPainter prepareGrid()
    {
        this.gridPainter.reset();
        return this.gridPainter;
    }

    Rect resetClipRect()
    {
        this.clipRect.setBounds(0, 0, 0, 0);
        return this.clipRect;
    }

    /**
     * Both flags start false, so drawing is ready only after both enabled and loaded are set.
     */
    boolean isReady()
    {
        return this.enabled && this.loaded;
    }

    LegendPainter resetLegend()
    {
        this.legendPainter.setEnabled(false);
        return this.legendPainter;
    }
}
