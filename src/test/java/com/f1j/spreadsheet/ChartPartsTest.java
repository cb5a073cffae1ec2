package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.f1j.awt.Adapter;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.Rect;
import com.f1j.swing.JBook;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.MenuHandler;
import com.grid.chart.ChartArea;
import com.grid.chart.ChartModel;
import com.grid.chart.Format;
import com.grid.chart.PieSliceList;
import com.grid.chart.Selection;
import com.grid.chart.SelectionState;
import com.zenvarix.util.AbstractCellFormat;
import com.zenvarix.util.TrialState;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * The parts of a chart made from a sheet range: axes, legend, titles, labels and trend lines set
 * through the chart model and drawn, their formats, and the title dragged in a JChart.
 */
public class ChartPartsTest {
  static { TrialState.trial = false; }

  /** A column chart of the range from the given values, column by column from A1 of DATA. */
  public static GRChart chart(JBook book, String range, double[]... columns) throws Exception {
    for (int c = 0; c < columns.length; c++) {
      for (int r = 0; r < columns[c].length; r++) book.setNumber(r, c, columns[c][r]);
    }
    book.setSheetName(0, "DATA");
    GRChart chart = (GRChart) book.addObject((short) 5, 1, 5, 5, 20);
    chart.setLinkRange(range, false);
    chart.validate();
    return chart;
  }

  /** The chart drawn into an image as ChartImageEncoder draws it. */
  private static BufferedImage draw(JBook book, GRChart chart) {
    BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    Adapter adapter = (Adapter) book.getAdapter();
    Canvas canvas = adapter.getDC(image.getGraphics());
    chart.draw(canvas, 400, 300);
    adapter.release(canvas);
    return image;
  }

  @Test
  public void axesScalesTicksGridsAndTitles() throws Exception {
    JBook book = new JBook();
    double[] days = {45000, 45001, 45002, 45005};
    GRChart chart = chart(book, "B1:B4", days, new double[] {3, 40, 500, 7000});
    ChartModel model = chart.getChartModel();
    short cat = 0, val = 1;
    // category axis: a count scale whose labels come every second point when asked
    assertEquals(0, model.getAxisScaleType(cat, 0));
    model.setAxisScaleTickLabelFrequency(cat, 0, 2);
    assertEquals(2, model.getAxisScaleTickLabelFrequency(cat, 0));
    // value axis: linear steps over the data, then powers of ten once logarithmic
    assertEquals(1, model.getAxisScaleType(val, 0));
    draw(book, chart);
    assertEquals(0, model.getAxisScaleMinimum(val, 0), 0);
    assertEquals(8000, model.getAxisScaleMaximum(val, 0), 0);
    assertEquals(1000, model.getAxisScaleMajorUnit(val, 0), 0);
    model.setAxisScaleLogarithmic(val, 0, true);
    draw(book, chart);
    assertTrue(model.isAxisScaleLogarithmic(val, 0));
    assertEquals(1, model.getAxisScaleMinimum(val, 0), 0);
    assertEquals(10000, model.getAxisScaleMaximum(val, 0), 0);
    assertEquals(10, model.getAxisScaleMajorUnit(val, 0), 0);
    // ticks, gridlines and titles, each drawn
    BufferedImage plain = draw(book, chart);
    model.setMajorTickStyle(val, 0, (short) 2);
    model.setMinorTickStyle(val, 0, (short) 1);
    model.setMajorGridVisible(val, 0, true);
    model.setMinorGridVisible(cat, 0, true);
    assertEquals(2, model.getMajorTickStyle(val, 0));
    assertEquals(1, model.getMinorTickStyle(val, 0));
    assertTrue(model.isMajorGridVisible(val, 0));
    assertTrue(model.isMinorGridVisible(cat, 0));
    BufferedImage untitled = draw(book, chart);
    assertTrue(changed(plain, untitled) > 300); // the gridlines
    chart.setAxisTitle(val, 0, "AMOUNT");
    chart.setAxisTitle(cat, 0, "DAY");
    assertEquals("AMOUNT", chart.getAxisTitle(val, 0));
    assertEquals("DAY", chart.getAxisTitle(cat, 0));
    assertTrue(changed(untitled, draw(book, chart)) > 1000);
    // time axis over the dates of the first column
    chart.setCategoryFormula("DATA!$A$1:$A$4");
    model.setAxisScaleType(cat, 0, (short) 2);
    draw(book, chart);
    assertEquals(2, model.getAxisScaleType(cat, 0));
    assertEquals(3, model.getAxisScaleUnit(cat, 0)); // days
    assertEquals(45000, model.getAxisScaleMinimum(cat, 0), 0);
    assertEquals(45005, model.getAxisScaleMaximum(cat, 0), 0);
    // months set by hand: the ends fall on the first of their month (1 March 2023)
    model.setAxisScaleAutomatic(cat, 0, false);
    model.setAxisScaleUnitAndInterval(cat, 0, (short) 5, 1);
    draw(book, chart);
    assertEquals(5, model.getAxisScaleUnit(cat, 0));
    assertEquals(44986, model.getAxisScaleMinimum(cat, 0), 0);
  }

  /** A logarithmic value axis set by hand takes its major divisions: 1 to 10000 in two, steps of 100. */
  @Test
  public void logarithmicAxisTakesMajorDivisions() throws Exception {
    JBook book = new JBook();
    GRChart chart = chart(book, "A1:A4", new double[] {3, 40, 500, 7000});
    ChartModel model = chart.getChartModel();
    short val = 1;
    model.setAxisScaleLogarithmic(val, 0, true);
    draw(book, chart);
    model.setAxisScaleAutomatic(val, 0, false);
    model.setAxisScaleMajorDivisions(val, 0, 2);
    draw(book, chart);
    assertEquals(100, model.getAxisScaleMajorUnit(val, 0), 0);
    assertEquals(2, model.getAxisScaleMajorDivisions(val, 0));
  }

  /**
   * Major tick marks set through the model draw as none, inside, outside and cross, each its own
   * drawing; the tick labels go with their position set to none; all three come back from a save.
   */
  @Test
  public void tickMarksAndTickLabelPosition() throws Exception {
    JBook book = new JBook();
    GRChart chart = chart(book, "A1:B4", new double[] {2, 4, 6, 8}, new double[] {5, 1, 4, 2});
    ChartModel model = chart.getChartModel();
    short val = 1;
    model.setMajorTickLength(val, 0, 200);
    BufferedImage[] ticks = new BufferedImage[4];
    for (short style = 0; style < 4; style++) {
      model.setMajorTickStyle(val, 0, style);
      ticks[style] = draw(book, chart);
      for (int other = 0; other < style; other++) {
        assertTrue(other + " " + style, changed(ticks[other], ticks[style]) > 20);
      }
    }
    model.setMinorTickStyle(val, 0, (short) 1);
    model.setTickLabelPosition(val, 0, (short) 0);
    assertEquals(0, model.getTickLabelPosition(val, 0));
    assertTrue(changed(ticks[3], draw(book, chart)) > 50);
    JBook back = new JBook();
    back.readFromBlob(book.writeToBlob(new WriteParams((short) 11)));
    model = ((GRChart) back.getFirstObject()).getChartModel();
    assertEquals(3, model.getMajorTickStyle(val, 0));
    assertEquals(1, model.getMinorTickStyle(val, 0));
    assertEquals(0, model.getTickLabelPosition(val, 0));
  }

  @Test
  public void legendTitleDataLabelsAndTrendLines() throws Exception {
    JBook book = new JBook();
    GRChart chart = chart(book, "A1:B4", new double[] {2, 4, 6, 8}, new double[] {5, 1, 4, 2});
    ChartModel model = chart.getChartModel();
    // legend shown at the bottom (an entry a series), moved right, hidden: the drawing follows
    model.setLegendVisible(true);
    model.setLegendPlacement((short) 0);
    assertTrue(model.isLegendVisible());
    assertEquals(0, model.getLegendPlacement());
    assertEquals(2, model.getLegendNames().length);
    chart.setLinkRange("A1:A4", false); // the entries follow the series
    assertEquals(1, model.getLegendNames().length);
    BufferedImage shown = draw(book, chart);
    model.setLegendPlacement((short) 3); // moved to the right
    assertTrue(changed(shown, draw(book, chart)) > 1000);
    model.setLegendPlacement((short) 0);
    model.setLegendVisible(false);
    assertFalse(model.isLegendVisible());
    BufferedImage hidden = draw(book, chart);
    assertTrue(changed(shown, hidden) > 1000);
    // chart title, drawn above the plot
    chart.setTitle("SALES");
    assertEquals("SALES", chart.getTitle());
    BufferedImage titled = draw(book, chart);
    assertTrue(changed(hidden, titled) > 100);
    // data labels showing each point's value, on every point and drawn
    Format format = model.getSeriesFormat(0);
    format.setDataLabelType((short) 1);
    model.setSeriesFormat(0, format);
    assertEquals(1, model.getSeriesFormat(0).getDataLabelType());
    assertEquals(1, model.getDataLabelFormat(0, 2).getDataLabelType());
    assertEquals("6", model.getDataLabelText(0, 2));
    assertTrue(changed(titled, draw(book, chart)) > 100);
    // a linear trend line (the default kind) lies on a straight series; a forecast runs it on
    int line = model.addTrendLine(0);
    assertEquals(1, model.getTrendLineCount(0));
    assertTrendLine(chart, line, 2, 4, 6, 8);
    model.setTrendLineForecastForward(0, line, 2);
    assertEquals(2, model.getTrendLineForecastForward(0, line), 0);
    assertTrendLine(chart, line, 2, 4, 6, 8, 10, 12);
    // a moving average over two points
    model.setTrendLineType(0, line, (short) 4);
    model.setTrendLinePeriod(0, line, 2);
    assertTrendLine(chart, line, 3, 5, 7);
    draw(book, chart); // and it draws
  }

  /** The trend line's values, one a point, as the series view draws them. */
  private static void assertTrendLine(GRChart chart, int line, double... values) throws Exception {
    PieSliceList points = chart.getChartEngine().getTrendLine(0, line).getLabel(1);
    assertEquals(values.length, points.count);
    for (int i = 0; i < values.length; i++) {
      assertEquals(values[i], points.getSlice(i).getValue(), 1e-9);
    }
  }

  /** Pixels that differ between two drawings. */
  private static int changed(BufferedImage a, BufferedImage b) {
    int n = 0;
    for (int y = 0; y < a.getHeight(); y++) {
      for (int x = 0; x < a.getWidth(); x++) n += a.getRGB(x, y) != b.getRGB(x, y) ? 1 : 0;
    }
    return n;
  }

  /** Each part's format set through the model reads back: line, and fill for filled parts. */
  @Test
  public void formatsSetThroughTheModelReadBack() throws Exception {
    JBook book = new JBook();
    GRChart chart = chart(book, "A1:B4", new double[] {2, 4, 6, 8}, new double[] {5, 1, 4, 2});
    ChartModel model = chart.getChartModel();
    model.addTrendLine(0);
    // name of the get/set*Format pair (a leading '-' for parts that are lines only), then where
    Object[][] parts = {{"Chart"}, {"Plot"}, {"Legend"}, {"ChartTitle"}, {"Axis", (short) 1, 0},
        {"AxisTitle", (short) 1, 0}, {"Series", 1}, {"DataPoint", 1, 2}, {"DataLabel", 0},
        {"DataLabel", 1, 2}, {"UpBars"}, {"DownBars"}, {"-MajorGrid", (short) 1, 0},
        {"-MinorGrid", (short) 0, 0}, {"-TrendLine", 0, 0}, {"-DropLines"}, {"-HighLowLines"},
        {"-SeriesLines"}, {"-DataLabelLines"}};
    for (Object[] part : parts) {
      String name = ((String) part[0]).replace("-", "");
      Object[] at = Arrays.copyOfRange(part, 1, part.length);
      Object[] with = Arrays.copyOf(at, at.length + 1);
      Method get = null, set = null;
      for (Method m : ChartModel.class.getMethods()) {
        int n = m.getParameterCount();
        if (m.getName().equals("get" + name + "Format") && n == at.length) get = m;
        if (m.getName().equals("set" + name + "Format") && n == with.length) set = m;
      }
      AbstractCellFormat format = (AbstractCellFormat) get.invoke(model, at);
      format.setLineStyle((short) 2);
      format.setLineColorIndex(10);
      format.setPattern((short) 1);
      format.setPatternFGIndex(12);
      with[at.length] = format;
      set.invoke(model, with);
      AbstractCellFormat back = (AbstractCellFormat) get.invoke(model, at);
      assertEquals(name, 2, back.getLineStyle());
      assertEquals(name, 10, back.getLineColorIndex());
      if (!part[0].equals("-" + name)) {
        assertEquals(name, 1, back.getPattern());
        assertEquals(name, 12, back.getPatternFGIndex());
      }
    }
  }

  /** Run on the event thread, as a Swing program drives a shown JChart. */
  @Test
  public void selectAndDragTheTitle() throws Throwable {
    ChartOnSheetTest.onEventThread(this::dragTitle);
  }

  /** A mouse event on the chart view, with the left button down but for moves and releases. */
  private static void mouse(JChart view, int id, int x, int y) {
    boolean up = id == MouseEvent.MOUSE_RELEASED || id == MouseEvent.MOUSE_MOVED;
    view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(),
        up ? 0 : InputEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
  }

  /** A drag of the title in a JChart on the sheet chart's engine; a command of the chart's menu. */
  private void dragTitle() throws Exception {
    JBook book = new JBook();
    GRChart chart = chart(book, "A1:B4", new double[] {2, 4, 6, 8}, new double[] {5, 1, 4, 2});
    chart.setTitle("SALES");
    JFrame frame = new JFrame();
    try {
      JChart view = new JChart(chart.getChartEngine());
      frame.getContentPane().add(view);
      frame.setSize(420, 340);
      frame.setVisible(true);
      view.paintImmediately(0, 0, view.getWidth(), view.getHeight());
      // the mouse comes over the title, presses: the title is selected; a drag moves it 40 pixels
      // right and down, kept as its offset in 4000ths of the chart
      int x = view.getWidth() / 2, y = view.getHeight() * 2 / 100 + 8;
      mouse(view, MouseEvent.MOUSE_MOVED, x, y);
      mouse(view, MouseEvent.MOUSE_PRESSED, x, y);
      assertEquals(2, view.getChartModel().getSelection().getType());
      for (int i = 1; i <= 4; i++) mouse(view, MouseEvent.MOUSE_DRAGGED, x + 10 * i, y + 10 * i);
      mouse(view, MouseEvent.MOUSE_RELEASED, x + 40, y + 40);
      Point2 offset = chart.getChartEngine().title.getFrame().getOffset();
      assertEquals(40, Math.round(offset.x * view.getWidth() / 4000f));
      assertEquals(40, Math.round(offset.y * view.getHeight() / 4000f));
      // the chart's command 381 clears the selected trend line and selects its series
      ChartModel model = view.getChartModel();
      model.addTrendLine(1);
      Selection line = new Selection((short) 19, 0);
      line.setTrendLineSeriesIndex(1);
      model.setSelection(line);
      Field factory = JChart.class.getDeclaredField("m_uiFactory");
      factory.setAccessible(true);
      ((MenuHandler) factory.get(view)).executeCommand(381, 0, null);
      assertEquals(0, model.getTrendLineCount(1));
      assertEquals(9, model.getSelection().getType());
      assertEquals(1, model.getSelection().getIndex());
      // the title filled and framed by a 60 twip line: the bounds it is dragged in (its preferred
      // size) reach past it by that line, 4 pixels at the screen's 96 dpi, on each side
      AbstractCellFormat format = (AbstractCellFormat) model.getChartTitleFormat();
      format.setPattern((short) 1);
      format.setLineWeight(60);
      model.setChartTitleFormat((Format) format);
      view.paintImmediately(0, 0, view.getWidth(), view.getHeight());
      Method renderer = SelectionState.class.getDeclaredMethod("getRenderer");
      renderer.setAccessible(true);
      Field field = ChartArea.class.getDeclaredField("title");
      field.setAccessible(true);
      Rect title = (Rect) field.get(renderer.invoke(model.getSelectionState()));
      Method preferred = title.getClass().getSuperclass().getDeclaredMethod("computePreferredSize");
      preferred.setAccessible(true);
      Rect bounds = (Rect) preferred.invoke(title);
      assertEquals(title.width + 8, bounds.width);
      assertEquals(title.left - 4, bounds.left);
    } finally {
      frame.dispose();
    }
  }
}
