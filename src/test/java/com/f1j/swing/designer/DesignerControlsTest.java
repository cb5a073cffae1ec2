/*
 * Drives the Designer with a java.awt.Robot as a user would. Each test opens a new book and draws
 * a control by dragging the mouse between cell corners. It sets the control's properties in dialog
 * 326, then clicks, types or runs commands. It checks the object's text, value, selections or
 * fonts, or the pixels on screen. Cell positions come from rangeToPixels and the book's screen
 * location, so the book must be showing and not covered, and each input step ends in settle so the
 * event queue has drained before anything is read.
 */
package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerFormatDialogsTest.confirm;
import static com.f1j.swing.designer.DesignerFormatDialogsTest.field;
import static com.f1j.swing.designer.DesignerTest.run;
import static com.f1j.swing.designer.DesignerTest.saveCloseAndOpen;
import static com.f1j.swing.designer.DesignerTest.selectedBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.RulerScrollPane;
import com.f1j.swing.tools.TabbedDialog;
import com.zenvarix.util.TrialState;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Text boxes (307) and buttons (302) drawn with the mouse; text boxes typed in after a double click
 * with Robot keys; cell links and labels set in the Format Object dialog (326); books saved (247) and
 * opened again (231).
 */
public class DesignerControlsTest {
  static { TrialState.trial = false; }

  /**
   * As a class rule, the DesignerTest session wraps all tests of the class at once, so every test
   * runs in the same Designer.
   */
  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  /**
   * Shared by all helpers; created once in robot() before any test runs.
   */
  private static Robot robot;

  @BeforeClass
  public static void robot() throws Exception {
    robot = new Robot();
    robot.setAutoDelay(20);
  }

  /**
   * Pixel bounds of one cell relative to the book, filled by rangeToPixels with the same cell as
   * both corners. Row and col are zero based, so (1, 1) is B2.
   */
  private static Rectangle cell(JBook book, int row, int col) throws Exception {
    Rectangle r = new Rectangle();
    book.rangeToPixels(row, col, row, col, r);
    return r;
  }

  /**
   * Clicks the given number of times at 20 px right and 8 px down from the cell's top-left corner,
   * inside the cell; two clicks make a double click.
   */
  private static void press(JBook book, int row, int col, int clicks) throws Exception {
    Rectangle r = cell(book, row, col);
    Point p = book.getLocationOnScreen();
    robot.mouseMove(p.x + r.x + 20, p.y + r.y + 8);
    for (int i = 0; i < clicks; i++) {
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    }
    settle();
  }

  /**
   * Waits until the Robot's events are processed, then 300 ms for painting and deferred work, then
   * for an empty task on the event thread, so everything queued before it has run.
   */
  private static void settle() throws Exception {
    robot.waitForIdle();
    Thread.sleep(300);
    SwingUtilities.invokeAndWait(() -> { });
  }

  /** A new book with an object drawn over B2:D5 in the mode. */
  private static GRObject drawn(int mode) throws Exception {
    run(230);
    settle();
    return draw(mode, 1, 1, 4, 3);
  }

  /** An object drawn in the mode from the top left of one cell to that of another. */
  private static GRObject draw(int mode, int row1, int col1, int row2, int col2) throws Exception {
    JBook book = selectedBook();
    run(mode);
    Rectangle a = cell(book, row1, col1), b = cell(book, row2, col2);
    Point p = book.getLocationOnScreen();
    // The press lands 2 px inside the first cell's corner, and the mouse moves to a nearby point
    // before the far cell, so a move lies between press and release.
    robot.mouseMove(p.x + a.x + 2, p.y + a.y + 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseMove(p.x + a.x + 20, p.y + a.y + 10);
    robot.mouseMove(p.x + b.x + 2, p.y + b.y + 2);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
    // The object just drawn is taken as the last one in the book's object chain, walked with
    // getNextObject from the first.
    GRObject last = book.getFirstObject();
    while (last.getNextObject() != null) last = last.getNextObject();
    return last;
  }

  /** A control drawn in the mode from C2 to E(lastRow + 1), given 326's items =A1:A3 (three fruits entered there) and link $F$2. */
  private static GRObject fruitList(int mode, int lastRow) throws Exception {
    JBook book = selectedBook();
    // These entries fill A1:A3, the items range set below, so the control's items are APPLE, PEAR
    // and PLUM at indexes 0 to 2.
    book.setEntry(0, 0, "APPLE");
    book.setEntry(1, 0, "PEAR");
    book.setEntry(2, 0, "PLUM");
    GRObject list = draw(mode, 1, 2, lastRow, 4);
    // Page 0 of 326 takes the items range and the linked cell; $F$2 is row 1, column 5 when read
    // with getNumber.
    confirm(326, d -> {
      ((RulerScrollPane) field(((TabbedDialog) d).getPage(0), "itemsEditor")).setText("=A1:A3");
      ((JTextField) field(((TabbedDialog) d).getPage(0), "cellField")).setText("$F$2");
    });
    return list;
  }

  /** Double clicks the text box, types the text and clicks a cell away from it. */
  private static void typeIn(JBook book, String text) throws Exception {
    // The first click on H25, far from any drawn object, ends any selection or edit. The double
    // click on B3 falls inside the B2:D5 box and starts editing its text.
    press(book, 24, 7, 1);
    press(book, 2, 1, 2);
    // Each char is pressed as its own key code with Shift held, since VK_A to VK_Z equal the upper
    // case letters, so only upper case letters type correctly here.
    for (char c : text.toCharArray()) {
      robot.keyPress(KeyEvent.VK_SHIFT);
      robot.keyPress(c);
      robot.keyRelease(c);
      robot.keyRelease(KeyEvent.VK_SHIFT);
    }
    press(book, 24, 7, 1);
  }

  /** The first three rows of the drawn text box, inside its border, as on the screen. */
  private static int[] boxPixels(JBook book) throws Exception {
    Rectangle a = cell(book, 1, 1);
    Point p = book.getLocationOnScreen();
    // Starts 4 px inside B2's top-left corner, past the border, and spans two cell widths and
    // three cell heights less 4 px; getRGB returns the ARGB ints row by row.
    BufferedImage image = robot.createScreenCapture(new Rectangle(p.x + a.x + 4, p.y + a.y + 4, a.width * 2, a.height * 3 - 4));
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  @Test
  public void textTypedInATextBoxStaysWhenTheEditEnds() throws Exception {
    GRObject box = drawn(307);
    JBook book = selectedBook();
    // Page 2 of 326 links the box to F6, which is row 5, column 5 as read below; the typed text
    // must reach both the box and that cell.
    confirm(326, d -> ((JTextField) field(((TabbedDialog) d).getPage(2), "cellField")).setText("$F$6"));
    typeIn(book, "HELLO");
    assertEquals("HELLO", box.getText());
    assertEquals("HELLO", book.getText(5, 5));
  }

  @Test
  public void undoTakesBackTheTextTypedInATextBox() throws Exception {
    drawn(307);
    JBook book = selectedBook();
    typeIn(book, "HELLO");
    run(258); // not the text box drawn before
    assertEquals("", book.getFirstObject().getText());
    // After 258 has taken the text back, 259 must bring HELLO back again.
    run(259);
    assertEquals("HELLO", book.getFirstObject().getText());
  }

  @Test
  public void aTextBoxWithTextIsSavedAsType11() throws Exception {
    drawn(307);
    typeIn(selectedBook(), "NOTE");
    GRObject read = saveCloseAndOpen((short) 11, "textbox.xls").getFirstObject();
    assertEquals(GRObject.eText, read.getType());
    assertEquals("NOTE", read.getText());
  }

  @Test
  public void aButtonKeepsItsTextThroughType13() throws Exception {
    drawn(302);
    // For a button, page 0 of 326 carries its text, unlike the text box's link on page 2.
    confirm(326, d -> ((JTextField) field(((TabbedDialog) d).getPage(0), "textField")).setText("GO"));
    GRObject read = saveCloseAndOpen((short) 13, "button.xls").getFirstObject();
    assertEquals(GRObject.eButton, read.getType());
    assertEquals("GO", read.getText());
  }

  @Test
  public void aTextBoxShowingItsCellKeepsItsTextThroughType13() throws Exception {
    GRObject box = drawn(307);
    JBook book = selectedBook();
    confirm(326, d -> ((JTextField) field(((TabbedDialog) d).getPage(2), "cellField")).setText("$F$6"));
    // Clicking F6 and typing CELL with Enter writes the cell; the box, linked to F6, must then
    // show that text.
    press(book, 5, 5, 1);
    for (char c : "CELL".toCharArray()) {
      robot.keyPress(KeyEvent.VK_SHIFT);
      robot.keyPress(c);
      robot.keyRelease(c);
      robot.keyRelease(KeyEvent.VK_SHIFT);
    }
    robot.keyPress(KeyEvent.VK_ENTER);
    robot.keyRelease(KeyEvent.VK_ENTER);
    settle();
    assertEquals("CELL", box.getText());
    GRObject read = saveCloseAndOpen((short) 13, "linked.xls").getFirstObject();
    assertEquals(GRObject.eText, read.getType());
    assertEquals("CELL", read.getText());
  }

  @Test
  public void anOptionGroupKeepsItsChoiceThroughType13() throws Exception {
    drawn(306);
    // A second option is drawn from B7 to D9, below the first at B2:D5.
    draw(306, 6, 1, 8, 3);
    JBook book = selectedBook();
    run(266);
    run(329);
    confirm(326, d -> ((JTextField) field(((TabbedDialog) d).getPage(0), "cellField")).setText("$F$6"));
    // After the click on H25 ends the selection, the click on B7 hits the second option; its
    // linked cell F6 then holds 1, and so must the reopened book.
    press(book, 24, 7, 1);
    press(book, 6, 1, 1); // the second option
    assertEquals(1, book.getNumber(5, 5), 0);
    JBook read = saveCloseAndOpen((short) 13, "options.xls");
    assertEquals(1, read.getFirstObject().getValue());
    assertEquals(1, read.getNumber(5, 5), 0);
  }

  @Test
  public void aListKeepsItsChoiceWhenACellOfItsInputRangeChanges() throws Exception {
    run(230);
    JBook book = selectedBook();
    GRObject list = fruitList(305, 7);
    press(book, 24, 7, 1);
    // C4 is the third row of the list drawn from C2, so the choice is index 2 and the linked cell
    // F2 gets 2.
    press(book, 3, 2, 1); // PLUM
    assertEquals(2, book.getNumber(1, 5), 0);
    // Replacing A1, the first item, must rename item 0 without moving the choice off index 2.
    book.setEntry(0, 0, "KIWI");
    settle();
    assertEquals("KIWI", list.getItem(0));
    assertEquals(2, list.getValue());
    assertEquals(2, book.getNumber(1, 5), 0);
  }

  /** A multi-selection list box of the fruits (ticked in 326), APPLE and PEAR chosen by a click and a Shift+click. */
  private static GRObject twoFruitsChosen(JBook book) throws Exception {
    GRObject list = fruitList(305, 7);
    confirm(326, d -> ((JCheckBox) field(((TabbedDialog) d).getPage(0), "multiSelectBox")).setSelected(true));
    press(book, 24, 7, 1);
    // A click on C2 picks APPLE (index 0) and a Shift+click on C3 extends to PEAR (index 1), so
    // the selections read [0, 1].
    press(book, 1, 2, 1);
    robot.keyPress(KeyEvent.VK_SHIFT);
    press(book, 2, 2, 1);
    robot.keyRelease(KeyEvent.VK_SHIFT);
    return list;
  }

  @Test
  public void aMultiSelectionListKeepsItsChoicesWhenACellIsTyped() throws Exception {
    run(230);
    JBook book = selectedBook();
    GRObject list = twoFruitsChosen(book);
    // H10 lies outside the list and its items; typing 5 there with Enter must leave the selections
    // at [0, 1].
    press(book, 9, 7, 1);
    robot.keyPress(KeyEvent.VK_5);
    robot.keyRelease(KeyEvent.VK_5);
    robot.keyPress(KeyEvent.VK_ENTER);
    robot.keyRelease(KeyEvent.VK_ENTER);
    settle();
    assertEquals(5, book.getNumber(9, 7), 0);
    assertEquals("[0, 1]", Arrays.toString(list.getSelections()));
  }

  @Test
  public void aMultiSelectionListKeepsItsChoicesWhenACellOfItsInputRangeChanges() throws Exception {
    run(230);
    JBook book = selectedBook();
    GRObject list = twoFruitsChosen(book);
    book.setEntry(0, 0, "KIWI");
    settle();
    assertEquals("KIWI", list.getItem(0));
    assertEquals("[0, 1]", Arrays.toString(list.getSelections()));
  }

  @Test
  public void aListBoxIsSelectedByCtrlClick() throws Exception {
    run(230);
    JBook book = selectedBook();
    draw(305, 1, 2, 7, 4);
    press(book, 24, 7, 1);
    robot.keyPress(KeyEvent.VK_CONTROL);
    // With Ctrl held, the click on C3 inside the list selects the list box as an object, so
    // exactly one object counts as selected.
    press(book, 2, 2, 1);
    robot.keyRelease(KeyEvent.VK_CONTROL);
    assertEquals(1, book.getSelectedObjectCount());
  }

  @Test
  public void boldWhileATextBoxIsEditedBoldsItsSelectedText() throws Exception {
    GRObject box = drawn(307);
    JBook book = selectedBook();
    typeIn(book, "HELLO");
    int[] plain = boxPixels(book);
    press(book, 2, 1, 2);
    // End and then Shift+Left twice select the last two characters, LO at indexes 3 and 4 of
    // HELLO. Command 424 then bolds them, checked as 0 for 0 to 2 and 1 for 3 to 4, and the box's
    // pixels must differ from the plain ones.
    robot.keyPress(KeyEvent.VK_END);
    robot.keyRelease(KeyEvent.VK_END);
    robot.keyPress(KeyEvent.VK_SHIFT);
    for (int i = 0; i < 2; i++) {
      robot.keyPress(KeyEvent.VK_LEFT);
      robot.keyRelease(KeyEvent.VK_LEFT);
    }
    robot.keyRelease(KeyEvent.VK_SHIFT);
    settle();
    run(424);
    press(book, 24, 7, 1);
    assertEquals(0, box.getFontBold(0, 2));
    assertEquals(1, box.getFontBold(3, 4));
    assertFalse(Arrays.equals(plain, boxPixels(book)));
    press(book, 2, 1, 2); // edited again, the text keeps its fonts
    press(book, 24, 7, 1);
    assertEquals(1, box.getFontBold(3, 4));
  }

  @Test
  public void aTypedTextBoxStaysAtTheTopThroughType13() throws Exception {
    drawn(307);
    typeIn(selectedBook(), "TOP");
    // Pixels of the typed box before saving; after the type 13 round trip and a click on H25, the
    // reopened box must draw exactly the same pixels.
    int[] drawn = boxPixels(selectedBook());
    JBook read = saveCloseAndOpen((short) 13, "top.xls");
    press(read, 24, 7, 1);
    assertTrue(Arrays.equals(drawn, boxPixels(read)));
  }

  @Test
  public void aDropDownFollowsAFormulaInItsLinkedCell() throws Exception {
    run(230);
    JBook book = selectedBook();
    GRObject list = fruitList(304, 2);
    // F2 holds =G2, so writing 2 and then 1 into G2 must move the drop-down's value to each in
    // turn, while F2 keeps its formula.
    book.setEntry(1, 5, "=G2");
    for (int value : new int[] {2, 1}) {
      book.setEntry(1, 6, Integer.toString(value));
      settle();
      assertEquals(value, list.getValue());
    }
    assertEquals("G2", book.getFormula(1, 5));
  }
}
