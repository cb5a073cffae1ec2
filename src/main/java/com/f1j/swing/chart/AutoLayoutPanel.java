package com.f1j.swing.chart;

import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.TitledPanel;

import javax.swing.JCheckBox;

/**
 * Panel for automatic layout, the empty-value plotting mode and a one-shot reset to defaults.
 */
class AutoLayoutPanel extends ChartDialogPanel {

    private JCheckBox automaticLayoutBox, resetBox;
    private TitledPanel emptyValuesEnabler;

    AutoLayoutPanel(ChartDialog dlg)
    {
        super(dlg, 106);
    }

    protected void updateEnabled()
    {
        short type = super.chart.getChartType();
        // Empty-value options apply to line-type charts other than types 2 and 3.
        boolean enable = super.chart.isLineType()
                && (type != 2)
                && (type != 3);

        DialogPanel.setPanelEnabled(emptyValuesEnabler, enable);

        if (enable) {
            // Control 58 is enabled only for types 1 and 8, or when the chart has a category gap.
            boolean enabled = (type == 1)
                    || (type == 8)
                    || super.chart.hasCategoryGap();

            getControl(58).setEnabled(enabled);
        }
    }

    protected void loadValues() throws Throwable
    {
        automaticLayoutBox.setSelected(super.chart.isAutomaticLayout());
        ((DialogPanel) this).controls.setSelection(56, super.chart.getPlotEmptyValuesType());
    }

    protected void createControls()
    {
        super.createControls();

        automaticLayoutBox = getCheckBox(54);
        resetBox = getCheckBox(55);
        emptyValuesEnabler = getTitledPanel(18);
    }

    protected void saveValues() throws Throwable
    {
        super.chart.setAutomaticLayout(automaticLayoutBox.isSelected());
        super.chart.setPlotEmptyValuesType((short) ((DialogPanel) this).controls.getSelection(56));

        // A one-shot request: reset after confirmation, then clear the box.
        if (resetBox.isSelected()) {
            // A confirm result of 0 is taken as acceptance.
            if (confirm(getMessage(57)) == 0) {
                // Clear the change flags before restoring defaults, then reload so the controls
                // show the defaults.
                super.format.setAllChanged(false);
                super.chart.restoreDefaults();
                reloadValues();
            }

            resetBox.setSelected(false);
        }
    }
}
