package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerTest.choose;
import static com.f1j.swing.designer.DesignerTest.close;
import static com.f1j.swing.designer.DesignerTest.command;
import static com.f1j.swing.designer.DesignerTest.run;
import static com.f1j.swing.designer.DesignerTest.saveCloseAndOpen;
import static com.f1j.swing.designer.DesignerTest.selectedBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.Controller;
import com.f1j.swing.Dialog;
import com.f1j.swing.JBook;
import com.f1j.swing.TextArea;
import com.f1j.swing.tools.FormPanel;
import com.f1j.swing.tools.TabbedDialog;
import com.zenvarix.util.Group;
import com.zenvarix.util.TrialState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JScrollBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runners.MethodSorters;

/**
 * Typing as a user types: java.awt.Robot keys and clicks into the Designer started as main starts
 * it, into the cell editor and the edit bar, and the recalc that edits start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DesignerTypingTest {
  static { TrialState.trial = false; }

  /**
   * Starts the Designer once for this class and deletes its files after the last test.
   */
  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  private static Robot robot;

  @BeforeClass
  public static void makeRobot() throws Exception {
    robot = new Robot();
    // Sets a 20 ms pause after every Robot event, so each key and click is handled before the
    // next.
    robot.setAutoDelay(20);
  }

  private static JBook newBook() throws Exception {
    run(230);
    return selectedBook();
  }

  /**
   * Waits for the queue to empty, then sleeps 150 ms and waits again, so events posted while
   * handling the first batch are also handled.
   */
  private static void settle() throws Exception {
    robot.waitForIdle();
    Thread.sleep(150);
    robot.waitForIdle();
  }

  /** Clicks, or with count 2 double clicks, the middle of a component's area. */
  private static void click(Component c, Rectangle r, int count) throws Exception {
    // r is in c's coordinates and is offset by c's screen position. Presses repeated within the
    // auto delay make a double click.
    Point p = c.getLocationOnScreen();
    robot.mouseMove(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
    for (int i = 0; i < count; i++) {
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
    settle();
  }

  private static void press(Component button) throws Exception {
    click(button, new Rectangle(button.getSize()), 1);
  }

  private static void clickCell(JBook book, int row, int col, int count) throws Exception {
    settle(); // the view laid out
    Rectangle r = new Rectangle();
    // The pixel rectangle is read after settle, so it matches the current layout.
    book.rangeToPixels(row, col, row, col, r);
    click(book, r, count);
  }

  private static void key(int code) throws Exception {
    robot.keyPress(code);
    robot.keyRelease(code);
    settle();
  }

  private static void shiftKey(int code) throws Exception {
    // Shift is still held while key settles, and it is released only afterwards.
    robot.keyPress(KeyEvent.VK_SHIFT);
    key(code);
    robot.keyRelease(KeyEvent.VK_SHIFT);
  }

  /** Types digits, upper case letters and = + * . : as keys of a US keyboard. */
  private static void type(String text) throws Exception {
    for (char c : text.toCharArray()) {
      // US layout: + is Shift with =, * is Shift with 8, : is Shift with ;. Upper case letters are
      // typed as their lower case key with Shift.
      boolean shift = Character.isUpperCase(c) || c == '+' || c == '*' || c == ':';
      int code = c == '+' ? KeyEvent.VK_EQUALS : c == '*' ? KeyEvent.VK_8 : c == ':' ? KeyEvent.VK_SEMICOLON
          : KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(c));
      if (shift) robot.keyPress(KeyEvent.VK_SHIFT);
      robot.keyPress(code);
      robot.keyRelease(code);
      if (shift) robot.keyRelease(KeyEvent.VK_SHIFT);
    }
    // Settles once after the whole string, not after each character.
    settle();
  }

  private static boolean editing(JBook book) {
    return ((Controller) book.getAdapter().getController()).isEditing();
  }

  @Test
  public void aNumberTextAndFormulaTypedIntoCells() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0, 1);
    type("123");
    key(KeyEvent.VK_ENTER);
    type("ABC");
    key(KeyEvent.VK_TAB);
    // Enter moved A1 to A2, which holds ABC, and Tab moved on to B2. So B2 holds =A1*2, which is
    // 123 × 2 = 246.
    type("=A1*2");
    key(KeyEvent.VK_ENTER);
    clickCell(book, 5, 0, 1);
    type("999");
    // Escape drops the 999 typed into A6, so A6 stays empty.
    key(KeyEvent.VK_ESCAPE);
    clickCell(book, 6, 0, 1);
    type("8");
    clickCell(book, 7, 0, 1); // another cell clicked enters what was typed
    assertEquals(8, book.getNumber(6, 0), 0);
    assertEquals(123, book.getNumber(0, 0), 0);
    assertEquals("ABC", book.getText(1, 0));
    assertEquals("=A1*2", book.getEntry(1, 1));
    assertEquals(246, book.getNumber(1, 1), 0);
    assertEquals("", book.getEntry(5, 0));
    assertFalse(editing(book));
  }

  @Test
  public void bDoubleClickOpensTheEditor() throws Exception {
    JBook book = newBook();
    book.setNumber(2, 2, 12);
    clickCell(book, 2, 2, 2);
    assertTrue(editing(book));
    type("3");
    key(KeyEvent.VK_ENTER);
    // The double click opens the editor holding 12, and the typed 3 is appended, giving 123.
    assertEquals(123, book.getNumber(2, 2), 0);
  }

  /** The edit bar's text field, in the bar panel over the sheet; null when none shows. */
  private static TextArea editBar(JBook book) {
    // Takes the first visible bar panel among the book's children. Its first child is the edit
    // bar's text field.
    for (Component c : book.getComponents()) {
      if (c instanceof com.f1j.swing.Panel && c.isVisible()) {
        return (TextArea) ((Container) c).getComponent(0);
      }
    }
    return null;
  }

  @Test
  public void cEditBarShowsAndEntersTheActiveCell() throws Exception {
    File file = File.createTempFile("bar", ".xls");
    JBook made = new JBook();
    made.setEntry(2, 1, "42");
    made.write(file.getPath(), (short) 11);
    choose(command(231, 0), file); // a binary workbook opens with the edit bar
    JBook book = selectedBook();
    assertTrue(book.isShowEditBar());
    clickCell(book, 2, 1, 1);
    TextArea bar = editBar(book);
    assertEquals("42", bar.getText());
    Object barView = ((com.f1j.swing.Panel) bar.getParent()).getView();
    assertEquals("B3", DesignerFormatDialogsTest.field(barView, "highlight").toString());
    // Clicking the last 10 pixels of the bar puts the caret after "42", so the typed 7 makes 427.
    click(bar, new Rectangle(bar.getWidth() - 10, 0, 10, bar.getHeight()), 1);
    type("7");
    assertTrue(editing(book));
    key(KeyEvent.VK_ENTER);
    assertEquals(427, book.getNumber(2, 1), 0);
    // Enter moves from row 2 to row 3, an empty cell, so the bar then shows "".
    assertEquals(3, book.getActiveRow());
    assertEquals("", bar.getText());
    file.delete();
  }

  /** Types 2 into A1 and =A1+1 into A2, then opens the Options dialog (339). */
  private static Dialog optionsOverAFormula(JBook book) throws Exception {
    clickCell(book, 0, 0, 1);
    type("2");
    key(KeyEvent.VK_ENTER);
    type("=A1+1");
    key(KeyEvent.VK_ENTER);
    Dialog options = (Dialog) command(339, 0);
    settle(); // laid out where the clicks go
    return options;
  }

  /** What the screen shows inside the cell's gridlines. */
  private static int[] cellPixels(JBook book, int row, int col) throws Exception {
    Rectangle r = new Rectangle();
    book.rangeToPixels(row, col, row, col, r);
    r.translate(book.getLocationOnScreen().x, book.getLocationOnScreen().y);
    // Shrinks the area by 3 pixels on each side, leaving out the gridlines and the selection
    // frame.
    r.grow(-3, -3);
    return robot.createScreenCapture(r).getRGB(0, 0, r.width, r.height, null, 0, r.width);
  }

  @Test
  public void dOptionsOkLeavesAutomaticRecalc() throws Exception {
    JBook book = newBook();
    Dialog options = optionsOverAFormula(book);
    press(options.okButton);
    assertFalse(options.isShowing());
    clickCell(book, 0, 0, 1);
    // A2 shows 2 + 1 = 3 here. After typing 5 into A1, A2 must be redrawn as 6, not only
    // recomputed.
    int[] three = cellPixels(book, 1, 0);
    type("5");
    key(KeyEvent.VK_TAB);
    assertFalse("the recalculated A2 is not drawn", Arrays.equals(three, cellPixels(book, 1, 0)));
    assertEquals(6, book.getNumber(1, 0), 0);
  }

  @Test
  public void eRecalcCommandWithAutomaticRecalcOff() throws Exception {
    JBook book = newBook();
    Dialog options = optionsOverAFormula(book);
    Component auto = DesignerFormatDialogsTest.field(((TabbedDialog) options).getPage(0), "autoRecalcCheck");
    press(auto);
    press(options.okButton);
    assertFalse(book.isAutoRecalc());
    clickCell(book, 0, 0, 1);
    type("7");
    key(KeyEvent.VK_ENTER);
    // With automatic recalc off, A2 keeps 3 until the recalc command (334) gives 7 + 1 = 8.
    assertEquals(3, book.getNumber(1, 0), 0);
    run(334);
    assertEquals(8, book.getNumber(1, 0), 0);
  }

  /** Sets the number format code of the cell format dialog, as typed into its format field. */
  private static void formatCode(Dialog cells, String code) throws Exception {
    final JTextField field = DesignerFormatDialogsTest.field(
        DesignerFormatDialogsTest.field(((TabbedDialog) cells).getPage(0), "numberFormatPanel"), "formatField");
    SwingUtilities.invokeAndWait(() -> field.setText(code));
  }

  @Test
  public void fFormatDialogWithARefusedCodeLeavesNoLock() throws Exception {
    final JBook book = newBook();
    book.setNumber(0, 0, 1.5);
    Dialog cells = (Dialog) command(310, 0);
    formatCode(cells, "0.000");
    final JTabbedPane tabs = DesignerFormatDialogsTest.field(cells, "tabs");
    SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
    settle();
    press((Component) DesignerFormatDialogsTest.field(
        DesignerFormatDialogsTest.field(((TabbedDialog) cells).getPage(1), "formatPanel"), "rotate90Radio"));
    // The accepted code 0.000 shows 1.5 as "1.500".
    press(cells.okButton);
    assertEquals("1.500", book.getFormattedText(0, 0));
    cells = (Dialog) command(310, 0);
    formatCode(cells, "0\"");
    Set<Window> before = DesignerTest.showing();
    // The error message window is found as the one that opened during this press.
    press(cells.okButton); // refused: an error message over the dialog
    Window error = DesignerTest.newWindow(before);
    press(DesignerTest.find(error, JButton.class));
    press(cells.cancelButton);
    // The cancelled dialog's command must end before the lock is tested.
    assertTrue(DesignerTest.running.await(10, TimeUnit.SECONDS));
    final Group group = book.getBook().getGroup();
    // If the book's lock were still held, this thread would block in getLock. join gives up after
    // 5 s, and isAlive reports that.
    Thread other = new Thread(() -> { // takes the lock as any call on the book does
      group.getLock();
      group.releaseLock();
    });
    other.start();
    other.join(5000);
    assertFalse("the book's lock is still held", other.isAlive());
  }

  @Test
  public void hSheetTabsShowAndTakeClicksUnderTheEditBar() throws Exception {
    File file = File.createTempFile("tabs", ".xls");
    JBook made = new JBook();
    made.setNumSheets(2);
    made.write(file.getPath(), (short) 11);
    choose(command(231, 0), file); // opens with the edit bar
    JBook book = selectedBook();
    settle();
    // edges[i] is the right edge of tab i. The strip between edges[0] and edges[1] is the second
    // tab, sheet 1.
    int[] edges = DesignerFormatDialogsTest.field(book.getAdapter().getView(), "m_tabRightEdges");
    Point p = book.getLocationOnScreen();
    for (int x = edges[1] + 5; x < edges[1] + 60; x++) { // the strip beside the tabs, not the grid's white
      // The row 8 pixels above the book's bottom crosses the tab strip.
      assertFalse(Color.WHITE.equals(robot.getPixelColor(p.x + x, p.y + book.getHeight() - 8)));
    }
    click(book, new Rectangle(edges[0], book.getHeight() - 8, edges[1] - edges[0], 1), 1);
    assertEquals(1, book.getSheet());
    file.delete();
  }

  @Test
  public void gRefusedFormulaEditGoesOnWithTheKeys() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0, 1);
    type("=2+");
    Set<Window> before = DesignerTest.showing();
    key(KeyEvent.VK_ENTER); // refused: an error message over the sheet
    press(DesignerTest.find(DesignerTest.newWindow(before), JButton.class));
    type("1");
    key(KeyEvent.VK_ENTER);
    assertEquals("=2+1", book.getEntry(0, 0));
  }

  @Test
  public void iTheEditBarShowsWhatIsTypedInTheCell() throws Exception {
    final JBook book = newBook();
    // The edit bar is switched on on the event thread, as the book is shown.
    SwingUtilities.invokeAndWait(() -> book.setShowEditBar(true));
    clickCell(book, 1, 1, 1);
    type("56");
    assertTrue(editing(book));
    assertEquals("56", editBar(book).getText());
    key(KeyEvent.VK_ESCAPE);
  }

  @Test
  public void jUndoTakesBackTypedEntriesInTurn() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0, 1);
    type("11");
    key(KeyEvent.VK_ENTER);
    clickCell(book, 0, 0, 1);
    type("22");
    key(KeyEvent.VK_ENTER);
    run(258);
    assertEquals("11", book.getEntry(0, 0));
    run(258);
    assertEquals("", book.getEntry(0, 0));
    run(259);
    assertEquals("11", book.getEntry(0, 0));
  }

  /** True when the cell lies inside the book's area on screen. */
  private static boolean shown(JBook book, int row, int col) throws Exception {
    Rectangle r = new Rectangle();
    book.rangeToPixels(row, col, row, col, r);
    return new Rectangle(book.getSize()).contains(r);
  }

  @Test
  public void kTheActiveCellMovedPastTheViewIsScrolledTo() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0, 1);
    // After 40 entries, one per row from A1 down, the active cell is A41 (row 40), which must have
    // been scrolled into view.
    for (int i = 1; i <= 40; i++) {
      type(Integer.toString(i));
      key(KeyEvent.VK_ENTER);
    }
    assertTrue("the next cell of the column is off screen", shown(book, 40, 0));
    command(278, 0); // Go To
    settle();
    // T is column 19, so T200 is row 199, column 19.
    type("T200");
    key(KeyEvent.VK_ENTER);
    assertTrue("T200 is off screen", shown(book, 199, 19));
    book.setText(500, 2, "FAR");
    Window find = command(276, 0);
    settle();
    type("FAR");
    key(KeyEvent.VK_ENTER); // find next
    assertEquals(500, book.getRow());
    assertTrue("the cell found is off screen", shown(book, 500, 2));
    close(find, "find");
  }

  @Test
  public void kTheRangeShownNarrowedAboveTheViewShowsItsLastCell() throws Exception {
    JBook book = newBook();
    command(278, 0); // Go To
    settle();
    type("T200");
    key(KeyEvent.VK_ENTER);
    DesignerFormatDialogsTest.confirm(324, d -> ((JTextField) DesignerFormatDialogsTest.field(
        ((TabbedDialog) d).getPage(1), "rangeField")).setText("A1:J50")); // the view page's range
    settle();
    assertTrue("J50 is off screen", shown(book, 49, 9));
  }

  /** The sheet's scroll bar of that orientation, not the tabs' one at the left end. */
  private static JScrollBar bar(JBook book, int orientation) {
    for (Component c : book.getComponents())
      if (c instanceof JScrollBar && ((JScrollBar) c).getOrientation() == orientation && c.getX() > 0)
        return (JScrollBar) c;
    return null;
  }

  @Test
  public void kTheScrollBarThumbFollowsTheColumnScrolledTo() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0, 1);
    // Twenty-one presses from A1 reach column 21, V.
    for (int i = 0; i < 21; i++)
      key(KeyEvent.VK_RIGHT); // to V1
    JScrollBar h = bar(book, JScrollBar.HORIZONTAL);
    assertEquals(book.getLeftCol(), h.getValue());
    // The thumb must follow the left column and sit past a tenth of the bar.
    assertTrue("thumb at the left end: " + h.getValue() + " of " + h.getMaximum(),
        h.getValue() > h.getMaximum() / 10);
  }

  @Test
  public void kTheThumbDraggedToTheEndScrollsToTheEndOfTheBar() throws Exception {
    JBook book = newBook();
    settle(); // the view laid out
    JScrollBar v = bar(book, JScrollBar.VERTICAL);
    // Dragging the thumb past the end must leave the top row at the bar's maximum less one.
    int end = v.getMaximum() - 1;
    Point p = v.getLocationOnScreen();
    // Assumes the arrow button is a square as wide as the bar, so width + 4 lands just inside the
    // thumb at the top.
    robot.mouseMove(p.x + v.getWidth() / 2, p.y + v.getWidth() + 4); // on the thumb, at the top
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    for (int i = 1; i <= 3; i++) {
      // Moves 20, 40 and 60 pixels past the bar's lower end while the button is held.
      robot.mouseMove(p.x + v.getWidth() / 2, p.y + v.getHeight() + 20 * i); // past the bar's end
      settle();
    }
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
    assertEquals(end, book.getTopRow());
  }

  @Test
  public void kTheBarsArrowPassesOverHiddenRows() throws Exception {
    JBook book = newBook();
    book.setRowHidden(3, 8, true); // rows 4 to 9
    settle();
    JScrollBar v = bar(book, JScrollBar.VERTICAL);
    for (int i = 0; i < 4; i++)
      click(v, new Rectangle(0, v.getHeight() - v.getWidth(), v.getWidth(), v.getWidth()), 1);
    assertEquals(10, book.getTopRow()); // row 11: each click scrolled a row shown
  }

  /**
   * The timeout fails the test if hiding rows up to the last one takes time for every row.
   */
  @Test(timeout = 10000)
  public void kTheRowsHiddenToTheLastRowLeaveTheViewAtOnce() throws Exception {
    JBook book = newBook();
    command(278, 0); // Go To
    settle();
    // Go To selects whole rows from row 20 on; 313 then hides them.
    type("20:1073741824");
    key(KeyEvent.VK_ENTER);
    run(313); // hide rows
    Rectangle r = new Rectangle();
    book.rangeToPixels(18, 1, 18, 1, r); // B19, the last row shown
    Point p = book.getLocationOnScreen();
    // The mouse first rests on the lower edge of B19's heading, then a drag starts in B19 and goes
    // 100 pixels down. The last row must stay hidden and B19 shown.
    robot.mouseMove(p.x + r.x / 2, p.y + r.y + r.height + 2); // over its heading's lower edge
    settle();
    robot.mouseMove(p.x + r.x + 5, p.y + r.y + 5);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseMove(p.x + r.x + 5, p.y + r.y + 100); // a drag past it
    settle();
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
    assertTrue(book.isRowHidden(book.getMaxRow()) && !book.isRowHidden(18));
  }

  /** Types each line and enters it. */
  private static void enter(String... lines) throws Exception {
    for (String line : lines) {
      type(line);
      key(KeyEvent.VK_ENTER);
    }
  }

  /** Defines a name for the cell clicked: the names dialog (292) refers to the selection. */
  private static void defineName(JBook book, int row, int col, String name) throws Exception {
    clickCell(book, row, col, 1);
    Window names = command(292, 0);
    settle();
    // Clicking the name field gives it the focus for the typed name.
    press(DesignerFormatDialogsTest.field(names, "nameField"));
    type(name);
    press(((FormPanel) names).okButton);
    // OK ends the dialog's command, which must finish within 10 s.
    assertTrue(DesignerTest.running.await(10, TimeUnit.SECONDS));
    assertFalse(names.isShowing());
  }

  @Test
  public void lANameUsedBeforeItIsDefinedIsSaved() throws Exception {
    clickCell(newBook(), 0, 0, 1);
    enter("=RATE*2");
    assertEquals("=RATE*2", saveCloseAndOpen((short) 11, "undefined.xls").getEntry(0, 0));
  }

  @Test
  public void mAFormulaWithNamesInTurnIsReadBack() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0, 1);
    enter("3", "4");
    defineName(book, 0, 0, "RATE");
    defineName(book, 1, 0, "TOTAL");
    clickCell(book, 2, 0, 1);
    enter("=TOTAL+RATE");
    JBook read = saveCloseAndOpen((short) 13, "names.xls");
    assertEquals("=TOTAL+RATE", read.getEntry(2, 0));
    // TOTAL is A2 (4) and RATE is A1 (3), so 4 + 3 = 7.
    assertEquals(7, read.getNumber(2, 0), 0);
  }

  @Test
  public void nANameDefinedAfterOtherEditsReachesItsFormulas() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0, 1);
    // A1 is 3, A2 is =RATE*2 and A3 is =A1. The name is defined after later edits, yet A2 must
    // become 3 × 2 = 6.
    enter("3", "=RATE*2", "=A1");
    defineName(book, 0, 0, "RATE");
    assertEquals(6, book.getNumber(1, 0), 0);
  }

  @Test
  public void oTheNamesDialogShowsWhatAPickedNameRefersTo() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0, 1);
    enter("3");
    defineName(book, 0, 0, "RATE");
    Window names = command(292, 0);
    settle();
    javax.swing.JList list = ((com.f1j.swing.tools.ListPane) DesignerFormatDialogsTest.field(names, "nameList")).getList();
    click(list, list.getCellBounds(0, 0), 1);
    assertEquals("1!$A$1", ((com.f1j.swing.tools.RulerScrollPane) DesignerFormatDialogsTest.field(names, "refersToField")).getText());
    close(names, "names");
  }

  @Test
  public void pUndoTakesBackANameTheDialogDefined() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0, 1);
    enter("3", "=RATE*2");
    defineName(book, 0, 0, "RATE");
    run(258);
    // Undo takes back only the name. A2 keeps its formula, but without the name it evaluates to 0.
    // Redo brings back 6.
    assertEquals("=RATE*2", book.getEntry(1, 0)); // not the entry before it
    assertEquals(0, book.getNumber(1, 0), 0);
    run(259);
    assertEquals(6, book.getNumber(1, 0), 0);
  }

  @Test
  public void qATabClickedDuringAnEditEntersWhatWasTypedOnItsSheet() throws Exception {
    JBook book = newBook();
    run(290); // the new sheet 1 shown, the old one 2 beside it
    clickCell(book, 0, 0, 1);
    type("55");
    int[] edges = DesignerFormatDialogsTest.field(book.getAdapter().getView(), "m_tabRightEdges");
    click(book, new Rectangle(edges[0], book.getHeight() - 8, edges[1] - edges[0], 1), 1);
    assertEquals(1, book.getSheet());
    // The 55 typed on sheet 0 stays on sheet 0, not on the sheet whose tab was clicked.
    assertEquals("55", book.getText(0, 0, 0));
    assertEquals("", book.getText(1, 0, 0));
  }

  /** A typed time is edited, and written to tab text (type 3), as a time, not as its day fraction. */
  @Test
  public void rATypedTimeIsItsEntryAndComesBackFromTabText() throws Exception {
    clickCell(newBook(), 0, 0, 1);
    enter("10:30");
    JBook read = saveCloseAndOpen((short) 3, "time.txt");
    assertEquals("10:30:00 AM", read.getEntry(0, 0));
    // 10:30 is 10.5 hours of 24, a day fraction of 0.4375.
    assertEquals(0.4375, read.getNumber(0, 0), 1e-12);
  }

  /** Clicks row 5's heading once the view is laid out; returns A5's rectangle in the book. */
  private static Rectangle clickRow5Heading(JBook book) throws Exception {
    settle(); // the view laid out
    Rectangle r = new Rectangle();
    book.rangeToPixels(4, 0, 4, 0, r);
    // The heading spans x from 0 to r.x, the width of the row heading column, at A5's height.
    click(book, new Rectangle(0, r.y, r.x, r.height), 1);
    return r;
  }

  /** The frame of a row selected at its heading stops at the grid: it was drawn over the scroll bar. */
  @Test
  public void sARowSelectedAtItsHeadingIsFramedWithinTheGrid() throws Exception {
    JBook book = newBook();
    Rectangle r = clickRow5Heading(book);
    JScrollBar v = bar(book, JScrollBar.VERTICAL);
    Point p = v.getLocationOnScreen();
    // Samples 3 pixels on each side of A5's top, in the middle of the vertical scroll bar, where
    // no black frame may show.
    for (int y = -3; y <= 3; y++) // across the frame's top edge
      assertFalse(Color.BLACK.equals(robot.getPixelColor(p.x + v.getWidth() / 2, book.getLocationOnScreen().y + r.y + y)));
  }

  /** The arrow keys step out of a merged cell (432) on its far side: right and down kept it selected. */
  @Test
  public void sArrowKeysLeaveAMergedCell() throws Exception {
    JBook book = newBook();
    book.setSelection(1, 1, 2, 3); // B2:D3
    run(432);
    clickCell(book, 1, 0, 1);
    // The first Right from A2 selects the whole merged B2:D3, and the second leaves it to E2.
    // Likewise, two Downs from B1 pass through the merge to B4.
    key(KeyEvent.VK_RIGHT);
    assertEquals("B2:D3", book.getSelection());
    key(KeyEvent.VK_RIGHT);
    assertEquals("E2", book.getSelection());
    clickCell(book, 0, 1, 1);
    key(KeyEvent.VK_DOWN);
    key(KeyEvent.VK_DOWN);
    assertEquals("B4", book.getSelection());
  }

  /** Shift+Down on a row clicked at its heading, Shift+Right on a column: the view stays at the active cell. */
  @Test
  public void sShiftArrowsOnAHeadingsRowOrColumnKeepTheViewAtTheActiveCell() throws Exception {
    JBook book = newBook();
    Rectangle r = clickRow5Heading(book);
    shiftKey(KeyEvent.VK_DOWN);
    assertEquals("5:6", book.getSelection());
    assertEquals(0, book.getLeftCol());
    // With rows of equal height, r.y - 4 × r.height is the top of row 1, so this area is column
    // A's heading.
    click(book, new Rectangle(r.x, 0, r.width, r.y - 4 * r.height), 1); // column A's heading
    shiftKey(KeyEvent.VK_RIGHT);
    assertEquals("A:B", book.getSelection());
    assertEquals(0, book.getTopRow());
  }

  /** Shift+Right and Shift+Left stretch a range over a merged cell (432) at each press: two of three did nothing. */
  @Test
  public void sShiftArrowsStretchARangeOverAMergedCell() throws Exception {
    JBook book = newBook();
    book.setSelection(1, 1, 2, 3); // B2:D3
    run(432);
    clickCell(book, 1, 0, 1);
    // The first Shift+Right stretches A2 to cover the merge, giving A2:D3, and the second reaches
    // E, giving A2:E3. The two Lefts undo these steps back to A2.
    shiftKey(KeyEvent.VK_RIGHT);
    shiftKey(KeyEvent.VK_RIGHT);
    assertEquals("A2:E3", book.getSelection());
    shiftKey(KeyEvent.VK_LEFT);
    shiftKey(KeyEvent.VK_LEFT);
    assertEquals("A2", book.getSelection());
  }

  /** A date before 1900 typed is text, as dates begin in 1900, and a formula's DATEVALUE of it #VALUE!. */
  @Test
  public void sADateBefore1900TypedIsText() throws Exception {
    JBook book = newBook();
    book.setFormula(1, 0, "DATEVALUE(A1)");
    clickCell(book, 0, 0, 1);
    enter("12/31/1899");
    assertEquals("12/31/1899", book.getText(0, 0));
    book.setFormula(2, 0, "ERROR.TYPE(A2)");
    // ERROR.TYPE returns 3 for #VALUE!, which DATEVALUE gives for the text in A1.
    assertEquals(3, book.getNumber(2, 0), 0);
  }
}
