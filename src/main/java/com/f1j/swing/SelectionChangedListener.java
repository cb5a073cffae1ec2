package com.f1j.swing;

import java.util.EventListener;

/**
 * Told when the selection or the active cell of a JBook changes.
 */
public interface SelectionChangedListener extends EventListener {
  /**
   * Called once per change; the event's source is the book.
   */
  void selectionChanged(SelectionChangedEvent event);
}
