package com.f1j.swing.chart.wizard;

import com.f1j.swing.tools.RulerScrollPane;
import com.zenvarix.util.F1Exception;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * Dialog that reads a name and a selection and adds them as a new item to the wizard's chart
 * model.
 */
class TextEntryDialog extends WizardDialogBase
{
    private WizardSeriesPage wizard;
    private JTextField nameField;
    private RulerScrollPane valueSelector;



    public TextEntryDialog(WizardSeriesPage wizard) throws F1Exception
    {
        // Assumes the wizard is a WizardPage; 134 is the title resource id.
        super(((WizardPage)wizard).chart, true, 134);
        this.wizard = wizard;
    }



    protected JComponent getInitialFocus()
    {
        return nameField;
    }



    protected void initialize()
    {
        super.initialize();

        nameField = createTextField(203);
        valueSelector = createTextArea(219);
    }



    /**
     * Reloads the list with the newly added item, the last one, selected, then updates the
     * buttons; any failure is shown as an error on the name field.
     */
    protected void onApply() throws Throwable
    {
        try
        {
            ((WizardPage)wizard).chartModel.setDataRange(nameField.getText(), valueSelector.getText());
            wizard.loadItems(((WizardPage)wizard).chartModel.getCount() - 1);
            wizard.updateButtons();
        }
        catch (Throwable t)
        {
            handleError(createValidationError(nameField, 135));
        }
    }
}
