package com.f1j.spreadsheet;

/**
 * An operation applied to each cell of a range.
 */
public interface RangeOperation {
}
