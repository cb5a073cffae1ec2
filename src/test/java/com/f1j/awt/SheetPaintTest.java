package com.f1j.awt;

import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.swing.JBook;
import com.zenvarix.util.TrialState;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * A sheet view painted into an image: a solid fill, cell text and gridlines, which go when hidden.
 */
public class SheetPaintTest {
  static { TrialState.trial = false; }

  private static BufferedImage paint(JBook book) {
    BufferedImage image = new BufferedImage(book.getWidth(), book.getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics2D g = image.createGraphics();
    book.paint(g);
    g.dispose();
    return image;
  }

  /** The pixels in the rectangle darker than mid grey on every channel. */
  private static int dark(BufferedImage image, int x0, int y0, int x1, int y1) {
    int n = 0;
    for (int y = Math.max(y0, 0); y < Math.min(y1, image.getHeight()); y++) {
      for (int x = Math.max(x0, 0); x < Math.min(x1, image.getWidth()); x++) {
        int rgb = image.getRGB(x, y) & 0xffffff;
        if ((rgb >> 16) < 128 && ((rgb >> 8) & 255) < 128 && (rgb & 255) < 128) {
          n++;
        }
      }
    }
    return n;
  }

  /** The pixels of a row, from x0 to x1, that differ from the background at x. */
  private static int lines(BufferedImage image, int y, int x0, int x1, int x) {
    int n = 0;
    for (int i = x0; i < x1; i++) {
      n += image.getRGB(i, y) != image.getRGB(x, y) ? 1 : 0;
    }
    return n;
  }

  @Test
  public void fillTextAndGridlines() throws Exception {
    JFrame frame = new JFrame();
    try {
      JBook book = new JBook();
      frame.getContentPane().add(book, BorderLayout.CENTER);
      frame.setSize(500, 400);
      frame.setVisible(true);
      book.setText(0, 0, "WWW");
      book.setSelection(1, 1, 1, 1);
      CellFormat format = book.getCellFormat();
      format.setPattern((short) 1);
      format.setPatternFG(0x00ff00);
      book.setCellFormat(format);
      book.setSelection(8, 4, 8, 4);
      BufferedImage image = paint(book);

      // the green fill shows where B2 is, and so where A1 and row 4 are
      int left = image.getWidth(), top = image.getHeight(), right = 0, bottom = 0;
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) {
          if ((image.getRGB(x, y) & 0xffffff) == 0x00ff00) {
            left = Math.min(left, x);
            top = Math.min(top, y);
            right = Math.max(right, x + 1);
            bottom = Math.max(bottom, y + 1);
          }
        }
      }
      int w = right - left, h = bottom - top;
      assertTrue("no fill", w > 10 && h > 5);
      assertTrue("no text in A1", dark(image, left - w + 2, top - h + 1, left - 2, top - 1) > 5);
      int rowFour = top + 2 * h + h / 2;
      assertTrue("no gridlines", lines(image, rowFour, left - w, left + 2 * w, left + w / 2) >= 2);
      book.setShowGridLines(false);
      assertTrue("gridlines shown", lines(paint(book), rowFour, left - w, left + 2 * w, left + w / 2) == 0);
    } finally {
      frame.dispose();
    }
  }
}
