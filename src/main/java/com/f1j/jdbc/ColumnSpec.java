package com.f1j.jdbc;

/**
 * Use this class for hold column types for a table being imported.  Just a 
 * storage for information.
 */
class ColumnSpec
{
    /**
     * kind holds the column codes listed in JDBCImpl.populateGrid, and format is later passed to
     * formatOptionsFor.
     */
    int kind;
    short format;

    public ColumnSpec() { }

    public void set(int kind, short format)
    {
        this.kind = kind;
        this.format = format;
    }
}
