/*
 * Page that edits the chart's four print margins, the unit they are shown in, and horizontal and
 * vertical centering. loadValues formats each margin from the model in the converter's unit
 * system, actionPerformed rewrites the field texts whenever another unit is chosen, and saveValues
 * parses and range-checks every field before writing margins, centering and the unit back.
 * currentUnit is the state these share: it names the unit the field texts are currently written
 * in.
 */
package com.f1j.swing.chart;

import com.f1j.stdgui.tools.UnitFormatter;
import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.NumberParseException;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

class PrintMarginsPage
  extends ChartPageBase
{
  private JTextField    topMarginField;
  private JTextField    bottomMarginField;
  private JTextField    leftMarginField;
  private JTextField    rightMarginField;
  private JComboBox     unitCombo;
  private JCheckBox     centerHorizontallyBox;
  private JCheckBox     centerVerticallyBox;
  private UnitFormatter unitConverter;
  private short         currentUnit;


  PrintMarginsPage(final ChartDialogBase dialog) {
    super(dialog, 116);

    unitConverter = new UnitFormatter(dialog.getGroup4());
  }


  public void actionPerformed(final ActionEvent e) {
    final Object source = e.getSource();

    if (source == unitCombo) {
      // Combo index 0 is unit 1 and index 1 is unit 2. Each field is converted from currentUnit to
      // the new unit before currentUnit changes; updating it first would convert from the new unit
      // to itself.
      final short newUnit = (short)(unitCombo.getSelectedIndex() + 1);

      topMarginField.setText(unitConverter.convertString(topMarginField.getText(), currentUnit, newUnit));
      bottomMarginField.setText(unitConverter.convertString(bottomMarginField.getText(), currentUnit, newUnit));
      leftMarginField.setText(unitConverter.convertString(leftMarginField.getText(), currentUnit, newUnit));
      rightMarginField.setText(unitConverter.convertString(rightMarginField.getText(), currentUnit, newUnit));

      currentUnit = newUnit;
    }

    super.actionPerformed(e);
  }


  protected JComponent getFocusComponent() {
    return topMarginField;
  }


  protected void loadValues()
    throws Throwable
  {
    // The fields start in the converter's unit system. saveValues writes the chosen unit back, so
    // the next load uses it.
    currentUnit = unitConverter.getUnitSystem();

    topMarginField.setText(unitConverter.formatValue(chartModel.getPrintTopMargin(), currentUnit, (short) 2));
    bottomMarginField.setText(unitConverter.formatValue(chartModel.getPrintBottomMargin(), currentUnit, (short) 2));
    leftMarginField.setText(unitConverter.formatValue(chartModel.getPrintLeftMargin(), currentUnit, (short) 2));
    rightMarginField.setText(unitConverter.formatValue(chartModel.getPrintRightMargin(), currentUnit, (short) 2));
    // Inverse of the mapping in actionPerformed: unit 1 selects combo index 0.
    unitCombo.setSelectedIndex(currentUnit - 1);
    centerHorizontallyBox.setSelected(chartModel.isPrintHCenter());
    centerVerticallyBox.setSelected(chartModel.isPrintVCenter());
  }


  protected void createControls() {
    super.createControls();

    topMarginField        = createTextField(75);
    bottomMarginField     = createTextField(73);
    leftMarginField       = createTextField(77);
    rightMarginField      = createTextField(76);
    unitCombo             = getComboBox(84);
    ComponentFactory.offerChoices(unitCombo, 2); // units 1-2
    centerHorizontallyBox = getCheckBox(91);
    centerVerticallyBox   = getCheckBox(92);

    controls.addLabel(85);
  }


  /**
   * Parses the field in currentUnit through the converter, which keeps the result in its
   * convertedValue field. The value counts as valid only if parsing succeeds and it lies between 0
   * and 48 inclusive, so 48 passes and -0.1 does not; otherwise reportInvalidField is called for
   * that field. Either way convertedValue is returned.
   */
  private double readMargin(final JTextField field)
    throws NumberParseException
  {
    if (unitConverter.parseAndStore(field.getText(), currentUnit, (short) 2)
        && (unitConverter.convertedValue >= 0)  &&  (unitConverter.convertedValue <= 48))
      ;
    else
      reportInvalidField(field);

    return unitConverter.convertedValue;
  }


  protected void saveValues()
    throws Throwable
  {
    // All four margins are read before anything is written, so if a readMargin call throws, no
    // margin, centering flag or unit has reached the model.
    final double top    = readMargin(topMarginField);
    final double bottom = readMargin(bottomMarginField);
    final double left   = readMargin(leftMarginField);
    final double right  = readMargin(rightMarginField);

    chartModel.setPrintTopMargin(top);
    chartModel.setPrintBottomMargin(bottom);
    chartModel.setPrintLeftMargin(left);
    chartModel.setPrintRightMargin(right);

    chartModel.setPrintHCenter(centerHorizontallyBox.isSelected());
    chartModel.setPrintVCenter(centerVerticallyBox.isSelected());

    unitConverter.setUnitSystem(currentUnit);
  }
}
