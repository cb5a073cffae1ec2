/*
 * Chart element whose change notification asks its ChartModel2 to refresh its flags, passing true.
 */
package com.grid.chart;

public class ChartRefresher extends ChartElement {
   private ChartModel2 chart2;

   ChartRefresher(ChartModel2 chart2) {
      super(chart2.host);
      this.chart2 = chart2;
   }

   void notifyChanged() {
      this.chart2.refreshFlags(true);
   }
}
