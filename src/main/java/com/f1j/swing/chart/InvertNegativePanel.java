/*
 * Shows one check box for the model's invert-negative flag, loading and saving it directly. The
 * box is enabled only while isCompatibleSeriesType returns true. If that call throws, the
 * exception is swallowed and the box keeps its previous enabled state.
 */
package com.f1j.swing.chart;

import javax.swing.JCheckBox;

////////////////////////////////////////////////////////////////////////////////
// class InvertNegativePanel
//
class InvertNegativePanel extends ChartPageBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    InvertNegativePanel(ChartDialogBase parent)
    {
        super(parent, 109);
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    protected void updateDialogState()
    {
        try
        {
            invertBox.setEnabled(isCompatibleSeriesType());
        }
        catch (Throwable t) {}
    }

    protected void loadValues() throws Throwable
    {
        invertBox.setSelected(chartModel.isInvertNegative());
    }

    protected void createControls()
    {
        super.createControls();
        invertBox = getCheckBox(60);
    }

    protected void saveValues() throws Throwable
    {
        // The flag is saved whether or not the box is enabled.
        chartModel.setInvertNegative(invertBox.isSelected());
    }

    ///////////////////////////////////////////////////////////////////////////
    // private members

    private JCheckBox invertBox;
} // class InvertNegativePanel
