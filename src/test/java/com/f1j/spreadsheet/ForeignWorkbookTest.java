/*
 * Builds a binary workbook with Apache POI's HSSF writer in a temporary folder, then checks that
 * BookModelImpl opens it with its sheet names, cross-sheet formulas, fonts, merges, column width
 * and custom number formats intact. foreignFile writes the file, open reads it, and reopen
 * round-trips a model through a blob of a given save type. assertCrossSheetFormulas is shared by
 * the opening and saving tests and leaves the model on sheet 1. Saves of type 4 are read by POI's
 * OldExcelExtractor, which must report BIFF version 5, and saves of types 11 and 14 are parsed by
 * HSSFWorkbook to compare formulas.
 */
package com.f1j.spreadsheet;

import static org.junit.Assert.*;

import com.zenvarix.util.TrialState;
import java.io.File;
import java.io.FileOutputStream;
import org.apache.poi.hssf.extractor.OldExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Binary workbooks written by another program (a served writer), and the program's saves read by it. */
public class ForeignWorkbookTest {
  static { TrialState.trial = false; }

  /**
   * As a class rule, one folder serves every test, and the files made by newFile are removed after
   * the last test.
   */
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  /**
   * Index i of this array formats row 5 + i, so A6:A8, and the custom-format test pairs each entry
   * with its expected display text.
   */
  static final String[] FORMATS = {"yyyy-mm-dd", "mmm d, yyyy", "#,##0.0 \"kg\""};

  /**
   * Sheets SALES, Mixed Case and One: text, numbers, bold and italic, a merged range A4:C4, a wide
   * column, custom formats in A6:A8 and formulas that refer to the other sheets.
   */
  public static File foreignFile() throws Exception {
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFSheet sales = wb.createSheet("SALES");
    HSSFSheet mixed = wb.createSheet("Mixed Case");
    HSSFSheet one = wb.createSheet("One");
    Font bold = wb.createFont();
    bold.setBold(true);
    Row head = sales.createRow(0);
    head.createCell(0).setCellValue("Item");
    head.getCell(0).setCellStyle(wb.createCellStyle());
    // Each cell gets its own new style, so the bold font lands only on A1.
    head.getCell(0).getCellStyle().setFont(bold);
    Row apples = sales.createRow(1);
    apples.createCell(0).setCellValue("Apples");
    apples.createCell(1).setCellValue(12.5);
    sales.createRow(3).createCell(0).setCellValue("Merged title");
    // CellRangeAddress takes first row, last row, first column and last column, so (3, 3, 0, 2) is
    // A4:C4.
    sales.addMergedRegion(new CellRangeAddress(3, 3, 0, 2));
    // Widths count 1/256 of a character, so this is 20 characters, and the test compares the raw
    // value 5120.
    sales.setColumnWidth(0, 20 * 256);
    DataFormat df = wb.createDataFormat();
    for (int i = 0; i < FORMATS.length; i++) {
      org.apache.poi.ss.usermodel.Cell c = sales.createRow(5 + i).createCell(0);
      // The values are 45000.25, 45001.25 and 45002.25, so the third renders as 45,002.3 kg under
      // its one-decimal format.
      c.setCellValue(45000.25 + i);
      c.setCellStyle(wb.createCellStyle());
      c.getCellStyle().setDataFormat(df.getFormat(FORMATS[i]));
    }
    // Mixed Case A1:A3 hold 1, 2 and 3, so AVERAGE on One gives 2, and Mixed Case A5 gives One!A1
    // + 1 = 11.
    for (int i = 0; i < 3; i++)
      mixed.createRow(i).createCell(0).setCellValue(i + 1);
    mixed.createRow(4).createCell(0).setCellFormula("One!A1+1");
    one.createRow(0).createCell(0).setCellValue(10);
    one.createRow(1).createCell(0).setCellFormula("SALES!B2");
    one.createRow(2).createCell(0).setCellFormula("AVERAGE('Mixed Case'!A1:A3)");
    // evaluateAll stores each formula's result in the file next to its text.
    wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
    File file = dir.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      wb.write(out);
    }
    return file;
  }

  /**
   * The returned model is built over the book that b read, not b itself.
   */
  private static BookModelImpl open(File file) throws Exception {
    BookModelImpl b = new BookModelImpl();
    b.read(file.getPath());
    return new BookModelImpl(b.getBook());
  }

  private static BookModelImpl reopen(BookModelImpl b, short type) throws Exception {
    BookModelImpl r = new BookModelImpl();
    // reopen serialises the model with the given save type and parses the blob back with default
    // read parameters.
    r.readFromBlob(b.writeToBlob(new WriteParams(type)), new ReadParams());
    return new BookModelImpl(r.getBook());
  }

  private static void assertCrossSheetFormulas(BookModelImpl b) throws Exception {
    // Sheets, rows and columns count from 0, so sheet 2 is One and cell (1, 0) is A2.
    b.setSheet(2);
    assertEquals("SALES!B2", b.getFormula(1, 0));
    assertEquals(12.5, b.getNumber(1, 0), 0);
    assertEquals("AVERAGE('Mixed Case'!A1:A3)", b.getFormula(2, 0));
    assertEquals(2, b.getNumber(2, 0), 0);
    b.setSheet(1);
    assertEquals(11, b.getNumber(4, 0), 0);
  }

  @Test
  public void fileWithOtherSheetReferencesOpens() throws Exception {
    BookModelImpl b = open(foreignFile());
    assertEquals("SALES", b.getSheetName(0));
    assertEquals("Mixed Case", b.getSheetName(1));
    assertCrossSheetFormulas(b);
    b.setSheet(0);
    assertEquals("Apples", b.getText(1, 0));
    assertTrue(b.getCellFormat(0, 0, 0, 0).isFontBold());
    assertEquals(20 * 256, b.getColWidth(0));
  }

  @Test
  public void mergedRangeLeavesCellsOfTheSameFormatUnmergedAndEditable() throws Exception {
    BookModelImpl b = open(foreignFile());
    // A4 lies inside the merged range, while A3 and B10 lie outside it.
    assertTrue(b.getCellFormat(3, 0, 3, 0).isMergeCells());
    assertFalse(b.getCellFormat(2, 0, 2, 0).isMergeCells());
    assertFalse(b.getCellFormat(9, 1, 9, 1).isMergeCells());
    b.setNumber(2, 0, 5);
    b.setNumber(3, 0, 6);
    b.setNumber(9, 1, 7);
    // Writing to A3, A4 and B10 shows that all three cells stay editable, and the sum must equal
    // 18.
    assertEquals(5 + 6 + 7, b.getNumber(2, 0) + b.getNumber(3, 0) + b.getNumber(9, 1), 0);
  }

  @Test
  public void customFormatsWithLiteralCharactersKeepTheirText() throws Exception {
    BookModelImpl b = open(foreignFile());
    String[] shown = {"2023-03-15", "Mar 16, 2023", "45,002.3 kg"};
    for (int i = 0; i < FORMATS.length; i++) {
      assertEquals(FORMATS[i], b.getCellFormat(5 + i, 0, 5 + i, 0).getValueFormat());
      assertEquals(shown[i], b.getFormattedText(5 + i, 0));
    }
  }

  @Test
  public void excel5SaveHoldsSingleByteTextThatAnotherReaderReads() throws Exception {
    BookModelImpl b = new BookModelImpl();
    b.setText(0, 0, "Caf\u00e9 total");
    b.setNumber(1, 0, 41);
    File file = dir.newFile();
    b.write(file.getPath(), new WriteParams((short) 4));
    // ISO-8859-1 maps every byte to exactly one char, so the text is found only if it was stored
    // one byte per character.
    String bytes = new String(java.nio.file.Files.readAllBytes(file.toPath()), "ISO-8859-1");
    assertTrue(bytes.contains("Caf\u00e9 total")); // one byte a character, code page 1252
    try (OldExcelExtractor x = new OldExcelExtractor(file)) {
      assertEquals(5, x.getBiffVersion());
      String text = x.getText();
      assertTrue(text, text.contains("Caf\u00e9 total") && text.contains("41"));
    }
  }

  @Test
  public void otherSheetReferencesSurviveSaves() throws Exception {
    BookModelImpl b = open(foreignFile());
    b.setSheet(1);
    // Row 0, column 3 on Mixed Case is D1, a new formula that must survive the type 4 round trip.
    b.setFormula(0, 3, "SALES!B2+1");
    BookModelImpl r = reopen(b, (short) 4);
    assertCrossSheetFormulas(r);
    assertEquals("SALES!B2+1", r.getFormula(0, 3));
    // Each of these two types is written to disk and parsed by HSSFWorkbook to check the formula
    // text and the cached result.
    for (short type : new short[] {11, 14}) {
      File file = dir.newFile();
      b.write(file.getPath(), new WriteParams(type));
      HSSFWorkbook wb = new HSSFWorkbook(new java.io.FileInputStream(file));
      assertEquals("AVERAGE('Mixed Case'!A1:A3)", wb.getSheet("One").getRow(2).getCell(0).getCellFormula());
      assertEquals(2, wb.getSheet("One").getRow(2).getCell(0).getNumericCellValue(), 0);
      assertEquals("One!A1+1", wb.getSheet("Mixed Case").getRow(4).getCell(0).getCellFormula());
      wb.close();
    }
  }

  @Test
  public void fontsOfTheFileSurviveASave() throws Exception {
    BookModelImpl r = reopen(open(foreignFile()), (short) 11);
    assertTrue(r.getCellFormat(0, 0, 0, 0).isFontBold());
    assertTrue(r.getCellFormat(3, 0, 3, 0).isMergeCells());
  }
}
