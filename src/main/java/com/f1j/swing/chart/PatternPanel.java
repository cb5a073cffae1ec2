package com.f1j.swing.chart;

import com.f1j.swing.tools.ActionSpinner;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;

/**
 * Panel holding a single pattern chooser that loads from the shared format and saves back to it.
 */
class PatternPanel extends ChartPageBase {

    ActionSpinner patternChooser;

    PatternPanel(ChartDialogBase dlg)
    {
        super(dlg, 113);
    }

    public JComponent createComponent(LocalizedText2 info)
    {
        // Control 66 is built as an action spinner.
        if (info.id == 66)
            return patternChooser = dialog.createHeader(0xFFFF);
        else
            return super.createComponent(info);
    }

    protected void createControls()
    {
        super.createControls();
        // Made through the factory too, for a form whose resources leave the control out.
        controls.getControl(66);
    }

    protected void loadValues() throws Throwable
    {
        patternChooser.load(format);
    }

    protected void saveValues() throws Throwable
    {
        patternChooser.save(format);
    }

}
