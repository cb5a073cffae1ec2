/*
 * Edits a chart's series order, Y axis assignment, series type and two drawing flags.
 * seriesIndices holds the working order: position i holds the series index shown on row i of the
 * list. The up, down and reset buttons rearrange it, refreshSeriesList rebuilds the names, and
 * only saveValues passes the order back to the model. List selection changes and updateDialogState
 * keep the move buttons enabled only where a move is possible.
 */
package com.f1j.swing.chart;

import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.TitledPanel;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.RscBase;

import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.ListSelectionEvent;

////////////////////////////////////////////////////////////////////////////////
// class SeriesPanel
//
class SeriesPanel extends ChartPageBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    SeriesPanel(ChartDialogBase parent)
    {
        super(parent, 127);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ActionListener interface

    public void actionPerformed(ActionEvent event)
    {
        try
        {
            Object source = event.getSource();
            // The up button is enabled only above row 0 and the down button only below the last
            // row, so the neighbour being swapped with is in range. Any exception is swallowed,
            // and the base handler still runs.
            int selectedItem = seriesList.getSelectedIndex();
            if (source == upButton)
            {
                int itemHelp = seriesIndices[selectedItem]; // swap item with next lower
                seriesIndices[selectedItem] = seriesIndices[selectedItem - 1];
                seriesIndices[selectedItem - 1] = itemHelp;
                // The selection follows the moved series to its new row.
                refreshSeriesList(selectedItem - 1);
            }
            else if (source == downButton)
            {
                int itemHelp = seriesIndices[selectedItem]; // swap item with next higher
                seriesIndices[selectedItem] = seriesIndices[selectedItem + 1];
                seriesIndices[selectedItem + 1] = itemHelp;
                refreshSeriesList(selectedItem + 1);
            }
            else if (source == resetButton)
            {
                // The selected series is remembered before the order is reset to 0, 1, 2 and so
                // on, where each series sits on the row of its own index, so selecting that index
                // keeps it selected. For example, with order [2, 0, 1] and row 0 selected, series
                // 2 ends up selected on row 2.
                int itemHelp = seriesIndices[selectedItem];
                for (int i = 0; i < seriesIndices.length; i++)
                    seriesIndices[i] = i;
                refreshSeriesList(itemHelp);
            }
        }
        catch (Throwable t) {}
        super.actionPerformed(event);
    }

    private void updateMoveButtons()
    {
        int selectedItem = seriesList.getSelectedIndex();
        downButton.setEnabled(selectedItem < (seriesList.getItemCount() - 1));
        upButton.setEnabled(selectedItem > 0);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ListSelectionListener interface

    private int lastIndex = -1;

    public void valueChanged(ListSelectionEvent e)
    {
        int index = seriesList.getSelectedIndex();
        // Repeated events for the same row are ignored, so the buttons are updated only when the
        // selected row actually changes.
        if (lastIndex != index)
        {
            lastIndex = index;
            updateMoveButtons();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    protected void updateDialogState()
    {
        try
        {
            updateMoveButtons();
            // The order panel is enabled only for compatible series types, and the type combo only
            // for chart type 5.
            DialogPanel.setEnabledRecursive(seriesOrderModel, isCompatibleSeriesType());
            boolean canSelectAxis = chartModel.canSelectYAxis();
            yAxisCombo.setEnabled(canSelectAxis);
            yAxisLabel.setEnabled(canSelectAxis);
            boolean isTypeSelectable = chartModel.getChartType() == 5;
            typeCombo.setEnabled(isTypeSelectable);
            typeLabel.setEnabled(isTypeSelectable);
        }
        catch (Throwable t) {}
    }

    private void loadYAxisItems() throws F1Exception
    {
        // The combo is rebuilt from scratch on each call, because saveValues calls this again
        // after assigning the axis.
        if (yAxisCombo.getItemCount() > 0)
            yAxisCombo.removeAllItems();
        yAxisCombo.addItem(getString(54)); // default axis names
        yAxisCombo.addItem(getString(55));
        String name = getString(56);
        // Three entries are always added, the third formatted with 1, and the loop adds one more
        // for each count from 2 up. For a Y axis count of 3 the list is strings 54 and 55, then
        // the formatted name with 1 and with 2: four entries.
        yAxisCombo.addItem(RscBase.formatMessage(name, "1", null, null));
        int axisCount = chartModel.getYAxisCount();
        for (int i = 2; i < axisCount; i++)
            yAxisCombo.addItem(RscBase.formatMessage(name, Integer.toString(i),
                                                     null, null));
        yAxisCombo.setSelectedIndex(chartModel.getSeriesYAxisIndex()); // selection index -> axis index
    }

    private void refreshSeriesList(int selectedIndex) throws F1Exception
    {
        Vector names = new Vector(seriesIndices.length);
        for (int i = 0; i < seriesIndices.length; i++)
            names.addElement(chartModel.getSeriesName(seriesIndices[i])); // add series names in display order
        seriesList.setItems(names);
        // setItems replaces the list, so the chosen row is selected again afterwards.
        seriesList.setSelectedIndex(selectedIndex);
    }

    protected void loadValues() throws Throwable
    {
        // The array returned here is permuted in place by the buttons and passed back by
        // saveValues.
        seriesIndices = chartModel.getSeriesOrder();
        // The model's display order is used as the first selected row.
        refreshSeriesList(chartModel.getSeriesDisplayOrder());
        loadYAxisItems();
        // The series type is only loaded and saved for chart type 5, the same condition that
        // enables its combo.
        if (chartModel.getChartType() == 5)
            typeCombo.setSelectedIndex(chartModel.getSeriesType());
        drawBarsAsLinesBox.setSelected(chartModel.isSeriesDrawBarsAsLines());
        invertBox.setSelected(chartModel.isInvertNegative());
    }

    protected void createControls()
    {
        super.createControls();
        yAxisCombo = getComboBox(165);
        typeCombo = getComboBox(163);
        upButton = createButton(169);
        downButton = createButton(170);
        resetButton = createButton(171);
        typeLabel = createLabel(162);
        yAxisLabel = createLabel(164);
        drawBarsAsLinesBox = getCheckBox(172);
        invertBox = getCheckBox(60);
        seriesList = getSection(167);
        seriesOrderModel = getTitledPanel(139);
        // Four series types, so the combo index 0 to 3 is the type value.
        controls.setComboIndex(typeCombo, 128, 4); // series types 0-3
    }

    protected void saveValues() throws Throwable
    {
        chartModel.setSeriesDrawBarsAsLines(drawBarsAsLinesBox.isSelected());
        chartModel.setInvertNegative(invertBox.isSelected());
        chartModel.setSeriesYAxisIndex(yAxisCombo.getSelectedIndex()); // selection index -> axis index
        loadYAxisItems(); // update axis combo
        chartModel.setSeriesOrder(seriesIndices);
        if (chartModel.getChartType() == 5)
            chartModel.setSeriesType((short)typeCombo.getSelectedIndex());
    }

    ///////////////////////////////////////////////////////////////////////////
    // private members

    private int[] seriesIndices;
    private JComboBox yAxisCombo;
    private JComboBox typeCombo;
    private JButton upButton;
    private JButton downButton;
    private JButton resetButton;
    private JLabel typeLabel;
    private JLabel yAxisLabel;
    private JCheckBox drawBarsAsLinesBox;
    private JCheckBox invertBox;
    private ListPane seriesList;
    private TitledPanel seriesOrderModel;
} // class SeriesPanel
