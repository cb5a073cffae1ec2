package com.f1j.swing.chart;

import com.f1j.swing.tools.ActionComboBox;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;

/**
 * Panel holding a font chooser for one chart element, selected by elementIndex.
 */
class FontPanel extends ChartPageBase {

    private ActionComboBox fontChooser;
    private int elementIndex;

    FontPanel(ChartDialogBase dlg, int elementIndex)
    {
        super(dlg, 100);
        this.elementIndex = elementIndex;
    }

    public JComponent createComponent(LocalizedText2 info)
    {
        // Control 9 is built as an action combo box.
        if (info.id == 9) {
            // The combo box is given the element index along with ids 613 and 614.
            return fontChooser = dialog.createIntField(elementIndex, 613, 614);
        } else
            return super.createComponent(info);
    }

    protected void createControls()
    {
        super.createControls();
        // Made through the factory too, for a form whose resources leave the control out.
        controls.getControl(9);
    }

    protected void loadValues() throws Throwable
    {
        fontChooser.load(format);
    }

    protected void saveValues() throws Throwable
    {
        fontChooser.save(format);
    }

}
