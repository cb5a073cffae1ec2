/*
 * Edits tick spacing, an integer intersection and three axis check boxes, loading them from the
 * chart model in loadValues and writing them back in saveValues. There is no automatic mode on
 * this page: every numeric field is validated on each save. updateDialogState only enables
 * cross-between when the model allows it.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.NumberParseException;
import com.zenvarix.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

////////////////////////////////////////////////////////////////////////////////
// class AxisScaleTicksPanel
//
class AxisScaleTicksPanel extends ChartPageBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    AxisScaleTicksPanel(ChartDialogBase parent)
    {
        super(parent, 105);
    }

    ///////////////////////////////////////////////////////////////////////////
    // methods

    protected void updateDialogState()
    {
        crossBetweenBox.setEnabled(chartModel.canCrossBetween());
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    protected void loadValues() throws Throwable
    {
        tickFrequencyField.setText(Integer.toString(chartModel.getAxisScaleTickFrequency()));
        tickLabelFrequencyField.setText(Integer.toString(chartModel.getAxisScaleTickLabelFrequency()));
        // The model holds the intersection as a double, but it is shown as an int, so the cast
        // truncates toward zero: 2.7 shows as 2 and -2.7 as -2. Saving then writes that whole
        // number back.
        intersectionField.setText(Integer.toString((int)chartModel.getAxisScaleIntersection()));
        crossBetweenBox.setSelected(chartModel.isAxisScaleCrossBetween());
        reversedBox.setSelected(chartModel.isAxisScaleReversed());
        crossMaxBox.setSelected(chartModel.isAxisScaleCrossMax());
    }

    protected void createControls()
    {
        super.createControls();
        reversedBox = getCheckBox(45);
        crossBetweenBox = getCheckBox(46);
        crossMaxBox = getCheckBox(47);
        tickFrequencyField = createTextField(49);
        tickLabelFrequencyField = createTextField(51);
        intersectionField = createTextField(53);
    }

    protected void saveValues() throws Throwable
    {
        NumberParseException nx = createParseException();
        try
        {
            // nx is pointed at each field before it is parsed, so an F1Exception names that field.
            // Fields saved before the failing one keep their new values.
            nx.setField(tickFrequencyField, 62);
            chartModel.setAxisScaleTickFrequency(parseInt(tickFrequencyField));
            nx.setField(tickLabelFrequencyField, 62);
            chartModel.setAxisScaleTickLabelFrequency(parseInt(tickLabelFrequencyField));
            nx.setField(intersectionField, 62);
            // The automatic-intersection flag is always written false, as this page has no control
            // for it.
            chartModel.setAxisScaleIntersection(parseInt(intersectionField), false);
        }
        catch (F1Exception e)
        { // rethrow
            // Throwing nx skips the check box settings below.
            throw nx;
        }

        chartModel.setAxisScaleCrossBetween(crossBetweenBox.isSelected());
        chartModel.setAxisScaleReversed(reversedBox.isSelected());
        chartModel.setAxisScaleCrossMax(crossMaxBox.isSelected());
    }

    ///////////////////////////////////////////////////////////////////////////
    // private members

    private JCheckBox reversedBox;
    private JCheckBox crossBetweenBox;
    private JCheckBox crossMaxBox;
    private JTextField tickFrequencyField;
    private JTextField tickLabelFrequencyField;
    private JTextField intersectionField;
} // AxisScaleTicksPanel
