package com.f1j.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.swing.JBook;
import com.zenvarix.util.TrialState;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.print.PrintService;
import javax.swing.JFrame;

import org.junit.Test;

/**
 * JBook printing through PrintView: the job's printer puts each page the Printable draws into an
 * image.
 */
public class PrintViewTest {
  static { TrialState.trial = false; }

  /** A printer job whose printer renders the pages of the job's Pageable into images. */
  static class ImageJob extends PrinterJob {
    final ArrayList pages = new ArrayList();
    private Pageable pageable;
    private int copies = 1;

    public void setPrintable(Printable painter) {
    }
    public void setPrintable(Printable painter, PageFormat format) {
    }
    public void setPageable(Pageable document) {
      pageable = document;
    }
    public boolean printDialog() {
      return true;
    }
    public PageFormat pageDialog(PageFormat page) {
      return page;
    }
    public PageFormat defaultPage(PageFormat page) {
      return page;
    }
    public PageFormat validatePage(PageFormat page) {
      return page;
    }
    public PrintService getPrintService() {
      return (PrintService) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class[] {PrintService.class}, (proxy, method, args) -> null);
    }
    public void print() throws PrinterException {
      for (int i = 0; ; i++) {
        PageFormat format = pageable.getPageFormat(i);
        BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int result = pageable.getPrintable(i).print(g, format, i);
        g.dispose();
        if (result != Printable.PAGE_EXISTS) {
          return;
        }
        pages.add(image);
      }
    }
    public void setCopies(int copies) {
      this.copies = copies;
    }
    public int getCopies() {
      return copies;
    }
    public String getUserName() {
      return "";
    }
    public void setJobName(String jobName) {
    }
    public String getJobName() {
      return "";
    }
    public void cancel() {
    }
    public boolean isCancelled() {
      return false;
    }
  }

  private static int dark(BufferedImage image) {
    int n = 0;
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        n += (image.getRGB(x, y) & 0x808080) == 0 ? 1 : 0;
      }
    }
    return n;
  }

  @Test(timeout = 60000)
  public void pagesRenderIntoImages() throws Exception {
    JFrame frame = new JFrame();
    try {
      JBook book = new JBook();
      frame.getContentPane().add(book, BorderLayout.CENTER);
      frame.setSize(400, 300);
      frame.setVisible(true);
      book.setText(0, 0, "WWWWWW");
      ImageJob job = new ImageJob();
      book.filePrint(false, job);
      assertEquals(1, job.pages.size());
      assertTrue(dark((BufferedImage) job.pages.get(0)) > 10);

      book.setNumber(299, 0, 1);
      job = new ImageJob();
      book.filePrint(false, job);
      assertTrue(job.pages.size() > 1);
    } finally {
      frame.dispose();
    }
  }
}
