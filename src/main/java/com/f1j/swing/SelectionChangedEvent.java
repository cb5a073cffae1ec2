package com.f1j.swing;

import java.util.EventObject;

/**
 * The selection or the active cell of a JBook, its source, has changed.
 */
public class SelectionChangedEvent extends EventObject {
  public static final long serialVersionUID = 1L;

  /**
   * The source is the JBook whose selection changed.
   */
  public SelectionChangedEvent(JBook source) {
    super(source);
  }
}
