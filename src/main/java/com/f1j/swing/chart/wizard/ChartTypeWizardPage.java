/*
 * First wizard page: a list padded to eleven chart types, one option panel per entry stacked in a
 * single cell, and a preview chart with its own model. createControls fills the list before
 * building the panels, which size themselves from it; selecting a type swaps the visible panel and
 * reapplies its option code to the preview. Only saveValues writes the current panel's option code
 * to the real model.
 */
package com.f1j.swing.chart.wizard;

import com.grid.chart.ChartModel;
import com.f1j.swing.ComponentLayout;
import com.f1j.swing.Dialog;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.WizardDialog;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;

class ChartTypeWizardPage
  extends WizardPage
{
  /**
   * The preview has its own model, chartModel2. Browsing types changes only the preview until
   * saveValues writes to chartModel.
   */
  private JChart      previewChart;
  private ChartModel  chartModel2;
  private JLabel      placeholderLabel;
  private ListPane    pageList;
  private JPanel      itemPanelHolder;
  private ChartTypePanel[] itemPanels;
  private ChartTypePanel   currentItemPanel;


  ChartTypeWizardPage(final ChartWizardBase wizard) {
    super(wizard, 137);

    createPreview();
  }


  protected void updateDialogState() {
    // OK stays enabled on this page whatever is selected.
    super.updateDialogState();

    ((Dialog)dialog).okButton.setEnabled(true);
  }


  public JComponent createComponent(final LocalizedText2 text) {
    // Text ids 223 and 224 place the preview and its placeholder in the page layout; other ids
    // fall through to the base class.
    switch (text.id) {
      case 223: return previewChart;
      case 224: return placeholderLabel;
    }

    return super.createComponent(text);
  }


  private void createPreview() {
    previewChart     = createPreviewChart();
    chartModel2      = previewChart.getChartModel();
    placeholderLabel = createLabel(139, previewChart);
  }


  /**
   * One panel per list entry, each given its list index and added to cell 0,0 of the holder, so
   * all share one spot and only the visible one shows; panel 0 starts visible and current.
   */
  private void createItemPanels() {
    final int size = pageList.getItemCount();
    final ComponentLayout manager = dialog.createHelper();

    itemPanels = new ChartTypePanel[size];

    for (int i = 0; i < size; i++) {
      final ChartTypePanel panel = new ChartTypePanel(this, i);
      
      if (i == 0) {
        currentItemPanel = panel;
      }

      panel.setVisible(i == 0);
      itemPanels[i] = panel;
      
      manager.addToCell(this, itemPanelHolder, panel, 0, 0);
    }
  }


  protected JComponent getFocusComponent() {
    return pageList.getList();
  }


  protected void loadValues()
    throws Throwable
  {
    pageList.setSelectedIndex(0);
    currentItemPanel.selectFromDataSource();

    updatePreview();
  }


  protected void createControls() {
    super.createControls();

    pageList        = getSection(221);
    itemPanelHolder = createPanel(222);
    
    controls.setLabel(pageList, 138);
    // Hidden resources list no types: one entry per chart type of ChartTypePanel then.
    for (int i = pageList.getItemCount(); i < 11; i++) pageList.addItem(String.valueOf(i + 1));

    createItemPanels();
  }


  protected void saveValues()
    throws Throwable
  {
    if (((WizardDialog)dialog).isPageShown(this)  &&
        previewChart.isVisible()) {
      chartModel.setSelectedIndex(currentItemPanel.getChartOptionCode());
    }
  }


  /**
   * The option code goes to the preview model first; if that throws F1Exception, the placeholder
   * replaces a visible preview, so saveValues skips codes the preview rejected. Layout is
   * revalidated only when visibility flips.
   */
  void updatePreview() {
    try {
      chartModel2.setSelectedIndex(currentItemPanel.getChartOptionCode());

      if (previewChart.isVisible())
        return;

      placeholderLabel.setVisible(false);
      previewChart.setVisible(true);

      validateLayout();
    } catch (F1Exception ex) {
      if (previewChart.isVisible()) {
        placeholderLabel.setVisible(true);
        previewChart.setVisible(false);

        validateLayout();
      }
    }
  }


  public void valueChanged(final ListSelectionEvent e) {
    final int current = pageList.getSelectedIndex();

    // Acts only when the current panel's getChartType differs from the selected list index; it
    // then hides that panel, shows the one at the index, reloads its choice from the data source
    // and refreshes the preview.
    if (currentItemPanel.getChartType() != current) {
      currentItemPanel.setVisible(false);

      currentItemPanel = itemPanels[current];
      currentItemPanel.setVisible(true);
      currentItemPanel.selectFromDataSource();

      updatePreview();
      validateLayout();
    }
  }
}
