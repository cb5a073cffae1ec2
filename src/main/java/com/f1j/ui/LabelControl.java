/*
 * A text-area view whose label can be set and which can be removed.
 */
package com.f1j.ui;

public interface LabelControl extends TextAreaView {
  public void remove();

  public void setLabel(String string);
}
