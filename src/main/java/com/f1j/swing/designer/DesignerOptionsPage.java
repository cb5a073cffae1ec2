/*
 * Options page that copies two yes/no settings, UTF-8 and big-endian, between the shared
 * DesignerSettings and two choice controls, where selection 1 means true.
 */
package com.f1j.swing.designer;

class DesignerOptionsPage extends OptionsPage
{
    DesignerOptionsPage(OptionsDialog parent)
    {
        super(parent, 215);
    }



    protected void loadValues()
    {
        this.controls.offerChoices(258, 2); // both values offered, whichever is set
        this.controls.offerChoices(261, 2);
        this.controls.setSelection(258, Designer.getSettings().isUtf8() ? 1 : 0);
        this.controls.setSelection(261, Designer.getSettings().isBigEndian() ? 1 : 0);
    }



    protected void saveValues() throws Throwable
    {
        // Any selection above 0 counts as true.
        Designer.getSettings().setUtf8(this.controls.getSelection(258) > 0);
        Designer.getSettings().setBigEndian(this.controls.getSelection(261) > 0);
    }
}
