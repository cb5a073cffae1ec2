package com.f1j.swing.chart;

import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.TitledPanel;
import com.f1j.swing.tools.NumberParseException;
import com.zenvarix.util.F1Exception;

import javax.swing.JCheckBox;
import javax.swing.JTextField;

/**
 * Panel for bar, pie, bubble, stacking and line options, each enabled by what the chart type
 * supports.
 */
class BarPieOptionsPanel extends ChartDialogPanel {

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

    BarPieOptionsPanel(ChartDialog dlg)
    {
        super(dlg, 126);
    }

    protected void updateEnabled()
    {
        boolean stackable = super.chart.isStackable();

        stackedBox.setEnabled(stackable);
        plotPercentBox.setEnabled(stackable);
        varyColorsBox.setEnabled(super.chart.canVarySeriesColors());
        seriesLinesBox.setEnabled(super.chart.hasSeriesLines());

        DialogPanel.setPanelEnabled(bubbleEnabler, super.chart.isBubbleType());
        // The bar gap applies to every type except line types.
        DialogPanel.setPanelEnabled(barGapEnabler, !super.chart.isLineType());
        DialogPanel.setPanelEnabled(barGapCategoryEnabler, super.chart.hasCategoryGap());
        DialogPanel.setPanelEnabled(explosionEnabler, super.chart.supportsExplosion());
    }

    protected void loadValues() throws Throwable
    {
        dataLabelLinesBox.setSelected(super.chart.isDataLabelLinesVisible());
        seriesLinesBox.setSelected(super.chart.isSeriesLinesVisible());
        varyColorsBox.setSelected(super.chart.isVarySeriesColors());
        piesWeightedBox.setSelected(super.chart.isPiesWeighted());
        stackedBox.setSelected(super.chart.isPlotStacked());
        plotPercentBox.setSelected(super.chart.isPlotPercent());
        highLowLinesBox.setSelected(super.chart.isHighLowLinesVisible());
        dropLinesBox.setSelected(super.chart.isDropLinesVisible());
        openCloseBarsBox.setSelected(super.chart.isOpenCloseBarsVisible());
        barGapCategoryField.setText(Integer.toString(super.chart.getBarGapRatioBetweenCategories()));
        barGapField.setText(Integer.toString(super.chart.getBarGapRatio()));
        startAngleField.setText(Integer.toString(super.chart.getStartAngle()));
        doughnutPercentField.setText(Integer.toString(super.chart.getDoughnutPercent()));
        bubbleSizeField.setText(Integer.toString(super.chart.getBubbleSize()));

        // The explosion value is clamped to 0..1000 for display, so a stored value of 1500 shows
        // as 1000.
        int value = super.chart.getExplosion();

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

        barGapCategoryField = getTextField(141);
        barGapField = getTextField(143);
        startAngleField = getTextField(148);
        doughnutPercentField = getTextField(150);
        bubbleSizeField = getTextField(155);
        explosionField = getTextField(152);
    }

    /**
     * All six numeric fields are parsed, even when their groups are disabled.
     */
    protected void saveValues() throws Throwable
    {
        NumberParseException error = newParseError();

        try {
            // The message id is set before each parse, so an error names the field that failed.
            error.setField(barGapCategoryField, 63);
            super.chart.setBarGapRatioBetweenCategories(parseInt(barGapCategoryField));

            error.setField(barGapField, 64);
            super.chart.setBarGapRatio(parseInt(barGapField));

            error.setField(bubbleSizeField, 65);
            super.chart.setBubbleSize(parseInt(bubbleSizeField));

            error.setField(startAngleField, 66);
            super.chart.setStartAngle(parseInt(startAngleField));

            error.setField(doughnutPercentField, 67);
            super.chart.setDoughnutPercent(parseInt(doughnutPercentField));

            error.setField(explosionField, 68);
            super.chart.setExplosion(parseInt(explosionField));
        } catch (F1Exception e) {
            // When a parse fails, the check boxes are not saved.
            throw error;
        }

        super.chart.setVarySeriesColors(varyColorsBox.isSelected());
        super.chart.setPlotStacked(stackedBox.isSelected());
        super.chart.setPlotPercent(plotPercentBox.isSelected());
        super.chart.setHighLowLinesVisible(highLowLinesBox.isSelected());
        super.chart.setDropLinesVisible(dropLinesBox.isSelected());
        super.chart.setOpenCloseBarsVisible(openCloseBarsBox.isSelected());
        super.chart.setPiesWeighted(piesWeightedBox.isSelected());
        super.chart.setDataLabelLinesVisible(dataLabelLinesBox.isSelected());
        super.chart.setSeriesLinesVisible(seriesLinesBox.isSelected());
    }

}
