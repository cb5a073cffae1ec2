package com.f1j.spreadsheet;

/**
 * Told when cells change.
 */
public interface CellUpdateListener {
}
