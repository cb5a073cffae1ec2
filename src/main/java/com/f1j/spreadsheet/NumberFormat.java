package com.f1j.spreadsheet;

/**
 * A place in the walk over a book's number formats (BookModelImpl.getFirstNumberFormat and
 * getNextNumberFormat): the index of the format reached and its format string.
 */
public class NumberFormat {
  /** Starts before the first format, since each step advances the index before reading. */
  int formatIndex = -1;
  String numberFormat;
  /**
   * Fixed when the walk starts.
   */
  final View view;

  NumberFormat(View view) {
    this.view = view;
  }
}
