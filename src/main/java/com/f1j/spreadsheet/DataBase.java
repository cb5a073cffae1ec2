package com.f1j.spreadsheet;

/**
 * A database range that the database functions read records from.
 */
public interface DataBase {
}
