package com.f1j.spreadsheet;

/**
 * Updates a range of cells.
 */
public interface RangeUpdater {
}
