package com.f1j.spreadsheet;

import com.f1j.paint.Palette;
import com.grid.mvc.Adapter;

/**
 * The view of a workbook: the active sheet, its selection and its painters.
 */
public class View extends com.grid.mvc.View {

  public View(Book book, Adapter adapter) {
    super(book, adapter);
  }

  public Palette getPalette() {
    return null;
  }
}
