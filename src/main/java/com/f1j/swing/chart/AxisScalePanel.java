/*
 * Edits a value axis scale: minimum, maximum, major and minor units, crossing point, and the
 * logarithmic, reversed and cross-at-maximum flags. Each numeric field has an auto check box, and
 * updateDialogState disables the field while its box is checked. updateDialogState runs on every
 * action event before the base handler. saveValues writes the flags first, parses the manual
 * numbers through one shared parse error, and ends by reloading the four range fields from the
 * model.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.NumberParseException;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

class AxisScalePanel extends ChartPageBase {

    private JLabel intersectionLabel;
    private JTextField minimumField, maximumField;
    private JTextField majorUnitField, minorUnitField;
    private JTextField intersectionField;
    private JCheckBox autoMinimumBox, autoMaximumBox;
    private JCheckBox autoMajorUnitBox, autoMinorUnitBox;
    private JCheckBox autoIntersectionBox;
    private JCheckBox logarithmicBox;
    private JCheckBox reversedBox;
    private JCheckBox crossMaxBox;

    AxisScalePanel(ChartDialogBase dlg)
    {
        super(dlg, 133);
    }

    /**
     * Other controls change based on the checkbox state
     */
    public void actionPerformed(ActionEvent event)
    {
        updateDialogState();
        super.actionPerformed(event);
    }

    protected void updateDialogState()
    {
        minimumField.setEnabled(!autoMinimumBox.isSelected());
        maximumField.setEnabled(!autoMaximumBox.isSelected());
        majorUnitField.setEnabled(!autoMajorUnitBox.isSelected());
        minorUnitField.setEnabled(!autoMinorUnitBox.isSelected());

        intersectionLabel.setEnabled(!autoIntersectionBox.isSelected());
        intersectionField.setEnabled(!autoIntersectionBox.isSelected());
    }

    protected void loadValues() throws Throwable
    {
        loadRanges();

        // The crossing value is loaded whether or not its auto box is checked; updateDialogState
        // only greys the field out.
        intersectionField.setText(Double.toString(super.chartModel.getAxisScaleIntersection()));

        autoMinimumBox.setSelected(super.chartModel.isAxisScaleAutoMinimum());
        autoMaximumBox.setSelected(super.chartModel.isAxisScaleAutoMaximum());
        autoMajorUnitBox.setSelected(super.chartModel.isAxisScaleAutoMajorUnit());
        autoMinorUnitBox.setSelected(super.chartModel.isAxisScaleAutoMinorUnit());

        autoIntersectionBox.setSelected(super.chartModel.isAxisScaleAutomaticIntersection());

        logarithmicBox.setSelected(super.chartModel.isAxisScaleLogarithmic());
        reversedBox.setSelected(super.chartModel.isAxisScaleReversed());
        crossMaxBox.setSelected(super.chartModel.isAxisScaleCrossMax());
    }

    private void loadRanges() throws F1Exception
    {
        minimumField.setText(Double.toString(super.chartModel.getAxisScaleMinimum()));
        maximumField.setText(Double.toString(super.chartModel.getAxisScaleMaximum()));
        majorUnitField.setText(Double.toString(super.chartModel.getAxisScaleMajorUnit()));
        minorUnitField.setText(Double.toString(super.chartModel.getAxisScaleMinorUnit()));
    }

    
    protected void createControls()
    {
        super.createControls();

        intersectionLabel = createLabel(52);

        minimumField = createTextField(213);
        maximumField = createTextField(214);
        majorUnitField = createTextField(215);
        minorUnitField = createTextField(216);
        intersectionField = createTextField(53);

        autoMinimumBox = getCheckBox(208);
        autoMaximumBox = getCheckBox(209);
        autoMajorUnitBox = getCheckBox(210);
        autoMinorUnitBox = getCheckBox(211);
        autoIntersectionBox = getCheckBox(174);
        
        logarithmicBox = getCheckBox(207);

        reversedBox = getCheckBox(45);
        crossMaxBox = getCheckBox(47);
    }

    protected void saveValues() throws Throwable
    {
        boolean autoMinimum = autoMinimumBox.isSelected();
        boolean autoMaximum = autoMaximumBox.isSelected();
        boolean autoMajorUnit = autoMajorUnitBox.isSelected();
        boolean autoMinorUnit = autoMinorUnitBox.isSelected();
        boolean logarithmic = logarithmicBox.isSelected();
        boolean autoIntersection = autoIntersectionBox.isSelected();
        
        // Flags are written before any field is parsed, so they reach the model even when a later
        // parse throws.
        super.chartModel.setAxisScaleLogarithmic(logarithmic);

        super.chartModel.setAxisScaleAutoMinimum(autoMinimum);
        super.chartModel.setAxisScaleAutoMaximum(autoMaximum);
        super.chartModel.setAxisScaleAutoMajorUnit(autoMajorUnit);
        super.chartModel.setAxisScaleAutoMinorUnit(autoMinorUnit);
        
        NumberParseException error = createParseException();
        
        try {
            // The range is sent whenever at least one end is manual, and an automatic end is
            // passed as an infinity; auto minimum with "100" in the maximum field sends
            // (-infinity, 100).
            if (!autoMinimum || !autoMaximum) {
                // The error is aimed at the minimum field for both ends, with message 0x49 on a
                // logarithmic axis and 0x48 otherwise.
                error.setField(minimumField, logarithmic ? 0x49 : 0x48); 
                
                double min = autoMinimum ? Double.NEGATIVE_INFINITY : parseDouble(minimumField);
                double max = autoMaximum ? Double.POSITIVE_INFINITY : parseDouble(maximumField);

                super.chartModel.setAxisScaleValueRange(min, max);
            }
            
            if (!autoMajorUnit) {
                // Before each parse the error is re-aimed at that field, so a failure reports the
                // field that failed; both unit fields use 0x47 on a logarithmic axis and 0x46
                // otherwise.
                error.setField(majorUnitField, logarithmic ? 0x47 : 0x46);
                super.chartModel.setAxisScaleMajorUnit(parseDouble(majorUnitField));
            }
            
            if (!autoMinorUnit) {
                error.setField(minorUnitField, logarithmic ? 0x47 : 0x46);
                super.chartModel.setAxisScaleMinorUnit(parseDouble(minorUnitField));
            }
            
            error.setField(intersectionField, 0x4A);
            // The crossing field is parsed even when automatic intersection is checked, so it must
            // still hold a number.
            super.chartModel.setAxisScaleIntersection(parseDouble(intersectionField), autoIntersection);

        } catch (F1Exception e) {
            // Replaces the parse failure with the prepared error; the reversed and cross-max flags
            // below and the range reload are then skipped.
            throw error;
        }

        super.chartModel.setAxisScaleReversed(reversedBox.isSelected());
        super.chartModel.setAxisScaleCrossMax(crossMaxBox.isSelected());
        
        // Show the ranges as the chart now holds them.
        loadRanges();
    }

}
