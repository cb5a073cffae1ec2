/*
 * Edits a two-element boolean array through two check boxes: initialize fetches the boxes,
 * onPreShow copies the array into them, and onApply writes their states back into the same array
 * the caller passed in, which activateBook returns.
 */
package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;

import javax.swing.JCheckBox;

class CheckBoxPairDialog
    extends SheetDialogBase
{
    private JCheckBox  firstCheckBox;
    private JCheckBox  secondCheckBox;
    private boolean[]  flags;

    CheckBoxPairDialog( JBook book, boolean[] flags)
    {
        super( book, true, 496);
        this.flags = flags;
    }
    
    boolean[] activateBook()
    {
        return flags;
    }

    protected void onPreShow()
    {
        firstCheckBox.setSelected( flags[0]);
        secondCheckBox.setSelected( flags[1]);
    }

    protected void initialize()
    {
        super.initialize();

        firstCheckBox  = getCheckBox( 357);
        secondCheckBox = getCheckBox( 358);
    }

    protected void onApply()
        throws Throwable
    {
        flags[0] = firstCheckBox.isSelected();
        flags[1] = secondCheckBox.isSelected();
    }
}
