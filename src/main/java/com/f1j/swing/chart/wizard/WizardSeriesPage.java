/*
 * Wizard page listing the model's items with add and remove buttons, a read-only item text area
 * and a preview chart with its own model. loadValues calls disableDataSourceUpdates, disabling
 * this page and going back to page 0 if that throws, then fills the list. Selecting a row updates
 * only the preview; saveValues applies the row to the real model if the page was shown and resets
 * the data source if items were added or removed.
 */
package com.f1j.swing.chart.wizard;

import com.grid.chart.ChartModel;
import com.f1j.swing.Dialog;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.RulerScrollPane;
import com.f1j.swing.tools.WizardDialog;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.LocalizedText2;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;

class WizardSeriesPage
  extends WizardPage
{
  private JChart          previewChart;
  private ChartModel      chartModel4;

  private JLabel          placeholderLabel;
  private ListPane        pageList;
  private RulerScrollPane itemEditor;
  private JButton         addButton;
  private JButton         removeButton;

  /**
   * -1 means no row handled yet, so the first selection always updates the preview.
   */
  private int             selectedIndex = -1;
  /**
   * changed is set when items are added or removed. It keeps OK enabled, and it makes saveValues
   * call resetDataSource once.
   */
  private boolean         changed;


  WizardSeriesPage(final ChartWizardBase wizard) {
    super(wizard, 196);
    createPreview();
  }


  public void actionPerformed(final ActionEvent e) {
    try {
      final Object source = e.getSource();

      if (source == addButton) {
        // The entry dialog is checked for cancel once setVisible returns; only an accepted entry
        // marks the page changed.
        final TextEntryDialog dialog = new TextEntryDialog(this);

        dialog.setVisible(true);

        if (!dialog.wasCanceled()) {
          changed = true;
          super.actionPerformed(e);
        }
      } else
      if (source == removeButton) {
        // The selected row's index goes to setDataOrientation, then the list is reloaded with the
        // row before it selected: removing row 3 selects row 2, removing row 0 selects row 0.
        final int remove = pageList.getSelectedIndex();

        chartModel.setDataOrientation(remove);
        changed = true;

        loadItems(Math.max(0, remove - 1));
        updateButtons();

        super.actionPerformed(e);
      }
    } catch (F1Exception ex) {
    }
  }


  /**
   * OK is enabled when items were added or removed, or while a row is selected.
   */
  protected void updateDialogState() {
    super.updateDialogState();

    ((Dialog)dialog).okButton.setEnabled(changed || pageList.getSelectedIndex() > -1);
  }


  public JComponent createComponent(final LocalizedText2 text) {
    switch (text.id) {
      case 223: return previewChart;
      case 229: return placeholderLabel;
    }

    return super.createComponent(text);
  }


  private void createPreview() {
    previewChart     = createPreviewChart();
    chartModel4      = previewChart.getChartModel();
    placeholderLabel = createLabel(197, previewChart);
  }


  protected void updateButtons() {
    // Add and remove are disabled while the chart reports isFirstWizard; remove also needs a
    // selected row.
    boolean modifyable = !super.chart.isFirstWizard();
    
    addButton.setEnabled(modifyable);
    removeButton.setEnabled(modifyable && pageList.getSelectedIndex() != -1);
  }


  void loadItems(final int selectIndex) {
    try {
      final int count  = chartModel.getCount();
      final Vector items = new Vector(count);

      for (int i = 0; i < count; i++) {
        items.addElement((chartModel.getName(i)));
      }

      pageList.setItems(items);

      // A selectIndex inside the list is selected normally. With an empty list or an index past
      // its end, such as 2 when there are 2 items, selectedIndex is reset and updatePreview runs
      // directly, so the preview is refreshed for the new list.
      if (count > 0 && selectIndex < count) {
        pageList.setSelectedIndex(selectIndex);
      } else {
        selectedIndex = -1;
        updatePreview();
      }
    } catch (F1Exception ex) {
    }
  }


  protected JComponent getFocusComponent() {
    return pageList.getList();
  }


  protected void loadValues()
    throws Throwable
  {
    loadItemData();
    loadItems(0);
  }


  protected void createControls() {
    super.createControls();

    pageList    = getSection(221);
    addButton    = createButton(225);
    removeButton = createButton(226);
    itemEditor = createTextArea(228);

    itemEditor.setEnabled(false);
    itemEditor.getTextComponent().setWrapStyleWord(true);
  }
  

  protected void saveValues() throws Throwable {
    final WizardDialog wizard = (WizardDialog)dialog;

    // The selected item is applied only if this page was shown, but resetDataSource runs whenever
    // changed is set.
    if (wizard.isPageShown(this)) {
      final int item = pageList.getSelectedIndex();

      if (item != -1) {
        chartModel.replaceSelection(item);
      }
    }

    if (changed) {
      // changed is cleared before resetDataSource, so a later saveValues doesn't reset again
      // unless more items change.
      changed = false;
      chartModel.resetDataSource();
    }
  }


  private void loadItemData() {
    try {
      chartModel.disableDataSourceUpdates();
    } catch (Throwable ex) {
      final WizardDialog wizard = (WizardDialog)dialog;

      wizard.setPageEnabled(this, false);
        wizard.getPageSelector().setSelectedIndex(0);
    }
  }


  private void updatePreview() {
    try {     
      final int item = pageList.getSelectedIndex();

      // With no row selected, a visible preview gives way to the placeholder and OK follows
      // changed; with a row, the preview model's selection and the editor text are updated, and
      // the preview and OK are turned on. Layout is revalidated only when visibility flips.
      if (item < 0) {
        if (previewChart.isVisible()) {
          placeholderLabel.setVisible(true);
          previewChart.setVisible(false);
          ((Dialog)dialog).okButton.setEnabled(changed);

          validateLayout();
        }
      } else {
        chartModel4.replaceSelection(item);
        itemEditor.setText(chartModel4.getLabel(item));

        if (!previewChart.isVisible()) {
          placeholderLabel.setVisible(false);
          previewChart.setVisible(true);
          ((Dialog)dialog).okButton.setEnabled(true);

          validateLayout();
        }
      }
    } catch (F1Exception ex) {
    }
  }


  public void valueChanged(final ListSelectionEvent e) {
    final int aIndex = pageList.getSelectedIndex();

    if (selectedIndex != aIndex) {
      selectedIndex = aIndex;
        
      updatePreview();
      super.valueChanged(e);
    }
  }


  protected void release() {
    // disableAutoUpdate runs only after loadValues has run disableDataSourceUpdates.
    if (isLoaded()) {
      chartModel.disableAutoUpdate();
    }

    super.release();
  }
}
