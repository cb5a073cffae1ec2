package com.f1j.swing.chart;

import com.grid.chart.ChartModel;
import com.grid.chart.Constants;
import com.grid.chart.Format;
import com.grid.mvc.Command;
import com.f1j.paint.Brush;
import com.f1j.paint.Pen;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.TabbedDialog;
import com.zenvarix.util.F1Exception;

import java.awt.event.WindowEvent;

/**
 * Base of the chart dialogs. It holds the chart model, loads one format for all pages and writes
 * it back. After windowClosed, its chart, model and format are null.
 */
abstract class ChartDialogBase extends TabbedDialog implements Constants
{

  /**
   * Chart the dialog is associated with
   */
  JChart chart;

  /**
   * Format of selected chart element
   */
  private Format format;

  /**
   * Chart model of associated chart
   */
  ChartModel chartModel;

  /**
   * Construct a new chart dialog window
   *
   * @param parent parent window
   * @param modal  Flag to control whether a dialog is modal or not
   * @param id     internal dialog ID
   *
   */
  public ChartDialogBase(JChart parent, boolean modal, int id)
  {
    // parent must not be null, since its adapter supplies both the adapter and the resources.
    super(parent, parent.getAdapter(), Resources.getResources(parent.getAdapter().getGroup()), modal, id);
    chart = parent;
    // Set before subclasses add pages, because ChartPageBase copies chartModel in its constructor.
    chartModel = chart.getChartModel();
  }

  /**
   * Adds a font page for the given item type.
   * @param itemType  type of chart element.
   */
  void addIndexedPage(final int itemType)
  {
    addPage(new FontPanel(this, itemType));
  }

  /**
   * Create a new fill page
   *
   * @param initdlg  initial pattern
   * @param isTrans  flag passed to the pattern editor
   * @return the new page
   *
   */
  FillShadowPage addFillPage(final Brush initdlg, final boolean isTrans)
  {
    FillShadowPage fillPage = new FillShadowPage(this, isTrans, initdlg);
    addPage(fillPage);
    return fillPage;
  }

  /**
   * Create a new Fill page without initial pattern
   *
   * @param isTrans  flag passed to the pattern editor
   * @return the new page
   *
   */
  FillShadowPage addDefaultFillPage(final boolean isTrans)
  {
    FillShadowPage fillPage = new FillShadowPage(this, isTrans);
    addPage(fillPage);
    return fillPage;
  }

  /**
   * Add new general page
   *
   */
  void addGeneralPage()
  {
    addPage(new PatternPanel(this));
  }

  /**
   * Add a new line page
   *
   */
  void addLinePage()
  {
    addPage(new DataLabelPanel(this));
  }

  /**
   * Add legend edit page.
   * @param alternateTitle  whether the page uses its alternate title
   */
  void addPatternPage(final boolean alternateTitle)
  {
    LegendPanel legendPage = new LegendPanel(this);
    legendPage.setUseAlternateTitle(alternateTitle);
    addPage(legendPage);
  }

  /**
   * Add new Bar/Pie options page
   *
   * @param removeTextOptions  whether the page uses its alternate title
   *
   */
  void addBorderPage(boolean removeTextOptions)
  {
    BarPieOptionsPanel chartTypesPage = new BarPieOptionsPanel(this);
    chartTypesPage.setUseAlternateTitle( removeTextOptions );
    addPage(chartTypesPage);
  }
  /**
  * Add series edit page
  */
  MarkerPanel addSeriesPage(int seriesIndex)
  {
    MarkerPanel seriesPage = new MarkerPanel(this, seriesIndex);
    addPage(seriesPage);
    return seriesPage;
  }

  /**
  * Add data edit page
  */
  void addDataPage()
  {
    ValueFormatPanel dataPage = new ValueFormatPanel(this);
    addPage(dataPage);
  }

  /**
   * Add new text page
   *
   */
  DataFormatPanel addTextPage()
  {
    DataFormatPanel textPage = new DataFormatPanel(this);
    addPage(textPage);
    return textPage;
  }

  /**
   * Add new text page
   *
   * @param line  the line the page starts from
   *
   */
  DataFormatPanel addTextPageFor(final Pen line)
  {
    DataFormatPanel textPage = new DataFormatPanel(this, line);
    addPage(textPage);
    return textPage;
  }

  /**
   * Adds the pages most chart elements have: fill and border, then font.
   */
  void addStandardPanels()
  {
    addDefaultFillPage(false);
    addTextPage();
  }

  /**
   * Adds the number format page.
   */
  void addExtraPanels()
  {
    addDataPage();
  }

  /**
   * Adds the fill and border page of an area without text, such as the plot area.
   */
  void addTemplatePanels()
  {
    addDefaultFillPage(false);
  }

  /**
   * Enables or disables the tab of a page. A disabled page keeps its place, so the order of the
   * tabs stays fixed.
   */
  void setPageEnabled(DialogPanel page, boolean enabled)
  {
    int index = tabs.indexOfComponent(page);
    if (index >= 0)
    {
      tabs.setEnabledAt(index, enabled);
    }
  }

  /**
   * Enables the extra button, which applies the dialog without closing it.
   */
  void setApplyEnabled(boolean enabled)
  {
    extraButton.setEnabled(enabled);
  }

  /**
   * Apply format changes
   *
   */
  protected void applyChangedFormat()
  {
    // Writes back only when some page changed a value. The flags are cleared only after setFormat
    // succeeds, so a failed write leaves them set, and the error goes on to the dialog, which
    // shows it and stays open.
    if (format != null && format.isAnythingChanged())
    {
      try
      {
        setFormat(format);
        format.setAllChanged(false);
      }
      catch (Throwable t)
      {
        throw new RuntimeException(t);
      }
    }
  }

  /**
  * Checks if selection type is supported.
  * @exception F1Exception  if selection type is not supported.
  */
  void validateSelection()
    throws F1Exception
  {
    // Subclasses narrow isSelectionSupported. Calling this first in a constructor refuses the
    // dialog before any page is built.
    if (!isSelectionSupported(getSelectionType()))
    {
      throw new F1Exception((short) 35);
    }
  }


  /**
  * All selection types are supported by default.
  * @return always <code>true</code>.
  */
  boolean isSelectionSupported(short type)
  {
    return true;
  }

  /**
  * Creates an undoable command titled after this dialog.
  * @exception F1Exception if the command cannot be created.
  * @return  the command.
  */
  protected Command createCommand()
    throws F1Exception
  {
    // The command is titled with this dialog's title.
    return chartModel.createCommand(getTitle());
  }

  /**
  * Returns <code>true</code> if the data source has a chart book and the current selection is a series.
  * @return <code>true</code> if edit is allowed.
  */
  boolean isChartEditable()
  {
    return (chartModel.isDataSourceEnabled() && chartModel.isSeriesSelected());
  }

  /**
   * Get chart selection's format
   *
   * @throws Throwable
   */
  Format getFormat() throws Throwable
  {
    return chartModel.getSelectionFormat();
  }

  /**
   * Get chart selection's type
   *
   * @return type of the current selection
   */
  short getSelectionType()
  {
    return chartModel.getSelection().getType();
  }

  /**
  * Checks whether the series type is 1 or 8.
  * @return  <code>true</code> if the series type is allowed.
  */
  boolean isSeriesTypeAllowed()
    throws F1Exception
  {
    short type = chartModel.getSeriesType();
    return (type == 1 ||type == 8);
  }

  /**
   * Loads the selection format and hands it to every page,
   * then runs the base implementation.
   */
  protected void applyFormatToPages()
  {
    try
    {
      // One Format instance is handed to every page, so a change made on one page is seen by the
      // others and by applyChangedFormat.
      format = getFormat();
      int nPages = getPageCount();
      // Every page must be a ChartPageBase. A failing cast or getFormat ends the loop and leaves
      // later pages without a format, but super.applyFormatToPages still runs.
      for (int i = 0; i < nPages; i++)
      {
        ((ChartPageBase) getPage(i)).setFormat(format);
      }
    }
    catch (Throwable t)
    {
    }
    super.applyFormatToPages();
  }

  /**
   * Set new format for selected chart element
   *
   * @param  format  new format
   * @exception  Throwable
   */
  void setFormat(Format format) throws Throwable
  {
    chartModel.setSelectionFormat(format);
  }
  /**
  * Overridden to allow dialog release
   *
  */
  public void windowClosed(WindowEvent e)
  {
    super.windowClosed(e);
    // Dropping the references keeps a closed dialog from holding the chart and model. Any later
    // call that uses chartModel will fail.
    chart = null;
    chartModel = null;
    format = null;
  }
  /**
  * Disposes the dialog if the chart was destroyed meanwhile.
   *
  */
  public void windowOpened(WindowEvent e)
  {
    super.windowOpened(e);
    // The chart may have been destroyed before the window opened, so the dialog disposes itself
    // instead of editing it.
    if (chart.isDestroyed())
    {
      dispose();
    }
  }

}
