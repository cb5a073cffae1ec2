package com.f1j.jdbc;

/**
 * Where and how a result set is loaded into a sheet: the query text, the first cell, the row
 * that takes the column names (-1 for none) and whether names, formats, widths and the
 * sheet's last row and column follow the data.
 */
public class JDBCQueryObj
{
    /**
     * Stays null until setQueryStr, and no value here is checked.
     */
    private String queryStr;
    /**
     * Both default to 0.
     */
    private int startRow;
    private int startCol;
    /**
     * -1 by default, so no row of column names unless one is set.
     */
    private int colNamesInRow = -1;
    /**
     * All four automatic options default to true, and each setter only stores its flag.
     */
    private boolean autoColNames = true;
    private boolean autoColFormats = true;
    private boolean autoColWidths = true;
    private boolean autoMaxRC = true;

    public String getQueryStr()
    {
        return queryStr;
    }

    public void setQueryStr(String queryStr)
    {
        this.queryStr = queryStr;
    }

    public int getStartRow()
    {
        return startRow;
    }

    public void setStartRow(int startRow)
    {
        this.startRow = startRow;
    }

    public int getStartCol()
    {
        return startCol;
    }

    public void setStartCol(int startCol)
    {
        this.startCol = startCol;
    }

    public int getColNamesInRow()
    {
        return colNamesInRow;
    }

    public void setColNamesInRow(int colNamesInRow)
    {
        this.colNamesInRow = colNamesInRow;
    }

    public boolean isAutoColNames()
    {
        return autoColNames;
    }

    public void setAutoColNames(boolean autoColNames)
    {
        this.autoColNames = autoColNames;
    }

    public boolean isAutoColFormats()
    {
        return autoColFormats;
    }

    public void setAutoColFormats(boolean autoColFormats)
    {
        this.autoColFormats = autoColFormats;
    }

    public boolean isAutoColWidths()
    {
        return autoColWidths;
    }

    public void setAutoColWidths(boolean autoColWidths)
    {
        this.autoColWidths = autoColWidths;
    }

    public boolean isAutoMaxRC()
    {
        return autoMaxRC;
    }

    public void setAutoMaxRC(boolean autoMaxRC)
    {
        this.autoMaxRC = autoMaxRC;
    }
}
