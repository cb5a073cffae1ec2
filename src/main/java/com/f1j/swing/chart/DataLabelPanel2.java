/*
 * Edits a data label's text and position. loadValues offers position names chosen by the current
 * series type, always with entry 0 first, and selects the stored position. saveValues maps the
 * selected name back to its index in positionNames. updateDialogState enables the whole data label
 * panel only when the selection type is 12, and then enables the text pane only when automatic
 * text is off.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.RulerScrollPane;
import com.f1j.swing.tools.TitledPanel;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JCheckBox;

////////////////////////////////////////////////////////////////////////////////
// class DataLabelPanel2
//
class DataLabelPanel2 extends ChartPageBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    DataLabelPanel2(ChartDialogBase parent)
    {
        super(parent, 110);
    }

    ///////////////////////////////////////////////////////////////////////////
    // public methods

    public void actionPerformed(ActionEvent event)
    {
        updateDialogState();
        super.actionPerformed(event);
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    protected void updateDialogState()
    {
        boolean typeEnabled = chartModel.getSelection().getType() == 12;
        DialogPanel.setEnabledRecursive(dataLabelPanel, typeEnabled);
        if (typeEnabled)
            textPane.setEnabled(!autoTextBox.isSelected());
    }

    // position name indices available for the current series type
    private short[] readSeriesTypes() throws F1Exception
    {
        // For example, series type 6 lists the names at 1, 2 and 3, and types 2, 3 and 7 list only
        // 3. Any type not listed gets 3 and 5 to 8.
        short[] types;
        switch (chartModel.getSeriesType())
        {
            case 0:
            case 4:
                types = new short[] { 1, 2, 3, 4 };
                break;
            case 2:
            case 3:
            case 7:
                types = new short[] { 3 };
                break;
            case 6:
                types = new short[] { 1, 2, 3 };
                break;
            default:
                types = new short[] { 3, 5, 6, 7, 8 };
        }
        return types;
    }

    protected void loadValues() throws Throwable
    {
        autoTextBox.setSelected(chartModel.isDataLabelAutomaticText());
        textPane.setText(chartModel.getDataLabelText());
        short[] dataLabelTypes = readSeriesTypes();
        // Capacity is one more than the type list, to hold entry 0, which is always added first.
        Vector labels = new Vector(dataLabelTypes.length + 1);
        labels.addElement(positionNames[0]);
        for (short i = 0; i < dataLabelTypes.length; i++)
            labels.addElement(positionNames[dataLabelTypes[i]]);
        positionList.setItems(labels);
        // The stored position is selected only when the format reports 501 as defined; otherwise
        // the list keeps its default selection.
        if (! format.isUndefined((short) 501))
            positionList.selectItem(positionNames[format.getDataLabelPosition()]);
    }

    protected void createControls()
    {
        super.createControls();
        positionList = getSection(62);
        autoTextBox = getCheckBox(63);
        textPane = createTextArea(64);
        dataLabelPanel = getTitledPanel(18);
        // Loaded once; each name's index in this array is its stored position value. The names
        // are hidden: a blank entry for each position 0 to 8, each unlike the others.
        positionNames = getResources().getStringArray(getString(111));
        if (positionNames.length == 0)
            positionNames = ComponentFactory.blankItems(9);
    }

    protected void saveValues() throws Throwable
    {
        // The text and the automatic flag are saved together in one call.
        chartModel.setDataLabelText(textPane.getText(), autoTextBox.isSelected());
        String position = positionList.getSelectedItem();
        // With no selection the stored position is left unchanged. Otherwise the first name equal
        // to the selection gives the index that is saved, and the method returns at once.
        if (position != null)
            for (short i = 0; i < positionNames.length; i++)
                if (position.equals(positionNames[i]))
                {
                    format.setDataLabelPosition(i);
                    return;
                }
    }

    ///////////////////////////////////////////////////////////////////////////
    // private members

    private ListPane positionList;
    private JCheckBox autoTextBox;
    private RulerScrollPane textPane;
    private String[] positionNames;
    private TitledPanel dataLabelPanel;
} // class DataLabelPanel2
