package com.f1j.swing.spreadsheet;

import com.f1j.paint.Insets2;
import com.f1j.spreadsheet.Hyperlink;
import com.f1j.spreadsheet.RangeRef;
import com.f1j.swing.JBook;
import com.zenvarix.util.F1Exception;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

/**
    The hyperlink dialog: links the first selected range to a target, with a link type (the combo
    index, 0 to 5) and a tool tip. A link already at the active cell is shown for editing; Remove
    deletes it.
*/
public class HyperlinkDlg
    extends SheetDialogBase
{
    // No caller names the form or its controls; these ids name the fields and buttons.
    private static final int TARGET_FIELD = 1;
    private static final int TYPE_COMBO = 2;
    private static final int TIP_FIELD = 3;
    private static final int REMOVE_BUTTON = 4;

    private JTextField targetField;
    private JComboBox typeCombo;
    private JTextField tipField;
    private JButton removeButton;
    private Hyperlink current;

    public HyperlinkDlg(JBook book)
        throws F1Exception
    {
        super(book, true, 0);
        requireUnprotected();
        requireSelection();
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        // Remove closes the dialog without applying. With no link at the active cell, it only
        // closes.
        if(actionevent.getSource() == removeButton)
        {
            try
            {
                if(current != null)
                    bookModel.removeHyperlink(current);
                dispose();
            }
            catch(Throwable throwable)
            {
                showError(throwable);
            }
        } else
        {
            super.actionPerformed(actionevent);
        }
    }

    protected JComponent getInitialFocus()
    {
        return targetField;
    }

    protected void initialize()
    {
        super.initialize();
        targetField = createTextField(TARGET_FIELD);
        typeCombo = getComboBox(TYPE_COMBO);
        tipField = createTextField(TIP_FIELD);
        removeButton = getPanel(REMOVE_BUTTON);
        // One item per link type, so the index is the type passed to addHyperlink.
        for(int type = 0; type <= 5; type++)
            typeCombo.addItem(Integer.toString(type));
    }

    protected void onPreShow()
    {
        // Kept so onApply replaces this link rather than adding a second one over the same cell.
        current = findLinkAtActiveCell();
        targetField.setText(current == null ? "" : current.getLinkString()); // as stored, as onApply stores it
        tipField.setText(current == null ? "" : current.getToolTipString());
        // A negative stored type shows as type 0.
        typeCombo.setSelectedIndex(current == null || current.getType() < 0 ? 0 : current.getType());
        removeButton.setEnabled(current != null);
    }

    /**
     * The first link with an area holding the active cell, or null. A read error also gives null,
     * and the dialog then shows an empty form.
     */
    private Hyperlink findLinkAtActiveCell()
    {
        try
        {
            int row = bookModel.getRow();
            int col = bookModel.getCol();
            Hyperlink[] links = bookModel.getHyperlinks(bookModel.getSheet());
            for(int i = 0; links != null && i < links.length; i++)
                for(int j = 0; j < links[i].getAreaCount(); j++)
                {
                    Insets2 area = links[i].getArea(j);
                    // An area with left 2 and right 4 covers columns 2 and 3.
                    if(row >= area.top && row < area.bottom && col >= area.left && col < area.right) // right and bottom exclusive
                        return links[i];
                }
        }
        catch(F1Exception f1exception) { }
        return null;
    }

    protected void onApply()
        throws Throwable
    {
        String target = targetField.getText();
        if(target == null || target.length() == 0)
            requireValid(targetField);
        String tip = tipField.getText();
        // Only the first selected range is linked; any other selected ranges are ignored.
        RangeRef range = bookModel.getSelection(0);
        bookModel.addHyperlink(bookModel.getSheet(), range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2(),
                target, typeCombo.getSelectedIndex(), (tip == null || tip.length() == 0) ? null : tip);
        if(current != null) // after the new link is taken: a refused one leaves the old link in place
            bookModel.removeHyperlink(current);
    }
}
