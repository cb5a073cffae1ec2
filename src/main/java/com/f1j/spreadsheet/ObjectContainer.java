package com.f1j.spreadsheet;

/**
 * Holds drawing objects. It declares nothing the workbook calls yet.
 */
public interface ObjectContainer {
}
