/*
 * Drives a BookModelImpl through row and column sizing, range insert, delete, move, copy and
 * clear, sheet changes, transactions, sorting, fills and undo, and checks cell values and formula
 * text after each step. Every test works on the book field, and JUnit builds a new test instance
 * for each test, so no cells carry over between tests.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvarix.util.Locale;
import com.zenvarix.util.TrialState;
import org.junit.Test;

/** Rows, columns, ranges and sheets of a workbook built as JBook builds it. */
public class BookRangesTest {
  static {
    // The static block runs when the class loads, so trial mode and the default locale factory are
    // set before the first book field is built.
    TrialState.trial = false;
    Locale.setDefaultLocaleInfoFactory();
  }

  private final BookModelImpl book = new BookModelImpl();

  @Test
  public void rowsAndColumnsSizeHideOutlineAndFit() throws Exception {
    // Widths and heights read back exactly as set, and column 1 does not take column 2's width.
    book.setColWidth(2, 5000);
    book.setRowHeight(3, 600);
    assertEquals(5000, book.getColWidth(2));
    assertEquals(600, book.getRowHeight(3));
    assertTrue(book.getColWidth(1) != 5000);
    book.setRowHidden(4, true);
    book.setColHidden(6, true);
    assertTrue(book.isRowHidden(4));
    assertFalse(book.isRowHidden(3));
    assertTrue(book.isColHidden(6));
    assertFalse(book.isColHidden(2));
    // Row 2, inside the outlined rows, reads level 2, and row 4, outside them, reads 0.
    book.setRowOutlineLevel(1, 3, 2, false);
    assertEquals(2, book.getRowOutlineLevel(2));
    assertEquals(0, book.getRowOutlineLevel(4));

    book.setText(8, 1, "tall");
    CellFormat f = book.getCellFormat(8, 1, 8, 1);
    // The large font makes automatic height give row 8 more than three times the height of row 9.
    f.setFontSize(720);
    book.setCellFormat(f, 8, 1, 8, 1);
    book.setRowHeightAuto(8, 8, 0, 5, true);
    assertTrue(book.getRowHeight(8) > 3 * book.getRowHeight(9));
    assertTrue(book.isRowHeightAutomatic(8));
    int tall = book.getRowHeight(8);
    // Turning automatic height off keeps the computed height. setRowHeightAutomatic turns it back
    // on without changing the height either.
    book.setRowHeightAuto(8, 8, 0, 5, false);
    assertFalse(book.isRowHeightAutomatic(8));
    assertEquals(tall, book.getRowHeight(8));
    book.setRowHeightAutomatic(8, true);
    assertTrue(book.isRowHeightAutomatic(8));
    assertEquals(tall, book.getRowHeight(8));
  }

  @Test
  public void insertDeleteMoveAndClearRanges() throws Exception {
    book.setNumber(0, 0, 1);
    book.setNumber(1, 0, 2);
    book.setFormula(2, 0, "A1+A2");
    // Inserting a cell at A2 and shifting rows down moves the 2 to A3 and the formula to A4,
    // rewriting its A2 to A3. Deleting the cell undoes both.
    book.insertRange(1, 0, 1, 0, Constants.eShiftRows);
    assertEquals("A1+A3", book.getFormula(3, 0));
    assertEquals(2.0, book.getNumber(2, 0), 0);
    assertEquals("", book.getText(1, 0));
    book.deleteRange(1, 0, 1, 0, Constants.eShiftRows);
    assertEquals("A1+A2", book.getFormula(2, 0));
    assertEquals(2.0, book.getNumber(1, 0), 0);
    book.setNumber(0, 3, 9);
    // Moving D1 by 2 rows and 1 column puts the 9 in E3 and leaves D1 empty.
    book.moveRange(0, 3, 0, 3, 2, 1);
    assertEquals(9.0, book.getNumber(2, 4), 0);
    assertEquals("", book.getText(0, 3));
    // After clearing with option 3, E3 reads as empty text.
    book.clearRange(2, 4, 2, 4, (short) 3);
    assertEquals("", book.getText(2, 4));
  }

  @Test
  public void deletedCellKeepsARangeItOnlyPartlyShifts() throws Exception {
    // Fills A2:C4 with 10*row+column: rows of 10, 11, 12 / 20, 21, 22 / 30, 31, 32.
    for (int r = 1; r <= 3; r++) {
      for (int c = 0; c <= 2; c++) book.setNumber(r, c, 10 * r + c);
    }
    book.setFormula(0, 5, "SUM(A2:C4)");
    book.setFormula(1, 5, "SUM(A2:A4)");
    // Deleting A2 with an upward shift moves only column A. SUM(A2:C4), only partly shifted, keeps
    // its text and sums to 179: column A is 20+30 = 50 with A4 empty, B is 63 and C is 66.
    // SUM(A2:A4) lies wholly in the shifted column and shrinks to A2:A3.
    book.deleteRange(1, 0, 1, 0, Constants.eShiftVertical);
    assertEquals("SUM(A2:C4)", book.getFormula(0, 5));
    assertEquals(179.0, book.getNumber(0, 5), 0);
    assertEquals("SUM(A2:A3)", book.getFormula(1, 5));
    // A leftward shift of A2 also leaves the partly shifted SUM(A2:C4) text unchanged.
    book.deleteRange(1, 0, 1, 0, Constants.eShiftHorizontal);
    assertEquals("SUM(A2:C4)", book.getFormula(0, 5));
  }

  @Test
  public void sheetsInsertRenameDelete() throws Exception {
    int n = book.getNumSheets();
    // Two sheets are inserted at index 1. Deleting index 2 removes one of them and keeps the
    // renamed sheet 1 with its value.
    book.insertSheets(1, 2);
    assertEquals(n + 2, book.getNumSheets());
    book.setSheetName(1, "Data");
    assertEquals("Data", book.getSheetName(1));
    book.setNumber(1, 0, 0, 4);
    book.deleteSheets(2, 1);
    assertEquals(n + 1, book.getNumSheets());
    assertEquals("Data", book.getSheetName(1));
    assertEquals(4.0, book.getNumber(1, 0, 0), 0);
  }

  @Test
  public void copyRangeAndWholeBookAdjustFormulas() throws Exception {
    book.setNumber(0, 0, 2);
    book.setNumber(0, 1, 3);
    book.setFormula(1, 0, "A1*10");
    // Copying A2 to B2 shifts the relative reference one column, so A1*10 becomes B1*10 and gives
    // 3*10 = 30.
    book.copyRange(1, 0, 1, 0, book, 1, 1, 1, 1);
    assertEquals("B1*10", book.getFormula(1, 1));
    assertEquals(30.0, book.getNumber(1, 1), 0);
    book.setSheetName(0, "Top");
    BookModelImpl other = new BookModelImpl();
    // copyAll brings over the sheet name and the formula. Setting B1 to 5 in the copy gives 50
    // there while the source stays at 30, so the two books share no cells.
    book.copyAll(other);
    assertEquals("Top", other.getSheetName(0));
    assertEquals("B1*10", other.getFormula(1, 1));
    other.setNumber(0, 1, 5);
    assertEquals(50.0, other.getNumber(1, 1), 0);
    assertEquals(30.0, book.getNumber(1, 1), 0);
  }

  @Test
  public void partOfAMergeCopiedToAnotherBookLeavesBothBooksMergesRight() throws Exception {
    book.setText(0, 0, "m");
    CellFormat m = book.getCellFormat(0, 0, 1, 1);
    m.setMergeCells(true);
    book.setCellFormat(m, 0, 0, 1, 1);
    BookModelImpl other = new BookModelImpl();
    // Only part of the merge A1:B2 is copied: the source keeps its merge and the target B1 gets
    // none.
    book.copyRange(0, 1, 1, 2, other, 0, 1, 1, 2); // B1:C2, the merge A1:B2 starts outside it
    assertTrue(book.getCellFormat(0, 0, 1, 1).isMergeCells());
    assertFalse(other.getCellFormat(0, 1, 0, 1).isMergeCells());
  }

  @Test
  public void wholeRowsAndWholeSheetCopyTheirRowSettings() throws Exception {
    book.setRowHeight(0, 600);
    book.setRowHeight(1, 900);
    book.setNumber(1, 2, 4);
    // The destination, rows 5 to 8, is twice the two source rows, so the source repeats: rows 5
    // and 7 take row 0, and rows 6 and 8 take row 1 with its height 900 and value 4.
    book.copyRange(0, 0, 1, 32767, book, 5, 0, 8, 32767);
    assertEquals(900, book.getRowHeight(6));
    assertEquals(600, book.getRowHeight(7));
    assertEquals(4.0, book.getNumber(8, 2), 0);
    BookModelImpl other = new BookModelImpl();
    // A copy of the whole sheet, as the test name has it, carries row 1's height and row 6's
    // copied value into the other book.
    book.copyRange(0, 0, 1073741823, 32767, other, 0, 0, 1073741823, 32767);
    assertEquals(900, other.getRowHeight(1));
    assertEquals(4.0, other.getNumber(6, 2), 0);
  }

  @Test
  public void transactionsRollBackOrKeepEdits() throws Exception {
    book.setNumber(0, 0, 1);
    // Edits between transactStart and transactRollback are undone, putting A1 back to 1 and
    // leaving A2 empty. An edit before transactCommit stays.
    book.transactStart();
    book.setNumber(0, 0, 2);
    book.setText(1, 0, "gone");
    book.transactRollback();
    assertEquals(1.0, book.getNumber(0, 0), 0);
    assertEquals("", book.getText(1, 0));
    book.transactStart();
    book.setNumber(0, 0, 3);
    book.transactCommit();
    assertEquals(3.0, book.getNumber(0, 0), 0);
  }

  @Test
  public void sortRowsByKeys() throws Exception {
    String[] names = {"pear", "fig", "apple", "fig"};
    double[] sizes = {3, 2, 5, 1};
    for (int i = 0; i < 4; i++) {
      book.setText(i, 0, names[i]);
      book.setNumber(i, 1, sizes[i]);
    }
    // After sorting rows 0 to 3 over columns A and B on the two keys, apple leads, the figs keep
    // size 2 before size 1, and pear is last.
    book.sort(0, 0, 3, 1, true, new int[] {1, -2});
    assertEquals("apple", book.getText(0, 0));
    assertEquals("fig", book.getText(1, 0));
    assertEquals(2.0, book.getNumber(1, 1), 0);
    assertEquals(1.0, book.getNumber(2, 1), 0);
    assertEquals("pear", book.getText(3, 0));
  }

  @Test
  public void fillCopiesDownAndFollowsLists() throws Exception {
    book.setNumber(0, 0, 1);
    book.setFormula(0, 1, "A1*2");
    // editCopyDown copies the selection's top row down through row 2: the value 1, and the
    // formula, which becomes A3*2.
    book.setSelection(0, 0, 2, 1);
    book.editCopyDown();
    assertEquals(1.0, book.getNumber(2, 0), 0);
    assertEquals("A3*2", book.getFormula(2, 1));

    int lists = book.getAutoFillItemsCount();
    // The list is added at the index just past the existing ones. A fill starting from East
    // follows it, giving South, then West, then North as the list wraps.
    book.setAutoFillItems(lists, "North,East,South,West");
    assertEquals("North,East,South,West", book.getAutoFillItems(lists));
    book.setText(0, 3, "East");
    book.getAction().fillRange(0, 3, 3, 0, 0, 0, 1);
    assertEquals("South", book.getText(1, 3));
    assertEquals("North", book.getText(3, 3));
  }

  @Test
  public void undoAndRedoADelete() throws Exception {
    book.setNumber(0, 0, 1);
    book.setNumber(1, 0, 2);
    // The undo action records the delete made through getAction. rollback restores A1 and A2, and
    // commit applies the delete again.
    ViewUndoAction undo = new ViewUndoAction(book.getSSController(), null, null, 71303191, "");
    book.getAction().deleteRange(0, 0, 0, 0, Constants.eShiftVertical, undo);
    assertEquals(2.0, book.getNumber(0, 0), 0);
    undo.rollback();
    assertEquals(1.0, book.getNumber(0, 0), 0);
    assertEquals(2.0, book.getNumber(1, 0), 0);
    undo.commit();
    assertEquals(2.0, book.getNumber(0, 0), 0);

    // an undo that keeps only the selected range (as the Designer's clear does) on one row
    book.setNumber(0, 2, 3);
    book.setSelection(0, 0, 0, 2);
    undo = new ViewUndoAction(book.getSSController(), null, null, 335544327, "");
    // rollback brings back C1's 3, and commit clears it again.
    book.clearRange(0, 0, 0, 2, (short) 3);
    assertEquals("", book.getText(0, 2));
    undo.rollback();
    assertEquals(3.0, book.getNumber(0, 2), 0);
    undo.commit();
    assertEquals("", book.getText(0, 2));
  }
}
