/*
 * Edits the chart's automatic-layout flag and the three-way choice for plotting empty values, and
 * offers a one-shot reset. loadValues and saveValues move these settings between the panel and
 * chartModel, while updateEnabled enables or disables the empty-values group from the current
 * chart type.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.TitledPanel;

import javax.swing.JCheckBox;

class AutoLayoutPanel extends ChartPageBase {

    private JCheckBox automaticLayoutBox, resetBox;
    private TitledPanel emptyValuesEnabler;

    AutoLayoutPanel(ChartDialogBase dlg)
    {
        super(dlg, 106);
    }

    protected void updateEnabled()
    {
        short type = super.chartModel.getChartType();
        // The empty-values group is enabled only for line-type charts whose type is neither 2 nor
        // 3, so type 2 disables it even when isLineType is true.
        boolean enable = super.chartModel.isLineType()
                && (type != 2)
                && (type != 3);

        DialogPanel.setEnabledRecursive(emptyValuesEnabler, enable);

        if (enable) {
            // Control 58 is adjusted only while the group is enabled; it turns on for type 1 or 8,
            // or for any type with a category gap.
            boolean enabled = (type == 1)
                    || (type == 8)
                    || super.chartModel.hasCategoryGap();

            getControl(58).setEnabled(enabled);
        }
    }

    protected void loadValues() throws Throwable
    {
        automaticLayoutBox.setSelected(super.chartModel.isAutomaticLayout());
        ((DialogPanel) this).controls.setSelection(56, super.chartModel.getPlotEmptyValuesType());
    }

    protected void createControls()
    {
        super.createControls();

        automaticLayoutBox = getCheckBox(54);
        resetBox = getCheckBox(55);
        emptyValuesEnabler = getTitledPanel(18);
        controls.offerChoices(56, 3); // empty values types 0-2
    }

    protected void saveValues() throws Throwable
    {
        super.chartModel.setAutomaticLayout(automaticLayoutBox.isSelected());
        super.chartModel.setPlotEmptyValuesType((short) ((DialogPanel) this).controls.getSelection(56));

        // A one-shot request: reset after confirmation, then clear the box.
        if (resetBox.isSelected()) {
            // Any answer other than 0 from confirm skips the reset, but the box is still cleared
            // below.
            if (confirm(getString(57)) == 0) {
                super.format.setAllChanged(false);
                super.chartModel.recalculate();
                // Reloads the fields so they show the model after recalculate rather than the
                // values saved just above.
                loadValues();
            }

            resetBox.setSelected(false);
        }
    }
}
