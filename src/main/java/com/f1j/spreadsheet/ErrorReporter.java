package com.f1j.spreadsheet;

/**
 * Shows an error met while an entry is taken.
 */
public interface ErrorReporter {
  /**
   * Called with the text of the error to show.
   */
  void showError(String message);
}
