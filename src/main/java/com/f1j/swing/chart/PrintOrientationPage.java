package com.f1j.swing.chart;

import com.f1j.paint.PageSetup;
import com.f1j.swing.tools.ComponentFactory;
import javax.swing.JComboBox;
import javax.swing.JRadioButton;

class PrintOrientationPage
  extends ChartPageBase
{
  private JComboBox     paperSizeCombo;
  private JRadioButton  portraitButton;
  private JRadioButton  landscapeButton;


  PrintOrientationPage(final ChartDialogBase dialog) {
    super(dialog, 123);
  }


  protected void loadValues()
    throws Throwable
  {
    // Exactly one button is selected, and saveValues reads "not landscape" as portrait.
    if (chartModel.isPrintLandscape()) {
      landscapeButton.setSelected(true);
    }
    else {
      portraitButton.setSelected(true);
    }

    // Paper size codes start at 1 and combo indices at 0, so code 1 selects the first entry.
    // saveValues adds the 1 back.
    paperSizeCombo.setSelectedIndex(chartModel.getPrintPaperSize() - 1);
  }


  protected void createControls() {
    super.createControls();

    paperSizeCombo  = getComboBox(124);
    ComponentFactory.offerChoices(paperSizeCombo, PageSetup.paperSize41); // sizes 1-41, by index
    portraitButton  = createRadioButton(106);
    landscapeButton = createRadioButton(109);
    controls.groupRadioButtons(new int[] {106, 109});

    controls.addLabel(125);
    controls.addLabel(110);
  }


  protected void saveValues()
    throws Throwable
  {
    chartModel.setPrintLandscape(landscapeButton.isSelected());
    chartModel.setPrintPaperSize((short)(paperSizeCombo.getSelectedIndex() + 1));
  }
}
