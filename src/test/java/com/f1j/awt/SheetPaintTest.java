package com.f1j.awt;

import static org.junit.Assert.assertTrue;

import com.braberen.image.DecodedImage;
import com.braberen.image.ImageDecoder2;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.zenvarix.util.TrialState;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A sheet view painted into an image on the event thread: gridlines, which go when hidden, and
 * cell text, a cell's pattern fill, a filled drawing object, and a picture kept through a save.
 */
public class SheetPaintTest {
  static { TrialState.trial = false; }

  private static BufferedImage paint(final JBook book) throws Exception {
    final BufferedImage image = new BufferedImage(book.getWidth(), book.getHeight(), BufferedImage.TYPE_INT_RGB);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        Graphics2D g = image.createGraphics();
        book.paint(g);
        g.dispose();
      }
    });
    return image;
  }

  @Test
  public void gridlinesAndText() throws Exception {
    JFrame frame = new JFrame();
    try {
      JBook book = new JBook();
      frame.getContentPane().add(book, BorderLayout.CENTER);
      frame.setSize(500, 400);
      frame.setVisible(true);
      book.setText(0, 0, "WWW");
      BufferedImage grid = paint(book);
      book.setShowGridLines(false);
      BufferedImage plain = paint(book);

      // the gridlines are where the two differ: the first two columns' right edges on the bottom
      // line, the first row's bottom edge on the right side
      int y = grid.getHeight() - 3, x = grid.getWidth() - 3;
      int right1 = -1, right2 = -1, bottom1 = -1;
      for (int i = 0; i < grid.getWidth() && right2 < 0; i++) {
        if (grid.getRGB(i, y) != plain.getRGB(i, y)) {
          if (right1 < 0) {
            right1 = i;
          } else if (i > right1 + 1) {
            right2 = i;
          }
        }
      }
      for (int i = 0; i < grid.getHeight() && bottom1 < 0; i++) {
        bottom1 = grid.getRGB(x, i) != plain.getRGB(x, i) ? i : -1;
      }
      assertTrue("no gridlines", right1 > 0 && right2 > right1 && bottom1 > 0);
      int dark = 0;
      for (int j = bottom1 - 12; j < bottom1; j++) {
        for (int i = right1 - (right2 - right1) + 2; i < right1; i++) {
          dark += (plain.getRGB(i, j) & 0x808080) == 0 ? 1 : 0;
        }
      }
      assertTrue("no text in A1", dark > 5);
    } finally {
      frame.dispose();
    }
  }

  @Test
  public void patternFillPaintsTheCell() throws Exception {
    JFrame frame = new JFrame();
    try {
      JBook book = new JBook();
      frame.getContentPane().add(book, BorderLayout.CENTER);
      frame.setSize(500, 400);
      frame.setVisible(true);
      book.setSelection(1, 1, 1, 1);
      CellFormat format = book.getCellFormat();
      format.setPattern((short) 1);
      format.setPatternFG(0x00ff00);
      book.setCellFormat(format);
      book.setSelection(5, 5, 5, 5);
      BufferedImage image = paint(book);
      // the green area spans B2: it starts right of A1's column and below A1's row
      int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, count = 0;
      for (int j = 0; j < image.getHeight(); j++) {
        for (int i = 0; i < image.getWidth(); i++) {
          if ((image.getRGB(i, j) & 0xffffff) == 0x00ff00) {
            minX = Math.min(minX, i);
            minY = Math.min(minY, j);
            count++;
          }
        }
      }
      assertTrue("no fill in B2: " + count, count > 500 && minX > 40 && minY > 20);
    } finally {
      frame.dispose();
    }
  }

  @Test
  public void filledRectangleObjectPaints() throws Exception {
    JFrame frame = new JFrame();
    try {
      JBook book = new JBook();
      frame.getContentPane().add(book, BorderLayout.CENTER);
      frame.setSize(500, 400);
      frame.setVisible(true);
      GRObject rect = book.addObject((short) 2, 1, 1, 3, 4);
      rect.setPattern((short) 1);
      rect.setPatternFG(0x00ff00);
      BufferedImage image = paint(book);
      int count = 0;
      for (int j = 0; j < image.getHeight(); j++) {
        for (int i = 0; i < image.getWidth(); i++) {
          count += (image.getRGB(i, j) & 0xffffff) == 0x00ff00 ? 1 : 0;
        }
      }
      assertTrue("no fill of the rectangle: " + count, count > 500);
    } finally {
      frame.dispose();
    }
  }
  private static int green(BufferedImage image) {
    int count = 0;
    for (int j = 0; j < image.getHeight(); j++) {
      for (int i = 0; i < image.getWidth(); i++) {
        count += (image.getRGB(i, j) & 0xffffff) == 0x00ff00 ? 1 : 0;
      }
    }
    return count;
  }

  @Test
  public void pictureFromPngPaintsAndIsKeptByASave() throws Exception {
    BufferedImage png = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = png.createGraphics();
    g.setColor(new java.awt.Color(0x00ff00));
    g.fillRect(0, 0, 40, 30);
    g.dispose();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ImageIO.write(png, "png", bytes);
    JFrame frame = new JFrame();
    try {
      JBook book = new JBook();
      frame.getContentPane().add(book, BorderLayout.CENTER);
      frame.setSize(500, 400);
      frame.setVisible(true);
      book.addPicture(1, 1, 3, 4, bytes.toByteArray());
      int before = green(paint(book));
      assertTrue("no picture pixels: " + before, before > 500);
      ByteArrayOutputStream saved = new ByteArrayOutputStream();
      book.write(saved, (short) 11);
      JBook back = new JBook();
      back.read(new ByteArrayInputStream(saved.toByteArray()));
      // the picture read back decodes to the same pixels
      byte[] kept = back.getFirstObject().getImage();
      DecodedImage decoded = ImageDecoder2.forType(ImageDecoder2.detectType(kept, 0)).decode(kept, 0).toRgb();
      assertTrue("picture lost in the save", decoded.width == 40 && decoded.height == 30
          && (decoded.intPixels[0] & 0xffffff) == 0x00ff00);
    } finally {
      frame.dispose();
    }
  }
}
