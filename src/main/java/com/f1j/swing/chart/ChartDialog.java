/*
 * Base for chart dialogs built as form panels over the chart's adapter and the resources of that
 * adapter's group. It keeps the chart and its model in package fields for subclasses, clears both
 * after the window has closed, and disposes itself on opening if the chart is destroyed.
 */
package com.f1j.swing.chart;

import com.grid.chart.ChartModel;
import com.grid.chart.Constants;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.FormPanel;

import java.awt.event.WindowEvent;

abstract class ChartDialog
  extends FormPanel
  implements Constants
{
  ChartModel chartModel;
  JChart     chart;

  public ChartDialog(JChart aChart,
                     boolean modal,
                     int aGroup)
  {
    super(aChart, aChart.getAdapter(),
          Resources.getResources(aChart.getAdapter().getGroup()),
          modal, aGroup, aGroup);

    chart      = aChart;
    chartModel = aChart.getChartModel();
  }

  public void windowClosed(WindowEvent e) {
    super.windowClosed(e);

    chart      = null;
    chartModel = null;
  }

  // The chart might already be destroyed when the dialog opens.

  public void windowOpened(final WindowEvent e) {
    super.windowOpened(e);

    if (chart.isDestroyed()) {
      dispose();
    }
  }
}
