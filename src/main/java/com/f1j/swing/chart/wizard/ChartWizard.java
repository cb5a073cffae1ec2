/*
 * Modal chart wizard: the chart type page comes first, and the notes and series pages are added
 * after it only when the model has its data source enabled.
 */
package com.f1j.swing.chart.wizard;

import com.f1j.swing.JChart;

public class ChartWizard
  extends ChartWizardBase
{
  private static int lastPage;


  public ChartWizard(final JChart chart) {
    super(chart, true, 136);

    addPage(new ChartTypeWizardPage(this));

    if (chartModel.isDataSourceEnabled()) {
      addPage(new WizardNotesPage(this));
      addPage(new WizardSeriesPage(this));
    }
  }

  
  protected int getPageIndex() {
    return lastPage;
  }


  // the wizard always restarts on its first page
  protected void setPageIndex(int pageIndex) {
    lastPage = 0;
  }
}
