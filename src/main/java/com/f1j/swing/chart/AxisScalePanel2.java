/*
 * Edits the scale of a chart axis, with date fields for the minimum, maximum and intersection and
 * plain text fields for the tick and unit settings. createControls builds the controls, and the
 * three date fields are made on demand through createComponent. loadValues fills the controls from
 * the dialog's chart model, and saveValues writes them back; the manual range, unit and tick
 * settings are validated and saved only when the automatic box is clear. actionPerformed fills in
 * a default interval when the unit changes, then calls updateDialogState, which enables the range,
 * tick and intersection controls according to the two automatic check boxes.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.NumberParseException;
import com.f1j.swing.tools.DateField;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.LocalizedText2;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

////////////////////////////////////////////////////////////////////////////////
// class AxisScalePanel2
//
class AxisScalePanel2 extends ChartPageBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    AxisScalePanel2(ChartDialogBase parent)
    {
        super(parent, 129);
    }

    ///////////////////////////////////////////////////////////////////////////
    // public methods

    public void actionPerformed(ActionEvent event)
    {
        // Only the unit combo triggers a default interval; any other source goes straight to the
        // state update.
        if (event.getSource() == unitCombo)
        {
            // default interval for the selected unit
            int unitIntervalDefault = 1;
            // A new unit replaces whatever interval was typed with that unit's default. Index 0
            // gives 21600, 1 gives 1440 and 2 gives 24; any other of the eight indexes falls
            // through the switch and keeps 1.
            switch (unitCombo.getSelectedIndex())
            {
                case 0:
                    unitIntervalDefault = 21600;
                    break;
                case 1:
                    unitIntervalDefault = 1440;
                    break;
                case 2:
                    unitIntervalDefault = 24;
                    break;
            }
            unitIntervalField.setText(Integer.toString(unitIntervalDefault));
        }

        // Runs for every event source, so toggling either automatic box at once enables or
        // disables the controls it governs.
        updateDialogState();
        super.actionPerformed(event);
    }

    /**
     * Ids 53, 177 and 179 each get a new DateField that is also kept in its field, so later load
     * and save calls can reach it. Every other id is left to the base class.
     */
    public JComponent createComponent(LocalizedText2 item)
    {
        DateField field;
        switch (item.id)
        {
            case 53:
                field = new DateField(getAdapter(), 10);
                intersectionField = field;
                return field;
            case 177:
                field = new DateField(getAdapter(), 10);
                minimumField = field;
                return field;
            case 179:
                field = new DateField(getAdapter(), 10);
                maximumField = field;
                return field;
        }
        return super.createComponent(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    protected void updateDialogState()
    {
        // Automatic scaling disables everything in the range and tick panels together. The
        // intersection label and field follow their own box, and cross-between is enabled only as
        // far as the model allows it.
        boolean manualEnabled = ! automaticBox.isSelected();
        DialogPanel.setEnabledRecursive(rangePanel, manualEnabled);
        DialogPanel.setEnabledRecursive(tickPanel, manualEnabled);
        boolean manualIntersection = !automaticIntersectionBox.isSelected();
        intersectionLabel.setEnabled(manualIntersection);
        intersectionField.setEnabled(manualIntersection);
        crossBetweenBox.setEnabled(chartModel.canCrossBetween());
    }

    protected void loadValues() throws Throwable
    {
        // Range values are loaded through the same helper that saveValues calls at its end; the
        // intersection and the check boxes come after.
        loadRangeValues();

        intersectionField.setNumber(chartModel.getAxisScaleIntersection());
        automaticIntersectionBox.setSelected(chartModel.isAxisScaleAutomaticIntersection());
        automaticBox.setSelected(chartModel.isAxisScaleAutomatic());
        crossBetweenBox.setSelected(chartModel.isAxisScaleCrossBetween());
        reversedBox.setSelected(chartModel.isAxisScaleReversed());
        crossMaxBox.setSelected(chartModel.isAxisScaleCrossMax());
    }

    protected void createControls()
    {
        super.createControls();
        intersectionLabel = createLabel(52);
        automaticIntersectionBox = getCheckBox(174);
        reversedBox = getCheckBox(45);
        crossBetweenBox = getCheckBox(46);
        crossMaxBox = getCheckBox(47);
        automaticBox = getCheckBox(175);
        // the date fields, made by createComponent
        controls.getControl(53);
        // Like the call above, these build items 177 and 179 only for createComponent's side
        // effect of assigning minimumField and maximumField. Without them those fields stay null
        // and loadRangeValues fails.
        controls.getControl(177);
        controls.getControl(179);
        unitCombo = getComboBox(181);
        rangePanel = createPanel(14);
        tickPanel = createPanel(30);
        tickFrequencyField = createTextField(49);
        tickLabelFrequencyField = createTextField(51);
        unitIntervalField = createTextField(183);
        // The combo gets eight entries, so its selected index, 0 to 7, is passed to and from the
        // model unchanged as the unit.
        controls.setComboIndex(unitCombo, 130, 8); // time units 0-7
    }

    ///////////////////////////////////////////////////////////////////////////
    // private methods

    private void loadRangeValues() throws Throwable
    {
        // Shared by loadValues and saveValues. It copies the minimum, maximum, tick frequencies,
        // unit and unit interval from the model into their controls, whether or not those controls
        // are enabled.
        minimumField.setNumber(chartModel.getAxisScaleMinimum());
        maximumField.setNumber(chartModel.getAxisScaleMaximum());
        tickFrequencyField.setText(Integer.toString(chartModel.getAxisScaleTickFrequency()));
        tickLabelFrequencyField.setText(Integer.toString(chartModel.getAxisScaleTickLabelFrequency()));
        // The unit is set before the interval, so the field ends up showing the model's interval
        // even if selecting the unit reaches actionPerformed and writes a default.
        unitCombo.setSelectedIndex(chartModel.getAxisScaleUnit());
        unitIntervalField.setText(Integer.toString(chartModel.getAxisScaleUnitInterval()));
    }

    protected void saveValues() throws Throwable
    {
        // The automatic flag is stored before validation, so it is saved even when a manual field
        // then fails to parse.
        boolean automatic = automaticBox.isSelected();
        chartModel.setAxisScaleAutomatic(automatic);

        // fields are only validated when not using auto scale
        NumberParseException nx = createParseException();
        try
        {
            // Each setField names the control about to be parsed, so an F1Exception from that
            // parse or the following model call is reported against that control; the minimum
            // field stands for both range ends. Setters that ran before a failure keep their new
            // values.
            if (!automatic)
            {
                nx.setField(unitIntervalField, 62);
                chartModel.setAxisScaleUnitAndInterval((short)unitCombo.getSelectedIndex(), parseInt(unitIntervalField));
                nx.setField(minimumField, 72);
                chartModel.setAxisScaleValueRange(minimumField.getNumber(), maximumField.getNumber());
                nx.setField(tickFrequencyField, 62);
                chartModel.setAxisScaleTickFrequency(parseInt(tickFrequencyField));
                nx.setField(tickLabelFrequencyField, 62);
                chartModel.setAxisScaleTickLabelFrequency(parseInt(tickLabelFrequencyField));
            }
        }
        catch (F1Exception e)
        { // rethrow
            // Turns any F1Exception from the block into nx. Nothing after the try is saved then,
            // including the intersection and the check boxes.
            throw nx;
        }

        boolean autoIntersection = automaticIntersectionBox.isSelected();
        // With automatic intersection the field is ignored and 1.0 is passed with the flag true;
        // otherwise the field's number is stored with the flag false.
        chartModel.setAxisScaleIntersection(autoIntersection ? 1.0 : intersectionField.getNumber(), autoIntersection);

        chartModel.setAxisScaleCrossBetween(crossBetweenBox.isSelected());
        chartModel.setAxisScaleReversed(reversedBox.isSelected());
        chartModel.setAxisScaleCrossMax(crossMaxBox.isSelected());
        // Reading the range back makes the fields show what the model now holds. In automatic mode
        // the typed range was never saved, so this replaces it with the model's values.
        loadRangeValues(); // reload values
    }

    ///////////////////////////////////////////////////////////////////////////
    // private members

    private JLabel intersectionLabel;
    private JCheckBox automaticIntersectionBox;
    private JCheckBox reversedBox;
    private JCheckBox crossBetweenBox;
    private JCheckBox crossMaxBox;
    private JCheckBox automaticBox;
    private JComboBox unitCombo;
    private DateField intersectionField;
    private DateField minimumField;
    private DateField maximumField;
    private JTextField tickFrequencyField;
    private JTextField tickLabelFrequencyField;
    private JTextField unitIntervalField;
    private JPanel rangePanel;
    private JPanel tickPanel;
} // class AxisScalePanel2
