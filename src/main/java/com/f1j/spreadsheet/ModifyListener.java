package com.f1j.spreadsheet;

/**
 * Told when a selection changes.
 */
public interface ModifyListener {
  /**
   * Called after the selection changes, with kind and detail of the change.
   */
  void modified(int kind, int detail);
}
