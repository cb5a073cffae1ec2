/*
 * Starts the Designer through its main method, with user.home pointed at a new temporary
 * directory, and shares helpers that run commands by id on the event thread. Each command call
 * installs a new running latch that falls when executeCommand returns; close, choose and callers
 * wait on it. A new window is found by comparing the showing windows before and after a command.
 * Tests run in name order, so the letter prefixes set their order and the exit test runs last.
 */
package com.f1j.swing.designer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.f1j.swing.JChart;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.MenuHandler;
import com.zenvarix.util.RemoteReportClient;
import com.zenvarix.util.TrialState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;

import standin.ReportServer;

/**
 * The Designer started as main starts it; commands by id through executeCommand, dialogs opened by
 * commands found among the windows and closed by the test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesignerTest {
  static { TrialState.trial = false; }

  /**
   * Set by start once Designer.instance has reached startup phase 2; the other test classes use it
   * too.
   */
  static Designer designer;
  /**
   * Latch of the command started last: replaced by every command call and counted down when its
   * executeCommand returns, even by throwing.
   */
  static CountDownLatch running;
  /**
   * Temporary home directory; files that tests save under user.home land here, and cleanUp deletes
   * them.
   */
  private static File dir;

  @BeforeClass
  public static void start() throws Exception {
    // createTempFile reserves a unique name; deleting the file and making a directory under that
    // name gives an empty directory.
    dir = File.createTempFile("designer", "");
    dir.delete();
    dir.mkdir();
    System.setProperty("user.home", dir.getPath());
    Designer.main(new String[0]);
    // Polls at most 200 times 50 ms, 10 s; if the Designer is not up by then, designer stays null
    // and the assertion below fails.
    for (int i = 0; i < 200 && (Designer.instance == null || Designer.instance.startupPhase < 2); i++) {
      Thread.sleep(50);
    }
    designer = Designer.instance;
    assertNotNull(designer);
    Designer.standalone = false; // exit then disposes the window only, not the test JVM
  }

  @AfterClass
  public static void cleanUp() {
    delete(dir);
  }

  /** The Designer started and its files cleaned up, for the other Designer test classes. */
  static ExternalResource session() {
    // Each class using this rule starts a Designer and gets a new temporary home, which is deleted
    // after its tests.
    return new ExternalResource() {
      protected void before() throws Exception {
        start();
      }

      protected void after() {
        cleanUp();
      }
    };
  }

  private static void delete(File file) {
    // listFiles returns null for a plain file, so a file ends the recursion and is deleted at
    // once.
    File[] files = file.listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      delete(files[i]);
    }
    file.delete();
  }

  static Set<Window> showing() {
    Set<Window> set = new HashSet<Window>();
    for (Window w : Window.getWindows()) {
      if (w.isShowing()) set.add(w);
    }
    return set;
  }

  /**
   * With several new windows, which one is returned depends on the hash set's order.
   */
  static Window newWindow(Set<Window> before) {
    Set<Window> now = showing();
    now.removeAll(before);
    return now.isEmpty() ? null : now.iterator().next();
  }

  /** Runs a command on the event thread; returns the window it opens (left open), else null. */
  static Window command(int id, int value) throws Exception {
    return command(designer, id, value, null);
  }

  static Window command(final MenuHandler handler, final int id, final int value, final Component ctrl)
      throws Exception {
    // Taken before the command is queued, so any window showing afterwards but not here counts as
    // the command's.
    Set<Window> before = showing();
    // this command's own latch: an earlier command that ends late must not count it down
    final CountDownLatch latch = running = new CountDownLatch(1);
    // invokeLater, not invokeAndWait: a command that shows a modal dialog blocks the event thread
    // until it closes, and the test thread must stay free to find and close it.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        try {
          handler.executeCommand(id, value, ctrl);
        } finally {
          latch.countDown();
        }
      }
    });
    // Up to 300 times 50 ms, 15 s. It returns a new window as soon as one shows, while its command
    // may still be waiting inside it; it returns null once the command has ended without one.
    for (int i = 0; i < 300; i++) {
      boolean done = latch.await(50, TimeUnit.MILLISECONDS);
      Window w = newWindow(before);
      if (w != null || done) return w;
    }
    throw new AssertionError("command " + id + " did not end");
  }

  /** Runs a command that must open no window (an error message would be one). */
  static void run(int id) throws Exception {
    Window w = command(id, 0);
    // Any window, an error message included, fails the test; it is closed first so later tests do
    // not meet it.
    if (w != null) {
      JOptionPane pane = find(w, JOptionPane.class);
      close(w, "command " + id);
      fail("command " + id + " opened " + w.getClass().getName() + (pane != null ? ": " + pane.getMessage() : ""));
    }
  }

  /** Closes w, and any window the command opens after it, until the command ends. */
  static void close(Window w, String what) throws Exception {
    // Disposes w on the event thread, gives the command 50 ms to end, then closes any other window
    // still showing. This repeats up to 200 times, so a dialog that opens another as it closes is
    // handled too.
    for (int i = 0; w != null && i < 200; i++) {
      final Window closing = w;
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          closing.dispose();
        }
      });
      running.await(50, TimeUnit.MILLISECONDS);
      w = showingOtherThanDesigner();
    }
    // Checks the running latch, that of the command started last.
    assertTrue(what + " still running", running.await(10, TimeUnit.SECONDS));
  }

  /**
   * Any showing window but the Designer's own, not only windows the last command opened.
   */
  private static Window showingOtherThanDesigner() {
    for (Window w : showing()) {
      if (w != designer) return w;
    }
    return null;
  }

  static <T> T find(Component c, Class<T> type) {
    // c itself is returned if it matches; otherwise children are searched depth first and the
    // first match wins.
    if (type.isInstance(c)) return type.cast(c);
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        T found = find(child, type);
        if (found != null) return found;
      }
    }
    return null;
  }

  /** Clicks a tab of a tabbed dialog with the mouse, once the dialog stands in its place. */
  static void clickTab(javax.swing.JTabbedPane tabs, int index) throws Exception {
    java.awt.Robot robot = new java.awt.Robot();
    Window w = SwingUtilities.getWindowAncestor(tabs);
    java.awt.Point at = null; // a dialog just shown can read 0,0 while it is shown elsewhere
    // Waits, up to 100 times 50 ms, until two readings of the window's screen position agree and
    // neither is 0,0.
    for (int i = 0; i < 100 && (at == null || at.equals(new java.awt.Point()) || !at.equals(w.getLocationOnScreen())); i++) {
      at = w.getLocationOnScreen();
      robot.waitForIdle();
      Thread.sleep(50);
    }
    java.awt.Rectangle tab = tabs.getBoundsAt(index);
    java.awt.Point p = tabs.getLocationOnScreen();
    // Presses at the middle of the tab's bounds, in screen coordinates.
    robot.mouseMove(p.x + tab.x + tab.width / 2, p.y + tab.y + tab.height / 2);
    robot.mousePress(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(java.awt.event.InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
  }

  /** Chooses a file in the file dialog a command opened. */
  static void choose(Window w, final File file) throws Exception {
    final JFileChooser chooser = find(w, JFileChooser.class);
    assertNotNull("no file chooser in " + w, chooser);
    // Selecting and approving on the event thread ends the dialog; the command that opened it then
    // runs on and ends, which the latch confirms.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        chooser.setSelectedFile(file);
        chooser.approveSelection();
      }
    });
    assertTrue(running.await(10, TimeUnit.SECONDS));
  }

  /** Saves the selected book as type through 247's chooser. */
  static void saveAs(final short type, File file) throws Exception {
    final Window save = command(247, 0);
    // The file type is chosen before choose approves, so the save uses it.
    SwingUtilities.invokeAndWait(() -> find(save, FileChooser.class).selectFileType(type));
    choose(save, file);
  }

  /** Saves the selected book as type (247), closes it (245) and opens the file again (231). */
  static JBook saveCloseAndOpen(short type, String name) throws Exception {
    // Under user.home, which start points at the temporary directory.
    File file = new File(System.getProperty("user.home"), name);
    saveAs(type, file);
    run(245);
    choose(command(231, 0), file);
    return selectedBook();
  }

  static JBook selectedBook() {
    return designer.getSelectedFrame().getJBook();
  }

  @Test
  public void aStartsWithOneEmptyWorkbookFrame() throws Exception {
    assertTrue(designer.isShowing());
    // Runs first by name, so the single frame is the one main opened.
    assertEquals(1, designer.getFrameCount());
    JBook book = selectedBook();
    assertEquals(1, book.getNumSheets());
    assertEquals("", book.getText(0, 0));
  }

  @Test
  public void bNewWindowsAreArrangedAndActivated() throws Exception {
    int count = designer.getFrameCount();
    // Counts are relative to count, since frames may be left open when this runs.
    run(230);
    assertEquals(count + 1, designer.getFrameCount());
    JBook book = selectedBook();
    run(354);
    assertEquals(count + 2, designer.getFrameCount());
    assertNotSame(book, selectedBook());
    // 354 adds a second frame whose JBook differs but which shares the first one's book.
    assertSame(book.getBook(), selectedBook().getBook());
    run(356);
    for (int i = 0; i < designer.getFrameCount(); i++) {
      BookInternalFrame frame = designer.getInternalFrame(i);
      assertFalse(frame.isMaximum());
      assertTrue(designer.getDesktop().getBounds().contains(frame.getBounds()));
    }
    // Each of 357 and 358 must leave the first two frames not overlapping.
    for (int id = 357; id <= 358; id++) {
      run(id);
      assertFalse(designer.getInternalFrame(0).getBounds().intersects(designer.getInternalFrame(1).getBounds()));
    }
    run(355);
    assertEquals(designer.getInternalFrame(0).getSize(), designer.getInternalFrame(1).getSize());
    assertNull(command(359, 0));
    assertSame(designer.getDocumentFrame(designer.getFrameCount() - 1), designer.getSelectedFrame());
    // Selects the oldest document frame and closes it with 245, twice, so the count ends as it
    // started.
    for (int i = 0; i < 2; i++) {
      final BookInternalFrame frame = designer.getDocumentFrame(0);
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            frame.setSelected(true);
          } catch (java.beans.PropertyVetoException e) {
          }
        }
      });
      run(245);
    }
    assertEquals(count, designer.getFrameCount());
  }

  @Test
  public void cOpenSaveAndSaveAsThroughTheFrame() throws Exception {
    File first = new File(dir, "first.xls"), second = new File(dir, "second.xls");
    // The file is written directly through a JBook, outside the Designer, and then opened with
    // 231.
    JBook made = new JBook();
    made.setNumber(0, 0, 42);
    made.write(first.getPath(), (short) 11);
    choose(command(231, 0), first);
    assertEquals(first.getPath(), designer.getSelectedFrame().getBookName());
    assertEquals(42, selectedBook().getNumber(0, 0), 0);
    selectedBook().setNumber(1, 0, 7);
    run(246); // a book read in a supported type saves under its name without a dialog
    JBook read = new JBook();
    read.read(first.getPath());
    assertEquals(7, read.getNumber(1, 0), 0);
    // A Save As to a second file keeps both values and renames the frame.
    choose(command(247, 0), second);
    assertEquals(second.getPath(), designer.getSelectedFrame().getBookName());
    read.read(second.getPath());
    assertEquals(42, read.getNumber(0, 0), 0);
    assertEquals(7, read.getNumber(1, 0), 0);
    run(245);
  }

  @Test
  public void dFormulaBoldAndSortReachTheCells() throws Exception {
    run(230);
    JBook book = selectedBook();
    book.setEntry(0, 0, "3");
    book.setEntry(1, 0, "1");
    book.setEntry(2, 0, "2");
    // With A1 = 3 and A2 = 1, A1+A2*10 is 3 + 10 = 13.
    book.setEntry(0, 1, "=A1+A2*10");
    assertEquals(13, book.getNumber(0, 1), 0);
    book.setSelection(0, 0, 0, 0);
    run(424);
    assertTrue(book.getCellFormat(0, 0, 0, 0).isFontBold());
    assertFalse(book.getCellFormat(1, 0, 1, 0).isFontBold());
    book.setSelection(0, 0, 2, 0);
    // 420 orders column A as 1, 2, 3, and 421 as 3, 2, 1.
    run(420);
    assertEquals(1, book.getNumber(0, 0), 0);
    assertEquals(3, book.getNumber(2, 0), 0);
    run(421);
    assertEquals(3, book.getNumber(0, 0), 0);
    assertEquals(1, book.getNumber(2, 0), 0);
    DesignerFrameTest.answer(command(245, 0), JOptionPane.NO_OPTION); // closed unsaved
  }

  @Test
  public void dInsertUndoRedoAndRecalcChangeTheBook() throws Exception {
    run(230);
    JBook book = selectedBook();
    book.setNumber(0, 0, 1);
    book.setNumber(0, 1, 2);
    book.setSelection(0, 1, 0, 1);
    run(289); // insert columns at the selection
    // With A1 = 1, B1 = 2 and B1 selected, 289 moves 2 to C1 and leaves B1 empty, read as 0.
    assertEquals(0, book.getNumber(0, 1), 0);
    assertEquals(2, book.getNumber(0, 2), 0);
    run(258);
    assertEquals(2, book.getNumber(0, 1), 0);
    run(259);
    assertEquals(2, book.getNumber(0, 2), 0);
    // The selection is still B1 after redo, so 288 moves row 1 down: A1 empty, C2 = 2.
    run(288); // insert rows at the selection
    assertEquals("", book.getText(0, 0));
    assertEquals(2, book.getNumber(1, 2), 0);
    run(290);
    assertEquals(2, book.getNumSheets());
    book.setSheet(1);
    // With recalculation off, B1 goes to 4 after the formula is set; C1 must read 40 after 334.
    book.setAutoRecalc(false);
    book.setNumber(0, 1, 3);
    book.setFormula(0, 2, "B1*10");
    book.setNumber(0, 1, 4);
    run(334);
    assertEquals(40, book.getNumber(0, 2), 0);
  }

  @Test
  public void dPrintAndPrintDirectRunWithoutAPrinter() throws Exception {
    run(230);
    selectedBook().setEntry(0, 0, "printed");
    // 256 print, 419 print direct: no print service under Xvfb, so no print dialog; the pages go
    // into images behind the modal status window, which the job closes when it ends
    for (int id : new int[] {256, 419}) {
      Window w = command(id, 0);
      // Either command may open no window at all; a window must be the print status window and
      // close by itself within 20 s.
      if (w != null) {
        assertEquals("command " + id, com.f1j.awt.PrintStatusListener.class, w.getClass());
        assertTrue("command " + id + " did not end", running.await(20, TimeUnit.SECONDS));
        assertNull("command " + id, showingOtherThanDesigner());
      }
    }
  }

  @Test
  public void eDialogCommandsOpenTheirDialogs() throws Exception {
    // Failures are collected, so every id is tried before a single assertion reports them all.
    int[] ids = {243, 240, 360, 337, 248, 263, 274, 276, 277, 278, 287, 292, 310, 312, 315, 317, 321, 323,
        324, 331, 333, 336, 339, 341, 344, 345, 347, 352, 724, 725, 726, 746, 326};
    StringBuilder failed = new StringBuilder();
    for (int id : ids) {
      Window w = command(id, 0);
      JOptionPane pane = w == null ? null : find(w, JOptionPane.class);
      close(w, "command " + id);
      // A window holding a JOptionPane is taken to be an error message and counts as a failure.
      if (w == null || pane != null) failed.append(" " + id + ": " + (pane != null ? pane.getMessage() : "no window"));
      if (id == 746) { // 326, last, needs a selected object
        selectedBook().addObject(GRObject.eRectangle, 1, 1, 2, 2);
        run(266); // select all objects, for 326 format object
        assertEquals(1, selectedBook().getSelectedObjectCount());
      }
    }
    assertEquals("", failed.toString());
  }

  @Test
  public void eaChartCommandsRunThroughTheChartsHandler() throws Exception {
    run(230);
    JBook book = selectedBook();
    for (int r = 0; r < 4; r++) {
      for (int c = 0; c < 3; c++) book.setNumber(r, c, 1 + r + 2 * c);
    }
    book.setSheetName(0, "DATA");
    GRChart chart = (GRChart) book.addObject((short) 5, 1, 5, 5, 20);
    chart.setLinkRange("A1:C4", false);
    run(266); // select all objects: the chart
    assertEquals(1, book.getSelectedObjectCount());
    JChart view = null;
    // Polls up to 100 times 50 ms for the chart view inside the book.
    for (int i = 0; i < 100 && view == null; i++) {
      Thread.sleep(50);
      view = find(book, JChart.class);
    }
    assertNotNull("no chart view", view);
    // The private field is read by reflection to get the handler, so its commands run as the
    // chart's popup would run them.
    java.lang.reflect.Field field = JChart.class.getDeclaredField("m_uiFactory");
    field.setAccessible(true);
    MenuHandler handler = (MenuHandler) field.get(view); // what the chart's popup items call
    int[] ids = {372, 373, 374, 375, 376, 377, 378, 379, 382, 380};
    StringBuilder failed = new StringBuilder();
    for (int id : ids) {
      // 380 needs a series selected before it runs.
      if (id == 380) view.getChartModel().setSelection(new com.grid.chart.Selection((short) 9, 0)); // a series
      Window w = command(handler, id, 0, null);
      JOptionPane pane = w == null ? null : find(w, JOptionPane.class);
      close(w, "command " + id);
      if (w == null || pane != null) failed.append(" " + id + ": " + (pane != null ? pane.getMessage() : "no window"));
    }
    assertEquals("", failed.toString());
    DesignerFrameTest.answer(command(245, 0), JOptionPane.NO_OPTION); // closed unsaved
  }

  @Test
  public void fReportFrameSavesToTheServerAndFetchesResults() throws Exception {
    ReportServer server = new ReportServer(0);
    try {
      JBook report = new JBook();
      report.setNumber(0, 0, 5);
      report.getBook().setReportInfo(new RemoteReportClient(server.getUrl() + "/reports", "ann", "pw", "ws", "sales"));
      int count = designer.getFrameCount();
      Designer.newDesignerChildWindow(report);
      // The frame opens asynchronously; polls up to 5 s for the count to grow.
      for (int i = 0; i < 100 && designer.getFrameCount() == count; i++) Thread.sleep(50);
      assertSame(report, selectedBook());
      run(246);
      JBook stored = new JBook();
      // The value 5 read back from the server shows that 246 stored the book there.
      stored.getBook().read(server.get("ws/sales"));
      assertEquals(5, stored.getNumber(0, 0), 0);
      // 9 is set but not saved, so the results frame reading 5 shows that 366 fetched the stored
      // copy.
      report.setNumber(0, 0, 9);
      run(366);
      // Two frames above count: the report frame and the results frame.
      assertEquals(count + 2, designer.getFrameCount());
      assertTrue(designer.getSelectedFrame().getBookName().startsWith("sales - Results"));
      assertEquals(5, selectedBook().getNumber(0, 0), 0);
    } finally {
      server.stop();
    }
  }

  @Test
  public void zExitAsksToSaveAndCloses() throws Exception {
    Window w = command(233, 0);
    // Each prompt exit shows must hold a JOptionPane and is answered No; up to 20 prompts are
    // handled.
    for (int i = 0; i < 20 && w != null; i++) {
      final JOptionPane pane = find(w, JOptionPane.class);
      assertNotNull("exit opened " + w, pane);
      Set<Window> before = showing();
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          pane.setValue(JOptionPane.NO_OPTION);
        }
      });
      w = null;
      // Waits up to 5 s for the next prompt while the exit command runs. retainAll drops windows
      // that have closed, so only a window new since the answer counts.
      for (int k = 0; k < 100 && w == null && running.getCount() > 0; k++) {
        Thread.sleep(50);
        before.retainAll(showing());
        w = newWindow(before);
      }
    }
    assertTrue(running.await(10, TimeUnit.SECONDS));
    // After exit, Designer.instance is null and the main window is no longer displayable.
    assertNull(Designer.instance);
    assertFalse(designer.isDisplayable());
  }
}
