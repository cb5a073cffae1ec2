package com.zenvarix.util;

/**
 * Marks the objects that give the weights text is sorted and compared by.
 */
public interface SortKeyComparable {
}
