/*
 * Drives the Designer with real mouse and keyboard input from a java.awt.Robot, then checks both
 * each book's object model and screen captures of the book. Each test starts with newBook, which
 * creates the one shared Robot on first use, so newBook must run before any helper that moves the
 * mouse. Helpers turn cell ranges into pixel rectangles relative to the book and add the book's
 * screen origin before moving the mouse. After each gesture, settle lets Swing finish painting
 * before a capture is compared. Pixel checks either count pixels that differ between two captures
 * or count pixels close to a colour, and the tests run in name order.
 */
package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerFormatDialogsTest.field;
import static com.f1j.swing.designer.DesignerTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.spreadsheet.GRObjectPos;
import com.f1j.swing.Dialog;
import com.f1j.swing.JBook;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.FormPanel;
import com.f1j.swing.tools.ListPane;
import com.f1j.swing.tools.MenuHandler;
import com.f1j.swing.tools.TabbedDialog;
import com.zenvarix.util.TrialState;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;

/**
 * Drawing objects, controls and charts made with the mouse in drawing modes (Robot events into the
 * Designer's window); what shows is read from the screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesignerDrawingTest {
  static { TrialState.trial = false; }

  /**
   * One session serves the whole class; run, command, selectedBook, find and the window helpers
   * imported from DesignerTest work inside it.
   */
  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  /**
   * Stays null until the first newBook call, and that Robot is then reused by every test.
   */
  private static Robot robot;

  /**
   * rangeToPixels fills r relative to the book component, not the screen. Giving the same cell
   * twice yields that single cell's rectangle, which is how most callers use it.
   */
  private static Rectangle cells(JBook book, int row1, int col1, int row2, int col2) throws Exception {
    Rectangle r = new Rectangle();
    book.rangeToPixels(row1, col1, row2, col2, r);
    return r;
  }

  /** Runs the mode command, then drags with the mouse from the first cell to the second. */
  private static void draw(JBook book, int mode, int row1, int col1, int row2, int col2) throws Exception {
    // The mode command must come before the press; without a mode, a drag frames a cell range
    // instead, as gADragOverARangeFramesIt shows.
    run(mode);
    Rectangle a = cells(book, row1, col1, row1, col1), b = cells(book, row2, col2, row2, col2);
    Point p = book.getLocationOnScreen();
    // Two pixels in from the cell's top-left corner, so the press lands inside the first cell and
    // not on its border.
    robot.mouseMove(p.x + a.x + 2, p.y + a.y + 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // A small move away from the start gives the component a motion event close to the press
    // before the jump to the end cell.
    robot.mouseMove(p.x + a.x + 20, p.y + a.y + 10);
    robot.mouseMove(p.x + b.x + 2, p.y + b.y + 2);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
  }

  /**
   * x and y are relative to the book, in the same coordinates that cells returns.
   */
  private static void click(JBook book, int x, int y) throws Exception {
    Point p = book.getLocationOnScreen();
    robot.mouseMove(p.x + x, p.y + y);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
  }

  /**
   * waitForIdle lets the Robot's queued input be processed. The sleep leaves time for repaints and
   * timers. The empty invokeAndWait returns only after every event queued before it has run on the
   * event dispatch thread.
   */
  private static void settle() throws Exception {
    robot.waitForIdle();
    Thread.sleep(300);
    SwingUtilities.invokeAndWait(() -> { });
  }

  private static JBook newBook() throws Exception {
    if (robot == null) {
      robot = new Robot();
      // A 20 ms gap after each Robot event keeps moves, presses and releases apart.
      robot.setAutoDelay(20);
    }
    // The book made by command 230 is read back as the selected book, so each test works on a book
    // of its own.
    run(230);
    settle();
    return selectedBook();
  }

  /**
   * The capture covers exactly the book's bounds on screen, so image coordinates equal the
   * rectangles that cells returns, and the book must not be covered by another window.
   */
  private static BufferedImage shot(JBook book) {
    Point p = book.getLocationOnScreen();
    return robot.createScreenCapture(new Rectangle(p.x, p.y, book.getWidth(), book.getHeight()));
  }

  /** Pixels of r that differ between the two pictures. */
  private static int changed(BufferedImage a, BufferedImage b, Rectangle r) {
    // Exact RGB comparison; r must lie inside both images. An empty rectangle gives 0.
    int n = 0;
    for (int y = r.y; y < r.y + r.height; y++) {
      for (int x = r.x; x < r.x + r.width; x++) {
        if (a.getRGB(x, y) != b.getRGB(x, y)) n++;
      }
    }
    return n;
  }

  /** Pixels of r near the colour rgb. */
  private static int near(BufferedImage a, Rectangle r, int rgb) {
    // A match means the sum of the absolute blue, green and red differences is under 40; alpha is
    // ignored. Against black (0), a pixel of 0x0a0a0a gives 30 and counts, while 0x101010 gives 48
    // and does not.
    int n = 0;
    for (int y = r.y; y < r.y + r.height; y++) {
      for (int x = r.x; x < r.x + r.width; x++) {
        int c = a.getRGB(x, y), d = 0;
        for (int s = 0; s < 24; s += 8) d += Math.abs((c >> s & 255) - (rgb >> s & 255));
        if (d < 40) n++;
      }
    }
    return n;
  }

  private static GRObject last(JBook book) {
    // Walks the object list to its end and returns null for a sheet without objects. Tests take
    // the last object as the one drawn most recently.
    GRObject o = book.getFirstObject();
    while (o != null && o.getNextObject() != null) o = o.getNextObject();
    return o;
  }

  @Test
  public void aObjectsDrawnWithTheMouseShowAndTheSheetPaintsAsBefore() throws Exception {
    JBook book = newBook();
    BufferedImage empty = shot(book);
    int[] modes = {297, 300, 298, 307, 302, 303, 305}; // line, rectangle, oval, text box, button, check box, list box
    Rectangle[] areas = new Rectangle[modes.length];
    for (int i = 0; i < modes.length; i++) {
      // i / 4 picks a band of rows and i % 4 picks a column slot. For i = 5, row = 1 + 1 * 8 = 9
      // and col = 1 + 1 * 2 = 3. Each object spans six rows, so the bands (rows 1 to 6 and 9 to
      // 14) do not overlap.
      int row = 1 + i / 4 * 8, col = 1 + i % 4 * 2;
      draw(book, modes[i], row, col, row + 5, col + 1);
      // Only the first five rows of the object's first column are checked, so the area stays
      // inside what was drawn.
      areas[i] = cells(book, row, col, row + 4, col);
    }
    Rectangle active = cells(book, 22, 6, 22, 6);
    click(book, active.x + 5, active.y + 5); // away from them
    BufferedImage drawn = shot(book);
    // A one-pixel row along the top of the active cell must be more than half black, which shows
    // the cell frame is painted after the objects.
    assertTrue("no active cell frame", near(drawn, new Rectangle(active.x, active.y, active.width, 1), 0) > active.width / 2);
    for (int i = 0; i < modes.length; i++) {
      // More than 20 changed pixels counts as visible, which allows for small differences in how
      // each object draws.
      assertTrue("mode " + modes[i] + " shows nothing", changed(empty, drawn, areas[i]) > 20);
    }
    // the rows below, the vertical scroll bar and the gridlines are as they were
    Rectangle below = cells(book, 17, 0, 20, 8);
    // Rows 18 to 21 lie below the second band (rows 10 to 15), so no pixel there may change.
    assertEquals(0, changed(empty, drawn, below));
    // A 12 by 100 strip inside the book's right edge, starting 40 pixels down.
    Rectangle bar = new Rectangle(book.getWidth() - 16, 40, 12, 100);
    assertEquals(0, changed(empty, drawn, bar));
  }

  @Test
  public void bLinkedCheckBoxAndListBoxSetTheirCells() throws Exception {
    JBook book = newBook();
    // H1:H3 hold the list box's items.
    book.setText(0, 7, "alpha");
    book.setText(1, 7, "beta");
    book.setText(2, 7, "gamma");
    draw(book, 303, 1, 1, 2, 2);
    GRObject box = last(book);
    assertEquals(GRObject.eCheckBox, box.getType());
    // Row 0, column 5 is F1, where the check box writes 1 or 0.
    box.setCell(GRObject.eCellValue, "$F$1");
    draw(book, 305, 4, 1, 9, 2);
    GRObject list = last(book);
    assertEquals(GRObject.eListBox, list.getType());
    list.setItems("=$H$1:$H$3"); // a range is given as a formula; plain text is a list of items
    // The selected item's text goes to F2 (row 1, column 5).
    list.setCell(GRObject.eCellText, "$F$2");
    assertEquals(3, list.getItemCount());
    Rectangle away = cells(book, 12, 4, 12, 4), b2 = cells(book, 1, 1, 1, 1), b5 = cells(book, 4, 1, 4, 1);
    click(book, away.x + 5, away.y + 5); // the drawn list box is selected: this ends that
    // The click lands on B2 inside the check box. Each click toggles it, so F1 goes from 1 to 0
    // over the two clicks.
    click(book, b2.x + 12, b2.y + 8);
    assertEquals(1, book.getNumber(0, 5), 0);
    click(book, b2.x + 12, b2.y + 8);
    assertEquals(0, book.getNumber(0, 5), 0);
    click(book, b5.x + 20, b5.y + 22); // the second row of the list
    assertEquals("beta", book.getText(1, 5));
  }

  @Test
  public void cUndoAfterGroupAndUngroup() throws Exception {
    JBook book = newBook();
    // Three rectangles, side by side and apart, are added directly through the object model rather
    // than drawn.
    for (int i = 0; i < 3; i++) book.addObject(GRObject.eRectangle, 1, 1 + 2 * i, 3, 2 + 2 * i);
    // After 266, 329 and 330, the assertion below requires all three rectangles to be selected as
    // separate objects.
    run(266);
    run(329);
    run(330);
    assertEquals(3, book.getSelectedObjectCount());
    run(258); // the group is back
    assertEquals(GRObject.eGroup, book.getFirstObject().getType());
    // After 258 the group is the only top-level object, and it holds all three rectangles.
    assertEquals(null, book.getFirstObject().getNextObject());
    assertEquals(3, book.getFirstObject().getNumObjects());
    run(258); // and gone again
    assertEquals(GRObject.eRectangle, book.getFirstObject().getType());
    assertEquals(GRObject.eRectangle, last(book).getType());
  }

  /** A chart drawn over a range: its series, a title and a type chosen in 377; saved and read. */
  private static void chartFromARange(String sheetName, String link) throws Exception {
    JBook book = newBook();
    // null keeps the sheet's default name.
    if (sheetName != null) book.setSheetName(0, sheetName);
    // Column A gets 1 to 4 and column B gets 10, 20, 30, 40.
    for (int r = 0; r < 4; r++) {
      book.setNumber(r, 0, r + 1);
      book.setNumber(r, 1, 10 * (r + 1));
    }
    // The selection A1:B4 is the range the chart is built from; its two columns give the two
    // series checked below.
    book.setSelection(0, 0, 3, 1);
    // Windows showing now are recorded so that the chart wizard can be found as the one new
    // window.
    Set<Window> before = showing();
    draw(book, 293, 1, 3, 14, 8);
    Window w = null;
    // Polls up to 100 times at 50 ms, about five seconds. w stays null if nothing opens, and
    // assertNotNull reports that.
    for (int i = 0; i < 100 && (w = newWindow(before)) == null; i++) Thread.sleep(50);
    final Dialog wizard = (Dialog) w;
    assertNotNull("no chart wizard", wizard);
    // The OK click runs on the event dispatch thread and finishes there before the test reads the
    // chart.
    SwingUtilities.invokeAndWait(() -> wizard.okButton.doClick());
    settle();
    GRChart chart = (GRChart) last(book);
    assertEquals(link, chart.getLinkRange());
    assertEquals(2, chart.getChartModel().getSeriesCount());
    chart.setTitle("Fruit");
    chart.setChartType((short) 1); // lines; 377 chooses bars (0) again
    JChart view = find(book, JChart.class);
    // The chart view's private menu handler is read by reflection so that command 377 reaches the
    // chart, not the book.
    MenuHandler handler = field(view, "m_uiFactory");
    final Dialog types = (Dialog) command(handler, 377, 0, null);
    assertNotNull("377 opened nothing", types);
    SwingUtilities.invokeAndWait(() -> {
      // The list choice and OK run in one event-thread task, so nothing runs between them.
      find(types, ListPane.class).setSelectedIndex(0);
      types.okButton.doClick();
    });
    assertFalse("377 still open", types.isShowing());
    assertEquals(0, chart.getChartType());
    // The hash code in the name keeps files from different books apart.
    File file = new File(System.getProperty("user.home"), "chart" + book.hashCode() + ".xls");
    book.write(file.getPath(), (short) 11);
    // The file is chosen in the dialog that command 231 opens. The book read becomes the selected
    // frame, whose name is checked next.
    choose(command(231, 0), file);
    settle();
    JBook read = selectedBook();
    assertEquals(file.getPath(), designer.getSelectedFrame().getBookName());
    GRChart back = (GRChart) last(read);
    assertEquals(0, back.getChartType());
    assertEquals("Fruit", back.getTitle());
    assertEquals(link, back.getLinkRange());
    // the bars show in the series' first colour
    assertTrue("no bars", near(shot(read), cells(read, 1, 3, 13, 8), 0x993366) > 100);
  }

  @Test
  public void dChartFromARangeInANewBook() throws Exception {
    // The link uses sheet 1 because the sheet was not renamed.
    chartFromARange(null, "1!$A$1:$B$4"); // a new sheet's name is its number
  }

  @Test
  public void eChartFromARangeOnASheetWhoseNameNeedsQuotes() throws Exception {
    // The name holds a space, so the link must quote it.
    chartFromARange("Sales 2026", "'Sales 2026'!$A$1:$B$4");
  }

  @Test
  public void fAnObjectSelectedWithCtrlClickShowsItsHandles() throws Exception {
    JBook book = newBook();
    GRObject rect = book.addObject(GRObject.eRectangle, 3, 5, 5, 8);
    // Pattern 1 with a magenta foreground makes the rectangle plainly visible in the capture.
    rect.setPattern((short) 1);
    rect.setPatternFG(0xff00ff);
    settle();
    BufferedImage before = shot(book);
    // corner is the top-left of row 6, column D. The 9 by 9 square centred on it is where a handle
    // is expected to appear.
    Rectangle corner = cells(book, 5, 3, 5, 3), inside = cells(book, 6, 4, 6, 4);
    // Ctrl is held through the whole click and released only after settle.
    robot.keyPress(KeyEvent.VK_CONTROL);
    click(book, inside.x + 5, inside.y + 5);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    assertEquals(1, book.getSelectedObjectCount());
    // More than 8 changed pixels in the square means a handle was drawn.
    assertTrue("no handles", changed(before, shot(book), new Rectangle(corner.x - 4, corner.y - 4, 9, 9)) > 8);
  }

  @Test
  public void gADragOverARangeFramesIt() throws Exception {
    JBook book = newBook();
    Rectangle a = cells(book, 1, 1, 1, 1), r = cells(book, 1, 1, 4, 2), d = cells(book, 4, 2, 4, 2);
    Point p = book.getLocationOnScreen();
    // No mode command was run, so this press and drag selects cells from B2 to C5.
    robot.mouseMove(p.x + a.x + 5, p.y + a.y + 5);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseMove(p.x + d.x + 5, p.y + d.y + 5);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
    BufferedImage shot = shot(book);
    // the bottom and right edges of B2:C5, away from the active cell, are framed in black
    assertTrue("no frame below the range", near(shot, new Rectangle(r.x, r.y + r.height - 2, r.width, 4), 0) > r.width);
    // The right-edge strip spans only C5's height, which is away from the active cell at B2.
    assertTrue("no frame right of the range", near(shot, new Rectangle(r.x + r.width - 2, d.y, 4, d.height), 0) > d.height);
  }

  @Test
  public void hAPolygonLiesWhereItIsDrawn() throws Exception {
    JBook book = newBook();
    BufferedImage empty = shot(book);
    draw(book, 299, 6, 1, 9, 3); // B7 to D10, then a click at B10 and a double click back at B7
    Rectangle b10 = cells(book, 9, 1, 9, 1), b7 = cells(book, 6, 1, 6, 1);
    // This click adds B10 as a vertex after the dragged edge.
    click(book, b10.x + 2, b10.y + 2);
    Point p = book.getLocationOnScreen();
    robot.mouseMove(p.x + b7.x + 2, p.y + b7.y + 2);
    // The two press-and-release pairs have no settle between them, so they form a double click,
    // which closes the polygon.
    for (int i = 0; i < 2; i++) {
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
    settle();
    GRObject polygon = last(book);
    assertEquals(GRObject.ePolygon, polygon.getType());
    GRObjectPos pos = polygon.getPos();
    // X is a column and Y is a row. The bounding box of B7, D10 and B10 runs from column 1 to 3
    // and from row 6 to 9.
    assertEquals("1.0 6.0 3.0 9.0", pos.getX1() + " " + pos.getY1() + " " + pos.getX2() + " " + pos.getY2());
    BufferedImage drawn = shot(book);
    Rectangle edge = cells(book, 9, 1, 9, 2); // the edge from D10 back to B10
    // A three-pixel strip across the top border of row 10, inset four pixels at each end, must be
    // more than half black.
    assertTrue("no bottom edge", near(drawn, new Rectangle(edge.x + 4, edge.y - 1, edge.width - 8, 3), 0) > edge.width / 2);
    // Rows 12 to 28, columns B to G, stay untouched: nothing was drawn below the polygon.
    assertEquals(0, changed(empty, drawn, cells(book, 11, 1, 27, 6)));
  }

  @Test
  public void iTheBandFollowsTheMouseBetweenPolygonClicks() throws Exception {
    JBook book = newBook();
    // The mode runs without a drag; each click below adds a vertex, first B3 and then E3.
    run(299);
    Rectangle b3 = cells(book, 2, 1, 2, 1), e3 = cells(book, 2, 4, 2, 4), b10 = cells(book, 9, 1, 9, 1);
    click(book, b3.x + 2, b3.y + 2);
    click(book, e3.x + 2, e3.y + 2);
    BufferedImage before = shot(book);
    Point p = book.getLocationOnScreen();
    // A 9 by 9 square centred halfway along the diagonal from E3 to B10.
    Rectangle mid = new Rectangle((e3.x + b10.x) / 2 - 4, (e3.y + b10.y) / 2 - 4, 9, 9);
    robot.mouseMove(p.x + b10.x + 2, p.y + b10.y + 2); // no button down: the band runs from E3
    settle();
    // With the mouse at B10, the band crosses the square and changes some of its pixels.
    assertTrue("no band", changed(before, shot(book), mid) > 0);
    robot.mouseMove(p.x + e3.x + 2, p.y + b10.y + 2); // it leaves the diagonal as the mouse does
    settle();
    // Once the mouse moves to column E, the band leaves the square and the old band is erased, so
    // the square matches the earlier capture again.
    assertEquals(0, changed(before, shot(book), mid));
    robot.mouseMove(p.x + b3.x + 2, p.y + b3.y + 2);
    // A double click back at B3 closes the polygon.
    for (int i = 0; i < 2; i++) {
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
    settle();
    assertEquals(GRObject.ePolygon, last(book).getType());
  }

  /** Three series of bars drawn over E2:K15 from the wizard; the chart is selected. */
  private static JChart barChart(JBook book) throws Exception {
    // Three columns give three series. For r = 0 the values are 1, 10, 20; for r = 3 they are 4,
    // 40, 5.
    for (int r = 0; r < 4; r++) {
      book.setNumber(r, 0, r + 1);
      book.setNumber(r, 1, 10 * (r + 1));
      book.setNumber(r, 2, 5 * (4 - r));
    }
    book.setSelection(0, 0, 3, 2);
    Set<Window> before = showing();
    // Rows 1 to 14 and columns 4 to 10 span E2:K15.
    draw(book, 293, 1, 4, 14, 10);
    Window w = null;
    for (int i = 0; i < 100 && (w = newWindow(before)) == null; i++) Thread.sleep(50);
    final Dialog wizard = (Dialog) w;
    SwingUtilities.invokeAndWait(() -> wizard.okButton.doClick());
    settle();
    // The chart view sits inside the book's component tree; find locates it there.
    return find(book, JChart.class);
  }

  /** Clicks in the chart view, once or twice; returns the window that opens, else null. */
  private static Window clickChart(JChart view, double x, double y, int clicks) throws Exception {
    Set<Window> before = showing();
    Point p = view.getLocationOnScreen();
    // x and y are fractions of the view's size. On a view 400 pixels wide, x = 0.05 lands 20
    // pixels in.
    robot.mouseMove(p.x + (int) (x * view.getWidth()), p.y + (int) (y * view.getHeight()));
    // With clicks = 2 there is no settle between the clicks, so they count as a double click.
    for (int i = 0; i < clicks; i++) {
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
    settle();
    Window w = null;
    // Waits up to 20 times at 50 ms, about one second, for a new window; returns null when none
    // opens.
    for (int i = 0; i < 20 && (w = newWindow(before)) == null; i++) Thread.sleep(50);
    return w;
  }

  private static void ok(Window w) throws Exception {
    // Every window passed here is a FormPanel, so okButton can be clicked on the event thread.
    SwingUtilities.invokeAndWait(() -> ((FormPanel) w).okButton.doClick());
    settle();
  }

  @Test
  public void jADoubleClickOnTheValueAxisSetsItsScale() throws Exception {
    JChart view = barChart(newBook());
    // Near the left edge, 40 percent of the way down, which is where the value axis lies.
    Window w = clickChart(view, 0.05, 0.4, 2);
    assertNotNull("no axis dialog", w);
    assertEquals("com.f1j.swing.chart.AxisScaleDialog", w.getClass().getName());
    // Page 0 of the axis dialog holds the scale controls, which are read by reflection.
    Object scale = ((TabbedDialog) w).getPage(0);
    AbstractButton auto = field(scale, "autoMaximumBox");
    Point p = auto.getLocationOnScreen();
    // A real click six pixels in from the left, on the box, rather than doClick, so the dialog
    // reacts as it would to a user.
    robot.mouseMove(p.x + 6, p.y + auto.getHeight() / 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
    assertFalse(auto.isSelected());
    JTextField max = field(scale, "maximumField");
    // The text is set on the event thread before OK reads it.
    SwingUtilities.invokeAndWait(() -> max.setText("100"));
    ok(w);
    assertFalse("axis dialog still open", w.isShowing());
    assertEquals(100, view.getChartModel().getAxisScaleMaximum((short) 1, 0), 0);
  }

  @Test
  public void kASecondClickOnASeriesSelectsAPointThatADoubleClickFormats() throws Exception {
    JChart view = barChart(newBook());
    // The first click selects the series, and the selection type becomes 9.
    clickChart(view, 0.14, 0.79, 1); // the second series' first bar
    assertEquals(9, view.getChartModel().getSelection().getType());
    Thread.sleep(600); // not a double click
    // Two pixels to the right of the first click, still on the same bar.
    clickChart(view, 0.16, 0.79, 1);
    Thread.sleep(800); // the point is taken after a pause, in case a double click follows
    // The selection type is now 11, which differs from the 9 after the first click.
    assertEquals(11, view.getChartModel().getSelection().getType());
    // A double click on the selected point opens its dialog.
    Window w = clickChart(view, 0.16, 0.79, 2);
    assertNotNull("no point dialog", w);
    assertEquals("com.f1j.swing.chart.SubtypeBarChartDialog", w.getClass().getName());
    ok(w);
    assertFalse("point dialog still open", w.isShowing());
  }

  @Test
  public void lTheChartAreaTakesTheFillChosenIn372() throws Exception {
    JBook book = newBook();
    JChart view = barChart(book);
    MenuHandler handler = field(view, "m_uiFactory");
    // Command 372 is sent through the chart's own handler and returns the dialog.
    TabbedDialog w = (TabbedDialog) command(handler, 372, 0, null);
    assertNotNull("372 opened nothing", w);
    // Page 0's fill editor, then its foreground button and colour grid, are all read by
    // reflection.
    Object fill = field(w.getPage(0), "fillEditor");
    AbstractButton foreground = field(fill, "foregroundButton");
    java.awt.Component colours = field(fill, "foregroundIndex");
    settle(); // the dialog is mapped before it takes a click
    // A real click on the foreground button before the colour is picked from the grid.
    click(foreground);
    Point q = colours.getLocationOnScreen();
    robot.mouseMove(q.x + colours.getWidth() * 5 / 16, q.y + colours.getHeight() / 14); // red, third of the first row
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
    ok(w);
    assertFalse("372 still open", w.isShowing());
    assertEquals(1, view.getChartModel().getChartFormat().getPattern()); // a solid fill in the foreground colour
    Rectangle area = cells(book, 1, 4, 14, 7);
    // More than a quarter of the pixels in rows 2 to 15, columns E to H, must be near red.
    assertTrue("no red chart area", near(shot(book), area, 0xff0000) > area.width * area.height / 4);
  }
  /** The radio buttons of a dialog page, in the order they are laid out. */
  private static java.util.List<AbstractButton> radios(java.awt.Container c, java.util.List<AbstractButton> list) {
    // Depth-first in getComponents order, so the list follows the order in which the page's
    // containers hold their buttons.
    for (java.awt.Component k : c.getComponents()) {
      // The JRadioButton test must come first: a radio button is also a Container, and without
      // this order it would be searched instead of added.
      if (k instanceof javax.swing.JRadioButton) list.add((AbstractButton) k);
      else if (k instanceof java.awt.Container) radios((java.awt.Container) k, list);
    }
    return list;
  }

  private static void click(java.awt.Component c) throws Exception {
    Point p = c.getLocationOnScreen();
    // At most 8 pixels in from the left and vertically centred. This hits the indicator end of a
    // labelled button, and stays inside components narrower than 16 pixels.
    robot.mouseMove(p.x + Math.min(8, c.getWidth() / 2), p.y + c.getHeight() / 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
  }

  /** Shows the tab of a tabbed dialog that holds a page of the class named. */
  private static java.awt.Container page(Window w, String name) throws Exception {
    // Only the first JTabbedPane found is searched.
    javax.swing.JTabbedPane tabs = find(w, javax.swing.JTabbedPane.class);
    for (int i = 0; i < tabs.getTabCount(); i++) {
      // endsWith lets a simple class name match. If several tabs match, the last one stays
      // selected; if none matches, the tab already showing is returned.
      if (tabs.getComponentAt(i).getClass().getName().endsWith(name)) {
        int t = i;
        // t is a final copy of i so the lambda can capture it.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(t));
        settle();
      }
    }
    return (java.awt.Container) tabs.getSelectedComponent();
  }

  @Test
  public void mTheLegendTakesItsFifthPlacementIn374() throws Exception {
    JBook book = newBook();
    JChart view = barChart(book);
    BufferedImage before = shot(book);
    Window w = command((MenuHandler) field(view, "m_uiFactory"), 374, 0, null);
    // The legend page must hold exactly five placement buttons; index 4 is the fifth.
    java.util.List<AbstractButton> placements = radios(page(w, "LegendPanel"), new java.util.ArrayList<>());
    assertEquals(5, placements.size());
    click(placements.get(4));
    ok(w);
    // The model's placement equals the index of the radio button chosen.
    assertEquals(4, view.getChartModel().getLegendPlacement());
    // More than 100 pixels change across the chart's cells, which shows the legend moved.
    assertTrue("legend not moved", changed(before, shot(book), cells(book, 1, 4, 14, 7)) > 100);
  }

  @Test
  public void nAPointTakesADataLabelTypeInADialogThatFitsTheScreen() throws Exception {
    JChart view = barChart(newBook());
    // The same click sequence as the point test selects one point before the double click.
    clickChart(view, 0.14, 0.79, 1);
    Thread.sleep(600);
    clickChart(view, 0.16, 0.79, 1);
    Thread.sleep(800);
    Window w = clickChart(view, 0.16, 0.79, 2);
    java.util.List<AbstractButton> types = radios(page(w, "DataLabelPanel"), new java.util.ArrayList<>());
    // The data label page holds six radio buttons; index 3 is the fourth.
    assertEquals(6, types.size());
    click(types.get(3));
    AbstractButton okButton = ((FormPanel) w).okButton;
    // Bounds of the screen device that shows the dialog.
    Rectangle screen = w.getGraphicsConfiguration().getBounds();
    assertTrue("OK off screen", screen.contains(new Rectangle(okButton.getLocationOnScreen(), okButton.getSize())));
    // OK is clicked with the Robot, so the button must actually lie on screen, as just asserted.
    click(okButton);
    assertFalse("point dialog still open", w.isShowing());
    assertEquals(3, view.getChartModel().getSelectionFormat().getDataLabelType());
  }

  @Test
  public void oADoubleClickOnTheSelectedSeriesFormatsTheSeries() throws Exception {
    JChart view = barChart(newBook());
    // One click selects the series. After the pause, the double click at the same spot opens the
    // series dialog, not a point dialog.
    clickChart(view, 0.14, 0.79, 1);
    Thread.sleep(600);
    Window w = clickChart(view, 0.14, 0.79, 2);
    assertEquals("com.f1j.swing.chart.BarChartDialog", w.getClass().getName());
    Thread.sleep(800); // longer than a second click waits to take a point
    Set<Window> before = showing();
    // invokeLater rather than invokeAndWait: if OK opened a modal box, invokeAndWait would block
    // until it closed, and the test could not look for it.
    SwingUtilities.invokeLater(() -> ((FormPanel) w).okButton.doClick());
    settle();
    Window box = newWindow(before);
    // Any box is disposed before the assertion, so a failure leaves no window open for later
    // tests.
    if (box != null) box.dispose();
    assertEquals("an error box", null, box);
    assertFalse("series dialog still open", w.isShowing());
    // The selection is still the series (type 9), not a point.
    assertEquals(9, view.getChartModel().getSelection().getType());
  }

  /** Sets the legend's placement in 374 with a Robot click on its radio button. */
  private static void legend(JChart view, int placement) throws Exception {
    Window w = command((MenuHandler) field(view, "m_uiFactory"), 374, 0, null);
    click(radios(page(w, "LegendPanel"), new java.util.ArrayList<>()).get(placement));
    ok(w);
    assertEquals(placement, view.getChartModel().getLegendPlacement());
  }

  @Test
  public void pUndoTakesBackTheLastChartFormatDialog() throws Exception {
    JChart view = barChart(newBook());
    // Two changes are made. One 258 below must take back only the second, leaving placement 4.
    legend(view, 4);
    legend(view, 0);
    run(258);
    settle();
    assertEquals(4, view.getChartModel().getLegendPlacement());
  }

  /** Ctrl+click on the left edge of the object in the row at column B; with Shift it adds to the selection. */
  private static void pick(JBook book, int row, boolean add) throws Exception {
    // Column B of the row. The click is one pixel in from the cell's left edge and vertically
    // centred, where the rectangles from the rectangles helper begin.
    Rectangle c = cells(book, row, 1, row, 1);
    // Shift goes down before Ctrl and comes up after it, so both are held during the click.
    if (add) robot.keyPress(KeyEvent.VK_SHIFT);
    robot.keyPress(KeyEvent.VK_CONTROL);
    click(book, c.x + 1, c.y + c.height / 2);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    if (add) robot.keyRelease(KeyEvent.VK_SHIFT);
  }

  /** A new book with n rectangles in column B, two rows high, from row 2 on every third row. */
  private static JBook rectangles(int n) throws Exception {
    JBook book = newBook();
    // X is a column and Y is a row. For i = 2, the rectangle spans columns 1 to 2 and rows 7 to 9,
    // so pick on rows 1, 4, 7 and 10 hits each rectangle in turn.
    for (int i = 0; i < n; i++) book.addObject(GRObject.eRectangle, 1, 1 + 3 * i, 2, 3 + 3 * i);
    return book;
  }

  @Test
  public void qUndoAfterUngroupingTwoGroupsGivesBothBack() throws Exception {
    JBook book = rectangles(4);
    // Rows 1 and 7 start the pairs, so rectangles one and two form one group and three and four
    // another.
    for (int row = 1; row < 12; row += 6) {
      pick(book, row, false);
      pick(book, row + 3, true);
      run(329);
    }
    // Picking rows 1 and 7 hits the first member of each group, which selects both groups.
    pick(book, 1, false);
    pick(book, 7, true);
    assertEquals(2, book.getSelectedObjectCount());
    // 330 ungroups both at once; 258 must then restore both groups.
    run(330);
    run(258);
    GRObject first = book.getFirstObject(), second = first.getNextObject();
    assertEquals(GRObject.eGroup, first.getType());
    assertEquals(2, first.getNumObjects());
    assertEquals(GRObject.eGroup, second.getType());
    assertEquals(2, second.getNumObjects());
    assertNull(second.getNextObject());
    // After 259 the list holds only rectangles, and the count below proves there are four.
    run(259);
    int n = 0;
    for (GRObject o = book.getFirstObject(); o != null; o = o.getNextObject(), n++) {
      assertEquals(GRObject.eRectangle, o.getType());
    }
    assertEquals(4, n);
  }

  @Test
  public void rAGroupPutBackByUndoIsSavedWithItsMembers() throws Exception {
    JBook book = rectangles(2);
    // The same 266, 329, 330, 258 sequence as in cUndo leaves a group restored by 258, which is
    // then saved and read.
    run(266);
    run(329);
    run(330);
    run(258);
    File file = new File(System.getProperty("user.home"), "group" + book.hashCode() + ".xls");
    book.write(file.getPath(), (short) 11);
    choose(command(231, 0), file);
    settle();
    GRObject group = selectedBook().getFirstObject();
    assertEquals(GRObject.eGroup, group.getType());
    assertEquals(2, group.getNumObjects());
    assertNull(group.getNextObject());
  }

  @Test
  public void sUndoPutsBackAGroupMovedWithTheMouse() throws Exception {
    JBook book = rectangles(2);
    // 266 and 329 group the two rectangles.
    run(266);
    run(329);
    Rectangle a = cells(book, 1, 1, 1, 1), b = cells(book, 9, 4, 9, 4), away = cells(book, 12, 6, 12, 6);
    // A click away first ends the current selection, so pick selects only the group.
    click(book, away.x + 5, away.y + 5);
    pick(book, 1, false);
    Thread.sleep(600); // not a double click
    Point p = book.getLocationOnScreen();
    // The press lands on the group's left edge at B2 and drags to E10.
    robot.mouseMove(p.x + a.x + 1, p.y + a.y + a.height / 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseMove(p.x + a.x + 15, p.y + a.y + 10);
    robot.mouseMove(p.x + b.x + 1, p.y + b.y + b.height / 2);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
    GRObject group = book.getFirstObject();
    // x1 moves from column 1 to 4 as the drag goes from B to E; 258 must return it to 1.
    assertEquals(4.0, group.getPos().getX1(), 0.1);
    run(258);
    assertEquals(1.0, group.getPos().getX1(), 0.1);
    assertEquals(2, group.getNumObjects());
    assertEquals(1.0, group.getObject(1).getPos().getY1(), 0.1);
  }

  @Test
  public void tAGroupDraggedFromAMembersCornerMoves() throws Exception {
    JBook book = newBook();
    // The group's bounds start at column 1, row 1, the top-left of the first rectangle.
    book.addObject(GRObject.eRectangle, 1, 1, 3, 3);
    book.addObject(GRObject.eRectangle, 2, 5, 5, 8);
    run(266);
    run(329);
    // Only the new group is selected.
    assertEquals(1, book.getSelectedObjectCount());
    // the first rectangle's lower right corner, inside the group, where its handle would be
    Rectangle c = cells(book, 3, 3, 3, 3), b = cells(book, 6, 4, 6, 4);
    Point p = book.getLocationOnScreen();
    // One pixel up and left of the corner, so the press lands inside the first rectangle and the
    // group.
    robot.mouseMove(p.x + c.x - 1, p.y + c.y - 1);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseMove(p.x + c.x + 15, p.y + c.y + 10);
    // The drag ends at E7, one column right and three rows down. Column 1 becomes 2 and row 1
    // becomes 4, which the asserts read back.
    robot.mouseMove(p.x + b.x - 1, p.y + b.y - 1);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
    GRObject group = book.getFirstObject();
    assertEquals(GRObject.eGroup, group.getType());
    assertEquals(2.0, group.getPos().getX1(), 0.1);
    assertEquals(4.0, group.getPos().getY1(), 0.1);
  }

  @Test
  public void uCutTakesTheSelectedObjectAwayAndPasteAndUndoBringItBack() throws Exception {
    JBook book = rectangles(1);
    pick(book, 1, false);
    // After 260 the sheet has no objects; 262 brings the rectangle back.
    run(260);
    assertNull(book.getFirstObject());
    run(262);
    assertEquals(GRObject.eRectangle, book.getFirstObject().getType());
    // The first 258 takes back the paste and the second takes back the cut.
    run(258);
    assertNull(book.getFirstObject());
    run(258);
    assertEquals(GRObject.eRectangle, book.getFirstObject().getType());
  }

  @Test
  public void vAChartIsSelectedByCtrlClick() throws Exception {
    JBook book = newBook();
    JChart view = barChart(book);
    Rectangle away = cells(book, 20, 1, 20, 1);
    // A click on B21, away from the chart, leaves no object selected.
    click(book, away.x + 5, away.y + 5);
    assertEquals(0, book.getSelectedObjectCount());
    robot.keyPress(KeyEvent.VK_CONTROL);
    // Ctrl is held across a click near the top middle of the chart view.
    clickChart(view, 0.5, 0.1, 1);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    assertEquals(1, book.getSelectedObjectCount());
  }

  @Test
  public void wALineTakesAFilledArrowHeadChosenIn326() throws Exception {
    JBook book = newBook();
    // A line from B2 to D5, selected by 266 before the dialog opens.
    draw(book, 297, 1, 1, 4, 3);
    run(266);
    DesignerFormatDialogsTest.confirm(326, d -> {
      // Control 538 on page 1 holds one button per arrow style; the style constant itself is the
      // index of its button.
      JComponent heads = ((ComponentFactory) field(((TabbedDialog) d).getPage(1), "controls")).getControl(538);
      ((AbstractButton) heads.getComponent(GRObject.eArrowFilled)).doClick();
    });
    assertEquals(GRObject.eArrowFilled, book.getFirstObject().getArrowStyle());
  }

  @Test
  public void xATextBoxStaysWhiteThroughAnUntouched326() throws Exception {
    JBook book = newBook();
    draw(book, 307, 1, 1, 4, 3);
    run(266);
    // OK with nothing changed; the text box's foreground must still read white afterwards.
    DesignerFormatDialogsTest.confirm(326, d -> { });
    assertEquals(0xffffff, book.getFirstObject().getPatternFG());
  }

  @Test
  public void yATextBoxKeepsItsLineWeightWhenItsLineColourIsChosenIn326() throws Exception {
    JBook book = newBook();
    draw(book, 307, 1, 1, 4, 3);
    run(266);
    // The weight is read before the dialog opens so it can be compared after a colour-only change.
    int weight = book.getFirstObject().getPen().getWeight();
    DesignerFormatDialogsTest.confirm(326, d -> {
      Object colours = field(field(((TabbedDialog) d).getPage(0), "penPanel"), "colorGroup");
      ((AbstractButton[]) field(colours, "swatches"))[2].doClick(); // palette entry 10
    });
    // The colour is read back as a palette index.
    assertEquals(10, book.getFirstObject().getPen().getColor());
    assertEquals(weight, book.getFirstObject().getPen().getWeight());
  }

  @Test
  public void zARectangleTakesTheFillChosenIn326() throws Exception {
    JBook book = newBook();
    // A rectangle from B2 to D5 is selected as soon as it is drawn, so 326 applies to it.
    draw(book, 300, 1, 1, 4, 3);
    DesignerFormatDialogsTest.confirm(326, d -> {
      Object fill = field(((TabbedDialog) d).getPage(1), "brushPanel");
      ((AbstractButton) field(fill, "foregroundButton")).doClick();
      ((AbstractButton[]) field(field(fill, "foregroundIndex"), "swatches"))[2].doClick(); // red
    });
    settle();
    // C3:C4 lies inside the rectangle, away from its edges.
    Rectangle inside = cells(book, 2, 2, 3, 2);
    int red = inside.width * inside.height / 2;
    assertTrue("not filled", near(shot(book), inside, 0xff0000) > red);
    // After 258 no pixel inside is red; 259 must fill it again.
    run(258);
    settle();
    assertEquals(0, near(shot(book), inside, 0xff0000));
    run(259);
    settle();
    assertTrue("not filled again", near(shot(book), inside, 0xff0000) > red);
  }

  /** A new book with a red rectangle at B2:F5 and a blue one drawn after it at D3:H6. */
  private static JBook redUnderBlue() throws Exception {
    JBook book = newBook();
    // blue is added second, and the first test shows it drawn over red where they overlap.
    GRObject red = book.addObject(GRObject.eRectangle, 1, 1, 4, 5), blue = book.addObject(GRObject.eRectangle, 2, 3, 5, 7);
    // Pattern 1 with each foreground colour makes both fills visible in captures.
    red.setPattern((short) 1);
    red.setPatternFG(0xff0000);
    blue.setPattern((short) 1);
    blue.setPatternFG(0x0000ff);
    return book;
  }

  @Test
  public void zbTheObjectBroughtToFrontIn327ShowsOverTheOther() throws Exception {
    JBook book = redUnderBlue();
    // A cell that both rectangles cover.
    Rectangle both = cells(book, 4, 3, 4, 3);
    int most = both.width * both.height / 2;
    settle();
    assertTrue("the later object not on top", near(shot(book), both, 0x0000ff) > most);
    // Column B at row 1 is reached only by the red rectangle, so pick selects it alone.
    pick(book, 1, false);
    // 327 puts red on top; 328 must put it back under blue.
    run(327);
    settle();
    assertTrue("not brought to front", near(shot(book), both, 0xff0000) > most);
    run(328);
    settle();
    assertTrue("not sent to back", near(shot(book), both, 0x0000ff) > most);
  }

  @Test
  public void zbbAnObjectDeletedAndPutBackByUndoLiesBehindTheOtherAgain() throws Exception {
    JBook book = redUnderBlue();
    pick(book, 1, false);
    // After 274 and then 258 the red rectangle is restored, and the check below requires blue to
    // show on top again.
    run(274);
    run(258);
    settle();
    Rectangle both = cells(book, 4, 3, 4, 3);
    assertTrue("the object put back is on top", near(shot(book), both, 0x0000ff) > both.width * both.height / 2);
  }

  /** The object model a control's link is read with (326) shows nothing: the frame still hears of the selection. */
  @Test
  public void zbcAnObjectPickedAfterACheckBoxIsLinkedIn326IsDeleted() throws Exception {
    JBook book = newBook();
    // A rectangle at B2:D4, then a check box lower down whose link is set to F2 through 326.
    draw(book, 300, 1, 1, 3, 3);
    draw(book, 303, 8, 3, 9, 5);
    DesignerFormatDialogsTest.confirm(326, d -> ((JTextField) field(((TabbedDialog) d).getPage(0), "cellField")).setText("$F$2"));
    Rectangle away = cells(book, 20, 6, 20, 6), box = cells(book, 8, 3, 8, 3);
    // The click away ends the check box's selection, so the next click toggles it.
    click(book, away.x + 5, away.y + 5);
    // One click sets F2 to 1.
    click(book, box.x + 10, box.y + 8); // the check box, F2 follows
    // Column B at row 2 is reached only by the rectangle, so 274 removes the rectangle alone.
    pick(book, 2, false);
    run(274);
    // F2 keeps the 1 the check box wrote, and the check box is the only object left.
    assertEquals(1, book.getNumber(1, 5), 0);
    assertEquals(GRObject.eCheckBox, book.getFirstObject().getType());
    assertNull(book.getFirstObject().getNextObject());
  }

  /** Choice n on 326's line page is n points (weight n x 20): drawn heavier, shown again as n and kept by an untouched 326. */
  @Test
  public void zcARectangleIsDrawnHeavierForAHeavierWeightChosenIn326() throws Exception {
    JBook book = newBook();
    draw(book, 300, 1, 1, 4, 3);
    Rectangle area = cells(book, 1, 1, 5, 4);
    // thin counts near-black pixels around the rectangle at the default weight.
    int thin = near(shot(book), area, 0);
    DesignerFormatDialogsTest.confirm(326, d -> weightIn326(d).setSelectedIndex(4));
    DesignerFormatDialogsTest.confirm(326, d -> assertEquals(4, weightIn326(d).getSelectedIndex()));
    settle();
    // The heavier line must give more than twice as many dark pixels.
    assertTrue("not drawn heavier", near(shot(book), area, 0) > 2 * thin);
    assertEquals(80, book.getFirstObject().getPen().getWeight());
  }

  private static JComboBox<?> weightIn326(Dialog d) throws Exception {
    // Two reflective reads: page 0's pen panel, then its weight combo box.
    return field(field(((TabbedDialog) d).getPage(0), "penPanel"), "weightCombo");
  }

  /** A heavy line is centred on the rectangle's edges: all four are drawn equally heavy, not cut on two. */
  @Test
  public void zdAHeavyRectanglesFourEdgesAreEquallyHeavy() throws Exception {
    JBook book = newBook();
    draw(book, 300, 1, 1, 4, 3);
    // Weight index 4, the same heavy choice as the test before.
    DesignerFormatDialogsTest.confirm(326, d -> weightIn326(d).setSelectedIndex(4));
    // a is B2, the rectangle's top-left corner. b is D5, whose top-left is where the drag ended.
    Rectangle a = cells(book, 1, 1, 1, 1), b = cells(book, 4, 3, 4, 3);
    // The click lands well past the far corner, which clears the selection so handles add no dark
    // pixels.
    click(book, b.x + 100, b.y + 60); // deselects it
    BufferedImage s = shot(book);
    // One third of the way from a to b, so the samples miss the corners.
    int x = (2 * a.x + b.x) / 3, y = (2 * a.y + b.y) / 3;
    // 16-pixel strips across the left and right edges; the next line takes vertical strips across
    // the top and bottom.
    int left = near(s, new Rectangle(a.x - 8, y, 16, 1), 0), right = near(s, new Rectangle(b.x - 8, y, 16, 1), 0);
    int top = near(s, new Rectangle(x, a.y - 8, 1, 16), 0), bottom = near(s, new Rectangle(x, b.y - 8, 1, 16), 0);
    // The four counts may differ by at most one pixel.
    assertTrue("edges " + left + " " + top + " " + right + " " + bottom,
        Math.abs(left - right) <= 1 && Math.abs(top - bottom) <= 1 && Math.abs(left - top) <= 1);
  }

  /** The pattern radio on 326's fill page shows its list of patterns; one picked there is the fill. */
  @Test
  public void zeARectangleTakesThePatternPickedIn326() throws Exception {
    JBook book = newBook();
    draw(book, 300, 1, 1, 4, 3);
    // The dialog is opened directly so the test can drive its controls with the Robot before OK.
    TabbedDialog d = (TabbedDialog) command(326, 0);
    javax.swing.JTabbedPane tabs = find(d, javax.swing.JTabbedPane.class);
    // Tab 1 holds the fill page.
    SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
    settle();
    Object fill = field(d.getPage(1), "brushPanel");
    // The pattern radio must make the pattern list show, which the next assertion checks.
    click((java.awt.Component) field(fill, "patternButton"));
    JComponent patterns = field(fill, "patternStyleList");
    assertTrue("no pattern list", patterns.isShowing());
    // A click on the list opens its popup; the swatch grid is the popup's first child.
    click(patterns);
    java.awt.Component swatches = ((javax.swing.JPopupMenu) field(patterns, "popup")).getComponent(0);
    Point q = swatches.getLocationOnScreen();
    // Swatch cells are 28 pixels square, so the centre of column 3, row 2 is at 70, 42.
    robot.mouseMove(q.x + 28 * 2 + 14, q.y + 28 + 14); // the third of the second row
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
    ok(d);
    // The pattern picked is stored as 10.
    assertEquals(10, book.getFirstObject().getPattern());
  }
}
