/*
 * Edits a chart's Y axes: how many there are, visibility and major grid of primary axis 0, a
 * log-scale flag on that axis, and visibility, major grid and minor grid of whichever secondary
 * axis the list selects. loadValues rebuilds the axis list before reading the selected index.
 * saveValues writes the count first and then the axis flags. valueChanged reloads the secondary
 * check boxes when the selection moves. rebuildAxisList, run after each load and save, keeps the
 * list length equal to chartModel.getYAxisCount().
 */
package com.f1j.swing.chart;

import com.f1j.swing.Dialog;
import com.f1j.swing.tools.DialogPanel;
import com.f1j.swing.tools.ListPane;
import com.zenvarix.util.F1Exception;

import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

class AxisPanel extends ChartPageBase {

    private JCheckBox primaryVisibleBox, primaryGridBox;
    private JCheckBox secondaryVisibleBox, secondaryMajorGridBox, secondaryMinorGridBox;
    private JCheckBox logScaleBox;
    private JTextField axisCountField;
    private ListPane axisSelector;
    /**
     * Last index seen by valueChanged, so repeated events for the same selection do not reload the
     * boxes; it is -1 until the first change.
     */
    private int lastSelected = -1;


    AxisPanel(ChartDialogBase dlg)
    {
        super(dlg, 101);
    }

    protected void updateDialogState()
    {
        // Log scale can be edited only when the model reports support for it; saveValues also
        // skips the scale type while the box is disabled.
        logScaleBox.setEnabled(super.chartModel.supportsLogScale());
    }

    private void rebuildAxisList()
    {
        int count = axisSelector.getItemCount();
        int axisCount = super.chartModel.getYAxisCount();

        // The list is rebuilt only when its length differs from the model's count, so an unchanged
        // count keeps the existing items and selection.
        if (count != axisCount) {
            int index = axisSelector.getSelectedIndex();

            Vector v = new Vector(axisCount);

            for (int i = 0; i < axisCount; i++) {
                // The first two entries use message 0x66 numbered 1 and 2; later entries use
                // message 0x67 numbered from 1 again, so four axes give 0x66 "1", 0x66 "2", 0x67
                // "1", 0x67 "2".
                if (i < 2)
                    v.addElement(((Dialog) ((DialogPanel) this).dialog).resources.format(0x66, String.valueOf(i + 1)));
                else
                    v.addElement(((Dialog) ((DialogPanel) this).dialog).resources.format(0x67, String.valueOf(i - 1)));
            }

            axisSelector.setItems(v);

            count = axisSelector.getItemCount() - 1;

            // Keeps the old selection inside the new list: with index 3 and a rebuilt list of two
            // items, count is 1 and the selection becomes 1; no selection (-1) becomes 0.
            index = index < 0 ? 0 : index > count ? count : index;
            axisSelector.setSelectedIndex(index);
        }
    }

    protected void loadValues() throws Throwable
    {
        rebuildAxisList();

        axisCountField.setText(Integer.toString(super.chartModel.getYAxisCount()));

        primaryVisibleBox.setSelected(super.chartModel.isAxisVisible((short) 0, 0));
        primaryGridBox.setSelected(super.chartModel.isMajorGridVisible((short) 0, 0));
        // Scale type 2 is shown as a checked log-scale box; any other type leaves it unchecked.
        logScaleBox.setSelected(super.chartModel.getAxisScaleType((short) 0, 0) == 2);

        loadSecondaryAxis();
    }

    protected void createControls()
    {
        super.createControls();
        primaryVisibleBox = getCheckBox(19);
        primaryGridBox = getCheckBox(20);
        secondaryVisibleBox = getCheckBox(15);
        secondaryMajorGridBox = getCheckBox(16);
        secondaryMinorGridBox = getCheckBox(17);
        logScaleBox = getCheckBox(21);
        axisCountField = createTextField(12);
        axisSelector = getSection(13);
    }

    private void loadSecondaryAxis() throws F1Exception
    {
        int axis = axisSelector.getSelectedIndex();

        secondaryVisibleBox.setSelected(super.chartModel.isAxisVisible((short) 1, axis));
        secondaryMajorGridBox.setSelected(super.chartModel.isMajorGridVisible((short) 1, axis));
        secondaryMinorGridBox.setSelected(super.chartModel.isMinorGridVisible((short) 1, axis));
    }

    protected void saveValues() throws Throwable
    {
        // Save secondary axis data only if it's still there.
        // Otherwise, ignore and rebuild list after saving the primary data.

        try {
            int count = parseInt(axisCountField);
            super.chartModel.setYAxisCount(count);
        } catch (F1Exception e) {
            // A bad count marks the field invalid, and saving continues with the axis count
            // unchanged.
            markInvalid(axisCountField, 58);
        }

        int axis = axisSelector.getSelectedIndex();

        // The index is compared with the count just written, so lowering the count below the
        // selected axis drops that axis's edits.
        if (axis < super.chartModel.getYAxisCount()) { // if axis hasn't been removed...
            super.chartModel.setAxisVisible((short) 1, axis, secondaryVisibleBox.isSelected());
            super.chartModel.setMajorGridVisible((short) 1, axis, secondaryMajorGridBox.isSelected());
            super.chartModel.setMinorGridVisible((short) 1, axis, secondaryMinorGridBox.isSelected());
        }

        super.chartModel.setAxisVisible((short) 0, 0, primaryVisibleBox.isSelected());
        super.chartModel.setMajorGridVisible((short) 0, 0, primaryGridBox.isSelected());

        if (logScaleBox.isEnabled())
            super.chartModel.setAxisScaleType((short) 0, 0, logScaleBox.isSelected() ? (short) 2 : (short) 0);

        // Rebuilt after saving so the list follows a changed axis count.
        rebuildAxisList();
    }

    public void valueChanged(ListSelectionEvent e)
    {
        int index = axisSelector.getSelectedIndex();

        if (lastSelected != index) {
            lastSelected = index;

            try {

                // A negative index means nothing is selected, so the boxes keep their values.
                if (index < 0)
                    return;

                loadSecondaryAxis();
            } catch (Throwable t) {
            }
        }
    }
}
