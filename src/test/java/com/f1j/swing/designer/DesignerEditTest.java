package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerFormatDialogsTest.confirm;
import static com.f1j.swing.designer.DesignerFormatDialogsTest.field;
import static com.f1j.swing.designer.DesignerTest.choose;
import static com.f1j.swing.designer.DesignerTest.close;
import static com.f1j.swing.designer.DesignerTest.command;
import static com.f1j.swing.designer.DesignerTest.designer;
import static com.f1j.swing.designer.DesignerTest.find;
import static com.f1j.swing.designer.DesignerTest.newWindow;
import static com.f1j.swing.designer.DesignerTest.run;
import static com.f1j.swing.designer.DesignerTest.saveAs;
import static com.f1j.swing.designer.DesignerTest.saveCloseAndOpen;
import static com.f1j.swing.designer.DesignerTest.running;
import static com.f1j.swing.designer.DesignerTest.selectedBook;
import static com.f1j.swing.designer.DesignerTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ActionButtonGroup;
import com.f1j.swing.tools.MenuHandler;
import com.f1j.swing.tools.RulerScrollPane;
import com.f1j.swing.tools.TabbedDialog;
import com.f1j.swing.tools.Toolbar;
import com.f1j.swing.tools.ToolbarComboBox;
import com.zenvarix.util.TrialState;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;

/**
 * Designer commands that act on the book directly (no dialog), run through executeCommand on a
 * Designer started as main starts it; each test checks the book changed as the command means.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesignerEditTest {
  static { TrialState.trial = false; }

  /**
   * One Designer serves every test, and the tests run in name order, so toolbars, settings and
   * open windows left by one test are what the next one finds.
   */
  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  /**
   * Each test works on the book selected after command 230, so cells, formats and objects from an
   * earlier test do not reach its checks.
   */
  private static JBook newBook() throws Exception {
    run(230);
    return selectedBook();
  }

  /** Presses the mouse at the first point, drags through the others, releases at the last. */
  private static void drag(final JBook book, final int... xy) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        // Coordinates come in x,y pairs: the first pair is a press, the last a release, and any
        // pairs between are drags. A single pair gives only a press. Two equal pairs make a click.
        for (int i = 0; i < xy.length; i += 2) {
          int id = i == 0 ? MouseEvent.MOUSE_PRESSED
              : i == xy.length - 2 ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
          // A release carries no button mask because the button is already up. A press or drag
          // holds BUTTON1_DOWN_MASK.
          int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
          book.dispatchEvent(new MouseEvent(book, id, 0, mods, xy[i], xy[i + 1], 1, false, MouseEvent.BUTTON1));
        }
      }
    });
  }

  /** Two presses and releases at one point of the book, as a double click gives them. */
  private static void doubleClick(final JBook book, final int x, final int y) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // The click count goes 1 then 2, so the second press reaches the book as the second click of
      // a double click.
      for (int count = 1; count <= 2; count++) {
        book.dispatchEvent(new MouseEvent(book, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, count, false, MouseEvent.BUTTON1));
        book.dispatchEvent(new MouseEvent(book, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, count, false, MouseEvent.BUTTON1));
      }
    });
  }

  private static Rectangle cell(JBook book, int row, int col) throws Exception {
    Rectangle r = new Rectangle();
    book.rangeToPixels(row, col, row, col, r);
    return r;
  }

  private static int objectCount(JBook book) {
    int n = 0;
    // Objects form a chain from getFirstObject through getNextObject. An empty sheet counts 0.
    for (GRObject o = book.getFirstObject(); o != null; o = o.getNextObject()) n++;
    return n;
  }

  @Test
  public void aCutCopyPasteAndFormatPainter() throws Exception {
    JBook book = newBook();
    book.setNumber(0, 0, 5);
    book.setSelection(0, 0, 0, 0);
    run(424); // bold A1
    run(261);
    book.setSelection(0, 2, 0, 2);
    run(262);
    assertEquals(5, book.getNumber(0, 2), 0);
    book.setSelection(0, 0, 0, 0);
    run(260);
    book.setSelection(2, 0, 2, 0);
    run(262);
    assertEquals(5, book.getNumber(2, 0), 0);
    assertEquals("", book.getText(0, 0));
    run(264); // pick up A3's bold, paint it on B5 with a click
    assertTrue(book.isFormatPaintMode());
    Rectangle r = cell(book, 4, 1);
    drag(book, r.x + 3, r.y + 3, r.x + 3, r.y + 3);
    assertFalse(book.isFormatPaintMode());
    assertTrue(book.getCellFormat(4, 1, 4, 1).isFontBold());
    assertFalse(book.getCellFormat(4, 2, 4, 2).isFontBold());
  }

  @Test
  public void bClearDeleteAndFill() throws Exception {
    JBook book = newBook();
    book.setNumber(0, 0, 1);
    book.setNumber(0, 1, 2);
    book.setNumber(0, 2, 3);
    book.setSelection(0, 0, 0, 2);
    run(424);
    book.setSelection(0, 0, 0, 0);
    run(272); // formats only
    assertFalse(book.getCellFormat(0, 0, 0, 0).isFontBold());
    assertEquals(1, book.getNumber(0, 0), 0);
    book.setSelection(0, 1, 0, 1);
    run(273); // values only
    assertEquals("", book.getText(0, 1));
    assertTrue(book.getCellFormat(0, 1, 0, 1).isFontBold());
    book.setSelection(0, 2, 0, 2);
    run(271); // all
    assertEquals("", book.getText(0, 2));
    assertFalse(book.getCellFormat(0, 2, 0, 2).isFontBold());
    book.setSelection(0, 0, 3, 0);
    run(268); // fill down
    assertEquals(1, book.getNumber(3, 0), 0);
    book.setSelection(0, 0, 0, 3);
    run(269); // fill right
    assertEquals(1, book.getNumber(0, 3), 0);
    book.addObject(GRObject.eRectangle, 1, 1, 2, 2);
    run(266);
    run(274); // delete the selected object
    assertNull(book.getFirstObject());
    run(290);
    assertEquals(2, book.getNumSheets());
    final JOptionPane yes = find(command(275, 0), JOptionPane.class); // delete the sheet: yes
    assertNotNull(yes);
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        yes.setValue(JOptionPane.YES_OPTION);
      }
    });
    assertTrue(running.await(10, TimeUnit.SECONDS));
    assertEquals(1, book.getNumSheets());
  }

  /** A colour of the palette (the grid's second: red), not the entry for no colour. */
  private static JButton swatch(Container c) {
    // Depth first, the first GridLayout container found gives its component at index 1. If no grid
    // is found, the result is null.
    if (c.getLayout() instanceof GridLayout) return (JButton) c.getComponent(1);
    for (Component child : c.getComponents()) {
      JButton found = child instanceof Container ? swatch((Container) child) : null;
      if (found != null) return found;
    }
    return null;
  }

  @Test
  public void cToolbarFormatsReachTheCells() throws Exception {
    JBook book = newBook();
    book.setNumber(0, 0, 1234.5);
    book.setSelection(0, 0, 0, 0);
    run(425);
    run(426);
    CellFormat f = book.getCellFormat(0, 0, 0, 0);
    assertTrue(f.isFontItalic());
    assertTrue(f.isFontUnderline());
    for (int id = 429; id <= 431; id++) {
      run(id);
      // Commands 429 to 431 set alignments 1 to 3 (id - 428). For example, 430 gives 2.
      assertEquals(id - 428, book.getCellFormat(0, 0, 0, 0).getHorizontalAlignment());
    }
    run(431); // again: back to general
    assertEquals(0, book.getCellFormat(0, 0, 0, 0).getHorizontalAlignment());
    for (int id = 422; id <= 423; id++) { // font name and size, typed in the toolbar's boxes
      ToolbarComboBox box = new ToolbarComboBox(null, id);
      box.getEditor().setItem(id == 422 ? "Serif" : "14");
      // The combo box is the command's source, so the command takes the font name or size from the
      // text in its editor.
      command(designer, id, 0, box);
    }
    assertEquals("Serif", book.getCellFormat(0, 0, 0, 0).getFontName());
    assertEquals(14, book.getCellFormat(0, 0, 0, 0).getFontSizeInPoints(), 0);
    run(435);
    assertTrue(book.getCellFormat(0, 0, 0, 0).getValueFormat().indexOf('\u20ac') >= 0);
    // the colour and value format buttons drop a popup; its entries apply to the selection
    final JFrame bar = new JFrame();
    final JToggleButton toggle = new JToggleButton("x");
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          bar.getContentPane().setLayout(new FlowLayout());
          bar.getContentPane().add(toggle);
          bar.setBounds(0, 0, 600, 600);
          bar.setVisible(true);
        }
      });
      for (int id : new int[] {427, 428, 436}) {
        toggle.setSelected(true);
        command(designer, id, 0, toggle);
        // After the command finishes, the popup is polled for up to 40 x 50 ms, or 2 s.
        assertTrue(running.await(10, TimeUnit.SECONDS));
        JPopupMenu popup = null;
        for (int i = 0; i < 40 && popup == null; i++) {
          Thread.sleep(50);
          popup = find(bar.getRootPane(), JPopupMenu.class);
        }
        assertNotNull("no popup for " + id, popup);
        // Commands 427 and 428 show a palette and get its second swatch. Command 436 shows a menu,
        // and its first item is clicked. The '%' check below relies on that item.
        final JButton swatch = id == 436 ? null : swatch(find(popup, ActionButtonGroup.class));
        final JMenuItem item = id == 436 ? find(popup, JMenuItem.class) : null;
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            if (swatch != null) swatch.doClick(); else item.doClick();
          }
        });
      }
      f = book.getCellFormat(0, 0, 0, 0);
      // Commands 427 and 428 both clicked the same swatch: one gave the font colour 9, the other a
      // solid pattern 1 with foreground 9.
      assertEquals(9, f.getFontColorIndex()); // the palette's second colour
      assertEquals(1, f.getPattern());
      assertEquals(9, f.getPatternFGIndex());
      assertTrue(f.getValueFormat().indexOf('%') >= 0);
    } finally {
      bar.dispose();
    }
  }

  @Test
  public void dRowsAndColumnsHideShowAndAutofit() throws Exception {
    JBook book = newBook();
    // Running to column 32767 makes the selection whole rows. Below, running to row 1073741823
    // makes it a whole column.
    book.setSelection(1, 0, 2, 32767); // rows 2 and 3
    run(313);
    assertTrue(book.isRowHidden(1) && book.isRowHidden(2));
    assertFalse(book.isRowHidden(0) || book.isRowHidden(3));
    run(314);
    assertFalse(book.isRowHidden(1) || book.isRowHidden(2));
    book.setSelection(0, 1, 1073741823, 1); // column B
    run(319);
    assertTrue(book.isColHidden(1));
    assertFalse(book.isColHidden(0) || book.isColHidden(2));
    run(320);
    assertFalse(book.isColHidden(1));
    book.setText(0, 1, "a rather long text to fit the column to");
    int width = book.getColWidth(1);
    run(318);
    assertTrue(book.getColWidth(1) > width);
  }

  @Test
  public void eZoomViewAndSplit() throws Exception {
    JBook book = newBook();
    int[] scales = {25, 50, 75, 100, 200};
    for (int i = 0; i < scales.length; i++) {
      // Commands 281 to 285 give the scales in order. For example, 283 gives 75.
      run(281 + i);
      assertEquals(scales[i], book.getViewScale());
    }
    // The loop ends at 200. Command 258 goes back to the scale before it (100), and 259 goes
    // forward to 200 again.
    run(258);
    assertEquals(100, book.getViewScale());
    run(259);
    assertEquals(200, book.getViewScale());
    boolean bar = book.getSSView().getBookViewInfo().isVisible();
    run(279);
    assertEquals(!bar, book.getSSView().getBookViewInfo().isVisible());
    book.setSelection(3, 2, 3, 2);
    // The selection is at row 3, column 2 (zero-based), so three rows and two columns lie above
    // and left of the split.
    run(332); // split at C4
    assertEquals(3, book.getSSView().getSheetViewInfo().getSplitRowCount());
    assertEquals(2, book.getSSView().getSheetViewInfo().getSplitColCount());
    assertEquals(3, book.getFixedRows()); // the panes the view freezes
    assertEquals(2, book.getFixedCols());
    run(332);
    assertEquals(0, book.getSSView().getSheetViewInfo().getSplitRowCount());
  }

  @Test
  public void fOutlineGroupAndUngroup() throws Exception {
    JBook book = newBook();
    book.setSelection(1, 0, 3, 32767); // rows 2 to 4
    run(349);
    assertEquals(1, book.getRowOutlineLevel(2));
    // A second group on the same rows nests them one level deeper. Command 350 takes away one
    // level. Row index 4 lies outside the selection and stays at 0.
    run(349);
    assertEquals(2, book.getRowOutlineLevel(2));
    run(350);
    assertEquals(1, book.getRowOutlineLevel(2));
    assertEquals(0, book.getRowOutlineLevel(4));
    book.setSelection(0, 1, 1073741823, 2); // columns B and C
    run(349);
    assertEquals(1, book.getColOutlineLevel(1));
    run(351);
    assertEquals(0, book.getColOutlineLevel(1));
  }

  @Test
  public void gDrawingModesCreateObjectsOrderAndGroup() throws Exception {
    JBook book = newBook();
    // The ids and the object types are parallel arrays, so both must keep the same length and
    // order.
    int[] ids = {297, 300, 298, 296, 307, 302, 303, 304, 305, 306, 293, 294, 299};
    short[] types = {1, 2, 3, 4, 6, 7, 102, 101, 104, 12, 5, 8, 9};
    for (int i = 0; i < ids.length; i++) {
      run(ids[i]);
      Rectangle a = cell(book, 1, 1), b = cell(book, 4, 3);
      int count = objectCount(book);
      Set<Window> before = showing();
      // The drag presses inside B2, moves a little, and releases in D5, so each object is drawn
      // over that span.
      drag(book, a.x + 2, a.y + 2, a.x + 20, a.y + 10, b.x + 2, b.y + 2);
      // Only a chart opens a wizard. Its window is awaited for up to 100 x 50 ms, or 5 s, because
      // it appears later.
      for (int wait = 0; types[i] == GRObject.eChart && wait < 100 && newWindow(before) == null; wait++) {
        Thread.sleep(50); // a new chart opens its wizard later on the event thread
      }
      // The wizard is closed so that no open window remains when the next drawing command runs.
      if (types[i] == GRObject.eChart) close(newWindow(before), "chart wizard");
      assertEquals("command " + ids[i], count + 1, objectCount(book));
      // The newest object is the last in the chain.
      GRObject last = book.getFirstObject();
      while (last.getNextObject() != null) last = last.getNextObject();
      assertEquals("command " + ids[i], types[i], last.getType());
    }
    run(266);
    run(329); // group all
    assertEquals(1, objectCount(book));
    assertEquals(GRObject.eGroup, book.getFirstObject().getType());
    run(330);
    // Ungrouping gives back every object drawn, one per id.
    assertEquals(ids.length, objectCount(book));
    GRObject first = book.getFirstObject();
    book.setSelection(first);
    run(327); // to the front: last in the sheet's order
    // An object at the front has no next object.
    assertNull(first.getNextObject());
    run(328); // to the back
    assertEquals(first, book.getFirstObject());
  }

  @Test
  public void hPrintAreaAndTitles() throws Exception {
    JBook book = newBook();
    book.setSheetName(0, "DATA");
    book.setSelection(0, 0, 9, 2);
    run(250);
    // Rows 0 to 9 and columns 0 to 2 give $A$1:$C$10, with the sheet name in front.
    assertEquals("DATA!$A$1:$C$10", book.getPrintArea());
    run(251);
    assertEquals("", book.getPrintArea());
    book.setSelection(0, 0, 1, 32767);
    run(253);
    // Whole rows 0 and 1 give the row-only reference $1:$2.
    assertEquals("DATA!$1:$2", book.getPrintTitles());
    run(254);
    assertEquals("", book.getPrintTitles());
  }

  private static int visibleToolbars(Container c) {
    int n = c instanceof Toolbar && c.isVisible() ? 1 : 0;
    for (Component child : c.getComponents()) {
      if (child instanceof Container) n += visibleToolbars((Container) child);
    }
    return n;
  }

  @Test
  public void iToolbarsHideAndShow() throws Exception {
    // Three toolbars are expected to be showing, so an earlier test must not leave one hidden.
    // Each id from 236 to 238 hides one toolbar and shows it again on a second run.
    assertEquals(3, visibleToolbars(designer));
    for (int id = 236; id <= 238; id++) {
      run(id);
      assertEquals(2, visibleToolbars(designer));
      run(id);
      assertEquals(3, visibleToolbars(designer));
    }
    // Command 237 is checked in the saved settings too. It runs again so later tests find the
    // toolbar showing.
    run(237);
    assertFalse(Designer.getSettings().isToolbarFormat());
    run(237);
  }

  @Test
  public void jUndoTakesBackThePainterAndAMoveByTheMouse() throws Exception {
    JBook book = newBook();
    book.setNumber(0, 0, 5);
    book.setFormula(1, 0, "A1*2");
    book.setSelection(0, 0, 0, 0);
    run(424);
    run(264); // paint A1's bold on C1
    Rectangle r = cell(book, 0, 2);
    // Press and release at the same point in C1 is the click that paints.
    drag(book, r.x + 3, r.y + 3, r.x + 3, r.y + 3);
    assertTrue(book.getCellFormat(0, 2, 0, 2).isFontBold());
    run(258);
    assertFalse(book.getCellFormat(0, 2, 0, 2).isFontBold());
    assertTrue(book.getCellFormat(0, 0, 0, 0).isFontBold());
    book.setSelection(0, 0, 0, 0); // drag A1 by its border onto D3: A2 refers to D3
    r = cell(book, 0, 0);
    Rectangle to = cell(book, 2, 3);
    // Pressing on A1's right border and releasing over D3 moves the cell. The formula in A2
    // follows it to D3.
    drag(book, r.x + r.width - 1, r.y + r.height / 2, to.x + 10, to.y + r.height / 2,
        to.x + r.width - 1, to.y + r.height / 2);
    assertEquals(5, book.getNumber(2, 3), 0);
    assertEquals("D3*2", book.getFormula(1, 0));
    run(258);
    assertEquals(5, book.getNumber(0, 0), 0);
    assertEquals("A1*2", book.getFormula(1, 0));
  }

  @Test
  public void kPasteIntoAnotherBookSavesAndReadsBack() throws Exception {
    JBook from = new JBook(); // handed to the Designer by a program: an engine of its own
    int count = designer.getFrameCount();
    Designer.newDesignerChildWindow(from);
    // The new frame is polled for up to 100 x 50 ms, or 5 s.
    for (int i = 0; i < 100 && designer.getFrameCount() == count; i++) Thread.sleep(50);
    assertSame(from, selectedBook());
    from.setText(0, 0, "Name");
    from.setNumber(1, 1, 1234.5);
    from.setFormula(2, 1, "B2*2");
    from.setSelection(1, 1, 1, 1);
    run(435); // a value format the other book doesn't have
    String shown = from.getFormattedText(1, 1);
    from.setSelection(0, 0, 2, 1);
    run(261);
    // Pasting A1:B3 at E5 shifts everything by 4 rows and 4 columns: B2 lands in F6, and B3's B2*2
    // becomes F6*2, or 2469.
    newBook().setSelection(4, 4, 4, 4);
    run(262);
    // A temp file name is taken, then turned into a directory by deleting the file and making the
    // directory.
    File dir = File.createTempFile("pasted", "");
    dir.delete();
    dir.mkdir();
    for (final short type : new short[] {11, 13}) {
      saveAs(type, new File(dir, "pasted" + type + ".xls"));
    }
    run(245);
    for (short type : new short[] {11, 13}) {
      choose(command(231, 0), new File(dir, "pasted" + type + ".xls"));
      JBook read = selectedBook();
      assertEquals("Name", read.getText(4, 4));
      assertEquals(1234.5, read.getNumber(5, 5), 0);
      assertEquals(shown, read.getFormattedText(5, 5));
      assertEquals("F6*2", read.getFormula(6, 5));
      assertEquals(2469, read.getNumber(6, 5), 0);
      run(245);
      new File(dir, "pasted" + type + ".xls").delete();
    }
    dir.delete();
  }

  /** A book read from a file holds its formats in a full list: the first new one is added to it. */
  @Test
  public void lANewFormatInABookJustOpened() throws Exception {
    File file = File.createTempFile("opened", ".xls");
    JBook made = new JBook();
    made.setNumber(0, 0, 1);
    made.write(file.getPath(), (short) 13);
    choose(command(231, 0), file);
    JBook book = selectedBook();
    book.setSelection(0, 0, 0, 0);
    // Page 2's locked box is cleared, so the cell needs a format that the list read from the file
    // lacks.
    confirm(310, d -> ((AbstractButton) field(((TabbedDialog) d).getPage(2), "lockedCheckBox")).setSelected(false));
    assertFalse(book.getCellFormat(0, 0, 0, 0).isLocked());
    file.delete();
  }

  /** A typed entry that a cell's rule refuses brings the rule's message, once, and stays out. */
  @Test
  public void mARuleRefusesATypedEntryWithItsMessage() throws Exception {
    JBook book = newBook();
    book.setSelection(0, 1, 0, 1);
    confirm(310, d -> {
      Object page = ((TabbedDialog) d).getPage(3);
      ((RulerScrollPane) field(page, "validationRuleField")).setText("AND(B1=INT(B1),B1>=1,B1<=10)");
      ((RulerScrollPane) field(page, "validationTextField")).setText("Whole number 1 to 10");
    });
    Robot robot = new Robot();
    Rectangle r = cell(book, 0, 1);
    Point p = book.getLocationOnScreen();
    robot.mouseMove(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
    robot.setAutoDelay(30); // keys at a typist's pace: the first one opens the cell's editor
    Set<Window> before = showing();
    for (int key : new int[] {KeyEvent.VK_2, KeyEvent.VK_PERIOD, KeyEvent.VK_5, KeyEvent.VK_ENTER}) {
      robot.keyPress(key);
      robot.keyRelease(key);
    }
    List<Object> messages = new ArrayList<Object>();
    // Windows are collected for the whole 2 s, not just the first, so a repeated message would
    // show up as a second entry.
    for (int i = 0; i < 40; i++) {
      Thread.sleep(50);
      final Window w = newWindow(before);
      if (w != null) {
        messages.add(find(w, JOptionPane.class).getMessage());
        SwingUtilities.invokeAndWait(() -> w.dispose());
      }
    }
    robot.keyPress(KeyEvent.VK_ESCAPE); // the edit goes on: leave it
    robot.keyRelease(KeyEvent.VK_ESCAPE);
    assertEquals(Arrays.asList("Whole number 1 to 10"), messages);
    assertEquals("", book.getText(0, 1));
  }

  /** Cells cut in one book and pasted into another take their formulas along. */
  @Test
  public void nCutIntoAnotherBookMovesItsFormulas() throws Exception {
    JBook from = newBook();
    from.setNumber(1, 1, 1234.5);
    from.setFormula(2, 1, "B2*2");
    from.setFormula(9, 0, "B2+1");
    from.setSelection(1, 1, 2, 1);
    run(260);
    newBook().setSelection(2, 19, 2, 19);
    run(262);
    assertEquals("B2+1", from.getFormula(9, 0)); // no reference to the other book: left as it was
    for (short type : new short[] {13, 11}) {
      JBook read = saveCloseAndOpen(type, "cut" + type + ".xls");
      assertEquals(1234.5, read.getNumber(2, 19), 0);
      // Cutting B2:B3 to T3 puts B2 at T3 and B3 at T4. The formula follows to T3*2, and 1234.5 *
      // 2 gives 2469.
      assertEquals("T3*2", read.getFormula(3, 19));
      assertEquals(2469, read.getNumber(3, 19), 0);
    }
  }

  @Test
  public void oCutToAnotherSheetLeavesItsOwnSheetsPlainReferences() throws Exception {
    JBook book = newBook();
    book.setNumSheets(2);
    book.setNumber(1, 1, 5);
    book.setFormula(2, 1, "B2*2");
    book.setFormula(9, 0, "B2+1");
    book.setSelection(1, 1, 2, 1);
    run(260);
    book.setSheet(1);
    book.setSelection(2, 19, 2, 19);
    run(262);
    assertEquals("T3*2", book.getFormula(3, 19));
    assertEquals(10, book.getNumber(3, 19), 0);
    book.setSheet(0);
    assertEquals("B2+1", book.getFormula(9, 0)); // not pointed at this sheet's T3
  }

  /** Undo of a cut pasted on another sheet gives back the formulas the paste re-pointed there. */
  @Test
  public void pUndoOfACutToAnotherSheetGivesBackItsFormulas() throws Exception {
    JBook book = newBook();
    book.setNumSheets(2);
    book.setSheetName(0, "ONE");
    book.setSheetName(1, "TWO");
    book.setNumber(2, 19, 1234);
    book.setFormula(3, 19, "T3*2");
    // T4 holds T3*2, or 2468. After the cut to sheet TWO at C5, T4 is C6, so this reference
    // becomes TWO!C6.
    book.setFormula(11, 0, "ONE!T4");
    book.setSelection(2, 19, 4, 19);
    run(260);
    book.setSheet(1);
    book.setSelection(4, 2, 4, 2);
    run(262);
    book.setSheet(0);
    assertEquals("TWO!C6", book.getFormula(11, 0));
    run(258);
    run(258);
    book.setSheet(0);
    assertEquals("ONE!T4", book.getFormula(11, 0));
    assertEquals(2468, book.getNumber(11, 0), 0);
    run(259);
    run(259);
    book.setSheet(0);
    assertEquals("TWO!C6", book.getFormula(11, 0));
    assertEquals(2468, book.getNumber(11, 0), 0);
  }

  /** A negative mixed fraction typed into a cell is a number, as a positive one is. */
  @Test
  public void qANegativeMixedFractionTypedIsANumber() throws Exception {
    JBook book = newBook();
    Robot robot = new Robot();
    Rectangle r = cell(book, 0, 0);
    Point p = book.getLocationOnScreen();
    robot.mouseMove(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
    robot.setAutoDelay(30);
    // The keys type "-1 1/2", which is expected to be taken as -1.5.
    for (int key : new int[] {KeyEvent.VK_MINUS, KeyEvent.VK_1, KeyEvent.VK_SPACE, KeyEvent.VK_1, KeyEvent.VK_SLASH,
        KeyEvent.VK_2, KeyEvent.VK_ENTER}) {
      robot.keyPress(key);
      robot.keyRelease(key);
    }
    robot.waitForIdle();
    // The cell is read after a pause, once the typed entry has been entered.
    Thread.sleep(200);
    assertEquals(-1.5, book.getNumber(0, 0), 0);
    assertEquals("-1 1/2", book.getFormattedText(0, 0));
  }

  /** The delete of the column headings' shortcut menu (402) deletes the column, and undo gives it back. */
  @Test
  public void rTheHeadingMenuDeletesAColumn() throws Exception {
    JBook book = newBook();
    for (int c = 0; c < 4; c++) book.setNumber(0, c, c + 1);
    book.setFormula(2, 0, "SUM(A1:D1)");
    book.setSelection(0, 1, 1073741823, 1); // column B
    // callUIFactory sets the private uiFactory field, which is read by reflection because it has
    // no getter.
    SwingUtilities.invokeAndWait(() -> book.callUIFactory(new Point(0, 0)));
    java.lang.reflect.Field field = JBook.class.getDeclaredField("uiFactory");
    field.setAccessible(true);
    MenuHandler menu = (MenuHandler) field.get(book); // what the menu's items call
    // the menu of a selected column heading, as callUIFactory shows it for one
    SwingUtilities.invokeAndWait(() -> ((com.f1j.swing.spreadsheet.UIFactory) menu).showPopupMenu(new Point(0, 0), 1001));
    command(menu, 402, 0, null);
    // The shown popup is closed, so no menu stays open for later tests.
    SwingUtilities.invokeAndWait(() -> javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath());
    // With column B deleted, C's value 3 moves to B, and SUM(A1:D1) shrinks to A1:C1.
    assertEquals(3, book.getNumber(0, 1), 0);
    assertEquals("SUM(A1:C1)", book.getFormula(2, 0));
    run(258);
    assertEquals(2, book.getNumber(0, 1), 0);
    assertEquals("SUM(A1:D1)", book.getFormula(2, 0));
  }

  /** Undo takes back cells copied by dragging a range's border with Ctrl held, and redo copies them again. */
  @Test
  public void sUndoTakesBackACopyByTheMouse() throws Exception {
    JBook book = newBook();
    book.setNumber(0, 0, 5);
    book.setFormula(1, 0, "A1*2");
    book.setSelection(0, 0, 1, 0);
    Robot robot = new Robot();
    robot.setAutoDelay(40);
    robot.waitForIdle();
    Rectangle r = cell(book, 0, 0), to = cell(book, 3, 3);
    Point p = book.getLocationOnScreen();
    robot.mouseMove(p.x + r.x + r.width - 1, p.y + r.y + r.height / 2); // A1's right border
    robot.keyPress(KeyEvent.VK_CONTROL);
    // Ctrl held through the press and release makes the drag copy the cells rather than move them.
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseMove(p.x + r.x + r.width + 30, p.y + r.y + 20);
    robot.mouseMove(p.x + to.x + r.width - 1, p.y + to.y + r.height / 2);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    robot.waitForIdle();
    // A1:A2 copied to D4 puts A2's formula in D5, re-pointed to D4*2. A1 keeps its 5.
    assertEquals("D4*2", book.getFormula(4, 3));
    assertEquals(5, book.getNumber(0, 0), 0);
    run(258);
    assertEquals("", book.getEntry(3, 3));
    assertEquals("", book.getEntry(4, 3));
    run(259);
    assertEquals(10, book.getNumber(4, 3), 0);
  }

  /** Rows of automatic height left without cells by undo of a fill down (268) or a clear (271) are of default height again. */
  @Test
  public void tRowsLeftWithoutCellsAreOfDefaultHeightAgain() throws Exception {
    JBook book = newBook();
    book.setText(4, 2, "Big");
    book.setSelection(4, 2, 4, 2);
    ToolbarComboBox size = new ToolbarComboBox(null, 423);
    size.getEditor().setItem("24");
    command(designer, 423, 0, size);
    // C5 has size 24. Filling C5:C8 copies that size down, so row index 7 grows. Row index 8 keeps
    // the normal height.
    book.setSelection(4, 2, 7, 2);
    run(268);
    Robot robot = new Robot();
    robot.waitForIdle();
    int normal = book.getRowHeight(8);
    assertTrue(book.getRowHeight(7) > normal);
    run(258);
    robot.waitForIdle();
    assertEquals(normal, book.getRowHeight(7));
    book.setSelection(4, 2, 4, 2);
    run(271);
    robot.waitForIdle();
    assertEquals(normal, book.getRowHeight(4));
  }

  /** A double click on a heading's edge fits the column to its text and the row to its font: the release kept the old size. */
  @Test
  public void tADoubleClickOnAHeadingEdgeFitsItsColumnAndRow() throws Exception {
    JBook book = newBook();
    book.setText(1, 1, "a rather long text to fit the column to");
    // Row 2 is set tall, so the fit has to bring it back to the height its font needs. Row 1's
    // height is that height.
    book.setRowHeight(1, 1000);
    int width = book.getColWidth(1), height = book.getRowHeight(0);
    Rectangle b1 = cell(book, 0, 1), a2 = cell(book, 1, 0);
    // Five pixels above the cell lies the column headings. Below, five pixels left of A2 lies the
    // row headings.
    doubleClick(book, b1.x + b1.width, b1.y - 5); // B's edge in the column headings
    doubleClick(book, a2.x - 5, a2.y + a2.height); // row 2's edge in the row headings
    assertTrue(book.getColWidth(1) > 2 * width);
    assertEquals(height, book.getRowHeight(1));
  }

  /** A column heading's edge dragged to a point is drawn there: the width was reckoned at 96 dpi, whatever the screen's. */
  @Test
  public void uAColumnEdgeDraggedEndsWhereTheMouseLetGo() throws Exception {
    JBook book = newBook();
    Rectangle b1 = cell(book, 0, 1);
    int edge = b1.x + b1.width;
    // The heading edge is dragged 40 pixels right. The new edge may differ by one pixel.
    drag(book, edge, b1.y - 5, edge + 40, b1.y - 5, edge + 40, b1.y - 5);
    Rectangle now = cell(book, 0, 1);
    assertEquals(edge + 40, now.x + now.width, 1);
  }

  /** Redo of an object's paste selects the copy on the sheet: 274 then deletes it alone. */
  @Test
  public void vRedoOfAnObjectsPasteSelectsTheCopyOnTheSheet() throws Exception {
    JBook book = newBook();
    book.addObject(GRObject.eRectangle, 1, 1, 2, 2);
    run(266);
    run(261);
    book.setSelection(5, 5, 5, 5);
    run(262);
    run(258);
    run(259);
    run(274);
    assertEquals(1, objectCount(book));
  }

  /** Cells cut on a sheet deleted (275) before the paste leave the references to the next sheet as they were. */
  @Test
  public void wACutFromASheetDeletedBeforeThePasteLeavesTheNextSheetsReferences() throws Exception {
    JBook book = newBook();
    book.setNumSheets(3);
    book.setSheetName(2, "THREE");
    // The four-argument forms name the sheet first, so THREE!A1 holds 5 and sheet 0's F6 refers to
    // it.
    book.setNumber(2, 0, 0, 5);
    book.setFormula(0, 5, 5, "THREE!A1+1");
    book.setSheet(1);
    book.setNumber(0, 0, 4);
    book.setSelection(0, 0, 0, 0);
    run(260);
    final JOptionPane yes = find(command(275, 0), JOptionPane.class);
    // Answering yes confirms the delete of sheet 1. The wait below lets it finish before the
    // paste.
    SwingUtilities.invokeAndWait(() -> yes.setValue(JOptionPane.YES_OPTION));
    assertTrue(running.await(10, TimeUnit.SECONDS));
    book.setSheet(0);
    book.setSelection(3, 3, 3, 3);
    run(262);
    assertEquals(4, book.getNumber(3, 3), 0);
    assertEquals("THREE!A1+1", book.getFormula(0, 5, 5));
  }

  /** Italic (425) given to row 5 keeps the bold (424) of column C where they cross: C5 lost it. */
  @Test
  public void vARowMadeItalicKeepsTheBoldOfAColumnItCrosses() throws Exception {
    JBook book = newBook();
    book.setSelection(0, 2, 1073741823, 2); // column C
    run(424);
    book.setSelection(4, 0, 4, 32767); // row 5
    run(425);
    assertTrue(book.getCellFormat(4, 2, 4, 2).isFontItalic());
    assertTrue(book.getCellFormat(4, 2, 4, 2).isFontBold());
  }

  /** Underline (426) given to B1:D5 keeps the italic (425) of row 3 that runs through it: C3 lost it. */
  @Test
  public void wARangeUnderlinedKeepsTheItalicOfARowWithin() throws Exception {
    JBook book = newBook();
    book.setSelection(2, 0, 2, 32767); // row 3
    run(425);
    book.setSelection(0, 1, 4, 3);
    run(426);
    assertTrue(book.getCellFormat(2, 2, 2, 2).isFontUnderline());
    assertTrue(book.getCellFormat(2, 2, 2, 2).isFontItalic());
  }
}
