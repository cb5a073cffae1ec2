package com.f1j.spreadsheet;

/**
 * Read-only view of what a sheet shows or prints around its cells: gridlines, row headings and
 * column headings.
 */
interface SettingsView
{
    boolean isGridShown();
    
    boolean isRowHeadingsShown();
    
    boolean isColHeadingsShown();
}
