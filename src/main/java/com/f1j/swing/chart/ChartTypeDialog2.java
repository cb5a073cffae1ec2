/*
 * Modal dialog holding a single chart type page; the static lastPage keeps the last selected tab
 * for every instance of this class, so a new dialog reopens on that tab.
 */
package com.f1j.swing.chart;

import com.grid.chart.Format;
import com.f1j.swing.JChart;

public class ChartTypeDialog2
  extends ChartDialogBase
{
  private static int lastPage;


  public ChartTypeDialog2(final JChart chart) {
    super(chart, true, 83);

    addPage(new ChartTypePage(this));
  }


  protected int getSelectedTab() {
    return lastPage;
  }


  protected void setSelectedTab(int pageIndex) {
    lastPage = pageIndex;
  }


  Format getFormat()
    throws Throwable
  {
    return null;
  }
}
