package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.GRChart;
import com.f1j.swing.JBook;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 * Allows the user to specify a cell range for the chart title
 */

class ChartTitleDialog extends SheetDialogBase
{
    private GRChart chart;

    private JRadioButton seriesInRowsButton;
    private JRadioButton seriesInColumnsButton;

    private JTextField titleField;
    private JLabel titleLabel;


    /**
     * Creates a new ChartTitleDialog which will be initialized with the
     * specified chart's range for the chart title.
     *
     * @param book The book window which contains the sheet that contains the
     * chart
     * @param chart The chart object which contains the title whose range we
     * want to change
     */
    ChartTitleDialog(JBook book, GRChart chart)
    {
        // The third argument selects the dialog resource for this dialog.
        super(book, true, 454);
        this.chart = chart;
    }


    /**
     * Gets the component to give the keyboard focus when the dialog is shown
     *
     * @return The component to focus
     */
    protected JComponent getInitialFocus()
    {
        return titleField;
    }


    /**
     * Initializes the dialog's controls with the current settings from the chart
     */
    protected void onPreShow()
    {
        // Building the link text also sets the chart's series orientation read below.
        String linkText = chart.getLinkRangeText();

        // When the chart's series make one range, it is shown in the field and the label is hidden.
        // Otherwise the field keeps its initial contents and the label stays visible.
        if (linkText != null)
        {
            titleField.setText(linkText);
            titleLabel.setVisible(false);
        }

        // Exactly one of the pair is selected, matching the chart's series orientation.
        if (chart.isSeriesInRows())
        {
            seriesInRowsButton.setSelected(true);
        }
        else
        {
            seriesInColumnsButton.setSelected(true);
        }
    }


    /**
     * Creates all of the controls and adds them to the dialog's content pane
     */
    protected void initialize()
    {
        super.initialize();

        this.titleField = this.createTextField(298);
        this.titleLabel = this.createLabel(302);

        this.seriesInRowsButton = this.createRadioButton(300);
        this.seriesInColumnsButton = this.createRadioButton(301);
        this.factory.groupRadioButtons(new int[] {300, 301});
    }


    /**
     * Saves all of the controls' current settings to the title when the user
     * chooses the OK button
     *
     * @exception Throwable If there are any problems reading from the dialog
     * or writing to the sheet
     */
    protected void onApply() throws Throwable
    {
        // The range text is sent as typed, together with the chosen series orientation.
        this.chart.setLinkRangeText(this.titleField.getText(), this.seriesInRowsButton.isSelected());
    }
}
