package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerFormatDialogsTest.confirm;
import static com.f1j.swing.designer.DesignerFormatDialogsTest.field;
import static com.f1j.swing.designer.DesignerTest.run;
import static com.f1j.swing.designer.DesignerTest.saveCloseAndOpen;
import static com.f1j.swing.designer.DesignerTest.selectedBook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.ConditionalFormat;
import com.f1j.swing.JBook;
import com.zenvarix.util.TrialState;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/** Cells moved with the mouse, and the formulas that refer to them. */
public class DesignerMoveTest {
  static { TrialState.trial = false; }

  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  /** D4:D6 dragged by its bottom border two rows up and two columns right: F2:F4. */
  @Test
  public void dragMoveByTheBorderMovesTheWholeRange() throws Exception {
    run(230);
    JBook book = selectedBook();
    book.setNumber(3, 3, 5);
    book.setNumber(4, 3, 7);
    book.setFormula(0, 1, "D4*2");
    book.setSelection(3, 3, 5, 3);
    Robot robot = new Robot();
    robot.setAutoDelay(20);
    robot.waitForIdle();
    Rectangle r = new Rectangle();
    book.rangeToPixels(3, 3, 5, 3, r);
    Point p = book.getLocationOnScreen();
    Rectangle to = new Rectangle();
    book.rangeToPixels(3, 5, 3, 5, to);
    // The press point is 10 px left of the range's right edge, on its last pixel row: the bottom
    // border.
    int x = p.x + r.x + r.width - 10;
    int y = p.y + r.y + r.height - 1;
    robot.mouseMove(x, y); // over the border first, as the hand comes to it
    robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // A small move with the button down starts the drag before the long move.
    robot.mouseMove(x, y + 5);
    // The bottom border is dropped on F4's bottom, so D4:D6 lands on F2:F4.
    robot.mouseMove(p.x + to.x + to.width - 10, p.y + to.y + to.height - 1);
    robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    robot.waitForIdle();
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(5, book.getNumber(1, 5), 0);
    assertEquals(7, book.getNumber(2, 5), 0);
    assertEquals("", book.getText(3, 3));
    // B1's reference follows D4 to F2, and 5 × 2 = 10.
    assertEquals("F2*2", book.getFormula(0, 1));
    assertEquals(10, book.getNumber(0, 1), 0);
  }

  /** 288 above a merged area, 289 left of it: the merged cells move with the rows and columns. */
  @Test
  public void insertRowsAndColumnsMoveAMergedAreaBelow() throws Exception {
    run(230);
    JBook book = selectedBook();
    CellFormat merged = book.getCellFormat(9, 1, 10, 2);
    merged.setMergeCells(true);
    book.setCellFormat(merged, 9, 1, 10, 2); // B10:C11
    book.setSelection(2, 0, 2, 0);
    run(288);
    book.setSelection(0, 0, 0, 0);
    run(289);
    // One row above and one column left: B10:C11 becomes C11:D12.
    assertTrue(book.getCellFormat(10, 2, 11, 3).isMergeCells()); // C11:D12
    assertFalse(book.getCellFormat(9, 1, 9, 1).isMergeCells());
  }

  /** 288 above and 289 left of a condition's fixed reference (331): it moves with its cell, as a cell formula's does; it stayed. */
  @Test
  public void insertRowsAndColumnsMoveAConditionsFixedReference() throws Exception {
    run(230);
    JBook book = selectedBook();
    book.setSelection(4, 0, 4, 0);
    confirm(331, d -> {
      ((JComboBox[]) field(d, "typeCombos"))[0].setSelectedIndex(ConditionalFormat.eTypeFormula);
      ((JTextField[]) field(d, "formula1Fields"))[0].setText("A5>$D$2");
    });
    book.setSelection(1, 0, 1, 0);
    run(288);
    book.setSelection(0, 0, 0, 0);
    run(289);
    book.setSelection(5, 1, 5, 1);
    // One row and one column inserted turn $D$2 into $E$3, while A5, read from B6, stays relative.
    assertEquals("B6>$E$3", book.getConditionalFormats()[0].getFormula1Local(5, 1));
  }

  /**
   * T5 =ONE!T3+ONE!B2 cut with T3:T5 (260) and pasted (262) at TWO!C5: ONE!T3 follows the block,
   * ONE!B2 stays; the block cut again into another book names the first book's ONE!B2.
   */
  @Test
  public void cutSheetNamedReferencesFollowTheBlockOrKeepTheirCell() throws Exception {
    run(230);
    JBook book = selectedBook();
    book.setNumSheets(2);
    book.setSheetName(0, "ONE");
    book.setSheetName(1, "TWO");
    book.setNumber(1, 1, 5);
    book.setNumber(2, 19, 1234);
    book.setFormula(4, 19, "ONE!T3+ONE!B2");
    book.setSelection(2, 19, 4, 19);
    run(260);
    book.setSheet(1);
    book.setSelection(4, 2, 4, 2);
    run(262);
    assertEquals("TWO!C5+ONE!B2", book.getFormula(6, 2));
    // 1234 + 5 = 1239.
    assertEquals(1239, book.getNumber(6, 2), 0);
    book.setSelection(4, 2, 6, 2);
    run(260);
    // The pasted block is cut again and pasted into a new book, where ONE!B2 must name the first
    // book.
    run(230);
    selectedBook().setSelection(4, 2, 4, 2);
    run(262);
    // Both file types must read back the same formula and value.
    for (short type : new short[] {13, 11}) {
      JBook read = saveCloseAndOpen(type, "named" + type + ".xls");
      assertEquals("1!C5+[" + ((com.f1j.spreadsheet.BookImpl) book.getBook()).getName() + "]ONE!B2", read.getFormula(6, 2));
      assertEquals(1239, read.getNumber(6, 2), 0);
    }
  }
}
