/*
 * Edits axis visibility, gridlines, tick styles and lengths, the tick label position and, for axis
 * type 1, an adjacent-visibility flag and a length ratio. Tick lengths are shown in points and
 * stored in twips, a factor of 20 each way. Every action event reruns updateDialogState. It
 * enables controls from the model's axis type and scale type and from the two tick style groups,
 * 32 and 39, whose four choices are set up in createControls.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.NumberParseException;
import com.f1j.swing.tools.TitledPanel;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

////////////////////////////////////////////////////////////////////////////////
// class AxisTicksPanel
//
class AxisTicksPanel extends ChartPageBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    AxisTicksPanel(ChartDialogBase parent)
    {
        super(parent, 104);
    }

    ///////////////////////////////////////////////////////////////////////////
    // public methods

    public void actionPerformed(ActionEvent event)
    {
        // Any control change, including a tick style choice, re-evaluates which length fields are
        // editable before the base class handles the event.
        updateDialogState();
        super.actionPerformed(event);
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    protected void updateDialogState()
    {
        // Any exception from the model calls is swallowed, and controls not yet reached keep their
        // previous state.
        try
        {
            // Scale type 1 enables the minor grid box, the tick style panel and the minor tick
            // length. Axis type 1 enables the adjacent box and the length ratio.
            boolean useLinear = (chartModel.getAxisScaleType() == 1);
            boolean useSeries = (chartModel.getAxisType() == 1);
            minorGridBox.setEnabled(useLinear);
            adjacentBox.setEnabled(useSeries);
            axisLengthLabel.setEnabled(useSeries);
            axisLengthRatioField.setEnabled(useSeries);
            DialogPanel.setEnabledRecursive(tickStylePicker, useLinear);
            // The major tick length is editable only while button 32, the first of its group, is not
            // selected.
            boolean canSetMajorTickLength = controls.getSelection(32) != 0;
            majorTickLabel.setEnabled(canSetMajorTickLength);
            majorTickLengthField.setEnabled(canSetMajorTickLength);
            // When the scale type is not 1 the method returns here, so the minor tick label and
            // field keep whatever enabled state they had.
            if (! useLinear)
                return;
            boolean canSetMinorTickLength = controls.getSelection(39) != 0;
            minorTickLabel.setEnabled(canSetMinorTickLength);
            minorTickLengthField.setEnabled(canSetMinorTickLength);
        }
        catch (Throwable t) {}
    }

    protected void loadValues() throws Throwable
    {
        axisVisibleBox.setSelected(chartModel.isAxisVisible());
        majorGridBox.setSelected(chartModel.isMajorGridVisible());
        minorGridBox.setSelected(chartModel.isMinorGridVisible());
        // Any non-zero stored position checks the box, but saving writes only 0 or 3, so a stored
        // 1 becomes 3 after a save.
        labelPositionBox.setSelected(chartModel.getTickLabelPosition() != 0);
        // The adjacent box and ratio field are loaded only for axis type 1; for other types they
        // keep their previous contents.
        if (chartModel.getAxisType() == 1)
        { // special for series axis
            adjacentBox.setSelected(chartModel.isAxisAdjacentVisible());
            axisLengthRatioField.setText(Integer.toString(chartModel.getAxisLengthRatio()));
        }

        controls.setSelection(32, chartModel.getMajorTickStyle());
        // For example, a stored length of 100 twips shows as 5.0.
        majorTickLengthField.setText(Double.toString((double)chartModel.getMajorTickLength() / 20.0)); // scale twips -> pt

        controls.setSelection(39, chartModel.getMinorTickStyle());
        minorTickLengthField.setText(Double.toString((double)chartModel.getMinorTickLength() / 20.0)); // scale twips -> pt
    }

    protected void createControls()
    {
        super.createControls();
        axisVisibleBox = getCheckBox(23);
        majorGridBox = getCheckBox(24);
        minorGridBox = getCheckBox(25);
        adjacentBox = getCheckBox(26);
        labelPositionBox = getCheckBox(27);
        majorTickLabel = createLabel(36);
        minorTickLabel = createLabel(43);
        axisLengthLabel = createLabel(28);
        majorTickLengthField = createTextField(37);
        minorTickLengthField = createTextField(44);
        axisLengthRatioField = createTextField(29);
        tickStylePicker = getTitledPanel(38);
        // Both style groups get four choices, so getSelection returns 0 to 3, which saveValues
        // stores directly as the style.
        controls.offerChoices(32, 4); // tick styles 0-3
        controls.offerChoices(39, 4);
    }

    protected void saveValues() throws Throwable
    {
        NumberParseException nx = createParseException();
        try
        {
        // scale up pt -> twips
        nx.setField(majorTickLengthField, 59);
        // Adding 0.5 before the int cast rounds non-negative values to the nearest twip. For
        // example, 0.26 pt gives 5.7 and stores 5, and 2.5 pt gives 50.5 and stores 50.
        chartModel.setMajorTickLength((int) (parseDouble(majorTickLengthField) * 20.0 + 0.5));
        nx.setField(minorTickLengthField, 59);
        chartModel.setMinorTickLength((int) (parseDouble(minorTickLengthField) * 20.0 + 0.5));
        // The ratio is parsed only for axis type 1, so the ratio field cannot fail a save on
        // another axis type.
        if (chartModel.getAxisType() == 1)
        { // special for series axis
            nx.setField(axisLengthRatioField, 61);
            chartModel.setAxisLengthRatio(parseInt(axisLengthRatioField));
        }
        }
        catch (F1Exception e)
        { // rethrow
            // Throwing nx means the styles, visibility flags and label position below are saved
            // only when every length and ratio parsed.
            throw nx;
        }


        chartModel.setMajorTickStyle((short)controls.getSelection(32));
        chartModel.setMinorTickStyle((short)controls.getSelection(39));
        chartModel.setAxisVisible(axisVisibleBox.isSelected());
        chartModel.setMajorGridVisible(majorGridBox.isSelected());
        chartModel.setMinorGridVisible(minorGridBox.isSelected());
        if (chartModel.getAxisType() == 1)
            chartModel.setAxisAdjacentVisible(adjacentBox.isSelected());
        short position = 0;
        if (labelPositionBox.isSelected())
            position = 3;
        chartModel.setTickLabelPosition(position);
    }

    ///////////////////////////////////////////////////////////////////////////
    // private members

    private JCheckBox axisVisibleBox;
    private JCheckBox majorGridBox;
    private JCheckBox minorGridBox;
    private JCheckBox adjacentBox;
    private JCheckBox labelPositionBox;
    private JLabel majorTickLabel;
    private JLabel minorTickLabel;
    private JLabel axisLengthLabel;
    private JTextField majorTickLengthField;
    private JTextField minorTickLengthField;
    private JTextField axisLengthRatioField;
    private TitledPanel tickStylePicker;
} // class AxisTicksPanel
