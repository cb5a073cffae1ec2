package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerFormatDialogsTest.field;
import static com.f1j.swing.designer.DesignerTest.choose;
import static com.f1j.swing.designer.DesignerTest.command;
import static com.f1j.swing.designer.DesignerTest.run;
import static com.f1j.swing.designer.DesignerTest.running;
import static com.f1j.swing.designer.DesignerTest.selectedBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.f1j.swing.JBook;
import com.f1j.swing.tools.FileChooser;
import com.f1j.swing.tools.FormPanel;
import com.zenvarix.util.TrialState;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Formulas and defined names as a user makes them: formulas typed into cells with java.awt.Robot,
 * names defined in the names dialog (292), the book saved (247) and opened again (231).
 */
public class DesignerFormulaTest {
  static { TrialState.trial = false; }

  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  private static Robot robot;

  @BeforeClass
  public static void makeRobot() throws Exception {
    robot = new Robot();
    robot.setAutoDelay(20);
  }

  private static void settle() throws Exception {
    robot.waitForIdle();
    Thread.sleep(150);
    robot.waitForIdle();
  }

  private static void click(Component c, Rectangle r) throws Exception {
    settle();
    Point p = c.getLocationOnScreen();
    robot.mouseMove(p.x + r.x + r.width / 2, p.y + r.y + r.height / 2);
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    settle();
  }

  private static void clickCell(JBook book, int row, int col) throws Exception {
    Rectangle r = new Rectangle();
    book.rangeToPixels(row, col, row, col, r);
    click(book, r);
  }

  /** Types digits, upper case letters and = + * as keys of a US keyboard; each line is entered. */
  private static void type(String... lines) throws Exception {
    for (String line : lines) {
      for (char c : line.toCharArray()) {
        boolean shift = Character.isUpperCase(c) || c == '+' || c == '*';
        int code = c == '+' ? KeyEvent.VK_EQUALS : c == '*' ? KeyEvent.VK_8
            : KeyEvent.getExtendedKeyCodeForChar(Character.toLowerCase(c));
        if (shift) robot.keyPress(KeyEvent.VK_SHIFT);
        robot.keyPress(code);
        robot.keyRelease(code);
        if (shift) robot.keyRelease(KeyEvent.VK_SHIFT);
      }
      robot.keyPress(KeyEvent.VK_ENTER);
      robot.keyRelease(KeyEvent.VK_ENTER);
      settle();
    }
  }

  /** Defines a name for the cell clicked: the names dialog refers to the selection. */
  private static void defineName(JBook book, int row, int col, String name) throws Exception {
    clickCell(book, row, col);
    Window names = command(292, 0);
    settle();
    Component nameField = field(names, "nameField");
    click(nameField, new Rectangle(nameField.getSize()));
    for (char c : name.toCharArray()) {
      robot.keyPress(KeyEvent.VK_SHIFT);
      robot.keyPress(c);
      robot.keyRelease(c);
      robot.keyRelease(KeyEvent.VK_SHIFT);
    }
    Component ok = ((FormPanel) names).okButton;
    click(ok, new Rectangle(ok.getSize()));
    assertTrue(running.await(10, TimeUnit.SECONDS));
    assertFalse(names.isShowing());
  }

  private static JBook newBook() throws Exception {
    run(230);
    return selectedBook();
  }

  /** Saves the selected book as type (247), closes it (245) and opens the file again (231). */
  private static JBook saveAndOpen(final short type, String name) throws Exception {
    File file = new File(System.getProperty("user.home"), name);
    final Window save = command(247, 0);
    SwingUtilities.invokeAndWait(() -> DesignerTest.find(save, FileChooser.class).selectFileType(type));
    choose(save, file);
    run(245);
    choose(command(231, 0), file);
    return selectedBook();
  }

  @Test
  public void nameUsedBeforeItIsDefinedIsSaved() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0);
    type("=RATE*2");
    JBook read = saveAndOpen((short) 11, "undefined.xls");
    assertEquals("=RATE*2", read.getEntry(0, 0));
  }

  @Test
  public void formulaWithNamesInTurnIsReadBack() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0);
    type("3", "4");
    defineName(book, 0, 0, "RATE");
    defineName(book, 1, 0, "TOTAL");
    clickCell(book, 2, 0);
    type("=TOTAL+RATE");
    JBook read = saveAndOpen((short) 13, "names.xls");
    assertEquals("=TOTAL+RATE", read.getEntry(2, 0));
    assertEquals(7, read.getNumber(2, 0), 0);
  }

  @Test
  public void nameDefinedAfterOtherEditsReachesItsFormulas() throws Exception {
    JBook book = newBook();
    clickCell(book, 0, 0);
    type("3", "=RATE*2", "=A1");
    defineName(book, 0, 0, "RATE");
    assertEquals(6, book.getNumber(1, 0), 0);
  }
}
