/*
 * Modal dialog with orientation, margins and options pages, added in that order; the static
 * lastPage holds the last selected tab for all instances of this class, so each new dialog reopens
 * on that tab.
 */
package com.f1j.swing.chart;

import com.grid.chart.Format;
import com.f1j.swing.JChart;

public class PrintSettingsDialog
  extends ChartDialogBase
{
  private static int lastPage;


  public PrintSettingsDialog(final JChart chart) {
    super(chart, true, 89);

    addPage(new PrintOrientationPage(this));
    addPage(new PrintMarginsPage(this));
    addPage(new PrintOptionsPage(this));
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
