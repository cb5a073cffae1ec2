package com.f1j.spreadsheet;

/**
 * The selection handed to the painter's axes when the shown selection changes.
 */
class SelectionInfo {
}
