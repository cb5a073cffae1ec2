package com.f1j.awt;

import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.zenvarix.util.TrialState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.PrintJob;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * A book printed through JBook.filePrint: the job's pages, rendered through the Printable it was
 * given, come out as at least one page with ink on it, in the sheet's copies, paper, orientation
 * and margins, with the sheet's drawing objects and controls; and the print preview.
 */
public class PrintViewTest {
  static { TrialState.trial = false; }

  /** A job with no printer: it keeps the Printable, and the test renders its pages into images. */
  public static class ImageJob extends PrinterJob {
    Printable printable;
    PageFormat format = new PageFormat();
    int copies = 1;
    public void setPrintable(Printable p) { printable = p; }
    public void setPrintable(Printable p, PageFormat f) { printable = p; format = f; }
    public void setPageable(Pageable p) {}
    public boolean printDialog() { return true; }
    public PageFormat pageDialog(PageFormat f) { return f; }
    public PageFormat defaultPage(PageFormat f) { return (PageFormat) f.clone(); }
    public PageFormat validatePage(PageFormat f) { return f; }
    public void print() {}
    public void setCopies(int n) { copies = n; }
    public int getCopies() { return copies; }
    public String getUserName() { return "test"; }
    public void setJobName(String s) {}
    public String getJobName() { return "test"; }
    public void cancel() {}
    public boolean isCancelled() { return false; }

    public List<BufferedImage> render() throws Exception {
      List<BufferedImage> pages = new ArrayList<BufferedImage>();
      for (int i = 0; i < 10; i++) {
        BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.white);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        try {
          if (printable.print(g, format, i) != Printable.PAGE_EXISTS) {
            break;
          }
        } finally {
          g.dispose();
        }
        pages.add(image);
      }
      return pages;
    }
  }

  @Test
  public void printsPagesWithInk() throws Exception {
    JBook book = new JBook();
    book.setText(0, 0, "WWW");
    book.setNumber(1, 1, 12345);
    book.setNumber(2, 2, 678.5);
    book.setPrintNumberOfCopies(3);
    ImageJob job = new ImageJob();
    book.filePrint(false, job);
    assertTrue("the book handed the job a Printable", job.printable != null);
    assertTrue("the sheet's copies reach the job: " + job.copies, job.copies == 3);
    List<BufferedImage> pages = job.render();
    assertTrue("at least one page", pages.size() > 0);
    assertTrue("the first page has dark pixels", dark(pages.get(0)) > 0);
  }

  /** A header that ends with a lone ampersand prints instead of hanging. */
  @Test(timeout = 20000)
  public void aHeaderEndingInAnAmpersandPrints() throws Exception {
    JBook book = new JBook();
    book.setText(0, 0, "WWW");
    book.setPrintHeader("WWW&");
    ImageJob job = new ImageJob();
    book.filePrint(false, job);
    List<BufferedImage> pages = job.render();
    assertTrue("the first page has dark pixels", dark(pages.get(0)) > 0);
  }

  /** A book printed through an awt PrintJob puts its page on the job's graphics. */
  @Test(timeout = 20000)
  public void anAwtPrintJobGetsThePage() throws Exception {
    JBook book = new JBook();
    book.setText(0, 0, "WWW");
    final BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
    Graphics white = page.getGraphics();
    white.setColor(Color.white);
    white.fillRect(0, 0, 612, 792);
    final CountDownLatch ended = new CountDownLatch(1);
    book.filePrint(false, new PrintJob() {
      public Graphics getGraphics() { return page.getGraphics(); }
      public Dimension getPageDimension() { return new Dimension(612, 792); }
      public int getPageResolution() { return 72; }
      public boolean lastPageFirst() { return false; }
      public void end() { ended.countDown(); }
    });
    ended.await();
    assertTrue("the page has dark pixels", dark(page) > 0);
  }

  /** The sheet's paper size, orientation and margins make the job's page and place the ink. */
  @Test
  public void pageSetupShapesThePage() throws Exception {
    JBook book = new JBook();
    book.setText(0, 0, "WWW");
    book.setPrintPaperSize((short) 9);
    book.setPrintLandscape(true);
    book.setPrintLeftMargin(2.0);
    book.setPrintTopMargin(1.5);
    ImageJob job = new ImageJob();
    book.filePrint(false, job);
    // A4 turned: 842 by 595 points
    assertTrue("page " + job.format.getWidth() + " x " + job.format.getHeight(),
        Math.abs(job.format.getWidth() - 842) < 1 && Math.abs(job.format.getHeight() - 595) < 1);
    BufferedImage page = job.render().get(0);
    int left = page.getWidth(), top = page.getHeight();
    for (int y = 0; y < page.getHeight(); y++) {
      for (int x = 0; x < page.getWidth(); x++) {
        if ((page.getRGB(x, y) & 0x808080) == 0) {
          left = Math.min(left, x);
          top = Math.min(top, y);
        }
      }
    }
    assertTrue("ink at " + left + ", " + top, left >= 144 && left < 160 && top >= 108 && top < 130);
  }

  /** A gradient-filled rectangle and a check box on the sheet print where they stand. */
  @Test
  public void drawingObjectsAndControlsPrint() throws Exception {
    JBook book = new JBook();
    GRObject rect = book.addObject((short) 2, 1, 5, 3, 8);
    rect.setPattern((short) 52);
    rect.setPatternFG(0x0000ff);
    rect.setPatternBG(0xffff00);
    book.addObject(GRObject.eCheckBox, 4, 5, 6, 7);
    ImageJob job = new ImageJob();
    book.filePrint(false, job);
    BufferedImage page = job.render().get(0);
    // the gradient runs from blue on the left to yellow on the right; the box's grey frame is right of it
    long blueX = 0, yellowX = 0;
    int blue = 0, yellow = 0, grey = 0, right = 0;
    for (int y = 0; y < page.getHeight(); y++) {
      for (int x = 0; x < page.getWidth(); x++) {
        int rgb = page.getRGB(x, y), r = (rgb >> 16) & 255, g = (rgb >> 8) & 255, b = rgb & 255;
        if (b > r + 100) {
          blue++;
          blueX += x;
        } else if (r > b + 100 && g > b + 100) {
          yellow++;
          yellowX += x;
          right = Math.max(right, x);
        }
      }
    }
    for (int y = 0; y < page.getHeight(); y++) {
      for (int x = right + 10; x < page.getWidth(); x++) {
        int rgb = page.getRGB(x, y) & 0xffffff;
        grey += rgb != 0xffffff && rgb != 0 ? 1 : 0;
      }
    }
    assertTrue("gradient " + blue + " " + yellow, blue > 100 && yellow > 100 && blueX / blue < yellowX / yellow);
    assertTrue("no check box printed", grey > 20);
  }

  /**
   * Print headings, set as the page setup dialog sets them and kept by a save and an open (type
   * 11), print the row numbers left of the cells, which move right; a new book prints none.
   */
  @Test
  public void printHeadingsAreKeptAndPrinted() throws Exception {
    JBook book = new JBook();
    book.setText(0, 0, "WWW");
    ImageJob job = new ImageJob();
    book.filePrint(false, job);
    BufferedImage plain = job.render().get(0);
    book.setPrintRowHeading(true);
    book.setPrintColHeading(true);
    File file = File.createTempFile("headings", ".xls");
    file.deleteOnExit();
    book.write(file.getPath(), (short) 11);
    JBook opened = new JBook();
    opened.read(file.getPath());
    job = new ImageJob();
    opened.filePrint(false, job);
    BufferedImage headed = job.render().get(0);
    assertTrue("no headings printed", dark(headed) > dark(plain) + 100);
    assertTrue("cells not moved right", right(headed) > right(plain) + 20);
  }

  /** The x of the rightmost dark pixel. */
  static int right(BufferedImage page) {
    for (int x = page.getWidth() - 1; x > 0; x--)
      for (int y = 0; y < page.getHeight(); y++)
        if ((page.getRGB(x, y) & 0x808080) == 0)
          return x;
    return 0;
  }

  static int dark(BufferedImage page) {
    int dark = 0;
    for (int y = 0; y < page.getHeight(); y++) {
      for (int x = 0; x < page.getWidth(); x++) {
        int rgb = page.getRGB(x, y);
        if (((rgb >> 16) & 255) + ((rgb >> 8) & 255) + (rgb & 255) < 300) {
          dark++;
        }
      }
    }
    return dark;
  }

  static JLabel pageLabel(Component c) {
    if (c instanceof JLabel && ((JLabel) c).getIcon() instanceof ImageIcon) {
      return (JLabel) c;
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        JLabel found = pageLabel(child);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** A chart printed through printObject after an edit is drawn with the values of that edit. */
  @Test
  public void chartPrintsTheScaleOfAnEdit() throws Exception {
    JBook book = new JBook();
    GRChart chart = com.f1j.spreadsheet.ChartPartsTest.chart(book, "A1:B4",
        new double[] {1, 2, 3, 4}, new double[] {4, 3, 2, 1});
    book.printObject(chart, false, new ImageJob()); // printed once with A1 1
    book.setNumber(0, 0, 10);
    ImageJob edited = new ImageJob(), recalculated = new ImageJob();
    book.printObject(chart, false, edited);
    BufferedImage after = edited.render().get(0);
    book.recalc();
    book.printObject(chart, false, recalculated);
    BufferedImage expected = recalculated.render().get(0);
    for (int y = 0; y < after.getHeight(); y++)
      for (int x = 0; x < after.getWidth(); x++)
        assertTrue("differs at " + x + "," + y, after.getRGB(x, y) == expected.getRGB(x, y));
  }

  /** filePrintPreview opens a window that shows the first page, with ink on it. */
  @Test
  public void previewShowsPageWithInk() throws Exception {
    JBook book = new JBook();
    book.setText(0, 0, "WWW");
    book.setNumber(1, 1, 12345);
    book.filePrintPreview();
    JLabel label = null;
    Window shown = null;
    for (Window w : Window.getWindows()) {
      if (w.isVisible() && (label = pageLabel(w)) != null) {
        shown = w;
        break;
      }
    }
    assertTrue("a preview window shows a page", label != null);
    BufferedImage page = (BufferedImage) ((ImageIcon) label.getIcon()).getImage();
    assertTrue("the page has dark pixels", dark(page) > 0);
    shown.dispose();
  }
}
