/*
 * A text-area view reporting one int value, with four ints set through setValues.
 */
package com.f1j.ui;

public interface RangeControl extends TextAreaView {
  public int getValue();

  public void setValues(int i, int i_53_, int i_54_, int i_55_);
}
