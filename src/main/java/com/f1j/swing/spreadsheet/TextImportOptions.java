package com.f1j.swing.spreadsheet;

import com.f1j.data.handler.DelimitedText;
import com.f1j.data.handler.Handler;
import com.f1j.data.handler.PositionalText;

/**
 * Import options for text data handlers.
 */
class TextImportOptions {

    /** Handler text code page. */
    public short    codePage;
    /** Text qualifier character. */
    public char     textQualifier;
    /** Text delimiters. */
    public String   delimiters;
    /** Start row of imported text. */
    public int      startRow;
    /** Consecutive delimiters should be treated as one delimiter 
        if <code>true</code>. */
    public boolean  treatConsecutiveDelimitersAsOne;
    /** Start data column positions for each column when text are in
        positional format. */
    public int[]    dataPositions;

    /**
     * Sets all values of this instance to the specified
     * <code>Handler</code> object.
     * @param handler Handler with imported data.
     */
    public void applyTo(Handler handler) {
        // The code page is set for every handler; the remaining fields apply only to the two text
        // handler types, and any other handler gets just the code page.
        handler.setCodePage(codePage);
        if (handler instanceof DelimitedText) {
            DelimitedText delimtext = ((DelimitedText)handler);
            delimtext.setTreatConsecutiveDelimitersAsOne(
                treatConsecutiveDelimitersAsOne);
            delimtext.setDelimiters(delimiters);
            delimtext.setTextQualifier(textQualifier);
            delimtext.setStartRow(startRow);
        } else if (handler instanceof PositionalText) {
            PositionalText postext = ((PositionalText)handler);
            // A null position array leaves the handler's existing positions untouched rather than
            // clearing them.
            if (dataPositions != null) {
                postext.setDataPositions(dataPositions);
            }
            postext.setStartRow(startRow);
        }
    }

    /**
     * Reads options values from specified <code>Handler</code> object
     * into this instance.
     * @param handler Handler with imported data.
     */
    public void readFrom(Handler handler) {
        // Only the fields matching the handler type are read; fields for the other type keep their
        // previous values.
        codePage = (short)handler.getCodePage();
        if (handler instanceof DelimitedText) {
            DelimitedText delimtext = (DelimitedText)handler;
            treatConsecutiveDelimitersAsOne = 
                delimtext.isTreatConsecutiveDelimitersAsOne();
            delimiters = delimtext.getDelimiters();
            textQualifier = delimtext.getTextQualifier();
            startRow = delimtext.getStartRow();
        } else if (handler instanceof PositionalText) {
            PositionalText postext = ((PositionalText)handler);
            dataPositions = postext.getDataPositions();
            startRow = postext.getStartRow();
        }
    }
}
