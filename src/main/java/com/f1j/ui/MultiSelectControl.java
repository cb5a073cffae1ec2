/*
 * A list control that can select several items at once by index array.
 */
package com.f1j.ui;

public interface MultiSelectControl extends ListControl {
  public int[] getSelectedIndices();

  public void setMultipleSelections(boolean bool);

  public void setSelectedIndices(int[] is);
}
