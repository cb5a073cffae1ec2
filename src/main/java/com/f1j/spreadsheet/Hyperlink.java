package com.f1j.spreadsheet;

/**
 * A hyperlink on a range of cells.
 */
public interface Hyperlink {
}
