package com.f1j.swing.spreadsheet;

/**
 * Importing specification used in text wizard.
 */
class TextImportSpec extends TextImportOptions {
    
    /**
     * Data source format.
     */
    public int      formatType;
    /** First source row include names to column headers. */
    public boolean  hasHeader;
    /** Specifications of each imported columns. */
    public ColumnSpec[] columns;
    /** Path of imported file. */
    public String   sourcePath;
    /** Name of imported file. */
    public String   sourceName;

}
