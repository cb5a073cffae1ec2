package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;

/**
 * Told of events in a view of a workbook: a range or selection about to be taken, an idle moment,
 * a name about to be given, and the book's changes (each begins and ends) and its closing.
 */
public interface ViewListener {
  boolean acceptRange(BaseFormat text, boolean accept);

  boolean acceptSelection(BaseFormat text, boolean accept);

  void onIdle();

  boolean isValidName(String name, int index);

  /**
   * From View, onEndUpdate also comes alone, as for a new selection, with no onBeginUpdate before
   * it.
   */
  void onBeginUpdate();

  void onEndUpdate();

  void onBookClosed();
}
