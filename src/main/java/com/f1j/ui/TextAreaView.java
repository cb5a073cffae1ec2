/*
 * Base contract for embedded text-area views: lifecycle, bounds plain or with a clip, preferred
 * size, focus, visibility and an attached view-data object. TextControl, ListControl and the other
 * control interfaces build on it.
 */
package com.f1j.ui;

import com.f1j.paint.Rect;

import java.awt.Dimension;

public interface TextAreaView {
  public void destroy();

  public void getBounds(Rect r);

  public Dimension getPreferredSize();

  public Object getViewData();

  public boolean isFocus();

  public boolean isShowing();

  public void requestFocus();

  public void setBounds(int i, int i_0_, int i_1_, int i_2_);

  public void setBoundsWithClip(int i, int i_3_, int i_4_, int i_5_, int i_6_, int i_7_, int i_8_, int i_9_);

  public void setViewData(Object object);

  public void setVisible(boolean bool);
}
