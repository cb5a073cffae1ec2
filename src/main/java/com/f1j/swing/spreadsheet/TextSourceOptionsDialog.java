package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.Text;
import com.f1j.swing.OptionPane;
import com.f1j.swing.tools.ActionTextField;
import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.WizardModel;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

/**
 * Wizard step for text-file options: handler variant, starting row and code page.
 */
class TextSourceOptionsDialog extends DataSourceDialogBase
{

    private JRadioButton standardHandlerButton;
    private JRadioButton alternateHandlerButton;
    private JComboBox codePageBox;
    private ActionTextField startRowSpinner;


    /**
     * Creates a new TextSourceOptionsDialog for the specified context
     *
     * @param context The user interface context within which this dialog is
     * being used
     */
    TextSourceOptionsDialog(DialogContext context)
    {
        super(context, 600);
    }


    /**
     * Applies whatever text options the user has entered to the current
     * text file source.
     *
     * @return true if the user has correctly supplied all of the text file
     * options
     * @throws Throwable If the options cannot be applied
     */
    protected boolean applyTextOptions() throws Throwable
    {
        // The start row is 1-based. A value of 1 or less skips validation.
        int startRowNumber = (int) this.startRowSpinner.getValue();

        // If a skip/start row of greater than 1 is specified, validate it.
        if (startRowNumber > 1)
        {
            // Create a query in a temporary book to count the lines in the selected text file
            super.createQuery(this.sourceState, this.sourceState.getSourceBook(), 2, false);
            // The whole file is loaded into the preview book to find how many lines it has,
            // because the query was created with no line limit.
            this.sourceState.getSourceBook().getDataSourceCollection().refresh();

            // Get the number of lines in this text file
            int lineCount = this.sourceState.getSourceBook().getLastRow();

            // Reset the preview book, as it is no longer needed
            this.sourceState.getSourceBook().initWorkbook();

            // If the user's skip/start row is bigger than the number of lines in the file
            // display and error message and return false.
            if (lineCount + 1 < startRowNumber)
            {
                OptionPane.showConfirmDialog(this, super.getString(33), super.context.getBook2().getApplicationName(), JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // Set the properties of the text handler based on the user's input.
        this.sourceState.getEffectiveQuery().setDataHandlerType(this.alternateHandlerButton.isSelected() ? 4 : 2);
        ((Text) this.sourceState.getEffectiveQuery().getDataHandler()).setStartRow(startRowNumber);

        // Convert from drop-down box index to codepage identification number
        int codePage = 0;
        int cpIndex = this.codePageBox.getSelectedIndex();

        // The box index maps to a code page. Index 0 stores 0, and loadSource maps any code page
        // it does not recognise back to index 0.
        if (cpIndex == 1) codePage = -535;
        else if (cpIndex == 2) codePage = 1200;
        else if (cpIndex == 3) codePage = 1201;

        ((Text) this.sourceState.getEffectiveQuery().getDataHandler()).setCodePage(codePage);

        return true;
    }


    /**
     * Creates all of the dialog's controls
     */
    protected void createControls()
    {
        super.createControls();

        this.standardHandlerButton = this.createRadioButton(604);
        this.alternateHandlerButton = this.createRadioButton(605);
        this.startRowSpinner = this.controls.getActionTextField(607);
        this.codePageBox = this.getComboBox(609);
        ComponentFactory.offerChoices(this.codePageBox, 4);
        // the page reads the two radios as one choice, the handler
        controls.groupRadioButtons(new int[] {604, 605});
    }


    /**
     * Initializes the dialog's controls with the current settings of the
     * state's query.
     *
     * @throws Throwable If the query's settings cannot be read
     */
    protected void initFromSource(WizardModel state) throws Throwable
    {
        super.sourceState = (DataLinkController) state;

        int codePageIndex = 0;
        // The code page is cast to short before comparison so that -535 matches the value
        // applyTextOptions stored.
        short codePage = (short) ((Text) this.sourceState.getEffectiveQuery().getDataHandler()).getCodePage();

        // Convert from codepage identification number to drop-down box index
        if (codePage == -535) codePageIndex = 1;
        else if (codePage == 1200) codePageIndex = 2;
        else if (codePage == 1201) codePageIndex = 3;

        // Set drop-down box to correct codepage
        this.codePageBox.setSelectedIndex(codePageIndex);

        this.startRowSpinner.setValue(((Text) this.sourceState.getEffectiveQuery().getDataHandler()).getStartRow());

        // Select correct data handler type
        if (this.sourceState.getEffectiveQuery().getDataHandlerType() == 4) this.alternateHandlerButton.setSelected(true);
        else this.standardHandlerButton.setSelected(true);
    }


    /**
     * Directs the user to the next step in the mode being performed
     *
     * @throws Throwable If the state cannot be updated
     */
    public boolean applyMode() throws Throwable
    {
        if (this.sourceState.getSourceType() == 1)
        {
            // Modes 3 and 4 clear the second flag.
            if (context.getWizardType() != 3 &&
                    context.getWizardType() != 4)
            {
                this.sourceState.setNavigation(true, true, true, true);
            }
            else
            {
                this.sourceState.setNavigation(true, false, true, true);
            }
            this.sourceState.setPosition(6);
        }
        else
        {
            this.sourceState.setNavigation(true, false, true, true);
            this.sourceState.setPosition(0);
        }

        return true;
    }

    /**
     * Validates the user's input and, if it is valid, applies the correct
     * settings to the data handler.
     *
     * @return true if the user has entered correct options for the data
     * handler
     * @throws Throwable If the options cannot be applied
     */
    public boolean next() throws Throwable
    {
        if (!applyTextOptions())
        {
            return false;
        }

        this.sourceState.setNavigation(true, true, true, true);
        // The next step depends on the handler chosen: step 3 for the alternate handler, step 2
        // for the standard one.
        this.sourceState.setPosition(alternateHandlerButton.isSelected() ? 3 : 2);

        return true;
    }
}
