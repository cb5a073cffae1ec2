package com.f1j.spreadsheet;

/**
 * The controller of a workbook view.
 */
public class Controller extends com.grid.mvc.Controller2 {

  public Controller(View view) {
    super(view);
  }
}
