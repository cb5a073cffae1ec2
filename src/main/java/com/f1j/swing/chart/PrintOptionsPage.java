package com.f1j.swing.chart;

import javax.swing.JCheckBox;

class PrintOptionsPage
  extends ChartPageBase
{
  private JCheckBox noColorCheckBox;


  PrintOptionsPage(final ChartDialogBase dialog) {
    super(dialog, 124);
  }


  protected void loadValues()
    throws Throwable
  {
    noColorCheckBox.setSelected(chartModel.isPrintNoColor());

    // Print size codes are 1-based and the index of control 131 is one less. saveValues adds the
    // 1 back.
    controls.setSelection(131, chartModel.getPrintSize() - 1);
  }


  protected void createControls() {
    super.createControls();

    noColorCheckBox = getCheckBox(130);
    controls.offerChoices(131, 3); // print sizes 1-3
  }


  protected void saveValues()
    throws Throwable
  {
    chartModel.setPrintNoColor(noColorCheckBox.isSelected());
    chartModel.setPrintSize((short)(controls.getSelection(131) + 1));
  }
}
