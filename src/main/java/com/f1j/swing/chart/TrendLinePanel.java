/*
 * Edits a trend line: its type, period, order, forecast distances, intercept, label text and
 * automatic flags. The type combo lists an Automatic entry ahead of the model's types.
 * updateDialogState enables the period, order, intercept and forecast controls from the chosen
 * type. saveValues writes only the numbers whose controls are enabled, so it relies on that
 * enabled state being current.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.TitledPanel;
import com.f1j.swing.tools.NumberParseException;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

class TrendLinePanel extends ChartPageBase {

    private TitledPanel interceptEnabler;
    private TitledPanel forecastEnabler;
    private JTextField periodField, orderField;
    private JTextField forecastForwardField, forecastBackwardField;
    private JTextField textField, interceptField;
    private JCheckBox showEquationBox, showRSquaredBox;
    private JCheckBox automaticTextBox;
    private JCheckBox automaticInterceptBox;
    private JComboBox typeCombo;
    private JLabel periodLabel, orderLabel;

    TrendLinePanel(ChartDialogBase dlg) {
        super(dlg, 132);
    }

    public void actionPerformed(ActionEvent event)
    {
        updateDialogState();
        super.actionPerformed(event);
    }

    protected void updateDialogState()
    {
        try {
            short type = (short) (typeCombo.getSelectedIndex() - 1); // account for Automatic item

            // Combo index 0 gives type -1 (automatic), which enables the intercept and forecast
            // groups; index 5 gives type 4, which enables only the period controls and disables
            // the intercept and forecast groups.
            boolean automatic = (type == -1);
            boolean polynomial = (type == 0);
            boolean usesIntercept = automatic || polynomial || (type == 1);
            boolean usesForecast = (type != 4);

            periodLabel.setEnabled(type == 4);
            periodField.setEnabled(type == 4);

            orderLabel.setEnabled(polynomial);
            orderField.setEnabled(polynomial);

            DialogPanel.setEnabledRecursive(interceptEnabler, usesIntercept);

            // Inside an enabled intercept group, the field is disabled while automatic intercept
            // is checked; when the group is disabled, the field is left to the recursive call
            // above.
            if (interceptEnabler.isEnabled())
                interceptField.setEnabled(!automaticInterceptBox.isSelected());

            DialogPanel.setEnabledRecursive(forecastEnabler, usesForecast);

            // The equation and R-squared boxes are never shown.
            showEquationBox.setVisible(false);
            showRSquaredBox.setVisible(false);

            // The text field is editable only while automatic text is unchecked.
            textField.setEnabled(!automaticTextBox.isSelected());
        } catch (Throwable t) {
        }
    }

    /**
     * The type index is shifted by +1 to skip the Automatic item, mirroring updateDialogState and
     * saveValues.
     */
    protected void loadValues() throws Throwable
    {
        periodField.setText(Integer.toString(super.chartModel.getTrendLinePeriod()));
        orderField.setText(Integer.toString(super.chartModel.getTrendLineOrder()));
        forecastForwardField.setText(Double.toString(super.chartModel.getTrendLineForecastForward()));
        forecastBackwardField.setText(Double.toString(super.chartModel.getTrendLineForecastBackward()));
        interceptField.setText(Double.toString(super.chartModel.getTrendLineIntercept()));
        textField.setText(super.chartModel.getTrendLineText());
        typeCombo.setSelectedIndex(super.chartModel.getTrendLineType() + 1);
        // The two hidden boxes carry the automatic period and automatic order flags through load
        // and save, so those flags come back unchanged on save.
        showEquationBox.setSelected(super.chartModel.isTrendLineAutomaticPeriod());
        showRSquaredBox.setSelected(super.chartModel.isTrendLineAutomaticOrder());
        automaticTextBox.setSelected(super.chartModel.isTrendLineAutomaticText());
        automaticInterceptBox.setSelected(super.chartModel.isTrendLineAutomaticIntercept());
    }

    protected void createControls()
    {
        super.createControls();

        typeCombo = getComboBox(187);
        ComponentFactory.offerChoices(typeCombo, 6); // automatic, then types 0-4

        orderField = createTextField(190);
        periodField = createTextField(192);
        forecastForwardField = createTextField(197);
        forecastBackwardField = createTextField(199);
        textField = createTextField(203);
        interceptField = createTextField(206);

        periodLabel = createLabel(191);
        orderLabel = createLabel(189);

        interceptEnabler = getTitledPanel(204);
        forecastEnabler = getTitledPanel(195);

        showEquationBox = getCheckBox(193);
        showRSquaredBox = getCheckBox(194);
        automaticTextBox = getCheckBox(202);
        automaticInterceptBox = getCheckBox(205);
    }

    protected void saveValues() throws Throwable
    {
        NumberParseException error = createParseException();

        try {
            // Each group is saved only when enabled, so values typed into greyed controls are
            // dropped. The intercept is still parsed when the automatic box greys its field, so
            // that field must hold a number.
            if (interceptEnabler.isEnabled()) {
                error.setField(interceptField, 33);
                super.chartModel.setTrendLineIntercept(parseDouble(interceptField),
                        automaticInterceptBox.isSelected());
            }

            if (periodField.isEnabled()) {
                error.setField(periodField, 75);
                super.chartModel.setTrendLinePeriod(parseInt(periodField));
            }

            if (orderField.isEnabled()) {
                error.setField(orderField, 76);
                super.chartModel.setTrendLineOrder(parseInt(orderField));
            }

            if (forecastEnabler.isEnabled()) {
                error.setField(forecastForwardField, 77);
                super.chartModel.setTrendLineForecastForward(parseDouble(forecastForwardField));

                // Both forecast fields share message 77.
                error.setField(forecastBackwardField, 77);
                super.chartModel.setTrendLineForecastBackward(parseDouble(forecastBackwardField));
            }
        } catch (F1Exception e) {
            // A failed parse throws before the type and flags below are written, while numbers
            // parsed earlier in this block are already in the model.
            throw error;
        }

        // Writes the combo index minus one, so the Automatic item is saved as type -1.
        super.chartModel.setTrendLineType((short) (typeCombo.getSelectedIndex() - 1));  // account for Automatic item

        super.chartModel.setTrendLineAutomaticPeriod(showEquationBox.isSelected());
        super.chartModel.setTrendLineAutomaticOrder(showRSquaredBox.isSelected());
        // The text is saved with its automatic flag even when the field is disabled.
        super.chartModel.setTrendLineText(textField.getText(), automaticTextBox.isSelected());
    }
}
