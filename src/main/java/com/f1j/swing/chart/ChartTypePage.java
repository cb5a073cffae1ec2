package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.ListPane;

class ChartTypePage
  extends ChartPageBase
{
  private ListPane chartTypeList;


  ChartTypePage(final ChartDialogBase dialog) {
    super(dialog, 107);
  }


  protected void loadValues()
    throws Throwable
  {
    final short type = chartModel.getChartType();

    // The list index is the chart type code itself, and saveValues relies on the same mapping in
    // reverse.
    chartTypeList.setSelectedIndex(type);
  }


  protected void createControls() {
    super.createControls();

    chartTypeList = getSection(59);
    controls.setLabel(chartTypeList, 108);
    // The types' names are hidden: a blank entry for each type 0 to 9, each unlike the others.
    for (int i = chartTypeList.getItemCount(); i < 10; i++)
      chartTypeList.addItem(ComponentFactory.blankItem(i));
  }


  protected void saveValues()
    throws Throwable
  {
    final short type = (short)chartTypeList.getSelectedIndex();

    chartModel.setChartType(type);
  }
}
