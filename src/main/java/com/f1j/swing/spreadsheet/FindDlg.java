/*
 * Searches the book with findNext, using flags built from the controls, and moves the active cell
 * to each match. Search settings are kept in static fields shared by every FindDlg: initialize
 * restores them, and saveSettings stores them when the dialog is closed or replaced by ReplaceDlg.
 * Enter runs Find Next instead of closing the dialog.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.FindReplaceInfo;
import com.f1j.swing.JBook;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
    FindDlg

*/
public class FindDlg
    extends SheetDialogBase
{

    JTextField searchField;
    private JComboBox lookInCombo;
    private JComboBox searchOrderCombo;
    private JCheckBox matchCaseBox;
    private JCheckBox wholeCellBox;
    private JCheckBox formulaBox;
    private JButton findNextButton;
    private JButton closeButton;
    protected JButton replaceButton;
    /**
     * Written only by saveSettings and read by initialize. lastSearchOrder starts at 1, so the
     * first search omits the 8 flag.
     */
    private static String lastSearch = "";
    private static int lastLookIn;
    private static int lastSearchOrder = 1;
    private static boolean lastMatchCase;
    private static boolean lastWholeCell;
    private static boolean lastFormula;
    /**
     * Set by findNextMatch and read by selectFoundCell. It is null after a failed search.
     */
    FindReplaceInfo foundInfo;
    Group group;

    public FindDlg(JBook book)
    {
        this(book, 511);
    }

    public FindDlg(JBook book, int i)
    {
        super(book, false, i, 513);
        group = book.getBook().getGroup();
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        // Events from other sources are ignored and are not passed to the base class.
        Object obj = actionevent.getSource();
        if(obj == findNextButton)
            onFind();
        else
        if(obj == closeButton)
            closeDialog();
        else
        if(obj == replaceButton)
            onReplace();
    }

    void closeDialog()
    {
        // Settings are saved before dispose so the next FindDlg restores them.
        saveSettings();
        dispose();
    }

    boolean findNextMatch()
        throws F1Exception
    {
        foundInfo = bookModel.findNext(searchField.getText(), searchFlags());
        if(foundInfo == null)
            return false;
        return true;
    }

    void onFind()
    {
        try
        {
            // When nothing matches, a message is shown and the active cell stays where it was.
            if(findNextMatch())
                selectFoundCell();
            else
            {
                String s = getString(448);
                showMessage(s);
            }
        }
        catch(Throwable throwable)
        {
            showError(throwable);
        }
    }

/**
    Determines the bit flags to pass to the Find routine
    based on the settings of the contorls.
*/
    int searchFlags()
    {
        // Look-in index 1 adds 4, search-order index 0 adds 8, match case adds 1, whole cell adds
        // 0x20 and formula adds 2. For example, match case and formula with both combos elsewhere
        // gives 3.
        int i = 0;
        if(lookInCombo.getSelectedIndex() == 1)
            i |= 4;
        if(searchOrderCombo.getSelectedIndex() == 0)
            i |= 8;
        if(matchCaseBox.isSelected())
            i |= 1;
        if(wholeCellBox.isSelected())
            i |= 0x20;
        if(formulaBox.isSelected())
            i |= 2;
        return i;
    }

    protected JComponent getInitialFocus()
    {
        return searchField;
    }

    protected void onPreShow()
    {
        // Replace is disabled while protection is on.
        replaceButton.setEnabled(!bookModel.isEnableProtection());
    }

    protected void initialize()
    {
        super.initialize();
        searchField = createTextField(399);
        lookInCombo = getComboBox(402);
        searchOrderCombo = getComboBox(404);
        matchCaseBox = getCheckBox(406);
        wholeCellBox = getCheckBox(408);
        formulaBox = getCheckBox(407);
        findNextButton = getPanel(409);
        closeButton = getPanel(241);
        replaceButton = getPanel(410);
        factory.setComboIndex(402, 515, 2);
        factory.setComboIndex(404, 516, 2);
        // Restores the values saved by the previous dialog.
        searchField.setText(lastSearch);
        matchCaseBox.setSelected(lastMatchCase);
        wholeCellBox.setSelected(lastWholeCell);
        formulaBox.setSelected(lastFormula);
        lookInCombo.setSelectedIndex(lastLookIn);
        searchOrderCombo.setSelectedIndex(lastSearchOrder);
        // Enter triggers Find Next.
        getRootPane().setDefaultButton(findNextButton);
        // Shown only for CJK code-page locales. A hidden box that was restored as checked still
        // adds the 0x20 flag.
        wholeCellBox.setVisible(Locale.usesCJKCodePage(group.getUILocale()) || Locale.usesCJKCodePage(group.getFormatLocale()));
    }

    public void keyPressed(KeyEvent keyevent)
    {
        // Key code 27 is VK_ESCAPE. Other keys are ignored.
        if(keyevent.getKeyCode() == 27)
            cancel();
    }

/**
    Override of SheetDialogBase.confirm

    This method is typically called if the user hits the enter key
    while in the Find what: field.
*/
    protected void confirm()
    {
        // Runs another find, so the dialog stays open for repeated searches.
        onFind();
    }

    void onReplace()
    {
        // Settings are saved before ReplaceDlg is created, so the stored values are already
        // current.
        saveSettings();
        (new ReplaceDlg(book)).setVisible(true);
        dispose();
    }

/**
    Saves the current settings of all the controls in the dialog
    in static variables.
    So that they will be initialized the next time the dialog box
    is raised.
*/
    private void saveSettings()
    {
        lastSearch = searchField.getText();
        lastLookIn = lookInCombo.getSelectedIndex();
        lastSearchOrder = searchOrderCombo.getSelectedIndex();
        lastMatchCase = matchCaseBox.isSelected();
        lastWholeCell = wholeCellBox.isSelected();
        lastFormula = formulaBox.isSelected();
    }

    void selectFoundCell()
    {
        try
        {
            // An F1Exception while moving the active cell is swallowed.
            int row = foundInfo.getRow();
            int col = foundInfo.getCol();
            bookModel.setActiveCell(row, col);
            bookModel.showActiveCell();
        }
        catch(F1Exception f1exception) { }
    }
}
