/*
 * Modal dialog for picking one of the chart's series: onPreShow fills the list from the model's
 * series names, and onApply makes the pick the model's selection and opens a bar chart dialog.
 */
package com.f1j.swing.chart;

import com.grid.chart.ChartModel;
import com.grid.chart.Selection;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.ListPane;
import com.zenvarix.util.F1Exception;

import java.util.Vector;

import javax.swing.JComponent;

class SeriesNamesDialog extends ChartDialogBase {
  private ListPane seriesList;

  public SeriesNamesDialog(final JChart chart)
    throws F1Exception
  {
    super(chart, true, 91);
  }

  protected JComponent getInitialFocus() {
    return seriesList;
  }

  protected void onPreShow() {
    try {
      // If reading the count or a name throws F1Exception, setItems is never reached and the list
      // keeps its previous items.
      final int count = chartModel.getSeriesCount();
      final Vector items = new Vector(count);
      for (int i = 0; i < count; i++)
        items.addElement(chartModel.getSeriesName(i));
      seriesList.setItems(items);
      seriesList.setSelectedIndex(0);
    } catch (F1Exception ex) {
    }
  }

  protected void initialize() {
    super.initialize();
    seriesList = getSection(4);
  }

  protected void onApply()
    throws Throwable
  {
    // Chart and model are copied to locals so the calls after dispose don't read this dialog's
    // fields.
    final JChart chart = this.chart;
    final ChartModel model = chartModel;

    dispose();

    model.setSelection(new Selection((short) 9, seriesList.getSelectedIndex()));
    new BarChartDialog(chart).setVisible(true);
  }
}
