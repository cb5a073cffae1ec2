package com.f1j.swing.spreadsheet;

import com.f1j.paint.FontSpec;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ActionSpinner;
import com.zenvarix.util.LocalizedText2;

import javax.swing.JComponent;

/**
    DefFontDlg<p>

    A dialog box for specifying the default font properties.
*/
public class DefFontDlg
    extends SheetDialogBase
{
    private ActionSpinner fontChooser;

    public DefFontDlg(JBook book)
    {
        super(book, true, 499);
    }

    /*
    ** Creates an editor for the given control.
    */
    public JComponent createComponent(LocalizedText2 text)
    {
        switch (text.id)
        {
            // Control 66 gets the font chooser, kept in a field for onPreShow and onApply. This
            // must run before onPreShow. Other controls go to the base class.
            case 66:
                return fontChooser = createHeader(65532);

            default:
                return super.createComponent(text);
        }
    }

    protected void initialize()
    {
        super.initialize();
        // Made through the factory too, for a form whose resources leave the control out.
        if (fontChooser == null && factory != null)
            factory.getControl(66);
    }

    /*
    ** Initializes the values on the dialog.
    */
    protected void onPreShow()
    {
        FontSpec spec = new FontSpec();
        spec.setName(bookModel.getDefaultFontName());
        // The default size is narrowed to short for FontSpec.
        spec.setSize((short)bookModel.getDefaultFontSize());
        fontChooser.setFormatAndHideClear(spec);
    }

    /*
    ** Applies values from the dialog.
    */
    protected void onApply()
            throws Throwable
    {
        FontSpec spec = fontChooser.getFormat();
        bookModel.getSSController().addUndoAction(createView(536870912)); // the book's fonts, as names are recorded
        // Only the name and size of the chosen format are applied.
        bookModel.setDefaultFont(spec.getName(), spec.getSize());
    }
}
