package com.f1j.spreadsheet;

/**
 * Holds drawing objects.
 */
public interface ObjectContainer {
}
