package com.f1j.swing;

import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.ChartOnSheetTest;
import com.f1j.spreadsheet.ChartPartsTest;
import com.f1j.spreadsheet.GRChart;
import com.zenvarix.util.TrialState;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import org.junit.Test;

/** A JChart over a sheet chart's engine, shown in a frame, painted and written as an image. */
public class JChartTest {
  static { TrialState.trial = false; }

  /** Pixels of the series' automatic fill colours (the first two columns' fills). */
  private static int seriesPixels(BufferedImage image) {
    int n = 0;
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        int rgb = image.getRGB(x, y) & 0xffffff;
        n += rgb == 0x9999ff || rgb == 0x993366 ? 1 : 0;
      }
    }
    return n;
  }

  private interface Step {
    void run(JFrame frame) throws Throwable;
  }

  /** A JChart of a new book's two series (A1:B4), shown in the frame. */
  private static JChart twoSeriesShownIn(JFrame frame) throws Exception {
    GRChart sheetChart = ChartPartsTest.chart(new JBook(), "A1:B4", new double[] {1, 2, 3, 4}, new double[] {3, 4, 5, 6});
    JChart chart = new JChart(sheetChart.getChartEngine());
    frame.getContentPane().add(chart);
    frame.setSize(400, 300);
    frame.setVisible(true);
    frame.validate();
    return chart;
  }

  /** Runs a step on the event thread with a frame that is disposed after it. */
  private static void inFrame(Step step) throws Throwable {
    Throwable[] failure = new Throwable[1];
    javax.swing.SwingUtilities.invokeAndWait(() -> {
      JFrame frame = new JFrame();
      try {
        step.run(frame);
      } catch (Throwable t) {
        failure[0] = t;
      } finally {
        frame.dispose();
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
  }

  @Test
  public void shownChartPaintsAndEncodes() throws Throwable {
    inFrame(frame -> {
      JBook book = new JBook();
      GRChart sheetChart = ChartPartsTest.chart(book, "A1:C4",
          new double[] {1, 2, 3, 4}, new double[] {3, 4, 5, 6}, new double[] {5, 6, 7, 8});
      JChart chart = new JChart(sheetChart.getChartEngine());
      frame.getContentPane().add(chart);
      frame.setSize(400, 300);
      frame.setVisible(true);
      frame.validate();

      BufferedImage shown =
          new BufferedImage(chart.getWidth(), chart.getHeight(), BufferedImage.TYPE_INT_RGB);
      frame.getContentPane().paint(shown.getGraphics());
      assertTrue(seriesPixels(shown) > 2000);

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      chart.encode("PNG", null, out, null);
      BufferedImage encoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
      assertTrue(encoded.getWidth() == chart.getWidth() && seriesPixels(encoded) > 2000);
    });
  }

  @Test
  public void rawEncodingGivesOneBytePerPixel() throws Throwable {
    inFrame(frame -> {
      JChart chart = twoSeriesShownIn(frame);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      chart.encode("RAW", null, out, null); // an optimized palette: each pixel its colour's index
      assertTrue(out.size() == chart.getWidth() * chart.getHeight());
    });
  }

  @Test
  public void imageMapHoldsTheChartsAreas() throws Throwable {
    inFrame(frame -> {
      JChart chart = twoSeriesShownIn(frame);
      ByteArrayOutputStream image = new ByteArrayOutputStream(), map = new ByteArrayOutputStream();
      chart.encode("PNG", null, image, map);
      assertTrue(map.toString("UTF-8"), map.toString("UTF-8").contains("<area alt=\"4\" coords="));
    });
  }

  @Test
  public void imageMapGivesTheChartAndPlotOutlines() throws Throwable {
    inFrame(frame -> {
      JBook book = new JBook();
      frame.getContentPane().add(book);
      frame.setSize(600, 400);
      frame.setVisible(true);
      GRChart chart = ChartPartsTest.chart(book, "A1:B4", new double[] {1, 2, 3, 4}, new double[] {3, 4, 5, 6});
      ChartImageEncoder encoder = new ChartImageEncoder();
      encoder.setCreateImageMap(true);
      encoder.encode(book, chart, 300, 200, 100);
      assertTrue(encoder.getImageMapChartCoordinates().getBounds().equals(new java.awt.Rectangle(300, 200)));
      java.awt.Rectangle plot = encoder.getImageMapPlotCoordinates().getBounds();
      assertTrue(plot.toString(), plot.width > 100 && new java.awt.Rectangle(300, 200).contains(plot));
    });
  }

  /** A chart encoded from a book that is not shown draws the values of the last edit, as a print does. */
  @Test
  public void encodedChartTakesTheScaleOfAnEdit() throws Throwable {
    JBook book = new JBook();
    GRChart chart = ChartPartsTest.chart(book, "A1:B4", new double[] {1, 2, 3, 4}, new double[] {4, 3, 2, 1});
    ChartImageEncoder encoder = new ChartImageEncoder();
    encoder.encode(book, chart, 300, 200, 100);
    book.setNumber(0, 0, 10);
    encoder.encode(book, chart, 300, 200, 100);
    ByteArrayOutputStream edited = new ByteArrayOutputStream(), recalculated = new ByteArrayOutputStream();
    encoder.writePNG(edited);
    book.recalc();
    encoder.encode(book, chart, 300, 200, 100);
    encoder.writePNG(recalculated);
    assertTrue(java.util.Arrays.equals(edited.toByteArray(), recalculated.toByteArray()));
  }

  /** The palette an encoder gathers for a chart holds the colour its text is drawn in. */
  @Test
  public void gatheredPaletteHoldsTheTextColour() throws Throwable {
    JBook book = new JBook();
    GRChart chart = ChartPartsTest.chart(book, "A1:B4", new double[] {1, 2, 3, 4}, new double[] {3, 4, 5, 6});
    ((com.grid.chart.DataLabels) chart.getChartEngine().getTitles()).setFontColorIndex(10); // red
    ChartImageEncoder encoder = new ChartImageEncoder();
    encoder.encode(book, chart, 400, 300, 100);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    encoder.writePNG(out);
    BufferedImage encoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    assertTrue(ChartOnSheetTest.count(encoded, 0xff0000, 0, 400) > 50); // pixels of the axis labels
  }

  /** A chart written in a palette given as red, green and blue bytes keeps its series' colours. */
  @Test
  public void paletteOfBytesKeepsTheSeriesColours() throws Throwable {
    JBook book = new JBook();
    GRChart chart = ChartPartsTest.chart(book, "A1:B4", new double[] {1, 2, 3, 4}, new double[] {3, 4, 5, 6});
    ChartImageEncoder encoder = new ChartImageEncoder();
    // white, black, 0x9999ff and 0x993366
    encoder.setPalette(new byte[] {(byte) 0xff, 0, (byte) 0x99, (byte) 0x99},
        new byte[] {(byte) 0xff, 0, (byte) 0x99, 0x33}, new byte[] {(byte) 0xff, 0, (byte) 0xff, 0x66});
    encoder.encode(book, chart, 400, 300, 100);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    encoder.writePNG(out);
    BufferedImage encoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
    int first = 0; // pixels of the first series' fill
    for (int y = 0; y < encoded.getHeight(); y++) {
      for (int x = 0; x < encoded.getWidth(); x++) {
        first += (encoded.getRGB(x, y) & 0xffffff) == 0x9999ff ? 1 : 0;
      }
    }
    assertTrue(first > 1000);
  }
}
