/*
 * Prints a three-series column chart over A1:C4 on its own through printObject into an ImageJob,
 * which renders the pages its Printable produces, then checks for exactly one page and counts the
 * pixels that are exactly 0x993366, needing more than 500 of them.
 */
package com.f1j.awt;

import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.ChartPartsTest;
import com.f1j.spreadsheet.GRChart;
import com.f1j.swing.JBook;
import com.zenvarix.util.TrialState;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.Test;

/** A chart on a sheet printed on its own (JBook.printObject, ChartPainter) through a job. */
public class ChartPrintTest {
  static { TrialState.trial = false; }

  @Test
  public void chartPrintsInItsColours() throws Exception {
    JBook book = new JBook();
    GRChart chart = ChartPartsTest.chart(book, "A1:C4",
        new double[] {1, 2, 3, 4}, new double[] {3, 4, 5, 6}, new double[] {5, 6, 7, 8});
    PrintViewTest.ImageJob job = new PrintViewTest.ImageJob();
    book.printObject(chart, false, job);
    List<BufferedImage> pages = job.render();
    assertTrue("pages " + pages.size(), pages.size() == 1);
    int fill = 0;
    BufferedImage page = pages.get(0);
    for (int y = 0; y < page.getHeight(); y++) {
      for (int x = 0; x < page.getWidth(); x++) {
        // getRGB returns alpha in the top byte, so masking with 0xffffff compares only the colour;
        // blended edge pixels of another shade are not counted.
        fill += (page.getRGB(x, y) & 0xffffff) == 0x993366 ? 1 : 0;
      }
    }
    assertTrue("second series' columns " + fill, fill > 500);
  }
}
