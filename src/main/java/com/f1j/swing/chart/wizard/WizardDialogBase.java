/*
 * Base for the chart wizard's dialogs. It passes the chart, its adapter, the adapter group's
 * resources, modality and one title id for both title arguments to FormPanel, and keeps the chart
 * until the window closes.
 */
package com.f1j.swing.chart.wizard;

import com.grid.chart.Constants;
import com.f1j.stdgui.Resources;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.FormPanel;

import java.awt.event.WindowEvent;

abstract class WizardDialogBase extends FormPanel implements Constants
{
    private JChart chart;

    public WizardDialogBase(JChart chart, boolean modal, int titleId)
    {
        super(chart,
            chart.getAdapter(),
            Resources.getResources(chart.getAdapter().getGroup()),
            modal,
            titleId,
            titleId);

        this.chart = chart;
    }



    public void windowClosed(WindowEvent evt)
    {
        super.windowClosed(evt);
        chart = null;
    }



    public void windowOpened(WindowEvent evt)
    {
        super.windowOpened(evt);

        // A chart destroyed before the dialog opened makes the dialog close at once.
        if (chart.isDestroyed())
            dispose();
    }
}
