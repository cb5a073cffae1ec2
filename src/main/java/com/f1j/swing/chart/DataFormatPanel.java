package com.f1j.swing.chart;

import com.f1j.paint.Pen;
import com.f1j.swing.tools.ActionMenu;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;

/**
 * Panel whose color chooser edits the format's line and can be preloaded with a line.
 */
class DataFormatPanel extends ChartPageBase {
    private Pen cellFormat;

    private ActionMenu colorChooser;

    DataFormatPanel(ChartDialogBase dlg)
    {
        super(dlg, 125);
    }

    /**
     * When cellFormat is given, it replaces the loaded line in loadValues.
     */
    DataFormatPanel(ChartDialogBase dlg, Pen cellFormat)
    {
        this(dlg);
        this.cellFormat = cellFormat;
    }

    public JComponent createComponent(LocalizedText2 info)
    {
        // Control 134 is built as an action menu.
        if (info.id == 134)
            return colorChooser = dialog.createToolbar();
        else
            return super.createComponent(info);
    }

    protected void createControls()
    {
        super.createControls();
        // Made through the factory too, for a form whose resources leave the control out.
        controls.getControl(134);
    }

    protected void loadValues() throws Throwable
    {
        colorChooser.load(super.format);

        // Apply the given line after the format load so that it wins.
        if (cellFormat != null) {
            colorChooser.loadValue(cellFormat);
        }
    }

    protected void saveValues() throws Throwable
    {
        colorChooser.save(super.format);
    }

}
