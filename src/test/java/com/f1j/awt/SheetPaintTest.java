package com.f1j.awt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braberen.image.DecodedImage;
import com.braberen.image.ImageDecoder2;
import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.FormControlsTest;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.zenvarix.util.TrialState;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * A sheet view painted into an image on the event thread: gridlines, which go when hidden, and
 * cell text, a cell's pattern fill, cell borders, a filled drawing object, and a picture that is
 * kept through a save and paints again when read back; columns of a read-only view, and the
 * focus of the AWT text field.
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
    FormControlsTest.show((frame, book) -> {
      book.setText(0, 0, "WWW");
      BufferedImage grid = paint(book);
      book.setShowGridLines(false);
      BufferedImage plain = paint(book);

      // the gridlines are where the two differ: the first two columns' right edges on a line
      // across the middle of the grid, the first row's bottom edge on a line down it
      int y = grid.getHeight() / 2, x = grid.getWidth() / 2;
      while (differs(grid, plain, y, true) > grid.getWidth() / 4) {
        y++;
      }
      while (differs(grid, plain, x, false) > grid.getHeight() / 4) {
        x++;
      }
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
    });
  }

  @Test
  public void aReadOnlyViewShowsColumnsAtTheirWidth() throws Exception {
    FormControlsTest.show((frame, book) -> {
      Rectangle cell = new Rectangle(), readOnly = new Rectangle();
      book.rangeToPixels(0, 1, 0, 1, cell);
      book.getSheetViewInfo().setReadOnly(true);
      book.rangeToPixels(0, 1, 0, 1, readOnly);
      assertEquals(cell, readOnly); // B1 was twice as wide, and further right
    });
  }

  @Test
  public void aTextFieldGivenTheFocusKnowsIt() throws Exception {
    Frame frame = new Frame();
    TextArea field = new TextArea();
    try {
      frame.add(field);
      frame.setBounds(50, 50, 200, 80);
      frame.setVisible(true);
      field.requestFocus();
      for (int i = 0; i < 100 && !field.hasFocus(); i++) {
        Thread.sleep(20);
      }
      assertTrue("no focus", field.hasFocus());
      assertTrue(field.isFocus()); // stayed false: the field never heard of its focus
    } finally {
      frame.dispose();
    }
  }

  /** How many pixels of a row (across) or a column differ between the two images. */
  private static int differs(BufferedImage a, BufferedImage b, int at, boolean across) {
    int n = 0;
    for (int i = 0; i < (across ? a.getWidth() : a.getHeight()); i++) {
      n += (across ? a.getRGB(i, at) != b.getRGB(i, at) : a.getRGB(at, i) != b.getRGB(at, i)) ? 1 : 0;
    }
    return n;
  }

  @Test
  public void patternFillPaintsTheCell() throws Exception {
    FormControlsTest.show((frame, book) -> {
      book.setSelection(1, 1, 1, 1);
      CellFormat format = book.getCellFormat();
      // a 50% bit pattern: its tile shows both colours
      format.setPattern((short) 2);
      format.setPatternFG(0x00ff00);
      format.setPatternBG(0xff0000);
      book.setCellFormat(format);
      book.setSelection(5, 5, 5, 5);
      BufferedImage image = paint(book);
      // the green area spans B2: it starts right of A1's column and below A1's row
      int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, count = 0, red = 0;
      for (int j = 0; j < image.getHeight(); j++) {
        for (int i = 0; i < image.getWidth(); i++) {
          if ((image.getRGB(i, j) & 0xffffff) == 0x00ff00) {
            minX = Math.min(minX, i);
            minY = Math.min(minY, j);
            count++;
          }
          red += (image.getRGB(i, j) & 0xffffff) == 0xff0000 ? 1 : 0;
        }
      }
      assertTrue("no fill in B2: " + count, count > 250 && minX > 40 && minY > 20);
      assertTrue("pattern without its second colour: " + red, red > 250);
    });
  }

  @Test
  public void cellBordersPaintInTheirColours() throws Exception {
    FormControlsTest.show((frame, book) -> {
      book.setSelection(2, 2, 3, 3);
      CellFormat format = book.getCellFormat();
      format.setTopBorder((short) 5);
      format.setTopBorderColor(0xff0000);
      format.setBottomBorder((short) 1);
      format.setBottomBorderColor(0x0000ff);
      book.setCellFormat(format);
      book.setSelection(8, 8, 8, 8);
      BufferedImage image = paint(book);
      // a thick red line over the range, a thin blue one under it
      int red = 0, blue = 0, redY = 0, blueY = 0;
      for (int j = 0; j < image.getHeight(); j++) {
        for (int i = 0; i < image.getWidth(); i++) {
          int rgb = image.getRGB(i, j) & 0xffffff;
          if (rgb == 0xff0000) {
            red++;
            redY = j;
          } else if (rgb == 0x0000ff) {
            blue++;
            blueY = j;
          }
        }
      }
      assertTrue("borders " + red + " " + blue, red > 2 * blue && blue > 100 && redY + 20 < blueY);
    });
  }

  @Test
  public void filledRectangleObjectPaints() throws Exception {
    FormControlsTest.show((frame, book) -> {
      GRObject rect = book.addObject((short) 2, 1, 1, 3, 4);
      rect.setPattern((short) 1);
      rect.setPatternFG(0x00ff00);
      BufferedImage image = paint(book);
      int count = green(image);
      assertTrue("no fill of the rectangle: " + count, count > 500);
    });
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
    FormControlsTest.show((frame, book) -> {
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
      // and the picture read back paints
      frame.getContentPane().remove(book);
      frame.getContentPane().add(back, BorderLayout.CENTER);
      frame.validate();
      int after = green(paint(back));
      assertTrue("picture read back does not paint: " + after, after > 500);
    });
  }
}
