package com.f1j.swing.chart;

import com.grid.chart.ChartModel;
import com.grid.chart.Constants;
import com.grid.chart.Format;
import com.f1j.swing.tools.DialogPanel;
import com.zenvarix.util.F1Exception;

/**
 * A page of a ChartDialogBase. format is assigned by the dialog's applyFormatToPages and is the
 * same object on every page.
 */
abstract class ChartPageBase extends DialogPanel implements Constants
{
  /**
   * Chart model representing data and state of chart
   *
   */
  ChartModel chartModel;

  /**
   * Format of selected chart element
   */
  Format format;

  /**
   * Flag to control if alternate title should be used
   *
   */
  private boolean useAlternateTitle;

  /**
   * Construct a new chart page
   *
   * @param d chart dialog the page belongs to
   * @param i resource ID for title
   *
   */
  ChartPageBase(ChartDialogBase d, int i)
  {
    // The same resource id serves as both title ids.
    this(d, i, i);
  }

  /**
   * Construct a new chart page
   *
   * @param d chart dialog the page belongs to
   * @param i resource ID for title
   * @param j second resource ID for title
   *
   */
  ChartPageBase(ChartDialogBase d, int i, int j)
  {
    super(d);
    setTitleIds(i, j);
    // The dialog's model must already be set, which the ChartDialogBase constructor does.
    chartModel = d.chartModel;
  }
  /**
   * Overridden to display the alternate title when requested
   */
  public String getTabTitle()
  {
    // The alternate title is resource 52.
    return useAlternateTitle ? getString( 52 ) : super.getTabTitle();
  }
  /**
  * Checks whether the series type is 0 or 4.
  * @return <code>true</code> if the series type is compatible.
  */
  boolean isCompatibleSeriesType()
    throws F1Exception
  {
    short type = chartModel.getSeriesType();
    return (type == 4 || type == 0);
  }

  /**
   * Set the desired title to appear in tab of edit dialog
   *
   * @param altTitle
   *
   */
  void setUseAlternateTitle(boolean altTitle)
  {
    useAlternateTitle = altTitle;
  }
  /**
  * Assign the specified format object to this object.
  * @param f  new format
  */
  void setFormat(Format f)
  {
    format = f;
  }
  /**
  * Overridden to allow dialog release
   *
  */
  protected void release()
  {
    super.release();
    // After release, the page no longer refers to the model or the format.
    chartModel = null;
    format = null;
  }
}
