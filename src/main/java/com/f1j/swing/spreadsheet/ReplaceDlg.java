package com.f1j.swing.spreadsheet;

import com.f1j.spreadsheet.FindReplaceInfo;
import com.f1j.swing.JBook;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
    The Replace dialog: the Find dialog on its full form (513, the base form of both), with the
    replacement text and a Replace All button. Replace changes the cell found last and moves on to
    the next match.
*/
public class ReplaceDlg
    extends FindDlg
{
    private JTextField replaceField;
    private JButton replaceAllButton;

    public ReplaceDlg(JBook book)
    {
        // Form 513 holds the replace field (400) and the Replace All control (411) as well as the
        // Find controls.
        super(book, 513);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        if(actionevent.getSource() == replaceAllButton)
            onReplaceAll();
        else
            super.actionPerformed(actionevent);
    }

    protected void initialize()
    {
        super.initialize();
        replaceField = createTextField(400);
        replaceAllButton = getPanel(411);
    }

    /**
        Replaces the match found last, or finds one first, then looks for the next.
    */
    void onReplace()
    {
        try
        {
            // With no match found yet, a search runs first. If it finds none, message 448 is shown
            // and nothing is recorded for undo.
            if(foundInfo == null && !findNextMatch())
            {
                showMessage(getString(448));
                return;
            }
            // The undo record is added before the change, so undo can take the replacement back.
            bookModel.getSSController().addUndoAction(createView(37748745)); // the sheet, as a paste records it
            bookModel.replace(searchField.getText(), replaceField.getText(), searchFlags(), foundInfo);
            // After replacing, the next match is found and selected. With none left, foundInfo is
            // cleared, so the next Replace searches afresh.
            if(findNextMatch())
                selectFoundCell();
            else
                foundInfo = null;
        }
        catch(Throwable throwable)
        {
            showError(throwable);
        }
    }

    void onReplaceAll()
    {
        try
        {
            if(foundInfo == null && !findNextMatch())
            {
                showMessage(getString(448));
                return;
            }
            bookModel.getSSController().addUndoAction(createView(37748745)); // the sheet, as a paste records it
            // kReplaceAll is added to the current search flags, so every match is replaced in one
            // call under one undo record.
            bookModel.replace(searchField.getText(), replaceField.getText(), searchFlags() | FindReplaceInfo.kReplaceAll, foundInfo);
            // Cleared so that a following Replace starts a new search.
            foundInfo = null;
        }
        catch(Throwable throwable)
        {
            showError(throwable);
        }
    }
}
