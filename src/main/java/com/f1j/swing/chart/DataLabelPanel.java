/*
 * Lets the user pick one of six data label types for the current format, with some controls
 * enabled or disabled by chart type.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.DialogPanel;

class DataLabelPanel extends ChartPageBase {

    DataLabelPanel(ChartDialogBase dlg)
    {
        super(dlg, 114);
    }

    protected void updateEnabled()
    {
        // Controls 69 and 71 are disabled for line-type charts; 72 depends only on explosion
        // support.
        boolean disableAll = chartModel.isLineType();

        getControl(69).setEnabled(!disableAll);
        getControl(71).setEnabled(!disableAll);
        getControl(72).setEnabled(chartModel.supportsExplosion());
    }

    protected void createControls()
    {
        super.createControls();
        controls.offerChoices(67, 6); // data label types 0-5
    }

    protected void loadValues() throws Throwable
    {
        // When format.isUndefined(500) is true, the choice keeps its previous selection instead of
        // loading a type.
        if (format.isUndefined((short) 500))
            return;

        ((DialogPanel) this).controls.setSelection(67, format.getDataLabelType());
    }

    protected void saveValues() throws Throwable
    {
        format.setDataLabelType((short) ((DialogPanel) this).controls.getSelection(67));
    }

}
