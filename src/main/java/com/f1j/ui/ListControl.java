/*
 * A text-area view holding string items, with selection and removal by index.
 */
package com.f1j.ui;

public interface ListControl extends TextAreaView {
  public void addItem(String string);

  public int getSelectedIndex();

  public void remove();

  public void removeAllItems();

  public void select(int i);
}
