package com.f1j.spreadsheet;

/**
 * A class that a workbook model starts by name and calls back with itself.
 */
public interface BookModelCallback {
  /**
   * Started by name, so the model reaches the class here rather than through a constructor.
   */
  void callback(BookModelImpl model);
}
