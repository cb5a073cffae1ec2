/*
 * Edits whether the chart legend is shown and where it is placed, with the placement group enabled
 * only while the visible box is checked.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.TitledPanel;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;

class LegendPanel extends ChartPageBase {
    private JCheckBox legendVisibleBox;
    private TitledPanel legendEnabler;

    LegendPanel(ChartDialogBase dialog)
    {
        super(dialog, 115);
    }

    public void actionPerformed(ActionEvent event)
    {
        // Refreshes enablement before the base handler, so toggling the box updates the group at
        // once.
        updateEnabled();
        super.actionPerformed(event);
    }

    protected void updateEnabled()
    {
        DialogPanel.setEnabledRecursive(legendEnabler, legendVisibleBox.isSelected());
    }

    protected void loadValues() throws Throwable
    {
        legendVisibleBox.setSelected(super.chartModel.isLegendVisible());
        // The placement choice is loaded only under automatic layout; otherwise it keeps its
        // previous selection.
        if (super.chartModel.isAutomaticLayout())
            ((DialogPanel) this).controls.setSelection(73, super.chartModel.getLegendPlacement());
    }

    protected void createControls()
    {
        super.createControls();
        legendVisibleBox = getCheckBox(23);
        legendEnabler = getTitledPanel(18);
        controls.offerChoices(73, 5); // placements 0-4
    }

    protected void saveValues() throws Throwable
    {
        boolean value = legendVisibleBox.isSelected();
        super.chartModel.setLegendVisible(value);

        short placement = (short) ((DialogPanel) this).controls.getSelection(73);

        // A placement of -1 means nothing is chosen, and a hidden legend keeps its old placement.
        // Choosing a placement for a visible legend also switches automatic layout on.
        if (value && placement != -1) {
            super.chartModel.setLegendPlacement(placement);
            super.chartModel.setAutomaticLayout(true);
        }
    }
}
