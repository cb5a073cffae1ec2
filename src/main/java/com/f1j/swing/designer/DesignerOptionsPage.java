package com.f1j.swing.designer;

/**
 * Options page for the UTF-8 and big-endian settings.
 */
class DesignerOptionsPage extends OptionsPage
{
    DesignerOptionsPage(OptionsDialog parent)
    {
        super(parent, 215);
    }



    protected void loadFromSettings()
    {
        // Option values are 1 for true and 0 for false; any value above 0 counts as true.
        this.controls.setOptionValue(258, Designer.getSettings().isUtf8() ? 1 : 0);
        this.controls.setOptionValue(261, Designer.getSettings().isBigEndian() ? 1 : 0);
    }



    protected void applySettings() throws Throwable
    {
        Designer.getSettings().setUtf8(this.controls.getOptionValue(258) > 0);
        Designer.getSettings().setBigEndian(this.controls.getOptionValue(261) > 0);
    }
}
