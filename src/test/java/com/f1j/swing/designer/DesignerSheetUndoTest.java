package com.f1j.swing.designer;

import static com.f1j.swing.designer.DesignerFormatDialogsTest.confirm;
import static com.f1j.swing.designer.DesignerFormatDialogsTest.field;
import static com.f1j.swing.designer.DesignerTest.close;
import static com.f1j.swing.designer.DesignerTest.command;
import static com.f1j.swing.designer.DesignerTest.designer;
import static com.f1j.swing.designer.DesignerTest.find;
import static com.f1j.swing.designer.DesignerTest.newWindow;
import static com.f1j.swing.designer.DesignerTest.choose;
import static com.f1j.swing.designer.DesignerTest.run;
import static com.f1j.swing.designer.DesignerTest.running;
import static com.f1j.swing.designer.DesignerTest.saveAs;
import static com.f1j.swing.designer.DesignerTest.saveCloseAndOpen;
import static com.f1j.swing.designer.DesignerTest.selectedBook;
import static com.f1j.swing.designer.DesignerTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.f1j.spreadsheet.CellFormat;
import com.f1j.spreadsheet.Constants;
import com.f1j.spreadsheet.GRChart;
import com.f1j.spreadsheet.GRObject;
import com.f1j.swing.JBook;
import com.f1j.swing.tools.ActionTextField;
import com.f1j.swing.tools.ComponentFactory;
import com.f1j.swing.tools.FormPanel;
import com.f1j.swing.tools.MenuItemState;
import com.f1j.swing.tools.TabbedDialog;
import com.zenvarix.util.TrialState;

import java.awt.Window;
import java.io.File;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;

/**
 * Undo after a sheet is deleted (275), with an edit of another frame earlier in the history; undo
 * with nothing left to undo; undo and redo of sort (347), replace all (277), deleted objects (274)
 * and page setup (248); a book given back whole by undo (258) saves and opens again; undo of
 * inserted columns (289) beside a merged area, and its redo (259) beside a chart; undo of deleted
 * cells (274) recalculates formulas on other sheets; undo and redo of a sheet delete (275) and of
 * the sheet's Lotus evaluation box (324); formulas follow typed values after a whole-book undo;
 * the print area after undo and redo of inserted rows (288).
 */
public class DesignerSheetUndoTest {
  static { TrialState.trial = false; }

  /**
   * The session is shared, so the undo history spans every frame and every earlier test. Each test
   * sets up its own edits before the step it undoes.
   */
  @ClassRule
  public static ExternalResource designerSession = DesignerTest.session();

  @Test
  public void undoAfterDeleteSheetRestoresIt() throws Exception {
    // This is whatever book earlier tests left selected. Its clear (273) is the last edit of
    // another frame when the sheet is deleted.
    JBook other = selectedBook();
    other.setText(0, 0, "0");
    run(273); // an edit of another frame: cleared
    run(230);
    JBook book = selectedBook();
    book.setNumSheets(2);
    book.setText(0, 0, 0, "s0");
    book.setText(1, 0, 0, "s1");
    book.setSheet(1);
    final JOptionPane confirm = find(command(275, 0), JOptionPane.class);
    // Answers the confirmation on the event thread. The command then finishes and releases
    // running.
    SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
    assertTrue(running.await(10, TimeUnit.SECONDS));
    assertEquals(1, book.getNumSheets());

    // 258 must take back the sheet delete in this book, not the clear in the other frame, so A1
    // there stays empty.
    run(258);
    assertSame(book, selectedBook());
    assertEquals(2, book.getNumSheets());
    assertEquals("s0", book.getText(0, 0, 0));
    assertEquals("s1", book.getText(1, 0, 0));
    assertEquals("", other.getText(0, 0));
  }

  @Test
  public void bookGivenBackByUndoSavesAndOpens() throws Exception {
    run(230);
    JBook book = selectedBook();
    book.setText(0, 0, "x");
    book.setEntry(1, 1, "=7*11");
    book.setSelection(0, 0, 0, 0);
    run(424); // bold
    run(290);
    run(258); // the whole book as it was before the insert
    // saveCloseAndOpen returns the reopened book, so the variable is replaced.
    book = saveCloseAndOpen(Constants.eFileFormulaOne7, "undone.vts");
    // One sheet, because 258 took back 290 as a whole. The text, formula and bold from before the
    // insert must survive the save.
    assertEquals(1, book.getNumSheets());
    assertEquals("x", book.getText(0, 0));
    assertEquals("=7*11", book.getEntry(1, 1));
    assertTrue(book.getCellFormat(0, 0, 0, 0).isFontBold());
  }

  private static boolean undoable() {
    MenuItemState state = new MenuItemState();
    state.id = 258;
    // 258's menu state is enabled only while there is something to undo.
    designer.updateItem(state, null);
    return state.enabled;
  }

  @Test
  public void undoWithNothingLeftToUndoDoesNothing() throws Exception {
    // Bounded at 10 so a history that never empties cannot loop forever; the assertion then
    // catches it.
    for (int i = 0; i < 10 && undoable(); i++) run(258);
    assertFalse(undoable());
    // on the event thread, as a menu runs it; invokeAndWait throws what the command throws
    SwingUtilities.invokeAndWait(() -> designer.executeCommand(258, 0, null));
  }

  /** A new book with D1 cleared (273) as the edit before the one undone. */
  private static JBook bookWithAnEdit() throws Exception {
    run(230);
    JBook book = selectedBook();
    // D1 gets "x" and is cleared, so an undo that goes one step too far shows "x" again.
    book.setText(0, 3, "x");
    book.setSelection(0, 3, 0, 3);
    run(273);
    return book;
  }

  @Test
  public void undoAfterSortUnsortsAndRedoSortsAgain() throws Exception {
    JBook book = bookWithAnEdit();
    book.setNumber(0, 0, 3);
    book.setNumber(1, 0, 1);
    book.setNumber(2, 0, 2);
    book.setSelection(0, 0, 2, 0);
    // Default settings, by rows on column A: 3, 1, 2 becomes 1, 2, 3.
    confirm(347, d -> { }); // by rows, on column A
    assertEquals(1, book.getNumber(0, 0), 0);
    run(258);
    assertEquals(3, book.getNumber(0, 0), 0);
    assertEquals(1, book.getNumber(1, 0), 0);
    // D1 is still empty because one 258 took back the sort only.
    assertEquals("", book.getText(0, 3));
    run(259);
    assertEquals(1, book.getNumber(0, 0), 0);
    assertEquals(3, book.getNumber(2, 0), 0);
  }

  /** 347 refused (a merged cell in the range, error 62) records nothing: 258 takes back the clear before it. */
  @Test
  public void undoAfterARefusedSortTakesBackTheEditBefore() throws Exception {
    JBook book = bookWithAnEdit();
    CellFormat merged = book.getCellFormat(1, 0, 1, 1);
    merged.setMergeCells(true);
    book.setCellFormat(merged, 1, 0, 1, 1); // A2:B2
    // A1:B3 holds the merged A2:B2, which makes 347 refuse the sort.
    book.setSelection(0, 0, 2, 1);
    Window w = command(347, 0);
    Set<Window> before = showing();
    SwingUtilities.invokeLater(() -> ((FormPanel) w).okButton.doClick());
    Window error = null;
    // The error shows asynchronously, so this polls up to 5 s for a window that was not showing
    // before OK.
    for (int i = 0; i < 100 && (error = newWindow(before)) == null; i++) Thread.sleep(50);
    close(error, "sort"); // the error, then the dialog
    run(258);
    // "x" is back, so the refused sort left no step in the history.
    assertEquals("x", book.getText(0, 3));
  }

  @Test
  public void undoAfterReplaceAllGivesBackEveryCell() throws Exception {
    JBook book = bookWithAnEdit();
    book.setText(0, 0, "red apple");
    book.setText(1, 0, "red car");
    Window w = command(277, 0);
    ((JTextComponent) field(w, "searchField")).setText("red");
    ((JTextComponent) field(w, "replaceField")).setText("green");
    AbstractButton all = field(w, "replaceAllButton");
    // Replace all is run on the event thread, as a press of the button would run it.
    SwingUtilities.invokeAndWait(() -> all.doClick());
    close(w, "replace");
    assertEquals("green car", book.getText(1, 0));
    run(258);
    assertEquals("red apple", book.getText(0, 0));
    assertEquals("red car", book.getText(1, 0));
    // Both cells came back with one 258 and D1 stays empty, so replace all is a single step.
    assertEquals("", book.getText(0, 3));
    run(259);
    assertEquals("green apple", book.getText(0, 0));
  }

  @Test
  public void undoOfDeletedObjectsBringsThemBack() throws Exception {
    run(230);
    JBook book = selectedBook();
    book.addObject(GRObject.eRectangle, 1, 1, 2, 2);
    book.addObject(GRObject.eOval, 3, 3, 4, 4);
    run(266);
    run(274);
    assertNull(book.getFirstObject());
    run(258);
    GRObject first = book.getFirstObject(), second = first.getNextObject();
    // The order of the objects given back is not fixed, so min and max are taken over both: the
    // rectangle starts at 1, the oval at 3.
    assertEquals(1, Math.min(first.getPos().getX1(), second.getPos().getX1()), 0.001);
    assertEquals(3, Math.max(first.getPos().getY1(), second.getPos().getY1()), 0.001);
    run(259);
    assertNull(book.getFirstObject());
  }

  @Test
  public void undoOfPageSetupGivesBackNumberingOrderAndColour() throws Exception {
    run(230);
    JBook book = selectedBook();
    confirm(248, d -> {
      Object page = ((TabbedDialog) d).getPage(0), options = ((TabbedDialog) d).getPage(3);
      ((AbstractButton) field(page, "startNumberRadio")).setSelected(true);
      ((ActionTextField) field(page, "startPageField")).setValue(4);
      ((AbstractButton) field(options, "leftToRightButton")).setSelected(true);
      ((AbstractButton) field(options, "noColorBox")).setSelected(true);
    });
    // A start number of 4 turns automatic numbering off.
    assertFalse(book.isPrintAutoPageNumbering());
    // Undo must give back the defaults of all three settings at once.
    run(258);
    assertTrue(book.isPrintAutoPageNumbering());
    assertFalse(book.isPrintLeftToRight());
    assertFalse(book.isPrintNoColor());
    run(259);
    assertFalse(book.isPrintAutoPageNumbering());
    assertTrue(book.isPrintLeftToRight());
    assertTrue(book.isPrintNoColor());
  }

  /** 289 left of a merged area, then 258: the merged area is back where it was. */
  @Test
  public void undoOfInsertColumnsPutsAMergedAreaBack() throws Exception {
    run(230);
    JBook book = selectedBook();
    // Rows 9–10 and columns 1–2.
    CellFormat merged = book.getCellFormat(9, 1, 10, 2);
    merged.setMergeCells(true);
    book.setCellFormat(merged, 9, 1, 10, 2); // B10:C11
    book.setSelection(0, 0, 0, 0);
    // Inserting at A shifts the merged area to C10:D11; 258 must move it back.
    run(289);
    run(258);
    book.setSelection(10, 3, 10, 3); // D11, beside it
    // Had the area stayed at C10:D11, selecting D11 would start at column 2.
    assertEquals(3, book.getSelStartCol());
    book.setSelection(9, 1, 9, 1); // B10 selects the merged area
    assertEquals(10, book.getSelEndRow());
    assertEquals(2, book.getSelEndCol());
  }

  /** 289 left of a chart's data, 258, then 259: the chart moves with its data again. */
  @Test
  public void redoOfInsertColumnsMovesAChartAgain() throws Exception {
    run(230);
    JBook book = selectedBook();
    for (int r = 0; r < 5; r++) {
      // A1:A5 holds 1–5, B1:B5 holds 11–15 and C1:C5 holds 21–25.
      for (int c = 0; c < 3; c++) book.setNumber(r, c, 1 + r + 10 * c);
    }
    ((GRChart) book.addObject((short) 5, 5, 0, 8, 8)).setLinkRange("A1:C5", false); // at F1
    book.setSelection(0, 1, 0, 1);
    // Inserting at B moves the chart from 5 to 6 and series 1 from column B to C.
    run(289);
    run(258);
    run(259);
    GRChart chart = (GRChart) book.getFirstObject();
    assertEquals(6, chart.getPos().getX1(), 0.001);
    assertTrue(chart.getSeriesYValueFormula(1).endsWith("$C$1:$C$5"));
    run(258);
    chart = (GRChart) book.getFirstObject();
    // A second undo puts the chart back at 5, with series 1 on B.
    assertEquals(5, chart.getPos().getX1(), 0.001);
    assertTrue(chart.getSeriesYValueFormula(1).endsWith("$B$1:$B$5"));
  }

  /** 274 'shift left' at ONE!A3, then 258: a sum over it on sheet TWO is right again. */
  @Test
  public void undoOfDeleteCellsRecalculatesOtherSheets() throws Exception {
    run(230);
    JBook book = selectedBook();
    run(290); // TWO before ONE
    book.setSheetName(1, "ONE");
    book.setSheet(1);
    for (int r = 0; r < 5; r++) {
      // The rows hold 1,2,3 / 11,12,13 / 21,22,23 / 31,32,33 / 41,42,43, so SUM(A2:C4) is 36 + 66
      // + 96 = 198.
      for (int c = 0; c < 3; c++) book.setNumber(r, c, 10 * r + c + 1);
    }
    book.setFormula(0, 1, 0, "SUM(ONE!A2:C4)");
    book.setSelection(2, 0, 2, 0);
    confirm(274, d -> ((ComponentFactory) field(d, "factory")).setSelection(372, 0));
    // Deleting A3 with shift left leaves 22, 23 and an empty cell in row 3: 36 + 45 + 96 = 177.
    assertEquals(177, book.getNumber(0, 1, 0), 0);
    run(258);
    // Back to 198 with no edit on TWO, so the undo recalculated the other sheet.
    assertEquals(198, book.getNumber(0, 1, 0), 0);
  }

  /** 274 'entire row' inside a chart's data, then 258: the chart given back draws all its points. */
  @Test
  public void undoOfADeletedRowGivesAChartBackWithAllItsPoints() throws Exception {
    GRChart chart = DesignerChartWizardTest.chart(); // A1:C4 through the wizard
    selectedBook().setSelection(2, 0, 2, 0);
    // Choice 2 of 372 deletes the entire row 3 inside A1:C4.
    confirm(274, d -> ((ComponentFactory) field(d, "factory")).setSelection(372, 2));
    run(258);
    chart = (GRChart) selectedBook().getFirstObject();
    // The chart given back draws all four data rows again.
    assertEquals(4, chart.getChartModel().getDataPointCount(0));
  }

  /** A chart's data cut (260) and pasted (262) at A11, then 258 twice: the cells and the chart are back. */
  @Test
  public void undoOfACutAndPasteGivesAChartsDataBack() throws Exception {
    DesignerChartWizardTest.chart(); // A1:C4 through the wizard
    JBook book = selectedBook();
    book.setSelection(0, 0, 3, 2);
    run(260);
    book.setSelection(10, 0, 10, 0);
    run(262);
    // Each 258 takes back one step.
    run(258); // the paste
    run(258); // the cut
    assertEquals(40, book.getNumber(3, 1), 0);
    assertEquals("", book.getText(10, 0));
    new java.awt.Robot().waitForIdle(); // drawn
    GRChart chart = (GRChart) book.getFirstObject();
    assertEquals(50, chart.getChartModel().getAxisScaleMaximum((short) 1, 0), 0);
  }

  /** 275 on ONE, 258: formulas on TWO naming ONE read it again, after a redo too, and save so. */
  @Test
  public void undoOfASheetDeleteGivesBackFormulasNamingIt() throws Exception {
    run(230);
    JBook book = selectedBook();
    book.setNumSheets(2);
    book.setSheetName(0, "ONE");
    book.setSheetName(1, "TWO");
    book.setNumber(0, 1, 1, 1234.5);
    book.setNumber(0, 2, 1, 0.25);
    book.setFormula(0, 3, 1, "SUM(B2:B3)");
    book.setFormula(1, 0, 0, "SUM(ONE!B2:B3)");
    book.setFormula(1, 1, 0, "ONE!B4+1");
    // 275 deletes the selected sheet, ONE.
    book.setSheet(0);
    final JOptionPane confirm = find(command(275, 0), JOptionPane.class);
    SwingUtilities.invokeAndWait(() -> confirm.setValue(JOptionPane.YES_OPTION));
    assertTrue(running.await(10, TimeUnit.SECONDS));
    run(258);
    assertEquals("=SUM(ONE!B2:B3)", book.getEntry(1, 0, 0));
    // 1234.5 + 0.25 from ONE!B2:B3.
    assertEquals(1234.75, book.getNumber(1, 0, 0), 0);
    run(259);
    // Redo deletes ONE again.
    assertEquals(1, book.getNumSheets());
    run(258); // again
    assertEquals("=SUM(ONE!B2:B3)", book.getEntry(1, 0, 0));
    assertEquals("=ONE!B4+1", book.getEntry(1, 1, 0));
    // Saved in both formats so each file writer is checked for the restored references.
    File[] files = {new File(System.getProperty("user.home"), "sheetundo.vts"),
        new File(System.getProperty("user.home"), "sheetundo.xls")};
    saveAs(Constants.eFileFormulaOne7, files[0]);
    saveAs(Constants.eFileExcel97, files[1]);
    run(245);
    for (File file : files) {
      choose(command(231, 0), file);
      // The file name in the message tells which format lost the reference.
      assertEquals(file.getName(), "=SUM(ONE!B2:B3)", selectedBook().getEntry(1, 0, 0));
      assertEquals(file.getName(), "=ONE!B4+1", selectedBook().getEntry(1, 1, 0));
    }
  }

  /** 324 with the Lotus evaluation box ticked, 258 clears it, 259 ticks it again. */
  @Test
  public void undoOfSheetOptionsGivesBackLotusEvaluation() throws Exception {
    run(230);
    JBook book = selectedBook();
    confirm(324, d -> ((AbstractButton) field(((TabbedDialog) d).getPage(0), "lotusEvaluationBox")).setSelected(true));
    assertTrue(book.isLotusEvaluation());
    run(258);
    assertFalse(book.isLotusEvaluation());
    run(259);
    assertTrue(book.isLotusEvaluation());
  }

  /** 250 then 258, a whole-book undo: formulas on both sheets follow values typed after it. */
  @Test
  public void formulasFollowValuesAfterUndoOfAWholeBookEdit() throws Exception {
    run(230);
    JBook book = selectedBook();
    book.setNumSheets(2);
    book.setSheetName(0, "ONE");
    book.setNumber(0, 1, 1, 8);
    book.setNumber(0, 1, 2, 16.5);
    book.setFormula(0, 1, 3, "C2-B2");
    book.setFormula(1, 0, 1, "ONE!D2*2");
    book.setSheet(0);
    book.setSelection(0, 0, 3, 2);
    // 250 acts on the whole book, so 258 gives the book back whole.
    run(250);
    run(258);
    book.setNumber(0, 1, 1, 5);
    // D2 = C2 − B2 = 16.5 − 5 = 11.5, and TWO!B1 = D2 × 2 = 23, so formulas on both sheets
    // recalculated after the undo.
    assertEquals(11.5, book.getNumber(0, 1, 3), 0);
    assertEquals(23, book.getNumber(1, 0, 1), 0);
  }

  /** 288 on DATA!A2, 258, then 259: the print area (a name of the sheet) goes back, then forward. */
  @Test
  public void undoOfInsertRowsGivesBackThePrintArea() throws Exception {
    run(230);
    JBook book = selectedBook();
    book.setSheetName(0, "DATA");
    book.setSelection(0, 0, 9, 3);
    // 250 on A1:D10 sets the print area that is checked below.
    run(250);
    book.setSelection(1, 0, 1, 0);
    // Inserting a row at A2 grows the print area to row 11.
    run(288);
    run(258);
    assertEquals("DATA!$A$1:$D$10", book.getPrintArea());
    run(259);
    assertEquals("DATA!$A$1:$D$11", book.getPrintArea());
  }
}
