/*
 * Edits a chart's gap ratios, start angle, doughnut percent, bubble size, explosion, stacking,
 * percent plotting, varied series colors, pie weighting and several line options.
 * updateDialogState enables each control or titled group from a capability query on chartModel.
 * loadValues copies model values into the fields. saveValues parses the six numbers before writing
 * the check boxes.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.TitledPanel;
import com.f1j.swing.tools.NumberParseException;
import com.zenvarix.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

class BarPieOptionsPanel extends ChartPageBase {

    private TitledPanel barGapCategoryEnabler;
    private TitledPanel barGapEnabler;
    private TitledPanel bubbleEnabler;
    private TitledPanel explosionEnabler;
    private JCheckBox varyColorsBox;
    private JCheckBox plotPercentBox;
    private JCheckBox piesWeightedBox;
    private JCheckBox stackedBox;
    private JCheckBox highLowLinesBox, dropLinesBox, openCloseBarsBox;
    private JCheckBox dataLabelLinesBox, seriesLinesBox;
    private JTextField barGapCategoryField, barGapField;
    private JTextField startAngleField, doughnutPercentField;
    private JTextField bubbleSizeField, explosionField;

    BarPieOptionsPanel(ChartDialogBase dlg)
    {
        super(dlg, 126);
    }

    protected void updateDialogState()
    {
        // Stacking and percent plotting share one capability check, so both boxes are enabled and
        // disabled together.
        boolean stackable = super.chartModel.isStackable();

        stackedBox.setEnabled(stackable);
        plotPercentBox.setEnabled(stackable);
        varyColorsBox.setEnabled(super.chartModel.canVarySeriesColors());
        seriesLinesBox.setEnabled(super.chartModel.hasSeriesLines());

        DialogPanel.setEnabledRecursive(bubbleEnabler, super.chartModel.isBubbleType());
        // The bar gap group is enabled exactly when the chart is not a line type, while the
        // category gap group follows hasCategoryGap on its own.
        DialogPanel.setEnabledRecursive(barGapEnabler, !super.chartModel.isLineType());
        DialogPanel.setEnabledRecursive(barGapCategoryEnabler, super.chartModel.hasCategoryGap());
        DialogPanel.setEnabledRecursive(explosionEnabler, super.chartModel.supportsExplosion());
    }

    protected void loadValues() throws Throwable
    {
        dataLabelLinesBox.setSelected(super.chartModel.isDataLabelLinesVisible());
        seriesLinesBox.setSelected(super.chartModel.isSeriesLinesVisible());
        varyColorsBox.setSelected(super.chartModel.isVarySeriesColors());
        piesWeightedBox.setSelected(super.chartModel.isPiesWeighted());
        stackedBox.setSelected(super.chartModel.isPlotStacked());
        plotPercentBox.setSelected(super.chartModel.isPlotPercent());
        highLowLinesBox.setSelected(super.chartModel.isHighLowLinesVisible());
        dropLinesBox.setSelected(super.chartModel.isDropLinesVisible());
        openCloseBarsBox.setSelected(super.chartModel.isOpenCloseBarsVisible());
        barGapCategoryField.setText(Integer.toString(super.chartModel.getBarGapRatioBetweenCategories()));
        barGapField.setText(Integer.toString(super.chartModel.getBarGapRatio()));
        startAngleField.setText(Integer.toString(super.chartModel.getStartAngle()));
        doughnutPercentField.setText(Integer.toString(super.chartModel.getDoughnutPercent()));
        bubbleSizeField.setText(Integer.toString(super.chartModel.getBubbleSize()));

        // Explosion is clamped to 0..1000 for display: a model value of 1500 shows as 1000 and -5
        // shows as 0, so saving an unedited field writes the clamped number back.
        int value = super.chartModel.getExplosion();

        if (value < 0)
            value = 0;
        else if (value > 1000)
            value = 1000;

        explosionField.setText(Integer.toString(value));
    }

    protected void createControls()
    {
        super.createControls();

        barGapCategoryEnabler = getTitledPanel(156);
        barGapEnabler = getTitledPanel(144);
        bubbleEnabler = getTitledPanel(139);
        explosionEnabler = getTitledPanel(153);

        stackedBox = getCheckBox(135);
        plotPercentBox = getCheckBox(69);
        piesWeightedBox = getCheckBox(145);
        varyColorsBox = getCheckBox(136);
        highLowLinesBox = getCheckBox(157);
        dropLinesBox = getCheckBox(158);
        openCloseBarsBox = getCheckBox(159);
        dataLabelLinesBox = getCheckBox(138);
        seriesLinesBox = getCheckBox(137);

        barGapCategoryField = createTextField(141);
        barGapField = createTextField(143);
        startAngleField = createTextField(148);
        doughnutPercentField = createTextField(150);
        bubbleSizeField = createTextField(155);
        explosionField = createTextField(152);
    }

    protected void saveValues() throws Throwable
    {
        // One error object is reused; each setField call before a parse aims it at that field and
        // its message id.
        NumberParseException error = createParseException();

        // Fields are parsed and written one at a time, so values before a failing field already
        // reach the model, while the rest and every check box below stay unchanged.
        try {
            // Values are parsed even when updateDialogState has disabled their group, so every
            // numeric field must hold an integer for the save to succeed.
            error.setField(barGapCategoryField, 63);
            super.chartModel.setBarGapRatioBetweenCategories(parseInt(barGapCategoryField));

            error.setField(barGapField, 64);
            super.chartModel.setBarGapRatio(parseInt(barGapField));

            error.setField(bubbleSizeField, 65);
            super.chartModel.setBubbleSize(parseInt(bubbleSizeField));

            error.setField(startAngleField, 66);
            super.chartModel.setStartAngle(parseInt(startAngleField));

            error.setField(doughnutPercentField, 67);
            super.chartModel.setDoughnutPercent(parseInt(doughnutPercentField));

            error.setField(explosionField, 68);
            super.chartModel.setExplosion(parseInt(explosionField));
        } catch (F1Exception e) {
            // Turns any parse failure into the prepared error, which names the last field set.
            throw error;
        }

        // Check boxes are written whether or not they are enabled.
        super.chartModel.setVarySeriesColors(varyColorsBox.isSelected());
        super.chartModel.setPlotStacked(stackedBox.isSelected());
        super.chartModel.setPlotPercent(plotPercentBox.isSelected());
        super.chartModel.setHighLowLinesVisible(highLowLinesBox.isSelected());
        super.chartModel.setDropLinesVisible(dropLinesBox.isSelected());
        super.chartModel.setOpenCloseBarsVisible(openCloseBarsBox.isSelected());
        super.chartModel.setPiesWeighted(piesWeightedBox.isSelected());
        super.chartModel.setDataLabelLinesVisible(dataLabelLinesBox.isSelected());
        super.chartModel.setSeriesLinesVisible(seriesLinesBox.isSelected());
    }

}
