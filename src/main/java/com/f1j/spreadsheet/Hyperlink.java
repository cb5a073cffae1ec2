package com.f1j.spreadsheet;

import com.f1j.paint.Insets2;

/**
 * A hyperlink on cells of a sheet: its target, kind, tooltip and the areas it covers (left and
 * right columns, top and bottom rows, right and bottom exclusive).
 */
public interface Hyperlink {
  /** The target as stored. */
  String getLinkString();

  /** The target resolved against the book's hyperlink base. */
  String getAddress();

  String getToolTipString();

  /** 0 internal, 1 and 2 URL, 3 and 4 file, 5 UNC path, -1 invalid. */
  int getType();

  SheetImpl getSheet();

  int getAreaCount();

  /**
   * index runs from 0 to getAreaCount() - 1.
   */
  Insets2 getArea(int index);
}
