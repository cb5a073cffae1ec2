package com.zenvarix.util;

/**
 * Marks the objects that read records from a resource entry.
 */
public interface RecordReader {
}
