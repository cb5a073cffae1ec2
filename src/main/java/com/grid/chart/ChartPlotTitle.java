package com.grid.chart;

public class ChartPlotTitle extends TextLabel {
   private ChartPlot plot;

   ChartPlotTitle(ChartPlot plot) {
      super(plot.getChartModel());
      this.plot = plot;
   }

   /**
    * Title edits fire the axis flags 1536 without the dirty bit.
    */
   void notifyChanged() {
      this.plot.markAxisDirty(false);
   }

   /**
    * The text comes from the data source, keyed by the plot's axis type and axis index.
    */
   void initText() {
      super.text = this.getResolver().getTitle(this.plot.getAxisType(), this.plot.getAxisIndex());
   }
}
