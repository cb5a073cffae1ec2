/*
 * Lists, defines and deletes the book's defined names. parameterMode switches the dialog to
 * parameters: it filters the list, changes the title and label, and shows the scope box and type
 * combo. Selecting a name loads its definition into the fields, and onApply defines the name and
 * reloads the list. Every change to a name records a whole-book undo step first.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.DefinedName;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.spreadsheet.RefFormatter;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.RulerScrollPane;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;

/**
    DefinedNameDlg<p>

    The Define Name dialog box for specifying defined names.

*/
public class DefinedNameDlg
    extends SheetDialogBase
{

// Properties
    private ListPane nameList;
    /**
     * Its text is the definition passed to setDefinedNameLocal.
     */
    private RulerScrollPane refersToField;
    private JTextField nameField;
    private JButton okButton;
    private JButton deleteButton;
    private JCheckBox scopeCheckBox;
    private JLabel sheetLabel;
    private JLabel descriptionLabel;
    private JComboBox sheetCombo;
    /**
     * Read by initialize, so it must be set before that runs for the title and visible controls to
     * match.
     */
    protected boolean parameterMode = false;

    public DefinedNameDlg(JBook book)
    {
        super(book, true, 500);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        try {
            Object obj = actionevent.getSource();
            // OK calls onApply directly and returns without passing the event to the base class,
            // and onApply then reloads the list.
            if(obj == okButton)
            {
                onApply();
                return;
            }
            if(obj == deleteButton)
            {
                deleteSelectedName();
                return;
            }
            if(obj == scopeCheckBox)
            {
                // The change goes to the model at once rather than at apply. A checked box makes
                // the name not visible.
                String s = nameList.getSelectedItem();
                if(s != null)
                    ((BookImpl)bookModel.getBook()).getDefinedNameObject(s).setVisible(!scopeCheckBox.isSelected());
            } else
            {
                super.actionPerformed(actionevent);
            }
        } catch (Throwable throwable) {
            // Any failure in these handlers is reported through showError.
            showError(throwable);
        }
    }

    protected void deleteSelectedName()
        throws F1Exception
    {
        String s1 = nameList.getSelectedItem();
        // With nothing selected, a message is shown instead of deleting.
        if(s1 != null)
        {
            bookModel.getSSController().addUndoAction(createView(536870912)); // names are the whole book's
            bookModel.deleteDefinedName(s1);
            nameField.setText("");
            refersToField.setText("");
            nameList.removeItem(s1);
            // Disabled until another name is selected.
            deleteButton.setEnabled(false);
        } else
        {
            String str = getString(447);
            showMessage(str);
        }
    }

/**
    Fill the list with defined names.
    In parameter mode only parameters are included in the list,
    otherwise parameters are excluded from the list.
*/
    private void loadNames()
    {
        try
        {
            int count = bookModel.getDefinedNameCount();
            Vector vector = new Vector(count);
            // Names are numbered from 1. A name is listed only if it is shown in the dialog and
            // its parameter status matches parameterMode, so with the mode off a parameter is
            // skipped.
            for (int i = 1; i <= count; i++)
            {
                if (bookModel.isShowDefinedNameInDlg(i))
                {
                    if ((parameterMode && bookModel.isParameter(i)) || (!parameterMode && !bookModel.isParameter(i)))
                    {
                        vector.addElement(bookModel.getDefinedName(i));
                    }
                }
            }
            // Replaces the whole list. An F1Exception leaves the earlier contents in place.
            nameList.setItems(vector);
        }
        catch (F1Exception f1exception) { }
    }

    protected JComponent getInitialFocus()
    {
        return nameField;
    }

/**
    Fill in the default Refers to: as the current selection.
*/
    protected void onPreShow()
    {
        try
        {
            // In parameter mode the definition field is not prefilled.
            if (!parameterMode)
            {
                // The locale's list separator joins the selection's areas, so two ranges come out
                // as the two references with that character between them.
                char c = bookModel.getBook().getGroup().getBasicLocaleInfo().m_ctListSeparator.ch;
                StringBuffer stringbuffer = new StringBuffer();
                int nSelections = bookModel.getSelectionCount();
                for (int i = 0; i < nSelections; i++)
                {
                    RangeRef range = bookModel.getSelection(i);
                    BaseFormat baseformat = new BaseFormat();
                    if (i > 0)
                    {
                        stringbuffer.append(c);
                    }
                    RefFormatter.appendArea(bookModel.getSSView().getSheet(), range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(), true, true, true, true, false, baseformat);
                    stringbuffer.append(baseformat.toString());
                }
                refersToField.setText(stringbuffer.toString());
            }
            loadNames();
            // Both buttons stay disabled until text is typed or a name is selected.
            okButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
        catch (F1Exception f1exception) { }
    }

    protected void initialize()
    {
        super.initialize();
        nameField = createTextField(364);
        nameList = getSection(365);
        nameList.configureSorting(true, true, getGroup4());
        // Mode 0 is ListSelectionModel.SINGLE_SELECTION, so getSelectedItem names at most one
        // entry.
        nameList.getList().setSelectionMode(0);
        refersToField = createTextArea(368);
        okButton = getPanel(319);
        deleteButton = getPanel(226);
        scopeCheckBox = getCheckBox(693);
        sheetLabel = createLabel(186);
        descriptionLabel = createLabel(367);
        sheetCombo = getComboBox(221);
        // Parameter mode relabels the dialog and retitles it. Otherwise the scope box, sheet label
        // and combo are disabled and hidden.
        if (parameterMode)
        {
            descriptionLabel.setText(getString(736));
            setTitle(getString(735));
            // The list of parameter types is hidden: its five choices (types 1 to 5) are offered
            // by index, and the first, text, is chosen.
            sheetCombo.setSelectedIndex(4);
            sheetCombo.setSelectedIndex(0);
        }
        else
        {
            scopeCheckBox.setEnabled(false);
            scopeCheckBox.setVisible(false);
            sheetLabel.setEnabled(false);
            sheetLabel.setVisible(false);
            sheetCombo.setEnabled(false);
            sheetCombo.setVisible(false);
        }
    }

    public void keyPressed(KeyEvent keyevent)
    {
        int code = keyevent.getKeyCode();
        // Key code 10 is VK_ENTER. In a text area it confirms the dialog instead of going to the
        // base handler.
        if(code == 10 && (keyevent.getSource() instanceof JTextArea))
        {
            confirm();
            return;
        }
        // Delete (127) removes the selected name unless a text field or text area has the key,
        // where it edits text instead.
        if(code == 127 && !(keyevent.getSource() instanceof JTextArea) && !(keyevent.getSource() instanceof JTextField))
            try {
                deleteSelectedName();
                return;
            } catch (Throwable throwable) {
                showError(throwable);
                return;
            }
        // Keys not handled above go to the base class.
        super.keyPressed(keyevent);
    }

    protected void onApply()
        throws Throwable
    {
        String s = nameField.getText();
        String s1 = refersToField.getText();
        // An empty name or definition returns quietly, with no undo step and no change.
        if(s.length() == 0 || s1.length() == 0)
            return;
        bookModel.getSSController().addUndoAction(createView(536870912)); // names are the whole book's
        // The scope box is passed inverted as the visibility argument, the same mapping the
        // checkbox handler uses.
        if (parameterMode)
        {
                // The combo lists the parameter types from type 1, so combo index 0 means type 1.
                bookModel.setDefinedNameLocal(s, s1, true, !scopeCheckBox.isSelected(), (short)(sheetCombo.getSelectedIndex() + 1));
        }
        else
        {
            try {
                bookModel.setDefinedNameLocal(s, s1);
            } catch (F1Exception f1exception) {
                // Error 73 is rethrown as error 77, and any other error propagates unchanged.
                if(f1exception.getError() == 73)
                    throw new F1Exception((short)77);
                throw f1exception;
            }
        }
        // Reloads the list so a new name appears in it.
        loadNames();
    }

    protected void onTextChanged()
    {
        // Mirrors onApply's guard: OK is enabled only when both fields have text.
        okButton.setEnabled(nameField.getText().length() > 0 && refersToField.getText().length() > 0);
    }

    public void valueChanged(ListSelectionEvent listselectionevent)
    {
        try {
            String s = nameList.getSelectedItem();
            // A deselection leaves the fields as they are.
            if(s == null)
                return;
            String s1 = bookModel.getDefinedNameLocal(s);
            refersToField.setText(s1);
            nameField.setText(s);
            DefinedName property = ((BookImpl)bookModel.getBook()).getDefinedNameObject(s);
            // Delete is enabled only for an existing name that is not built in.
            deleteButton.setEnabled(property != null && !property.isBuiltIn());
            if (!parameterMode)
            {
                return;
            }
            // Types start at 1 and the combo at 0, so type 1 selects index 0.
            sheetCombo.setSelectedIndex(property.getValueType() - 1);
            // The box is checked when the name is not visible.
            scopeCheckBox.setSelected(!property.isVisible());
        } catch (F1Exception f1exception) { }
    }
}
