/*
 * Edits a chart's series and titles on a working copy of the chart, which a preview draws, and
 * copies that copy back onto the edited chart only when the dialog saves. The series list and the
 * title combo each remember the index whose fields are shown. When the user picks another entry,
 * the shown fields are first written into the copy, and the pick is undone if that write fails.
 * lockDialog and unlockDialog also take and release both chart engines' locks, and the event
 * handlers call them in pairs. release tears the preview down and drops both chart references.
 */
package com.f1j.swing.spreadsheet;

import com.grid.chart.ChartEngine;
import com.grid.chart.ChartSeriesModel;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.SheetCopier;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.NumberParseException;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.LocalizedText2;
import com.zenvarix.util.RscBase;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

/**
 * <code>ChartSeriesPanel</code> allows the user to edit the series and
 * titles of a chart.
 *
 * <p>
 * This class is not part of the public api.
 *
 */
class ChartSeriesPanel extends BookDialogBase {
    private JTextField seriesNameField;
    private JTextField seriesValueField;
    private JTextField seriesLabelField;
    private JTextField seriesRangeField;
    private JTextField seriesDefaultField;
    private JButton addButton;
    private JButton editButton;
    private JButton removeButton;
    private JComboBox categoryCombo;
    private JTextField categoryField;
    private ListPane seriesList;
    /**
     * chartObject is the chart being edited. workChart is a copy that the dialog changes and that
     * is copied back only in saveValues.
     */
    private GRChart chartObject;
    private GRChart workChart;
    private JChart chartView;
    private String untitledName;
    /**
     * -1 means no entry's fields are shown, so the next save for that list does nothing, because
     * findRowIndex and saveCategory both skip -1.
     */
    private int selectedCategory = -1;
    private int selectedSeries = -1;

    ChartSeriesPanel(FormatDialogBase parent, GRObject value) {
        super(parent, 0x23d);
        untitledName = getString(0x23e);
        copyChart(value);
    }

    private void copyChart(GRObject value) {
        // Calls the base lock directly because the overriding lockDialog takes the chart engines'
        // locks, and chartObject and workChart are still unset at this point.
        super.lockDialog();

        try {
            chartObject = (GRChart) value;

            // The copy is made on the chart's own sheet with a fresh SheetCopier. The preview
            // below is bound to the copy's engine, so it shows edits that are not yet saved.
            workChart = (GRChart) chartObject.createCopy(chartObject.getSheet(),
                    new SheetCopier());

            chartView = new JChart(workChart.getChartEngine());

            // The preferred size is 4 by 1.5 inches of screen: at 96 dots per inch, 96 * 400 / 100
            // = 384 and 96 * 150 / 100 = 144 pixels.
            int resolution = getToolkit().getScreenResolution();
            Dimension size = new Dimension(resolution * 400 / 100,
                    resolution * 150 / 100);

            chartView.setPreferredSize(size);
            chartView.setViewScale(50);
            chartView.setAllowSelections(false);
        } catch (Throwable error) {
            ;
        } finally {
            super.unlockDialog();
        }
    }

    public JComponent createComponent(LocalizedText2 entry) {
        if (entry.id == 0x232) {
            return chartView;
        }

        return super.createComponent(entry);
    }

    protected void updateEnabled() {
        int seriesTotal = seriesList.getItemCount();
        boolean validSeries = seriesTotal > 0;

        // Caps the chart at 255 series and keeps at least one. With a single series Remove is off,
        // and Add stays on for totals from 0 to 254.
        addButton.setEnabled(seriesTotal < 255);
        removeButton.setEnabled(seriesTotal > 1);

        super.controls.getControl(0xd9).setEnabled(validSeries);
        seriesNameField.setEnabled(validSeries);
        super.controls.getControl(0x22b).setEnabled(validSeries);
        seriesLabelField.setEnabled(validSeries);

        JComponent defaultLabel = super.controls.getControl(0x22f);
        // The default field and the value field are never enabled together: X values are typed per
        // series when the chart allows it, and otherwise one category text is set for the chart.
        boolean defaultEnabled = validSeries && !workChart.isXEditable();

        defaultLabel.setEnabled(defaultEnabled);
        seriesDefaultField.setEnabled(defaultEnabled);

        JComponent valueLabel = super.controls.getControl(0x229);
        boolean valueEnabled = validSeries && workChart.isXEditable();

        valueLabel.setEnabled(valueEnabled);
        seriesValueField.setEnabled(valueEnabled);

        JComponent rangeLabel = super.controls.getControl(0x22d);
        boolean rangeEnabled = validSeries && workChart.isSizeEditable();

        rangeLabel.setEnabled(rangeEnabled);
        seriesRangeField.setEnabled(rangeEnabled);
    }

    private void loadSeriesList(int selection) {
        ChartEngine engine = workChart.getChartEngine();
        // Brings the engine's plot up to date before its series are counted and their labels read.
        engine.ensureUpdated();

        int seriesTotal = engine.getPlot().getSeriesTotal();
        Vector seriesEntries = new Vector(seriesTotal);

        for (int i = 0; i < seriesTotal; i++) {
            String seriesName = engine.getPlot().getSeriesAt(i).getLabelText();

            // A series with an empty label is listed under the untitled name loaded in the
            // constructor.
            if (seriesName.length() == 0) {
                seriesName = untitledName;
            }

            seriesEntries.addElement(seriesName);
        }

        seriesList.setItems(seriesEntries);

        // The selection is set only when it falls inside the new list; a larger index leaves the
        // selection untouched.
        if ((seriesTotal > 0) && (selection < seriesTotal)) {
            seriesList.setSelectedIndex(selection);
        }
    }

    private void loadCategories(int selection) {
        // Cleared first because loadValues rebuilds the combo each time the panel loads.
        if (categoryCombo.getItemCount() > 0) {
            categoryCombo.removeAllItems();
        }

        RscBase resources = getResources();

        categoryCombo.addItem(getString(0x23f));
        categoryCombo.addItem(getString(0x240));
        // Entry index maps to text as follows: 0 is the chart title text, 1 is axis title
        // (0, 0), and n >= 2 is axis title (1, n - 2). With 3 items the combo holds five entries:
        // two fixed, 0x241 with "1" and "2", then 0x242 with "1".
        categoryCombo.addItem(resources.format(0x241, String.valueOf(1)));

        int items = workChart.getChartEngine().getPlot().getYAxisCount();

        for (int i = 1; i < items; i++) {
            if (i == 1) {
                categoryCombo.addItem(resources.format(0x241, String.valueOf(2)));
            } else {
                categoryCombo.addItem(resources.format(0x242, String.valueOf(i - 1)));
            }
        }

        // The entries' names are hidden: as many entries, offered by index, blank and distinct.
        ComponentFactory.offerChoices(categoryCombo, categoryCombo.getItemCount());
        categoryCombo.setSelectedIndex(selection);
    }

    /**
     * Takes the base lock, then the edited chart's engine lock, then the copy's; unlockDialog
     * releases them in the same order after the base unlock.
     */
    protected void lockDialog() {
        super.lockDialog();
        chartObject.getChartEngine().getLock();
        workChart.getChartEngine().getLock();
    }

    private void loadSeries(int modelIndex) throws F1Exception {
        // The list position is translated to the series' own index before any text is read; a
        // result of -1 leaves the fields as they are.
        int seriesIndex = findRowIndex(modelIndex);

        if (seriesIndex != -1) {
            seriesNameField.setText(workChart.getSeriesNameText(seriesIndex));
            seriesLabelField.setText(workChart.getSeriesYValueText(seriesIndex));

            // Only one of the value and default fields is filled, matching the field that
            // updateEnabled turns on.
            if (workChart.isXEditable()) {
                seriesValueField.setText(workChart.getSeriesXValueText(seriesIndex));
            } else {
                seriesDefaultField.setText(workChart.getCategoryText());
            }

            if (workChart.isSizeEditable()) {
                seriesRangeField.setText(workChart.getSeriesSizeText(seriesIndex));
            }
        }
    }

    private void loadCategoryField(int categoryIndex) throws F1Exception {
        if (categoryIndex != -1) {
            String text;

            switch (categoryIndex) {
            case 0:
                text = workChart.getTitleText();
                break;
            case 1:
                text = workChart.getAxisTitleText((short) 0, 0);
                break;
            default:
                text = workChart.getAxisTitleText((short) 1,
                        categoryIndex - 2);
            }

            categoryField.setText(text);
        }
    }

    protected void loadValues() throws Throwable {
        // Resetting both indexes to -1 means the first selection after a reload loads its fields
        // without first saving stale ones.
        selectedCategory = -1;
        selectedSeries = -1;
        loadSeriesList(0);
        loadCategories(0);
    }

    protected void createControls() {
        super.createControls();
        seriesNameField = createTextField(203);
        seriesValueField = createTextField(0x22a);
        seriesLabelField = createTextField(0x22c);
        seriesRangeField = createTextField(0x22e);
        seriesDefaultField = createTextField(0x230);
        addButton = createButton(0x13f);
        removeButton = createButton(0xe2);
        editButton = createButton(0x12a);
        seriesList = getSection(0xa7);
        categoryCombo = getComboBox(0x226);
        categoryField = createTextField(0x227);
        super.controls.getControl(0x232); // the preview, made by createComponent
    }

    private int findRowIndex(int modelIndex) {
        ChartSeriesModel series = workChart.getChartEngine().getPlot();

        // Positions out of range, including -1 for no selection, give -1, which loadSeries and
        // saveSeries treat as nothing to do.
        if ((modelIndex < 0) || (modelIndex >= series.getSeriesTotal())) {
            return -1;
        }

        // Returns the series' own index, which the chart's text getters and setters take, rather
        // than its position in the plot.
        return series.getSeriesAt(modelIndex).getIndex();
    }

    protected void unlockDialog() {
        super.unlockDialog();
        chartObject.getChartEngine().releaseLock();
        workChart.getChartEngine().releaseLock();
    }

    protected void saveValues() throws Throwable {
        // Pending edits in the shown series and title are written into the copy first. Copying the
        // copy back before them would drop those edits.
        saveSeries(seriesList.getSelectedIndex());
        saveCategory(categoryCombo.getSelectedIndex());
        chartObject.copyFieldsFrom(workChart, new SheetCopier());
    }

    private void saveSeries(int modelIndex) throws Throwable {
        int seriesIndex = findRowIndex(modelIndex);

        if (seriesIndex != -1) {
            // Before each setter runs, the error is pointed at that setter's field, so a failure
            // names the field whose text could not be used.
            NumberParseException error = createParseException();

            try {
                error.setComponent(seriesNameField);
                workChart.setSeriesNameText(seriesIndex, seriesNameField.getText());
                error.setComponent(seriesLabelField);
                workChart.setSeriesYValue(seriesIndex, seriesLabelField.getText());

                if (workChart.isXEditable()) {
                    error.setComponent(seriesValueField);
                    workChart.setSeriesXValue(seriesIndex,
                                              seriesValueField.getText());
                } else {
                    error.setComponent(seriesDefaultField);
                    workChart.setCategoryText(seriesDefaultField.getText());
                }

                if (workChart.isSizeEditable()) {
                    error.setComponent(seriesRangeField);
                    workChart.setSeriesSizeValue(seriesIndex,
                                                 seriesRangeField.getText());
                }
            } catch (F1Exception e) {
                // Re-targets the error at the last field set, attaches the cause, and throws it as
                // the parse error.
                error.setComponent(error.getComponent(), e);
                throw error;
            }
        }
    }

    private void saveCategory(int categoryIndex) throws Throwable {
        if (categoryIndex != -1) {
            String text = categoryField.getText();

            try {
                switch (categoryIndex) {
                case 0:
                    workChart.setTitleText(text);
                    break;
                case 1:
                    workChart.setAxisTitleText((short) 0, 0,
                                               text);
                    break;
                default:
                    workChart.setAxisTitleText((short) 1,
                                               categoryIndex - 2, text);
                }
            } catch (F1Exception e) {
                // The titles have a single text field, so the error here always names
                // categoryField.
                NumberParseException error = createParseException();

                error.setComponent(categoryField, e);
                throw error;
            }
        }
    }

    /**
     * Wraps saveSeries for the event handlers: a failure is shown to the user and reported as
     * false instead of being thrown.
     */
    private boolean trySaveSeries(int modelIndex) {
        try {
            saveSeries(modelIndex);
        } catch (Throwable error) {
            showError(error);
            return false;
        }

        return true;
    }

    private boolean trySaveCategory(int categoryIndex) {
        try {
            saveCategory(categoryIndex);
        } catch (Throwable error) {
            showError(error);
            return false;
        }

        return true;
    }

    /**
     * Saves the series shown before loading the newly selected one. If that save fails, the list
     * goes back to the old selection so the text that could not be used stays in view.
     */
    public void valueChanged(ListSelectionEvent event) {
        lockDialog();

        try {
            int newSelection = seriesList.getSelectedIndex();

            if (selectedSeries != newSelection) {
                if (trySaveSeries(selectedSeries)) {
                    selectedSeries = newSelection;
                    loadSeries(newSelection);
                } else {
                    seriesList.setSelectedIndex(selectedSeries);
                }
            }
        } catch (Throwable error) {
            ;
        } finally {
            unlockDialog();
        }
    }

    public void actionPerformed(ActionEvent event) {
        Object trigger = event.getSource();

        lockDialog();

        try {
            int selection;

            if (trigger == addButton) {
                selection = seriesList.getSelectedIndex();

                // The shown series is saved before a series is added, and the rebuilt list then
                // selects the last series in the chart.
                if (trySaveSeries(selection)) {
                    workChart.addSeries();
                    loadSeriesList(workChart.getSeriesCount() - 1);
                }
            } else if (trigger == removeButton) {
                selection = seriesList.getSelectedIndex();
                workChart.removeSeries(findRowIndex(selection));
                // The removed series' fields are not saved; the next selection change only loads.
                selectedSeries = -1;
                // Selects the entry above the removed one, or the first entry: removing entry 3
                // selects 2, and removing entry 0 selects 0.
                loadSeriesList(Math.max(0, selection - 1));
            } else if (trigger == editButton) {
                ChartTitleDialog dialog = new ChartTitleDialog(super.book,
                                                               workChart);

                dialog.setVisible(true);

                // On cancel, the return still runs the finally block's unlock but skips
                // updateEnabled and super.actionPerformed.
                if (dialog.wasCanceled()) {
                    return;
                }

                // After the title dialog has edited the copy, every list and field is reloaded
                // from it.
                loadValues();
            } else if (trigger == categoryCombo) {
                int category = categoryCombo.getSelectedIndex();

                if (selectedCategory != category) {
                    // The same pattern as the series list: save the title that was shown, then
                    // load the newly picked one, or revert the combo if the save fails.
                    if (trySaveCategory(selectedCategory)) {
                        selectedCategory = category;
                        loadCategoryField(category);
                    } else {
                        categoryCombo.setSelectedIndex(selectedCategory);
                    }
                }
            }

            // Runs after every branch so that buttons and fields follow the current series count.
            updateEnabled();
        } catch (Throwable error) {
            ;
        } finally {
            unlockDialog();
        }

        super.actionPerformed(event);
    }

    /**
     * Removes and destroys the preview before dropping the chart references, then lets the base
     * class release the rest.
     */
    protected void release() {
        remove(chartView);
        chartView.destroy();
        chartView = null;
        workChart = null;
        chartObject = null;
        super.release();
    }
}
