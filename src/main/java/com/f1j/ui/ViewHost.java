/*
 * A text-area view that exposes its grid Adapter and View.
 */
package com.f1j.ui;

import com.grid.mvc.Adapter;
import com.grid.mvc.View;

public interface ViewHost extends TextAreaView {
  public Adapter getAdapter();

  public View getView();
}
