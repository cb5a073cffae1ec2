package com.f1j.spreadsheet;

import com.zenvarix.util.Obj;

/**
 * Message formats of the workbook that are not kept in the resources. ABOUT_TEXT gives the about
 * box its two lines: the application name (%1), then a line left blank.
 */
public interface BookMessages {
  /**
   * A compile-time constant, so each class that uses it keeps its own copy of the text.
   */
  public static final String ABOUT_TEXT = "%1\n\n";
  /**
   * The book's version string (Book.getVersionString): the application name (%1), then the
   * version numbers that getVersion packs (major.minor.micro.build).
   */
  public static final String VERSION_TEXT = "%1 " + Obj.majorVersion + "." + Obj.minorVersion + "."
      + Obj.microVersion + "." + Obj.build;
}
