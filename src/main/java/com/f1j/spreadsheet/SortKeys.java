package com.f1j.spreadsheet;

/**
 * The keys of a sort: for each key its column (or row) offset and whether case is ignored, with
 * the options that go with them and the sheet they were taken for.
 */
public class SortKeys {
  int[] keys;
  int[] ignoreCase;
  boolean hasTitle;
  boolean byName;
  boolean leftToRight;
  SheetImpl sheet;

  /**
   * The arrays are kept as passed, not copied; ignoreCase goes with keys entry for entry.
   */
  void set(int[] keys, int[] ignoreCase, boolean hasTitle, boolean byName, boolean leftToRight,
      SheetImpl sheet) {
    this.keys = keys;
    this.ignoreCase = ignoreCase;
    this.hasTitle = hasTitle;
    this.byName = byName;
    this.leftToRight = leftToRight;
    this.sheet = sheet;
  }
}
