package com.f1j.spreadsheet;

/**
 * Told when cells change. It declares nothing the workbook calls yet.
 */
public interface CellUpdateListener {
}
