package com.f1j.spreadsheet;

/**
 * TODO
 */
public class ConditionalFormatGroup {
}
