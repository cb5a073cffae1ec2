/*
 * Base for chart wizards, built as wizard dialogs over the chart's adapter and the resources of
 * that adapter's group. The constructor stores the chart and its model before any subclass adds
 * pages, and page constructors read both fields from here. Commands come from the model, labelled
 * with the wizard title, and both fields are cleared after the window closes.
 */
package com.f1j.swing.chart.wizard;

import com.grid.chart.ChartModel;
import com.grid.chart.Constants;
import com.grid.mvc.Command;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.WizardDialog;
import com.zenvarix.util.F1Exception;

import java.awt.event.WindowEvent;

abstract class ChartWizardBase
  extends WizardDialog
  implements Constants
{
  ChartModel chartModel;
  JChart     chart;


  public ChartWizardBase(JChart aChart, boolean modal, int aGroup) {
    super(aChart, aChart.getAdapter(),
          Resources.getResources(aChart.getAdapter().getGroup()),
          modal, 220, aGroup, aGroup);

    chart      = aChart;
    chartModel = aChart.getChartModel();
  }


  protected Command createCommand()
    throws F1Exception
  {
    return chartModel.createCommand(getTitle());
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
