/*
 * A text-area view that can be selected, relabelled and removed.
 */
package com.f1j.ui;

public interface CheckableControl extends TextAreaView {
  public boolean isSelected();

  public void remove();

  public void setLabel(String string);

  public void setSelected(boolean bool);
}
