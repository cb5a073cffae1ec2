package com.f1j.spreadsheet;

/**
 * Message formats of the workbook that are not kept in the resources. ABOUT_TEXT gives the about
 * box its two lines: the application name (%1), then a line left blank.
 */
public interface BookMessages {
  public static final String ABOUT_TEXT = "%1\n\n";
}
