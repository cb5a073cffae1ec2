package com.f1j.swing.chart;

import com.f1j.swing.tools.ActionToggle;
import com.zenvarix.util.Locale;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;

////////////////////////////////////////////////////////////////////////////////
// class ValueFormatPanel
//
class ValueFormatPanel extends ChartPageBase
{
    ///////////////////////////////////////////////////////////////////////////
    // constructor

    ValueFormatPanel(ChartDialogBase parent)
    {
        super(parent, 119);
    }

    ///////////////////////////////////////////////////////////////////////////
    // public methods

    public JComponent createComponent(LocalizedText2 item)
    {
        // Item 102 becomes the format picker, built with the per-locale formats from
        // buildFormatLocales.
        if (item.id == 102)
            return (formatPicker = dialog.createSelector(65535,
                                                      buildFormatLocales()));
        return super.createComponent(item);
    }

    ///////////////////////////////////////////////////////////////////////////
    // protected methods

    protected void createControls()
    {
        super.createControls();
        // Made through the factory too, for a form whose resources leave the control out.
        controls.getControl(102);
    }

    protected void loadValues() throws Throwable
    {
        formatPicker.load(format);
        formatPicker.setAutoFormat(format.isValueFormatLinkedToDataSource());
    }

    /**
     * The picker's format is applied only when auto-format is off. The link flag is saved either
     * way, so switching to auto leaves the previous format in place.
     */
    protected void saveValues() throws Throwable
    {
        boolean autoFormat = formatPicker.isAutoFormat();
        if (!autoFormat)
            formatPicker.save(format);
        format.setValueFormatLinkedToDataSource(autoFormat);
    }

    ///////////////////////////////////////////////////////////////////////////
    // private methods

    private Object[] buildFormatLocales()
    {
        // Nine entries, one for each index 0 to 8, each fetched with the basic locale info.
        Object[] localeInfos = new Object[9];
        for (int i = 0; i < localeInfos.length; i++)
            localeInfos[i] = chartModel.getLocalizedLabels(i, Locale.s_localeInfoFactory.getBasicLocaleInfo(null, 0, 0));
        return localeInfos;
    }

    ///////////////////////////////////////////////////////////////////////////
    // private members

    private ActionToggle formatPicker;
} // class ValueFormatPanel
