/*
 * Drives the designer's chart features from end to end. Charts are drawn by synthetic mouse drags
 * or made by chart(), and are then changed through dialogs opened by numbered commands, by Robot
 * clicks on the real screen, and by undo and redo commands. The helpers build on one another:
 * chart() fills A1:C4, gets the wizard from drawChart and accepts it, and pie(), toNewSheet() and
 * moveSeries2Up() all start from that chart. Results are checked in the chart model, by pixel
 * counts from drawn and unpainted, and by saving, closing and reopening the book. Waits for
 * windows and redraws poll a fixed number of times with short sleeps.
 */
package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerFormatDialogsTest.field;
import static com.f1j.swing.designer.DesignerTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.Dialog;
import com.f1j.swing.JBook;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.MenuHandler;
import com.f1j.swing.tools.TabbedDialog;
import com.grid.chart.ChartSeries;
import com.grid.chart.Format;
import com.grid.chart.ItemList;
import com.zenvarix.util.TrialState;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** A chart inserted by dragging in chart mode, its type and range set through the chart wizard. */
public class DesignerChartWizardTest {
  static { TrialState.trial = false; }

  /**
   * This is the same DesignerTest session rule as in the cell drawing tests. The static block
   * above sets TrialState.trial before it.
   */
  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  /** Drags a chart over E2:K15 in chart mode (293); returns the wizard it opens. */
  private static Dialog drawChart(final JBook book) throws Exception {
    run(293);
    // a and b receive the pixel boxes of E2 and K15 in the book's coordinates. MouseEvents
    // dispatched to the book use those same coordinates.
    final Rectangle a = new Rectangle(), b = new Rectangle();
    book.rangeToPixels(1, 4, 1, 4, a);
    book.rangeToPixels(14, 10, 14, 10, b);
    // The windows showing before the drag let newWindow pick out the wizard afterwards.
    Set<Window> before = showing();
    SwingUtilities.invokeAndWait(() -> {
      // The array holds three x,y pairs: a press just inside E2, a drag 18 px right and 8 px down,
      // and a release just inside K15.
      int[] xy = {a.x + 2, a.y + 2, a.x + 20, a.y + 10, b.x + 2, b.y + 2};
      for (int i = 0; i < xy.length; i += 2) {
        // Index 0 is the press, index 4 the release and index 2 the drag. The release carries no
        // modifiers because the button is up by then.
        int id = i == 0 ? MouseEvent.MOUSE_PRESSED : i == 4 ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
        int mods = i == 4 ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        // All three events go to the book inside one invokeAndWait, so they reach it in order on
        // the event thread.
        book.dispatchEvent(new MouseEvent(book, id, 0, mods, xy[i], xy[i + 1], 1, false, MouseEvent.BUTTON1));
      }
    });
    Window w = null;
    // The loop polls up to 100 times at 50 ms, about 5 s, for a window that was not in before.
    for (int i = 0; i < 100 && (w = newWindow(before)) == null; i++) Thread.sleep(50);
    assertNotNull("no wizard", w);
    return (Dialog) w;
  }

  /** A new book's chart of A1:C4 in columns (three series), made through the wizard. */
  static GRChart chart() throws Exception {
    // Column A holds 1 to 4, column B holds 10 to 40, and column C counts down from 20 to 5 (5 *
    // (4 - 0) = 20 in row 0). The largest value, 40, is what gives the axis maximum of 50 that
    // later tests check.
    run(230);
    JBook book = selectedBook();
    for (int r = 0; r < 4; r++) {
      book.setNumber(r, 0, r + 1);
      book.setNumber(r, 1, 10 * (r + 1));
      book.setNumber(r, 2, 5 * (4 - r));
    }
    // The selection A1:C4 is the range the wizard charts. Three columns give three series.
    book.setSelection(0, 0, 3, 2);
    Dialog d = drawChart(book);
    SwingUtilities.invokeAndWait(() -> d.okButton.doClick());
    // The loop waits up to 5 s for a JChart to appear in the book. The book's first object is then
    // returned as the chart.
    for (int i = 0; i < 100 && find(book, JChart.class) == null; i++) Thread.sleep(50);
    return (GRChart) book.getFirstObject();
  }

  @Test
  public void wizardMakesChartOfChosenTypeFromTheSelection() throws Exception {
    run(230);
    final JBook book = selectedBook();
    // Renaming the sheet to DATA is what makes the link range read DATA!$A$1:$B$4 below.
    book.setSheetName(0, "DATA");
    for (int r = 0; r < 4; r++) {
      book.setNumber(r, 0, r + 1);
      book.setNumber(r, 1, 10 * (r + 1));
    }
    // The selection A1:B4 covers two columns, which become the two series checked below.
    book.setSelection(0, 0, 3, 1);
    final Dialog d = drawChart(book);
    assertEquals("com.f1j.swing.chart.wizard.ChartWizard", d.getClass().getName());
    SwingUtilities.invokeAndWait(() -> {
      try {
        // field reaches the wizard's own members. pages is the list of wizard pages, and page 0
        // holds the type list.
        java.util.List<?> pages = field(d, "pages");
        ListPane list = field(pages.get(0), "pageList");
        // Index 2 in the type list is the chart type that getChartType must report after OK.
        list.setSelectedIndex(2);
        JButton next = field(d, "nextButton");
        JButton back = field(d, "backButton");
        // Stepping forward to the last page and back again leaves page 0 showing when OK is
        // pressed.
        for (int i = 1; i < pages.size(); i++) next.doClick();
        for (int i = 1; i < pages.size(); i++) back.doClick(); // only the shown page's choice is applied
        d.okButton.doClick();
      } catch (Exception e) {
        // The checked exceptions from field are wrapped because the Runnable passed to
        // invokeAndWait cannot throw them.
        throw new RuntimeException(e);
      }
    });
    // The loop polls for up to 5 s until the wizard has closed.
    for (int i = 0; i < 100 && d.isShowing(); i++) Thread.sleep(50);
    assertFalse("wizard still open", d.isShowing());
    // The loop walks the object list to its end, and the last object is taken as the new chart.
    GRObject last = book.getFirstObject();
    while (last.getNextObject() != null) last = last.getNextObject();
    assertEquals(GRObject.eChart, last.getType());
    GRChart chart = (GRChart) last;
    assertEquals(2, chart.getChartType());
    assertEquals(2, chart.getChartModel().getSeriesCount());
    assertEquals("DATA!$A$1:$B$4", chart.getLinkRange());
  }

  /** A click on A22, then on a point at x, y percent of the chart: the series, the point, a double click. */
  private static Window pointDialog(JChart view, int x, int y) throws Exception {
    // The mouse first goes 5 px inside A22, then to the point given as a percentage of the view.
    // For example, on a view 400 px wide, x = 38 lands 152 px from its left edge.
    Robot robot = new Robot();
    Rectangle cell = new Rectangle();
    selectedBook().rangeToPixels(21, 0, 21, 0, cell);
    Point b = selectedBook().getLocationOnScreen(), p = view.getLocationOnScreen();
    Set<Window> before = showing();
    // The clicks are one on A22, one on the chart point, one more on it, and then a double click,
    // matching the Javadoc's order of cell, series, point and double click.
    int[] clicks = {1, 1, 1, 2};
    for (int k = 0; k < clicks.length; k++) {
      if (k == 0) robot.mouseMove(b.x + cell.x + 5, b.y + cell.y + 5);
      else robot.mouseMove(p.x + view.getWidth() * x / 100, p.y + view.getHeight() * y / 100);
      for (int i = 0; i < clicks[k]; i++) {
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      }
      robot.waitForIdle();
      Thread.sleep(900); // apart, not a double click; a point is taken after a pause
    }
    Window w = null;
    // The loop waits up to 40 times 50 ms, 2 s, for the dialog opened by the double click.
    for (int i = 0; i < 40 && (w = newWindow(before)) == null; i++) Thread.sleep(50);
    assertEquals("com.f1j.swing.chart.SubtypeBarChartDialog", w.getClass().getName());
    return w;
  }

  @Test
  public void aManualMarkerStyleReachesThePointAndShowsOnReopening() throws Exception {
    GRChart chart = chart();
    chart.setChartType((short) 1); // lines
    JChart view = find(selectedBook(), JChart.class);
    // 38 and 55 are percentages of the view's width and height.
    Dialog d = (Dialog) pointDialog(view, 38, 55); // the second series' second point
    // Page 2 is checked by its class name to be the marker page before its fields are used.
    Object page = ((TabbedDialog) d).getPage(2);
    assertEquals("com.f1j.swing.chart.MarkerPanel", page.getClass().getName());
    AbstractButton manual = field(page, "manualRadio");
    JComboBox<?> style = field(page, "styleCombo");
    // The manual radio, marker style 5 and OK all run in one task on the event thread.
    SwingUtilities.invokeAndWait(() -> {
      manual.doClick();
      style.setSelectedIndex(5);
      d.okButton.doClick();
    });
    // The point format is indexed from zero: series 1, point 1.
    Format format = view.getChartModel().getDataPointFormat(1, 1);
    assertFalse(format.isMarkerAuto());
    assertEquals(5, format.getMarkerStyle());
    // Opening the dialog again on the same point must show the manual radio still selected. The
    // dialog is then closed with OK.
    Dialog again = (Dialog) pointDialog(view, 38, 55);
    AbstractButton shown = field(((TabbedDialog) again).getPage(2), "manualRadio");
    assertTrue(shown.isSelected());
    SwingUtilities.invokeAndWait(() -> again.okButton.doClick());
  }

  /** chart() turned into a pie (377); its view. */
  private static JChart pie() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    // The chart view's MenuHandler, read from its m_uiFactory field, is what opens dialog 377 for
    // this chart.
    Dialog types = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 377, 0, null);
    SwingUtilities.invokeAndWait(() -> {
      find(types, ListPane.class).setSelectedIndex(6); // pie
      types.okButton.doClick();
    });
    return view;
  }

  /** The mouse reaches a pie's slice as it does a bar's point: its series, the slice, its dialog. */
  @Test
  public void aPiesSliceIsSelectedAndFormattedWithTheMouse() throws Exception {
    JChart view = pie();
    Dialog d = (Dialog) pointDialog(view, 12, 29); // the first pie's largest slice
    // After the clicks the chart model's selection index must be 3.
    assertEquals(3, view.getChartModel().getSelection().getIndex());
    SwingUtilities.invokeAndWait(() -> d.cancelButton.doClick());
  }

  /** 326's Edit: the range typed (null: as shown) with rows or columns chosen, OK, OK; what showed. */
  private static String relink(String text, boolean rows) throws Exception {
    // Dialog 326 opens first. Its page 0 holds the Edit button that opens the range dialog.
    Dialog d = (Dialog) command(326, 0);
    JButton edit = field(((TabbedDialog) d).getPage(0), "editButton");
    Set<Window> before = showing();
    // invokeLater returns at once, so this thread does not wait for the click to finish; it polls
    // for the new window instead.
    SwingUtilities.invokeLater(() -> edit.doClick());
    Window w = null;
    for (int i = 0; i < 100 && (w = newWindow(before)) == null; i++) Thread.sleep(50);
    Dialog t = (Dialog) w;
    // The range text sits in a field named titleField. The two buttons choose whether series run
    // in rows or in columns.
    AbstractButton inRows = field(t, "seriesInRowsButton"), inColumns = field(t, "seriesInColumnsButton");
    JTextField range = field(t, "titleField");
    // shown records what the range dialog showed before anything was changed, and it is the value
    // returned.
    String shown = range.getText() + (inRows.isSelected() ? " in rows" : " in columns");
    SwingUtilities.invokeLater(() -> {
      // A null text keeps the range as shown, so only the rows or columns choice changes.
      if (text != null) range.setText(text);
      (rows ? inRows : inColumns).doClick();
      t.okButton.doClick();
    });
    for (int i = 0; i < 100 && t.isShowing(); i++) Thread.sleep(50);
    // If the range dialog is still open after 5 s, it refused the input. The message then carries
    // what it showed.
    assertFalse("refused: " + shown, t.isShowing());
    // OK on dialog 326 applies the change. The ten-second wait on running must then succeed before
    // the result is returned.
    SwingUtilities.invokeAndWait(() -> d.okButton.doClick());
    assertTrue("326 still open", running.await(10, TimeUnit.SECONDS));
    return shown;
  }

  @Test
  public void seriesInRowsChosenInTheTitleDialogStayInRows() throws Exception {
    GRChart chart = chart();
    // The chart starts in columns. In rows, A1:C4 gives 4 series, one per row; in columns it gives
    // 3, one per column.
    assertTrue(relink("A1:C4", true).endsWith(" in columns"));
    assertTrue(chart.isSeriesInRows());
    assertEquals(4, chart.getSeriesCount());
    assertTrue(relink("A1:C4", false).endsWith(" in rows"));
    assertFalse(chart.isSeriesInRows());
    assertEquals(3, chart.getSeriesCount());
  }

  @Test
  public void theTitleDialogShowsTheRangeInRowsAfterASaveAndKeepsItOnOk() throws Exception {
    chart();
    relink("A1:C4", true);
    JBook book = saveCloseAndOpen((short) 11, "rows.xls");
    GRChart chart = (GRChart) book.getFirstObject();
    book.setSelection(chart);
    // After the reopen, the range dialog must show the range with its sheet prefix and "in rows".
    // OK must then keep it in rows with 4 series.
    assertEquals("=1!$A$1:$C$4 in rows", relink(null, true));
    assertTrue(chart.isSeriesInRows());
    assertEquals(4, chart.getSeriesCount());
  }

  @Test
  public void aPieChosenIn377ColoursItsSlicesByPoint() throws Exception {
    JChart view = pie();
    MenuHandler handler = field(view, "m_uiFactory");
    // the fourth point's automatic fill, which none of the three series has
    assertTrue("slices in one colour", drawn(view, 0xccffff) > 500);
  }

  /** 384 on a pie's data labels opens their dialog, its label page offering positions; OK closes it. */
  @Test
  public void aPiesDataLabelsOpenTheirFormatDialogOn384() throws Exception {
    JChart view = pie();
    MenuHandler handler = field(view, "m_uiFactory");
    // waitForIdle lets the pie be drawn before its labels are selected.
    new Robot().waitForIdle(); // drawn as a pie
    // The selection kind 10 with series 0 is set directly on the model, not with the mouse.
    view.getChartModel().setSelection(new com.grid.chart.Selection((short) 10, 0)); // the series' labels
    Window w = command(handler, 384, 0, null);
    assertEquals("com.f1j.swing.chart.PieChartDialog", w.getClass().getName()); // not an error message
    Dialog d = (Dialog) w;
    // Page 5 of the dialog must offer more than one label position.
    ListPane positions = field(((TabbedDialog) d).getPage(5), "positionList");
    assertTrue(positions.getItemCount() > 1);
    SwingUtilities.invokeAndWait(() -> d.okButton.doClick());
    assertTrue("384 still open", running.await(10, TimeUnit.SECONDS));
  }

  @Test
  public void aBookWithAChartClosesUnaskedAfterBeingReadAndDrawn() throws Exception {
    chart();
    saveCloseAndOpen((short) 11, "charted.xls");
    // After the reopen, the loop polls up to 5 s for the chart view to appear.
    for (int i = 0; i < 100 && find(selectedBook(), JChart.class) == null; i++) Thread.sleep(50);
    assertNotNull(find(selectedBook(), JChart.class));
    new Robot().waitForIdle();
    Thread.sleep(500); // drawn: the chart takes its data from the sheet
    run(245); // a "save changes?" question would fail here
  }

  @Test
  public void eachTitleChosenIn326IsSetAndReadBack() throws Exception {
    GRChart chart = chart();
    // texts[k] belongs to combo entry k: 0 is the chart title, 1 the category axis and 2 the value
    // axis, as the final assertions read them back.
    String[] texts = {"CHART", "CATS", "VALS"};
    for (int pass = 0; pass < 2; pass++) {
      Dialog d = (Dialog) command(326, 0);
      Object page = ((TabbedDialog) d).getPage(0);
      JComboBox<?> titles = field(page, "categoryCombo");
      JTextField text = field(page, "categoryField");
      // The order 1, 2, 0 switches the combo between entries while typing, so each typed text must
      // survive a change of entry.
      for (int k : new int[] {1, 2, 0}) {
        final int first = pass;
        SwingUtilities.invokeAndWait(() -> {
          titles.setSelectedIndex(k);
          assertEquals(k, titles.getSelectedIndex());
          // On pass 0 every field starts empty. On pass 1 each field must show the text typed on
          // pass 0, which proves that OK stored it and the dialog read it back.
          assertEquals(first == 0 ? "" : texts[k], text.getText());
          text.setText(texts[k]);
        });
      }
      SwingUtilities.invokeAndWait(() -> d.okButton.doClick());
      assertTrue("326 still open", running.await(10, TimeUnit.SECONDS));
    }
    assertEquals("CHART", chart.getTitleText());
    assertEquals("CATS", chart.getAxisTitleText((short) 0, 0));
    assertEquals("VALS", chart.getAxisTitleText((short) 1, 0));
  }

  @Test
  public void thePlotAreaBorderKeepsItsAutomaticColourThroughASave() throws Exception {
    chart();
    // The plot border's automatic colour is read before the save and compared after the reopen.
    int silver = find(selectedBook(), JChart.class).getChartModel().getPlotFormat().getLineColor();
    saveCloseAndOpen((short) 11, "bordered.xls");
    for (int i = 0; i < 100 && find(selectedBook(), JChart.class) == null; i++) Thread.sleep(50);
    assertEquals(silver, find(selectedBook(), JChart.class).getChartModel().getPlotFormat().getLineColor());
    run(245);
  }

  @Test
  public void aValueTypedUnderAChartRedrawsItWithAFittingAxis() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    Robot robot = new Robot();
    robot.waitForIdle();
    Thread.sleep(300); // drawn at its size
    // With 40 as the largest value, the value axis tops out at 50.
    assertEquals(50, view.getChartModel().getAxisScaleMaximum((short) 1, 0), 0);
    // Typing 100 into B4 makes 100 the largest value, so the axis must grow to 120.
    selectedBook().setEntry(3, 1, "100");
    robot.waitForIdle(); // drawn again
    assertEquals(120, view.getChartModel().getAxisScaleMaximum((short) 1, 0), 0);
  }

  @Test
  public void opening326OnAChartAndCancellingLeavesItsAxisWithItsPreviewShown() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    Robot robot = new Robot();
    robot.waitForIdle();
    Thread.sleep(300);
    Dialog d = (Dialog) command(326, 0);
    robot.waitForIdle();
    // The dialog's own preview JChart must be showing, so the preview is known to have been drawn
    // before the cancel.
    Thread.sleep(300); // the preview drawn at half scale
    JChart preview = find(d, JChart.class);
    assertTrue(preview != null && preview.isShowing());
    SwingUtilities.invokeAndWait(() -> d.cancelButton.doClick());
    robot.waitForIdle();
    // After the cancel, the main view's value axis must still end at 50.
    assertEquals(50, view.getChartModel().getAxisScaleMaximum((short) 1, 0), 0);
  }

  @Test
  public void stackedColumnsChosenIn372AreDrawnAsBars() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    MenuHandler handler = field(view, "m_uiFactory");
    Dialog d = (Dialog) command(handler, 372, 0, null);
    // The stacked box is on page 3 of dialog 372.
    AbstractButton stacked = field(((TabbedDialog) d).getPage(3), "stackedBox");
    SwingUtilities.invokeAndWait(() -> {
      stacked.doClick();
      d.okButton.doClick();
    });
    assertTrue(view.getChartModel().isPlotStacked());
    int n = drawn(view, 0x993366); // the second series' automatic fill
    // More than 2000 pixels in the second series' fill means filled bars were drawn, not thin
    // lines.
    assertTrue("bars drawn as lines: " + n, n > 2000);
  }

  @Test
  public void aHundredPercentStackedChartHasAnAxisUpToAHundredPercent() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    MenuHandler handler = field(view, "m_uiFactory");
    Dialog d = (Dialog) command(handler, 372, 0, null);
    // The 100-percent box is on page 3 of dialog 372.
    AbstractButton percent = field(((TabbedDialog) d).getPage(3), "plotPercentBox");
    SwingUtilities.invokeAndWait(() -> {
      percent.doClick();
      d.okButton.doClick();
    });
    new Robot().waitForIdle(); // drawn with the new scale
    // The axis maximum of 1 is one hundred percent expressed as a fraction.
    assertEquals(1, view.getChartModel().getAxisScaleMaximum((short) 1, 0), 0);
  }

  @Test
  public void invertIfNegativeChosenForASeriesComesBackAfterASave() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    // Series index 1, the second series, is selected on the model before dialog 384 opens for it.
    view.getChartModel().setSelection(new com.grid.chart.Selection((short) 9, 1)); // a series
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 384, 0, null);
    // The invertBox is on page 4 of dialog 384.
    AbstractButton invert = field(((TabbedDialog) d).getPage(4), "invertBox");
    SwingUtilities.invokeAndWait(() -> {
      invert.doClick();
      d.okButton.doClick();
    });
    assertTrue(view.getChartModel().isInvertNegative(1));
    JBook book = saveCloseAndOpen((short) 11, "inverted.xls");
    book.setSelection(book.getFirstObject());
    for (int i = 0; i < 100 && find(book, JChart.class) == null; i++) Thread.sleep(50);
    com.grid.chart.ChartModel read = find(book, JChart.class).getChartModel();
    // After the reopen the setting must still be on, and the bars must still not be drawn as
    // lines.
    assertTrue(read.isInvertNegative(1));
    assertFalse(read.isSeriesDrawBarsAsLines(1));
  }

  @Test
  public void aRowInsertedInAChartsDataWithManualRecalcRedrawsItFromTheMovedRange() throws Exception {
    GRChart chart = chart();
    Dialog options = (Dialog) command(339, 0);
    // Clicking autoRecalcCheck on page 0 of dialog 339 turns automatic recalculation off, as the
    // next assertion checks.
    AbstractButton auto = field(((TabbedDialog) options).getPage(0), "autoRecalcCheck");
    SwingUtilities.invokeAndWait(() -> {
      auto.doClick();
      options.okButton.doClick();
    });
    assertFalse(selectedBook().isAutoRecalc());
    // A2 is selected before command 288, inside the chart's rows 1 to 4.
    selectedBook().setSelection(1, 0, 1, 0);
    run(288);
    // With the new row inside the data, the range must end one row lower: A1:C4 becomes A1:C5,
    // with 5 points in series 0.
    assertEquals("1!$A$1:$C$5", chart.getLinkRange());
    assertEquals(5, chart.getPointCount(0));
  }
  @Test
  public void undoOfATrendLineTypeChosenInItsDialogGivesBackTheFormerType() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    MenuHandler handler = field(view, "m_uiFactory");
    view.getChartModel().setSelection(new com.grid.chart.Selection((short) 9, 1)); // a series
    Dialog added = (Dialog) command(handler, 380, 0, null);
    SwingUtilities.invokeAndWait(() -> added.okButton.doClick());
    // Selection kind 19 with series index 1 selects the trend line that dialog 380 added to the
    // second series.
    com.grid.chart.Selection line = new com.grid.chart.Selection((short) 19, 0);
    line.setTrendLineSeriesIndex(1);
    view.getChartModel().setSelection(line);
    Dialog d = (Dialog) command(handler, 384, 0, null);
    JComboBox<?> type = field(((TabbedDialog) d).getPage(1), "typeCombo");
    SwingUtilities.invokeAndWait(() -> {
      // Combo index 5 gives model type 4. The model's trend line type is the combo index less one,
      // since entry 0 is the automatic choice.
      type.setSelectedIndex(5); // moving average
      d.okButton.doClick();
    });
    assertEquals(4, view.getChartModel().getTrendLineType(1, 0));
    run(258);
    assertEquals(-1, view.getChartModel().getTrendLineType(1, 0));
  }
  @Test
  public void varyColoursTickedIn372ForOneSeriesListsItsPointsInTheLegend() throws Exception {
    run(230);
    JBook book = selectedBook();
    // Only column A is filled, 10 to 40, so the chart has a single series of four points.
    for (int r = 0; r < 4; r++) book.setNumber(r, 0, 10 * (r + 1));
    book.setSelection(0, 0, 3, 0);
    Dialog wizard = drawChart(book);
    SwingUtilities.invokeAndWait(() -> wizard.okButton.doClick());
    for (int i = 0; i < 100 && find(book, JChart.class) == null; i++) Thread.sleep(50);
    JChart view = find(book, JChart.class);
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 372, 0, null);
    AbstractButton vary = field(((TabbedDialog) d).getPage(3), "varyColorsBox");
    SwingUtilities.invokeAndWait(() -> {
      vary.doClick();
      d.okButton.doClick();
    });
    new Robot().waitForIdle(); // drawn again, with its legend
    // With vary colours ticked, the legend must list one name for each of the four points.
    assertEquals(4, view.getChartModel().getLegendNames().length);
  }
  @Test
  public void stackedTickedIn372PutsTheLegendInItsStackedOrderAtOnce() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 372, 0, null);
    AbstractButton stacked = field(((TabbedDialog) d).getPage(3), "stackedBox");
    SwingUtilities.invokeAndWait(() -> {
      stacked.doClick();
      d.okButton.doClick();
    });
    new Robot().waitForIdle(); // drawn again, with its legend
    // field reaches the model's inner model and its legend, which have no public accessors here.
    ItemList legend = field(field(view.getChartModel(), "model"), "legend");
    assertEquals(0, ((ChartSeries) legend.getItem(0)).getSeriesIndex()); // as read back from a save
  }
  @Test
  public void aSecondValueAxisSetIn373IsDrawnWithTheChart() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 373, 0, null);
    // axisCountField on page 0 of dialog 373 sets the number of value axes to 2.
    JTextField count = field(((TabbedDialog) d).getPage(0), "axisCountField");
    SwingUtilities.invokeAndWait(() -> {
      count.setText("2");
      d.okButton.doClick();
    });
    assertEquals(2, view.getChartModel().getYAxisCount());
    int n = drawn(view, 0x993366); // the second series' automatic fill
    // More than 1000 pixels of the second series' fill shows that its bars are still drawn after
    // the second axis is added.
    assertTrue("no bars drawn: " + n, n > 1000);
  }
  /** The legend lists the moved series last at once, as read back from a save; 258, 259 follow. */
  @Test
  public void theSecondAxisChosenInTheSeriesDialogTakesTheSeriesAndItsLegendEntry() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    view.getChartModel().setSelection(new com.grid.chart.Selection((short) 9, 1)); // a series
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 384, 0, null);
    // yAxisCombo is on page 4 of dialog 384. Index 1 puts the series on the second value axis.
    JComboBox<?> axis = field(((TabbedDialog) d).getPage(4), "yAxisCombo");
    SwingUtilities.invokeAndWait(() -> {
      axis.setSelectedIndex(1);
      d.okButton.doClick();
    });
    assertEquals(1, view.getChartModel().getSeriesYAxisIndex(1));
    // Id 0 checks the legend without running a command. It is followed by undo 258 and redo 259.
    for (int id : new int[] {0, 258, 259}) {
      if (id != 0) run(id);
      new Robot().waitForIdle(); // drawn again, with its legend
      ItemList legend = field(field(view.getChartModel(), "model"), "legend");
      // Legend slot 2 must hold series 1 before the undo and after the redo, and series 0 after
      // the undo.
      assertEquals(id == 258 ? 0 : 1, ((ChartSeries) legend.getItem(2)).getSeriesIndex());
    }
  }

  /** 384 OK unchanged keeps a series' black bar borders; a line chosen on its page is drawn and saved. */
  @Test
  public void aSeriesBorderStaysAsSetThrough384AndASave() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    // This counts the black border pixels before the dialog, as the baseline for the check after
    // OK.
    int black = drawn(view, 0);
    MenuHandler handler = field(view, "m_uiFactory");
    view.getChartModel().setSelection(new com.grid.chart.Selection((short) 9, 1)); // a series
    Dialog d = (Dialog) command(handler, 384, 0, null);
    SwingUtilities.invokeAndWait(() -> d.okButton.doClick());
    assertTrue("borders gone", drawn(view, 0) > black - 100); // its selection handles cover some
    Dialog again = (Dialog) command(handler, 384, 0, null);
    Object line = field(((TabbedDialog) again).getPage(1), "colorChooser");
    // The colour swatches are the buttons of the colorGroup inside the line page's colorChooser.
    JButton[] colours = field(field(line, "colorGroup"), "swatches");
    JComboBox<?> weight = field(line, "weightCombo");
    SwingUtilities.invokeAndWait(() -> {
      colours[2].doClick(); // red
      // Weight index 5 must come back as a line weight above 0 after each save.
      weight.setSelectedIndex(5);
      again.okButton.doClick();
    });
    assertTrue("red not drawn", drawn(view, 0xff0000) > 500);
    // The loop saves and reopens twice, as type 11 and then as type 13. Each pass replaces view
    // with the chart in the reopened book.
    for (short type : new short[] {11, 13}) {
      JBook book = saveCloseAndOpen(type, "border" + type + ".xls");
      for (int i = 0; i < 100 && find(book, JChart.class) == null; i++) Thread.sleep(50);
      view = find(book, JChart.class);
      assertTrue("red not drawn from " + type, drawn(view, 0xff0000) > 500);
      // The series format is cast to AbstractCellFormat to read its line weight.
      assertTrue("weight lost in " + type, ((com.zenvarix.util.AbstractCellFormat) view.getChartModel().getSeriesFormat(1)).getLineWeight() > 0);
    }
  }
  @Test
  public void theChartsMarginUnitCanBeChangedBackIn382() throws Exception {
    chart();
    MenuHandler handler = field(find(selectedBook(), JChart.class), "m_uiFactory");
    // Pass 0 chooses unit 0 and pass 1 chooses unit 1, each in a fresh dialog 382 closed with OK.
    for (int unit = 0; unit < 2; unit++) { // centimetres, then back to inches
      Dialog d = (Dialog) command(handler, 382, 0, null);
      JComboBox<?> units = field(((TabbedDialog) d).getPage(1), "unitCombo");
      assertEquals(2, units.getItemCount());
      final int u = unit;
      SwingUtilities.invokeAndWait(() -> {
        units.setSelectedIndex(u);
        d.okButton.doClick();
      });
    }
  }
  @Test
  public void aPaperSizeChosenIn382ReachesTheChart() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 382, 0, null);
    JComboBox<?> paper = field(((TabbedDialog) d).getPage(0), "paperSizeCombo");
    // The paper combo on page 0 must list 41 sizes.
    assertEquals(41, paper.getItemCount());
    SwingUtilities.invokeAndWait(() -> {
      paper.setSelectedIndex(8); // A4
      d.okButton.doClick();
    });
    // The model's paper code is the combo index plus one: 8 gives 9.
    assertEquals(9, view.getChartModel().getPrintPaperSize());
  }
  @Test
  public void aTrendLineAddedBy380OffersEveryType() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    view.getChartModel().setSelection(new com.grid.chart.Selection((short) 9, 1)); // a series
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 380, 0, null);
    JComboBox<?> type = field(((TabbedDialog) d).getPage(1), "typeCombo");
    assertEquals(6, type.getItemCount()); // automatic and the five kinds
    SwingUtilities.invokeAndWait(() -> {
      type.setSelectedIndex(2); // exponential
      d.okButton.doClick();
    });
    // Combo index 2 gives model type 1, the combo index less one.
    assertEquals(1, view.getChartModel().getTrendLineType(1, 0));
  }
  /** 380 from a series' popup is one undo step: 258 takes the line away, 258 again the edit before. */
  @Test
  public void aTrendLineAddedBy380IsTakenBackInOneUndoStep() throws Exception {
    chart();
    JBook book = selectedBook();
    // A22 gets "x" and is selected, so that command 273 acts on it before the trend line is added.
    book.setText(21, 0, "x");
    book.setSelection(21, 0, 21, 0);
    run(273); // the edit before 380
    JChart view = find(book, JChart.class);
    // The trend line dialog below is opened after the popup appears on series 2, not after a model
    // selection.
    popupOnSeries2(view);
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 380, 0, null);
    JComboBox<?> type = field(((TabbedDialog) d).getPage(1), "typeCombo");
    SwingUtilities.invokeAndWait(() -> {
      type.setSelectedIndex(2); // exponential
      d.okButton.doClick();
    });
    // The first undo must remove the trend line and its legend entry, leaving 3 names.
    run(258);
    assertEquals(0, view.getChartModel().getTrendLineCount(1));
    assertEquals(3, view.getChartModel().getLegendNames().length);
    // The second undo must bring back "x", the state before 273.
    run(258);
    assertEquals("x", book.getText(21, 0));
    // Two redos must redo 273, leaving A22 empty, and then bring the exponential line back as type
    // 1.
    run(259);
    run(259);
    assertEquals("", book.getText(21, 0));
    assertEquals(1, view.getChartModel().getTrendLineType(1, 0));
  }

  /** Clicks series 2's last bar with the mouse, selecting it, and opens its popup. */
  private static void popupOnSeries2(JChart view) throws Exception {
    Robot robot = new Robot();
    Point p = view.getLocationOnScreen();
    // The point is 62% across and 60% down the view, where series 2's last bar is drawn.
    robot.mouseMove(p.x + view.getWidth() * 62 / 100, p.y + view.getHeight() * 60 / 100); // series 2's last bar
    for (int button : new int[] {InputEvent.BUTTON1_DOWN_MASK, InputEvent.BUTTON3_DOWN_MASK}) { // selected, its popup
      robot.mousePress(button);
      robot.mouseRelease(button);
      robot.waitForIdle();
      // 900 ms between the two clicks keeps them from forming a double click.
      Thread.sleep(900);
    }
  }

  /** After 258 and 259 of 380 from a series' popup, 384 opens no dialog for the line's selection left behind. */
  @Test
  public void undoAndRedoOf380LeaveNoSelectionOnTheTrendLine() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    popupOnSeries2(view);
    MenuHandler handler = field(view, "m_uiFactory");
    Dialog d = (Dialog) command(handler, 380, 0, null);
    SwingUtilities.invokeAndWait(() -> d.okButton.doClick());
    // The ten-second wait on running must succeed before the undo and redo.
    assertTrue("380 still open", running.await(10, TimeUnit.SECONDS));
    for (int id : new int[] {258, 259}) {
      run(id);
      // After each of 258 and 259, dialog 384 is asked for again. It must return no window for a
      // trend line selection left behind.
      Window w = command(handler, 384, 0, null);
      close(w, "384");
      // The window's class name, or null when no window came back, is what the assertion compares
      // against null.
      assertEquals("384 after " + id, null, w == null ? null : w.getClass().getName());
    }
  }

  /** The legend lists a trend line from its 380 and drops it on its 381, with no data change between. */
  @Test
  public void theLegendFollowsATrendLineAddedBy380AndRemovedBy381() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    MenuHandler handler = field(view, "m_uiFactory");
    view.getChartModel().setSelection(new com.grid.chart.Selection((short) 9, 1)); // a series
    Dialog d = (Dialog) command(handler, 380, 0, null);
    SwingUtilities.invokeAndWait(() -> d.okButton.doClick());
    Robot robot = new Robot();
    robot.waitForIdle(); // drawn again, with its legend
    // The legend must show four names: the three series plus the trend line.
    assertEquals(4, view.getChartModel().getLegendNames().length);
    // Selection kind 19 with series 1 selects the new trend line so that 381 acts on it.
    com.grid.chart.Selection line = new com.grid.chart.Selection((short) 19, 0);
    line.setTrendLineSeriesIndex(1);
    view.getChartModel().setSelection(line);
    command(handler, 381, 0, null);
    robot.waitForIdle();
    // After 381 the legend must be back to the three series.
    assertEquals(3, view.getChartModel().getLegendNames().length);
  }

  /** The pixels of the colour in the chart as drawn on the screen. */
  private static int drawn(JChart view, int rgb) throws Exception {
    Robot robot = new Robot();
    // The pause after waitForIdle gives the chart time to finish painting before the capture.
    robot.waitForIdle();
    Thread.sleep(300);
    BufferedImage shot = robot.createScreenCapture(new Rectangle(view.getLocationOnScreen(), view.getSize()));
    int n = 0;
    for (int y = 0; y < shot.getHeight(); y++) {
      for (int x = 0; x < shot.getWidth(); x++) {
        // Only the low 24 bits are compared, so alpha is ignored. For example, 0xFF993366 counts
        // for 0x993366, but 0x993367 does not.
        if ((shot.getRGB(x, y) & 0xffffff) == rgb) n++;
      }
    }
    return n;
  }

  /** 376 from a chart's popup changes its type; 258 gives back the type it had. */
  @Test
  public void undoOfATypeChosenIn376GivesBackTheFormerType() throws Exception {
    GRChart chart = chart();
    // The type before 376 is kept so that undo can be checked against it.
    short before = chart.getChartType();
    JChart view = find(selectedBook(), JChart.class);
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 376, 0, null);
    // Page 0 of dialog 376 holds the type list, read the same way as the wizard's in the first
    // test.
    ListPane list = field(((java.util.List<?>) field(d, "pages")).get(0), "pageList");
    SwingUtilities.invokeAndWait(() -> {
      list.setSelectedIndex(2);
      d.okButton.doClick();
    });
    assertTrue("376 still open", running.await(10, TimeUnit.SECONDS));
    assertEquals(2, chart.getChartType());
    run(258);
    assertEquals(before, chart.getChartType());
  }

  /** 384 on the value axis opens with the minimum off while its automatic box is ticked (the pages' hook). */
  @Test
  public void theAxisScalePageOpensWithTheAutomaticMinimumOff() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    // Selection kind 5 with axis type 1 selects the value axis.
    com.grid.chart.Selection axis = new com.grid.chart.Selection((short) 5, 0);
    axis.setAxisType((short) 1); // the value axis
    view.getChartModel().setSelection(axis);
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 384, 0, null);
    Object page = ((TabbedDialog) d).getPage(0);
    AbstractButton auto = field(page, "autoMinimumBox");
    JTextField minimum = field(page, "minimumField");
    assertTrue(auto.isSelected());
    assertFalse("minimum on while automatic", minimum.isEnabled());
    SwingUtilities.invokeAndWait(() -> auto.doClick());
    // Unticking the automatic box must enable the minimum field.
    assertTrue(minimum.isEnabled());
    SwingUtilities.invokeAndWait(() -> d.cancelButton.doClick());
  }

  /** 379 on a chart moved to a sheet of its own opens on "new sheet" with the name to edit on. */
  @Test
  public void theChartLocationDialogOnAChartSheetOpensWithItsNameOn() throws Exception {
    chart();
    JChart moved = toNewSheet();
    Dialog again = (Dialog) command((MenuHandler) field(moved, "m_uiFactory"), 379, 0, null);
    // Dialog 379 on the moved chart must open with the new sheet button on and its name field
    // enabled. It is then cancelled.
    assertTrue(((AbstractButton) field(again, "newSheetButton")).isSelected());
    assertTrue("name off", ((JTextField) field(again, "newSheetName")).isEnabled());
    SwingUtilities.invokeAndWait(() -> again.cancelButton.doClick());
  }

  /** 384 on series 2, its order page: the series moved up to be drawn first, OK. */
  private static void moveSeries2Up(JChart view) throws Exception {
    // Series index 1 is selected first, so that dialog 384 opens on it.
    view.getChartModel().setSelection(new com.grid.chart.Selection((short) 9, 1));
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 384, 0, null);
    Object page = ((TabbedDialog) d).getPage(4);
    ListPane order = field(page, "seriesList");
    AbstractButton up = field(page, "upButton");
    SwingUtilities.invokeAndWait(() -> {
      // Entry 1 in the order list is chosen and moved up one place before OK.
      order.setSelectedIndex(1);
      up.doClick();
      d.okButton.doClick();
    });
    assertTrue("384 still open", running.await(10, TimeUnit.SECONDS));
    new Robot().waitForIdle(); // drawn again, with its legend
  }

  @Test
  public void seriesOrderChosenIn384PutsTheLegendInThatOrderAtOnce() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    moveSeries2Up(view);
    ItemList legend = field(field(view.getChartModel(), "model"), "legend");
    assertEquals(0, ((ChartSeries) legend.getItem(1)).getSeriesIndex()); // listed last to first
  }

  @Test
  public void seriesOrderChosenIn384KeepsTheSeriesSelected() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    moveSeries2Up(view);
    // After the move, the model's selected index must still be 1.
    assertEquals(1, view.getChartModel().getSelectedIndex());
  }

  @Test
  public void seriesOrderChosenIn384ThenACancelled380LeavesNoTrendLine() throws Exception {
    chart();
    JChart view = find(selectedBook(), JChart.class);
    moveSeries2Up(view);
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 380, 0, null);
    SwingUtilities.invokeAndWait(() -> d.cancelButton.doClick());
    assertTrue("380 still open", running.await(10, TimeUnit.SECONDS));
    // Cancelling 380 after the reorder must leave series 1 with no trend line.
    assertEquals(0, view.getChartModel().getTrendLineCount(1));
  }

  /** A line chart moved by 379 to a sheet of its own comes back from the native type 13 as it was. */
  @Test
  public void aChartSheetKeepsItsChartThroughASaveAsType13() throws Exception {
    GRChart chart = chart();
    // The chart type is set to 1 so that the reopened file can be checked for the same type.
    chart.setChartType((short) 1);
    toNewSheet();
    assertTrue("379 still open", running.await(10, TimeUnit.SECONDS));
    // The book is saved as type 13 under a .vts name and opened again.
    JBook book = saveCloseAndOpen((short) 13, "chartsheet.vts");
    GRChart read = (GRChart) book.getFirstObject();
    assertTrue(read.getSheet().isChartSheet());
    assertEquals(1, read.getChartType());
    assertEquals(3, read.getSeriesCount());
  }

  /** 379 moves the chart to a sheet of its own, as "new sheet"; returns the chart shown there. */
  private static JChart toNewSheet() throws Exception {
    // moved starts as null and is filled by the polling loop below.
    JChart view = find(selectedBook(), JChart.class), moved = null;
    Dialog d = (Dialog) command((MenuHandler) field(view, "m_uiFactory"), 379, 0, null);
    AbstractButton newSheet = field(d, "newSheetButton");
    SwingUtilities.invokeAndWait(() -> {
      newSheet.doClick();
      d.okButton.doClick();
    });
    // The loop polls up to 100 times at 50 ms for a JChart other than the original view. After the
    // last try it returns whatever find gave.
    for (int i = 0; i < 100 && ((moved = find(selectedBook(), JChart.class)) == null || moved == view); i++) Thread.sleep(50);
    return moved;
  }

  /** The pixels of the chart's area that c leaves unpainted, c painted into an image. */
  private static int unpainted(java.awt.Component c, JChart view) throws Exception {
    new Robot().waitForIdle();
    // The image has the view's size, so every pixel maps to a point of the chart's area.
    BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = image.getGraphics();
    // Filling the image with magenta first means that any pixel still magenta after paint was not
    // painted by c.
    g.setColor(java.awt.Color.MAGENTA);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());
    // paint runs on the event thread, into the image's Graphics.
    SwingUtilities.invokeAndWait(() -> c.paint(g));
    int n = 0;
    for (int y = 0; y < image.getHeight(); y++) {
      for (int x = 0; x < image.getWidth(); x++) {
        if ((image.getRGB(x, y) & 0xffffff) == 0xff00ff) n++;
      }
    }
    return n;
  }

  /** On a chart sheet the chart is drawn over the whole sheet, its value axis left of the headings' place too. */
  @Test
  public void aChartSheetsChartIsDrawnOverTheWholeSheet() throws Exception {
    chart();
    JChart moved = toNewSheet();
    assertEquals(0, unpainted(moved, moved));
  }

  /** The dark pixels on the screen along the top of the active cell A1 of the selected book, where its frame is drawn. */
  private static int a1Framed(Robot robot) throws Exception {
    JBook book = selectedBook();
    Rectangle a1 = new Rectangle();
    book.rangeToPixels(0, 0, 0, 0, a1);
    robot.waitForIdle();
    Thread.sleep(300);
    Point p = book.getLocationOnScreen();
    // The capture is a strip 4 pixels high, from 2 above A1's top edge to 2 below it, and as wide
    // as A1.
    int[] top = robot.createScreenCapture(new Rectangle(p.x + a1.x, p.y + a1.y - 2, a1.width, 4)).getRGB(0, 0, a1.width, 4, null, 0, a1.width);
    // Masking with 0xc0c0c0 keeps the top two bits of each channel, so a pixel counts only when
    // every channel is below 64. For example, 0x3F3F3F counts but 0x404040 does not.
    return (int) java.util.Arrays.stream(top).filter(rgb -> (rgb & 0xc0c0c0) == 0).count();
  }

  /** A chart sheet shows no frame of its active cell over the chart, the chart selected (Ctrl+click) or not. */
  @Test
  public void aChartSheetShowsNoFrameOfItsActiveCell() throws Exception {
    chart();
    JChart moved = toNewSheet();
    Robot robot = new Robot();
    // The first check is taken before any click, with the chart not selected.
    assertEquals(0, a1Framed(robot));
    Point c = moved.getLocationOnScreen();
    // Control is held while the chart's centre is clicked, and the click must leave exactly one
    // object selected.
    robot.mouseMove(c.x + moved.getWidth() / 2, c.y + moved.getHeight() / 2);
    robot.keyPress(KeyEvent.VK_CONTROL);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    assertEquals(0, a1Framed(robot));
    assertEquals(1, selectedBook().getSelectedObjectCount());
  }

  /** 372 opened again opens on the page last shown. */
  @Test
  public void theChartFormatDialogReopensOnThePageLastShown() throws Exception {
    chart();
    MenuHandler handler = field(find(selectedBook(), JChart.class), "m_uiFactory");
    Dialog d = (Dialog) command(handler, 372, 0, null);
    // clickTab picks tab 2 of the dialog's tabbed pane. The dialog is then cancelled, not closed
    // with OK.
    clickTab(find(d, javax.swing.JTabbedPane.class), 2);
    SwingUtilities.invokeAndWait(() -> d.cancelButton.doClick());
    assertTrue("372 still open", running.await(10, TimeUnit.SECONDS));
    Dialog again = (Dialog) command(handler, 372, 0, null);
    // Reopening dialog 372 must select tab 2 again, even though the first dialog was cancelled.
    assertEquals(2, find(again, javax.swing.JTabbedPane.class).getSelectedIndex());
    SwingUtilities.invokeAndWait(() -> again.cancelButton.doClick());
  }
}
