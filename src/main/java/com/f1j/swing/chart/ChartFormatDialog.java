package com.f1j.swing.chart;

import com.grid.chart.Format;
import com.f1j.swing.JChart;

/**
 * Formats the whole chart. getFormat and setFormat use the chart format instead of the selection
 * format, so applyChangedFormat writes to the chart.
 */
public class ChartFormatDialog extends ChartDialogBase
{
  /**
   * Index of last opened page
   */
  private static int lastPageIndex;

  /**
   * Construct a dialog for inputting chart settings
   *
   * @param parent parent chart window
   * 
   */
  public ChartFormatDialog(final JChart parent)
  {
    super(parent, true, 82);
    // The remembered page index refers to the order of these addPage calls.
    addDefaultFillPage( false );
    addTextPage();
    addGeneralPage();
    addBorderPage(false);
    addPatternPage(false);
    addPage(new AutoLayoutPanel(this));
  }

  /**
   * Get last opened page
   * @return Index of last opened page
   */
  protected int getSelectedTab()
  {
    return lastPageIndex;
  }

  /**
   * Get format of the chart
   *
   * @throws Throwable
   * @return  a format object
   *
   */
  Format getFormat() throws Throwable
  {
    return chartModel.getChartFormat();
  }

  /**
   * Set index of last opened page
   *
   * @param pageIndex  Index of last opened page
   *
   */
  protected void setSelectedTab(int pageIndex)
  {
    // The field is static, so the remembered page is shared by every ChartFormatDialog, across
    // charts.
    lastPageIndex = pageIndex;
  }

  /**
   * Set format of the chart
   *
   * @param  chartFormat Chart format
   * @exception Throwable
   */
  void setFormat(Format chartFormat) throws Throwable
  {
    chartModel.setChartFormat(chartFormat);
  }


}
