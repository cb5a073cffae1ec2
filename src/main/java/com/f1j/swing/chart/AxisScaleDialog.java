package com.f1j.swing.chart;

import com.f1j.swing.JChart;
import com.zenvarix.util.F1Exception;

/**
 * Axis scale dialog whose first panel depends on the scale type: 0 is category, 1 is value, 2 is
 * logarithmic.
 */
public class AxisScaleDialog extends ChartDialog {
    private static int savedTab;

    public AxisScaleDialog(JChart chart) throws F1Exception
    {
        super(chart, true, 81);

        restrictTypes();
        createPanels();

        // Add panels that depend on axis type
        switch (model.getAxisScaleType()) {
        case 0 :
            addPanel(new CategoryScalePanel(this));
            break;

        case 1 :
            addPanel(new AxisScalePanel(this));
            break;

        case 2 :
            addPanel(new LogScalePanel(this));
            break;
        }

        addStandardPanels();
        addExtraPanels();
        
        addCommandPanel(65215);
        
        // The options panel is added after the command panel.
        addPanel(new AxisOptionsPanel(this));
    }

    /**
     * Only type 5 is supported.
     */
    boolean isTypeSupported(short type)
    {
        switch (type) {
            case 5 :
                return true;
        }

        return false;
    }

    protected int getSavedTab()
    {
        return savedTab;
    }

    protected void setSavedTab(int tab)
    {
        savedTab = tab;
    }
}
