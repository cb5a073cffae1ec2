/*
 * Wizard page listing the model's visible names, with a read-only notes area and a preview chart
 * that has its own model. loadValues first calls enableDataSourceUpdates, disabling this page and
 * going back to page 0 if that throws, then fills the list. Selecting a row updates only the
 * preview model and the text area; saveValues extends the real model's selection with that row
 * only if the page was shown.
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

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.event.ListSelectionEvent;

class WizardNotesPage
  extends WizardPage
{
  private JChart          previewChart;
  private ChartModel      chartModel3;
  private ListPane        pageList;
  private RulerScrollPane notesEditor;
  /**
   * -1 means no row handled yet, so the first selection, row 0 included, always runs
   * updateSelection.
   */
  private int             selectedIndex = -1;


  WizardNotesPage(final ChartWizardBase wizard) {
    super(wizard, 198);

    previewChart = createPreviewChart();
    chartModel3  = previewChart.getChartModel();
  }


  protected void updateDialogState() {
    super.updateDialogState();

    ((Dialog)dialog).okButton.setEnabled(true);
  }


  public JComponent createComponent(final LocalizedText2 text) {
    switch (text.id) {
      case 223: return previewChart;
    }

    return super.createComponent(text);
  }


  /**
   * If reading the count or a name throws F1Exception, the list is left as it was.
   */
  private void loadNotes() {
    try {
      final int count = chartModel.getVisibleCount();
      final Vector points = new Vector(count);
    
      for (int i = 0; i < count; i++) {
        points.addElement(chartModel.getVisibleName(i));
      }
    
      pageList.setItems(points);
      pageList.setSelectedIndex(0);
    } catch (F1Exception ex) {
    }
  }
    

  protected JComponent getFocusComponent() {
    return pageList.getList();
  }
  
  
  protected void loadValues()
    throws Throwable
  {
    loadData();
    loadNotes();
  }


  protected void createControls() {
    super.createControls();

    pageList    = getSection(221);
    notesEditor = createTextArea(231);

    // The editor is disabled, so it only displays the label of the selected row.
    notesEditor.setEnabled(false);
    notesEditor.getTextComponent().setWrapStyleWord(true);
  }
  

  protected void saveValues() throws Throwable {
    final WizardDialog wizard = (WizardDialog)dialog;

    if (wizard.isPageShown(this)) {
      chartModel.extendSelection(pageList.getSelectedIndex());
    }
  }


  private void loadData() {
    try {
      chartModel.enableDataSourceUpdates();
    } catch (Throwable ex) {
      final WizardDialog wizard = (WizardDialog)dialog;

      wizard.setPageEnabled(this, false);

      wizard.getPageSelector().setSelectedIndex(0);
    }
  }


  private void updateSelection() {
    try {     
      final int point = pageList.getSelectedIndex();

      // A negative index means no row is selected and the preview's note is cleared; otherwise the
      // row is added to the preview's selection and its label shown.
      if (point < 0) {
        chartModel3.clearNote();
      } else {
        chartModel3.extendSelection(point);
        notesEditor.setText(chartModel3.getVisibleLabel(point));
      }
    } catch (F1Exception ex) {
    }
  }

  public void valueChanged(final ListSelectionEvent e) {
    final int aIndex = pageList.getSelectedIndex();

    if (selectedIndex != aIndex) {
      selectedIndex = aIndex;
        
      updateSelection();
      super.valueChanged(e);
    }
  }


  protected void release() {
    // enableAutoUpdate runs only after loadValues has run enableDataSourceUpdates.
    if (isLoaded()) {
      chartModel.enableAutoUpdate();
    }

    super.release();
  }
}
