/*
 * Drives a workbook model through cell entries, formats, find and replace, defined names, sheet
 * renumbering, validation, protection, conditional formats and merging, reading each result back
 * through the same model. Most tests use the per-test BookModelImpl; the protection test builds a
 * JBook instead. Formats follow one pattern throughout: read a CellFormat for a range, change it,
 * then write it back with setCellFormat. The last test checks that making a book in an existing
 * group waits while that group's lock is held.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.f1j.swing.JBook;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Locale;
import com.zenvarix.util.TrialState;
import org.junit.Test;

/** Cells of a workbook built as JBook builds it: entries, formats, search, names, rules. */
public class BookCellsTest {
  static {
    TrialState.trial = false;
    Locale.setDefaultLocaleInfoFactory();
  }

  private final BookModelImpl book = new BookModelImpl();

  @Test
  public void entriesReadBackFormatted() throws Exception {
    // 12.5 at A1 and 7.5 at A2 feed the formula at A4: (12.5 + 7.5) * 2 = 40.
    book.setEntry(0, 0, "12.5");
    book.setNumber(1, 0, 7.5);
    book.setText(2, 0, "abc");
    book.setFormula(3, 0, "SUM(A1:A2)*2");
    // An entry that starts with = becomes a formula: A4/8 = 40/8 = 5.
    book.setEntry(4, 0, "=A4/8");
    assertEquals("12.5", book.getFormattedText(0, 0));
    assertEquals("abc", book.getText(2, 0));
    assertEquals("40", book.getFormattedText(3, 0));
    assertEquals("SUM(A1:A2)*2", book.getFormula(3, 0));
    assertEquals(5.0, book.getNumber(4, 0), 0);
  }

  @Test
  public void cellFormatsApplyAndReadBack() throws Exception {
    book.setNumber(1, 1, 0.256);
    CellFormat f = book.getCellFormat(1, 1, 1, 1);
    f.setValueFormat("0.00%");
    f.setFontBold(true);
    f.setFontName("Serif");
    f.setHorizontalAlignment((short) 3);
    f.setTopBorder((short) 1);
    f.setPattern((short) 1);
    f.setPatternFG(0xff0000);
    f.setLocked(false);
    book.setCellFormat(f, 1, 1, 1, 1);
    // 0.256 under the format 0.00% shows as 25.60%.
    assertEquals("25.60%", book.getFormattedText(1, 1));
    CellFormat g = book.getCellFormat(1, 1, 1, 1);
    assertEquals("0.00%", g.getValueFormat());
    assertTrue(g.isFontBold());
    assertEquals("Serif", g.getFontName());
    assertEquals(3, g.getHorizontalAlignment());
    assertEquals(1, g.getTopBorder());
    assertEquals(1, g.getPattern());
    assertEquals(0xff0000, g.getPatternFG());
    assertFalse(g.isLocked());
    // A cell whose format was never set stays locked.
    assertTrue(book.getCellFormat(2, 1, 2, 1).isLocked());
  }

  @Test
  public void orientationOfTheRotate270ChoiceAppliesAndReadsBack() throws Exception {
    CellFormat f = book.getCellFormat(1, 1, 1, 1);
    f.setOrientation((short) 92); // the code the format dialog's rotate-270 radio saves
    book.setCellFormat(f, 1, 1, 1, 1);
    assertEquals(92, book.getCellFormat(1, 1, 1, 1).getOrientation());
  }

  @Test
  public void findAndReplace() throws Exception {
    book.setText(0, 0, "apple");
    book.setText(3, 2, "pineapple pie");
    book.setSelection(0, 0, 9, 9);
    FindReplaceInfo found = book.findFirst(0, 0, 9, 9, "pine", 0);
    assertNotNull(found);
    assertEquals(3, found.getRow());
    assertEquals(2, found.getCol());
    // Replace all changes every occurrence, even inside a longer word, so pineapple pie becomes
    // pinepear pie.
    book.replace("apple", "pear", FindReplaceInfo.kReplaceAll, new FindReplaceInfo((BookImpl) book.getBook(), 0, 0, 0, 0, 9, 9));
    assertEquals("pear", book.getText(0, 0));
    assertEquals("pinepear pie", book.getText(3, 2));
  }

  @Test
  public void findByColumnsLooksOnlyInTheSelectedRanges() throws Exception {
    book.setText(1, 1, "kiwi"); // B2, between the two ranges
    book.setText(2, 2, "kiwi"); // C3
    // Two ranges are selected, A1:A4 and C1:C4. The search looks only inside them and skips B2,
    // even though column B comes before C.
    book.setSelection(0, 0, 3, 0);
    book.addSelection(0, 2, 3, 2);
    FindReplaceInfo found = book.findFirst("kiwi", FindReplaceInfo.kByColumns);
    assertNotNull(found);
    assertEquals(2, found.getRow());
    assertEquals(2, found.getCol());
  }

  @Test
  public void definedNamesFeedFormulas() throws Exception {
    book.setNumber(0, 0, 3);
    book.setNumber(1, 0, 4);
    book.setSheetName(0, "S");
    book.setDefinedName("PARTS", "S!$A$1:$A$2");
    book.setFormula(0, 1, "SUM(PARTS)");
    // PARTS covers A1:A2 on sheet S, so the sum is 3 + 4.
    assertEquals("7", book.getFormattedText(0, 1));
    assertEquals("S!$A$1:$A$2", book.getDefinedName("PARTS"));
    assertEquals(1, book.getDefinedNameCount());
    book.setDefinedName("SPARE", "$C$1");
    book.deleteDefinedName("SPARE");
    // Adding and then deleting SPARE leaves the count where it was.
    assertEquals(1, book.getDefinedNameCount());
  }

  /** A sheet deleted or inserted before DATA: a formula naming DATA still names it, at its new index. */
  @Test
  public void formulasNamingASheetFollowItWhenSheetsBeforeItChange() throws Exception {
    book.setNumSheets(3);
    book.setSheetName(2, "DATA");
    book.setFormula(0, 0, 0, "DATA!A1+1");
    // Deleting sheet 1 moves DATA from index 2 to index 1.
    book.deleteSheets(1, 1);
    assertEquals("DATA!A1+1", book.getFormula(0, 0, 0));
    // Inserting at 0 moves the formula's own sheet to index 1, where it is read back.
    book.insertSheets(0, 1);
    assertEquals("DATA!A1+1", book.getFormula(1, 0, 0));
  }

  /** DATA deleted: a formula that read it holds the reference error (whose name is hidden text). */
  @Test
  public void formulaReadingADeletedSheetTurnsToTheReferenceError() throws Exception {
    book.setNumSheets(2);
    book.setSheetName(1, "DATA");
    book.setNumber(1, 0, 0, 5);
    book.setFormula(0, 0, 0, "DATA!A1*2");
    // The value is 5 * 2 while DATA still exists.
    assertEquals(10, book.getNumber(0, 0, 0), 0);
    book.deleteSheets(1, 1);
    // The test expects getType to give the error type negated for this formula cell.
    assertEquals(-Constants.eTypeError, book.getType(0, 0, 0));
    CellValue value = new CellValue();
    ((SheetImpl) book.getBook().getSheet(0)).getCellValue(0, 0, value);
    assertEquals(23, value.getErrorCode()); // the reference error's code
  }

  @Test
  public void validationRejectsWrongEntryWithItsMessage() throws Exception {
    CellFormat f = book.getCellFormat(0, 0, 0, 0);
    // The rule A1>0 is given relative to row 0, column 0, the cell it is set on.
    f.setValidationRule(book.getBook(), "A1>0", 0, 0);
    f.setValidationText("positive only");
    book.setCellFormat(f, 0, 0, 0, 0);
    final String[] message = new String[1];
    ((BookImpl) book.getBook()).addBookListener(new NullBookListener() {
      public short validationFailed(Sheet sheet, int row, int col, short result, BaseFormat text,
          BaseFormat msg) {
        message[0] = msg.toString();
        // Records the message so the test can check it after the refused entry.
        return 0;
      }
    });
    book.setEntry(0, 0, "5");
    try {
      book.setEntry(0, 0, "-2");
      fail("a wrong entry is refused");
    } catch (F1Exception e) {
      assertEquals(42, e.getError());
    }
    assertEquals("positive only", message[0]);
    // The refused -2 leaves the earlier 5 in place.
    assertEquals(5.0, book.getNumber(0, 0), 0);
  }

  @Test
  public void protectedSheetRefusesLockedCellsUntilItsPasswordIsGiven() throws Exception {
    JBook jbook = new JBook();
    jbook.setText(0, 1, "cut me");
    // B1:E1 are unlocked, while A1 keeps its default lock.
    CellFormat f = jbook.getCellFormat(0, 1, 0, 4);
    f.setLocked(false);
    jbook.setCellFormat(f, 0, 1, 0, 4);
    // Protection on sheet 0 takes a password, and the same password must be given to turn it off.
    jbook.setEnableProtection(0, true, "secret");
    assertTrue(jbook.isPasswordProtected(0));
    try {
      jbook.setEntry(0, 0, "5");
      fail("a locked cell is refused");
    } catch (F1Exception e) {
      assertEquals(29, e.getError());
    }
    // the unlocked cells of one row, not the column of locked cells under them, are checked
    jbook.setSelection(0, 1, 0, 4);
    // Cutting the unlocked B1:E1 succeeds while protection is on.
    jbook.editCut();
    assertEquals("", jbook.getText(0, 1));
    try {
      jbook.setEnableProtection(0, false, "wrong");
      fail("a wrong password is refused");
    } catch (F1Exception e) {
      assertEquals(64, e.getError());
    }
    // The right password lifts protection, after which locked A1 takes an entry.
    jbook.setEnableProtection(0, false, "secret");
    jbook.setEntry(0, 0, "5");
    assertEquals(5.0, jbook.getNumber(0, 0), 0);
  }

  /** A1:A4 selected and a conditional format for values over 10, not yet set. */
  private ConditionalFormat overTenInA1ToA4() throws Exception {
    book.setSelection(0, 0, 3, 0);
    ConditionalFormat cf = new ConditionalFormat(book.getBook().getSheet(0));
    cf.setType((short) 1);
    cf.setOperator((short) 5);
    cf.setFormula1("10", 0, 0);
    return cf;
  }

  @Test
  public void conditionalFormatsAndMergedCells() throws Exception {
    ConditionalFormat cf = overTenInA1ToA4();
    CellFormat red = cf.getCellFormat();
    red.setFontBold(true);
    cf.setCellFormat(red);
    // The array becomes the conditional formats of the current selection, A1:A4.
    book.setConditionalFormats(new ConditionalFormat[] {cf});
    ConditionalFormat[] back = book.getConditionalFormats();
    assertEquals(1, back.length);
    assertEquals("10", back[0].getFormula1(0, 0));
    assertTrue(back[0].getCellFormat().isFontBold());

    book.setText(5, 1, "kept");
    CellFormat m = book.getCellFormat(5, 1, 6, 3);
    m.setMergeCells(true);
    book.setCellFormat(m, 5, 1, 6, 3);
    // B6:D7 are merged, and the text in the top-left cell B6 survives.
    assertTrue(book.getCellFormat(5, 1, 6, 3).isMergeCells());
    assertEquals("kept", book.getText(5, 1));
  }

  @Test
  public void conditionalFormatsOfRangesWithAndWithoutThemDiffer() throws Exception {
    ConditionalFormat cf = overTenInA1ToA4();
    book.setConditionalFormats(new ConditionalFormat[] {cf});
    // C1 joins the selection without any conditional format.
    book.addSelection(0, 2, 0, 2); // C1 has none
    ConditionalFormat[] back = book.getConditionalFormats();
    assertEquals(1, back.length);
    // The one entry read back has type 0, not the type 1 set on A1:A4, because the selected cells
    // don't share that format.
    assertEquals(0, back[0].getType());
  }

  /** A book made in another's group is set up under the group's lock, under which the group's recalc thread sweeps its books: both sweeping at once threw from a book's shared cursor. */
  @Test
  public void aBookMadeInAGroupWaitsForTheGroupsLock() throws Exception {
    final Group group = book.getBook().getGroup();
    group.getLock(); // as the group's recalc thread holds it
    Thread maker = new Thread(() -> new BookImpl(group));
    try {
      maker.start();
      // Waits at most a second. A maker that is still running means its constructor is blocked on
      // the lock.
      maker.join(1000);
      assertTrue("set up while the group was locked", maker.isAlive());
    } finally {
      // Released in finally so the maker can finish even when the assertion fails.
      group.releaseLock();
    }
    // Once the lock is released, the book must be made within ten seconds.
    maker.join(10000);
    assertFalse(maker.isAlive());
  }
}
