/*
 * Edits a series marker: either its style, size, fill color and border color, or automatic marker
 * settings. Choosing the automatic radio button refills the controls with the defaults
 * ChartDefaults gives for chartType, then disables the manual, fill and border panels. loadValues
 * shows these defaults when the format's marker is automatic. saveValues always writes every
 * control plus the automatic flag.
 */
package com.f1j.swing.chart;

import com.grid.chart.ChartDefaults;
import com.f1j.swing.tools.ActionButtonGroup;
import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.TitledPanel;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.LocalizedText2;

import java.awt.event.ActionEvent;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

////////////////////////////////////////////////////////////////////////////////
// class MarkerPanel
//
class MarkerPanel extends ChartPageBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    MarkerPanel(ChartDialogBase parent, int dialogId)
    {
        super(parent, 117);
        // The selected series' index is kept and passed to ChartDefaults for the automatic color,
        // style and border.
        chartType = dialogId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // public methods

    public void actionPerformed(ActionEvent event)
    {
        // The reset comes before updateDialogState, so the defaults are already in place when the
        // manual panels are disabled.
        if (event.getSource() == autoRadio)
            resetAutoMarker();
        updateDialogState();
        super.actionPerformed(event);
    }

    public JComponent createComponent(LocalizedText2 item)
    {
        switch (item.id)
        {
            // Items 100 and 101 become cell color fields built by the dialog and kept in
            // fillButtons and borderButtons. Both start with the default color for chartType.
            case 100:
            fillButtons  = dialog.createCellField(626, ChartDefaults.defaultColor(chartType, false),
                                              627, -1);
            return fillButtons;
            case 101:
            borderButtons  = dialog.createCellField(626, ChartDefaults.defaultColor(chartType, false),
                                              627, -1);
            return borderButtons;
        }
        return super.createComponent(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    protected void updateDialogState()
    {
        boolean manual = manualRadio.isSelected();
        DialogPanel.setEnabledRecursive(manualPanel, manual);
        DialogPanel.setEnabledRecursive(fillPanel, manual);
        DialogPanel.setEnabledRecursive(borderPanel, manual);
    }

    protected void loadValues() throws Throwable
    {
        // In automatic mode the stored style, size and colors are not shown: the defaults are, and
        // only the auto radio is selected.
        if (format.isMarkerAuto())
        { // show default values
            resetAutoMarker();
            autoRadio.setSelected(true);
            return;
        }
        styleCombo.setSelectedIndex(format.getMarkerStyle());
        // For example, a stored size of 100 twips shows as 5.0 pt.
        sizeField.setText(Double.toString((double)format.getMarkerSize() / 20.0)); // scale: twips -> pt
        fillButtons.setColor(format.getMarkerForegroundIndex());
        borderButtons.setColor(format.getMarkerBackgroundIndex());
        manualRadio.setSelected(true);
    }

    protected void createControls()
    {
        super.createControls();
        fillPanel = getTitledPanel(18);
        borderPanel = getTitledPanel(10);
        manualPanel = createPanel(14);
        autoRadio = createRadioButton(94);
        manualRadio = createRadioButton(95);
        // Grouping makes the two radios exclusive, which updateDialogState relies on when it reads
        // only manualRadio.
        controls.groupRadioButtons(new int[] {94, 95});
        styleCombo = getComboBox(99);
        sizeField = createTextField(97);
        fillButtons = createButtonGroup(100);
        borderButtons = createButtonGroup(101);
        // Twelve styles make the combo index, 0 to 11, the style value stored in the format.
        controls.setComboIndex(styleCombo, 118, 12); // marker styles 0-11
    }

    protected void saveValues() throws Throwable
    {
        try
        {
            // For example, 5.0 pt gives 100.5 and stores 100 twips.
            format.setMarkerSize((int)(parseDouble(sizeField) * 20.0 + 0.5)); // scale: pt -> twips
        }
        catch (F1Exception e)
        {
            // A bad size goes to markInvalid instead of raising a NumberParseException as the axis
            // pages do.
            markInvalid(sizeField, 60);
        }
        format.setMarkerStyle((short)styleCombo.getSelectedIndex());
        format.setMarkerForegroundIndex(fillButtons.getColor());
        format.setMarkerBackgroundIndex(borderButtons.getColor());
        // The auto flag is written last. In automatic mode the values written above are whatever
        // the controls show, normally the defaults that resetAutoMarker put there.
        format.setMarkerAuto(autoRadio.isSelected());
    }

    ///////////////////////////////////////////////////////////////////////////
    // private methods

    private void resetAutoMarker()
    {
        // Five points is the fixed default size; the style, border and fill come from
        // ChartDefaults for chartType.
        sizeField.setText(Double.toString(5.0));
        styleCombo.setSelectedIndex(ChartDefaults.defaultMarkerStyle(chartType));
        borderButtons.setColor(ChartDefaults.defaultMarkerBorder(chartType));
        fillButtons.setColor(ChartDefaults.defaultColor(chartType, false));
    }

    ///////////////////////////////////////////////////////////////////////////
    // private members

    private int chartType;
    private JPanel manualPanel;
    private TitledPanel fillPanel;
    private TitledPanel borderPanel;
    private JRadioButton autoRadio;
    private JRadioButton manualRadio;
    private JComboBox styleCombo;
    private JTextField sizeField;
    private ActionButtonGroup fillButtons;
    private ActionButtonGroup borderButtons;
} // class MarkerPanel
