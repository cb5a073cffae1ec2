package com.f1j.data;

/**
 * Marker type of a range whose cell formats a refresh walks.
 */
public interface DataRangeFormatIterator {
}
