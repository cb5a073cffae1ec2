package com.f1j.awt;

import static org.junit.Assert.assertTrue;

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
    for (int r = 0; r < 4; r++) {
      for (int c = 0; c < 3; c++) {
        book.setNumber(r, c, 1 + r + 2 * c);
      }
    }
    book.setSheetName(0, "DATA");
    GRChart chart = (GRChart) book.addObject((short) 5, 1, 5, 5, 20);
    chart.setLinkRange("A1:C4", false);
    PrintViewTest.ImageJob job = new PrintViewTest.ImageJob();
    book.printObject(chart, false, job);
    List<BufferedImage> pages = job.render();
    assertTrue("pages " + pages.size(), pages.size() == 1);
    int fill = 0;
    BufferedImage page = pages.get(0);
    for (int y = 0; y < page.getHeight(); y++) {
      for (int x = 0; x < page.getWidth(); x++) {
        fill += (page.getRGB(x, y) & 0xffffff) == 0x993366 ? 1 : 0;
      }
    }
    assertTrue("second series' columns " + fill, fill > 500);
  }
}
