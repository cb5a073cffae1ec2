package com.f1j.swing.spreadsheet;

import com.f1j.swing.JBook;

/**
    The report parameters dialog: the defined names dialog in parameter mode, which lists, adds and
    deletes only the names that are report parameters.
*/
public class ReportParamsDlg
    extends DefinedNameDlg
{
    public ReportParamsDlg(JBook book)
    {
        super(book);
        // Set only after super(book) returns, so the base constructor runs in ordinary mode.
        parameterMode = true;
    }
}
