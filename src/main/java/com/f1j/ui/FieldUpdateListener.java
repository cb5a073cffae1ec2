/*
 * Callback for TextControl update notices, with a focus lookup and a lock pair.
 */
package com.f1j.ui;

public interface FieldUpdateListener {
  public TextControl findFocus();

  public void acquireLock();

  public void releaseLock();

  public void update(TextControl textcontrol, int i, int i_10_, int i_11_);
}
