package com.f1j.swing.spreadsheet;

import com.f1j.data.query.DatabaseQueryParamImpl;

/**
 * Column import specification.
 */
class ColumnSpec extends DatabaseQueryParamImpl {

    /**
     * Constructor.
     * @param position Source column position indicator.
     * @param label    Label of column.
     */
    public ColumnSpec(int position, String label) {
        // Defaults to type 1 with an empty format string.
        this(position, label, 1, "");
    }
    
    /**
     * Constructor.
     * @param position Source column position indicator.
     * @param label    Label of column.
     * @param type     Type of column data.
     * @param format   Format string used for new column data cells.
     */
    public ColumnSpec(int position, String label, int type, String format) {
        super(position, type, 1, format, label);
    }

    /**
     * Assigns the format code of the column: the inherited type code, separate from the format
     * string passed to the constructor.
     */
    public void setFormat(int format) {
    	this.type = format;
    }

    /**
     * Sets the text the column holds: the inherited value, which the query parameters read.
     */
    public void setLabel(String label) {
    	this.value = label;
    }
}
