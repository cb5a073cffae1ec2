package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
    The protect sheet dialog: turns protection of the active sheet on or off, with an optional
    password. An empty password protects without one.
*/
public class ProtectSheetDlg
    extends SheetDialogBase
{
    // No caller names the form or its controls; these ids name the check box and the field.
    private static final int PROTECT_BOX = 1;
    private static final int PASSWORD_FIELD = 2;

    private JCheckBox protectBox;
    private JTextField passwordField;

    public ProtectSheetDlg(JBook book)
    {
        super(book, true, 0);
    }

    protected JComponent getInitialFocus()
    {
        return protectBox;
    }

    protected void initialize()
    {
        super.initialize();
        protectBox = getCheckBox(PROTECT_BOX);
        passwordField = createTextField(PASSWORD_FIELD);
    }

    protected void onPreShow()
    {
        protectBox.setSelected(bookModel.isEnableProtection());
        // The password is never shown back; the field starts empty on each showing.
        passwordField.setText("");
    }

    protected void onApply()
        throws Throwable
    {
        String password = passwordField.getText();
        // An empty field is passed as null, which protects without a password; an empty string is
        // never passed.
        if(password != null && password.length() == 0)
            password = null;
        // Clearing the box turns protection of the active sheet off; the password is passed either
        // way.
        bookModel.setEnableProtection(bookModel.getSheet(), protectBox.isSelected(), password);
    }
}
