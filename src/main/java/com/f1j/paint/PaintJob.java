package com.f1j.paint;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;

/**
 * A job that puts the pages of a page layout onto a device: a printer or a preview.
 */
public abstract class PaintJob extends Obj {
  protected PageLayout layout;
  protected com.grid.mvc.Adapter adapter;
  protected Group group;
  /** The canvas the pages are drawn on while the job runs. */
  protected Canvas canvas;
  /** The number of pages to put out, and the number the layout has. */
  protected int pageCount;
  protected int totalPages;
  /** The first and last page to put out. */
  protected int firstPage;
  protected int lastPage;
  /**
   * A job always puts out at least one copy; setPageMetrics keeps it so.
   */
  protected int copyCount = 1;

  protected PaintJob(PageLayout layout, com.grid.mvc.Adapter adapter, Group group) {
    this.layout = layout;
    this.adapter = adapter;
    this.group = group;
  }

  /**
   * Takes the page of the device: its width and height and the four unprintable margins, in
   * points, the first and last page to put out (-1 for all), the number of copies, and 1 for
   * landscape. The page size stays the layout's own: the job's page is made from it.
   */
  protected void setPageMetrics(double width, double height, double left, double top,
      double right, double bottom, int first, int last, int copies, int landscape) {
    // A count of 0 or below becomes 1.
    copyCount = copies < 1 ? 1 : copies;
  }

  /** Runs the job; the two options are those of the device's job. */
  public abstract void print2(boolean first, boolean second) throws F1Exception;
}
