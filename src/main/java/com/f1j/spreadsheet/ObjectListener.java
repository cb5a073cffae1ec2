package com.f1j.spreadsheet;

/**
 * Told when drawing objects are added, removed, moved or resized.
 */
public interface ObjectListener {
  /**
   * Each method receives the object concerned.
   */
  void objectAdded(GRObject object);

  void objectRemoved(GRObject object);

  void objectResized(GRObject object);

  void objectMoved(GRObject object);
}
