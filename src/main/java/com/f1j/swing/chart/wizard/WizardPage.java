/*
 * Base for wizard pages, each bound to its wizard's chart and model, which the constructor copies
 * from the wizard. It builds the preview charts and placeholder labels that pages swap between,
 * and clears both references on release.
 */
package com.f1j.swing.chart.wizard;

import com.grid.chart.ChartModel;
import com.grid.chart.Constants;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.DialogPanel;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Format;
import com.zenvarix.util.Obj;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

abstract class WizardPage 
  extends DialogPanel 
  implements Constants
{
  ChartModel chartModel;
  JChart     chart;

  WizardPage(final ChartWizardBase wizard, final int aTitle) {
    this(wizard, aTitle, aTitle);
  }


  WizardPage(final ChartWizardBase wizard,
              final int aTitle, 
              final int aCaption) 
  {
    super(wizard);

    setTitleIds(aTitle, aCaption);

    chartModel = wizard.chartModel;
    chart      = wizard.chart;
  }


  void validateLayout() {
    if (!Obj.isJava2orBetter()) {
      validate();
    }
  }


  /**
   * The label is sized like the preview, filled and bordered with colors from the preview model's
   * chart format, and starts hidden so a page can swap it with the preview.
   */
  JLabel createLabel(int aText2, final JChart previewChart) {
    JLabel label = new JLabel(getString(aText2));

    label.setHorizontalAlignment(SwingConstants.CENTER);
    label.setPreferredSize(previewChart.getPreferredSize());
    label.setOpaque(true);

    Format fmt       = previewChart.getChartModel().getChartFormat();
    Color  bgColor   = new Color(fmt.getPatternFG());
    Color  lineColor = new Color(fmt.getLineColor());

    label.setBackground(bgColor);
    label.setBorder(BorderFactory.createLineBorder(lineColor));

    label.setVisible(false);

    return label;
  }


  JChart createPreviewChart() {
    JChart preview = null;
    try {
      preview = new JChart();

      // The preview reads the same data source as the real model but through its own model.
      preview.getChartModel().setDataSource(chartModel.getDataSource());
      
      // Sized from the screen resolution: at 96 dots per inch the preview is 96*400/100 = 384 by
      // 96*150/100 = 144 pixels.
      int res  = getToolkit().getScreenResolution();
      int size = res * 400 / 100; // 4 by 1.5 inches

      preview.setPreferredSize(new Dimension(size, res * 150 / 100));
      preview.setViewScale(50);
      preview.setAllowSelections(false);

      return preview;
    } catch (F1Exception ex) {
    }

    // When building the preview throws F1Exception, the preview is returned as far as it was built.
    return preview;
  }


  public boolean allowsNavigation() {
    return true;
  }


  protected void release() {
    super.release();

    chart      = null;
    chartModel = null;
  }
}
