/*
 * Adjusts a proposed text-area Rect in place; a true result means the caller adopts it.
 */
package com.f1j.ui;

import com.f1j.paint.Rect;

public interface TextAreaSizer {
  public boolean sizeTextArea(Rect r);
}
