package com.f1j.awt;

import static org.junit.Assert.assertTrue;

import com.f1j.swing.JBook;
import com.zenvarix.util.TrialState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.Test;

/**
 * A book printed through JBook.filePrint: the job's pages, rendered through the Printable it was
 * given, come out as at least one page with ink on it.
 */
public class PrintViewTest {
  static { TrialState.trial = false; }

  /** A job with no printer: it keeps the Printable, and the test renders its pages into images. */
  static class ImageJob extends PrinterJob {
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

    List<BufferedImage> render() throws Exception {
      List<BufferedImage> pages = new ArrayList<BufferedImage>();
      for (int i = 0; i < 10; i++) {
        BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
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
    ImageJob job = new ImageJob();
    book.filePrint(false, job);
    assertTrue("the book handed the job a Printable", job.printable != null);
    List<BufferedImage> pages = job.render();
    assertTrue("at least one page", pages.size() > 0);
    assertTrue("the first page has dark pixels", dark(pages.get(0)) > 0);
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
