/*
 * Exercises the delimited and fixed-position text handlers of a File source: each test writes a
 * temporary file, binds it to a sheet range and reads it in on refresh. The helper makes the file,
 * the source, its handler and the range in one step and returns the source. A test then casts the
 * handler, sets delimiters, positions, column names and formats, and only then refreshes.
 * Field-name rows are controlled on the range, found again by its anchor cell. Where a test turns
 * them off, the first data line lands on the anchor row.
 */
package com.f1j.data.handler;

import static org.junit.Assert.assertEquals;

import com.f1j.data.DataRange;
import com.f1j.data.source.File;
import com.f1j.spreadsheet.BookModelImpl;
import com.zenvarix.util.Locale;
import com.zenvarix.util.TrialState;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.Test;

/** Delimited and fixed-width text files imported through a File source into a sheet range. */
public class TextImportTest {
  static {
    TrialState.trial = false;
    Locale.setDefaultLocaleInfoFactory();
  }

  /**
   * Each test method runs on a fresh instance, and so on its own book.
   */
  private final BookModelImpl book = new BookModelImpl();

  /**
   * Creates a source named text plus the handler type and a range named r plus the handler type,
   * anchored at row, col. Each test uses a handler type at most once, so the names stay distinct
   * within a book.
   */
  private File source(String text, int handlerType, int row, int col) throws Exception {
    Path path = Files.createTempFile("tdata", ".txt");
    path.toFile().deleteOnExit();
    // The bytes are written as ISO-8859-1 to match the 1252 code page set below. The
    // byte-order-mark test replaces the file itself.
    Files.write(path, text.getBytes(StandardCharsets.ISO_8859_1));
    File source = (File) book.getDataSourceCollection().factory("text" + handlerType, 2);
    source.setFilePath(path.toString());
    source.setDataHandler(handlerType);
    source.setCodePage((short) 1252);
    DataRange range = book.getDataRangeCollection(0).factory("r" + handlerType, row, col);
    book.getDataRangeCollection(0).setDataQuery(range, source.getDataQuery(true));
    return source;
  }

  @Test
  public void delimitedTextWithQualifierStartRowNamesAndTypes() throws Exception {
    // setStartRow(2) makes reading begin at the second line, so the file's own header is dropped
    // and the names set below head the columns. Row 1 therefore holds 007, and row 2 holds the
    // second data line.
    File source = source("code,qty,when,note\r\n007,2.5,3/4/2021,\"a, b\"\r\n010,abc,31/12/2020,c\r\n", 2, 0, 0);
    DelimitedText text = (DelimitedText) source.getDataHandler();
    text.setDelimiter(',');
    text.setTextQualifier('"');
    text.setStartRow(2);
    String[] names = {"Code", "Qty", "When", "Note"};
    // Column formats by index: code is kept as text so 007 keeps its zeros, qty is read as a
    // number, when is read day first, and note is left general.
    int[] types = {Text.kText, Text.kNumber, Text.kDateDMY, Text.kGeneral};
    for (int i = 0; i < names.length; i++) {
      text.setColumnName(i, names[i]);
      text.setColumnDataFormat(i, types[i]);
    }
    book.getDataSourceCollection().refresh(source);
    assertEquals("Code", book.getText(0, 0));
    assertEquals("Note", book.getText(0, 3));
    assertEquals("007", book.getText(1, 0));
    assertEquals(2.5, book.getNumber(1, 1), 0);
    // Read day first, 3/4/2021 is 3 April 2021, serial 44289. 31/12/2020 below is 44196, which is
    // 93 days earlier (31 + 28 + 31 + 3).
    assertEquals(44289.0, book.getNumber(1, 2), 0);
    // The quote qualifier keeps the comma inside a, b from splitting the field.
    assertEquals("a, b", book.getText(1, 3));
    // abc does not parse in the number column, so it is kept as text.
    assertEquals("abc", book.getText(2, 1));
    assertEquals(44196.0, book.getNumber(2, 2), 0);
    assertEquals("c", book.getText(2, 3));
    // Only two data lines follow the header, so row 3 stays empty.
    assertEquals("", book.getText(3, 0));
  }

  @Test
  public void consecutiveDelimitersCountAsOne() throws Exception {
    File source = source("a  b;c\nd;;e\n", 2, 0, 5);
    DelimitedText text = (DelimitedText) source.getDataHandler();
    text.setDelimiters(" ;");
    text.setTreatConsecutiveDelimitersAsOne(true);
    book.getDataRangeCollection(0).find(0, 5).setIncludeFieldNames(false);
    book.getDataSourceCollection().refresh();
    assertEquals("b", book.getText(0, 6));
    assertEquals("c", book.getText(0, 7));
    assertEquals("e", book.getText(1, 6));
    // There are two lines and no field-name row, so row 2 is empty.
    assertEquals("", book.getText(2, 5));
  }

  @Test
  public void fixedWidthTextSplitsAtPositionsAndSkipsColumns() throws Exception {
    File source = source("AAA12345xyz\nBBB00042q\n", 4, 2, 1);
    PositionalText text = (PositionalText) source.getDataHandler();
    text.setDataPositions(new int[] {8, 3});
    // The third field is skipped, so sheet column 3 stays empty.
    text.setColumnDataFormat(2, Text.kSkip);
    book.getDataRangeCollection(0).find(2, 1).setIncludeFieldNames(false);
    book.getDataSourceCollection().refresh();
    assertEquals("AAA", book.getText(2, 1));
    assertEquals(12345.0, book.getNumber(2, 2), 0);
    assertEquals("BBB", book.getText(3, 1));
    // 00042 in a column left general reads as the number 42.
    assertEquals(42.0, book.getNumber(3, 2), 0);
    assertEquals("", book.getText(2, 3));
    assertEquals("", book.getText(4, 1));
  }

  @Test
  public void dateColumnKeepsADayOrMonthOutOfRangeAsText() throws Exception {
    // February 30 and month 13 are not real dates, so each value is kept as the text read.
    File source = source("02/30/2024;2024-13-01\n", 2, 0, 0);
    DelimitedText text = (DelimitedText) source.getDataHandler();
    text.setDelimiter(';');
    text.setColumnDataFormat(0, Text.kDateMDY);
    text.setColumnDataFormat(1, Text.kDateYMD);
    book.getDataRangeCollection(0).find(0, 0).setIncludeFieldNames(false);
    book.getDataSourceCollection().refresh();
    assertEquals("02/30/2024", book.getText(0, 0)); // not 1 March
    assertEquals("2024-13-01", book.getText(0, 1)); // not January 2025
  }

  @Test
  public void nameAfterAnUnnamedColumnStandsOverItsColumn() throws Exception {
    File delimited = source("1;2024-01-05;x;9\n", 2, 0, 0);
    ((DelimitedText) delimited.getDataHandler()).setDelimiter(';');
    // Positions 2, 12 and 14 cut the line into 1 and a space, then 2024-01-05, then x and a space,
    // then 9. Both sources therefore give x as the third field.
    File fixed = source("1 2024-01-05x 9\n", 4, 5, 0);
    ((PositionalText) fixed.getDataHandler()).setDataPositions(new int[] {2, 12, 14});
    for (File source : new File[] {delimited, fixed}) {
      ((Text) source.getDataHandler()).setColumnName(0, "Code");
      ((Text) source.getDataHandler()).setColumnName(2, "Arrived");
    }
    book.getDataSourceCollection().refresh();
    for (int row : new int[] {0, 5}) {
      assertEquals("Code", book.getText(row, 0));
      // Column 1 has no name, so its header cell stays empty and Arrived stays over column 2
      // instead of sliding left.
      assertEquals("", book.getText(row, 1));
      assertEquals("Arrived", book.getText(row, 2));
      // The fixed-width field keeps its trailing space, hence the trim.
      assertEquals("x", book.getText(row + 1, 2).trim());
    }
  }

  @Test
  public void dateColumnsShowDatesAsATypedDateDoesAfterARefreshToo() throws Exception {
    File source = source("3/15/2024;15.3.2024\r\nsoon;1/2/2024\r\n", 2, 0, 0);
    DelimitedText text = (DelimitedText) source.getDataHandler();
    text.setDelimiter(';');
    text.setColumnDataFormat(0, Text.kDateMDY);
    text.setColumnDataFormat(1, Text.kDateDMY);
    book.getDataRangeCollection(0).find(0, 0).setIncludeFieldNames(false);
    // A date typed at row 5, below the two imported rows, gives the formatted text the imported
    // dates are compared with.
    book.setEntry(5, 0, "3/15/2024");
    book.getDataSourceCollection().refresh();
    // The file is rewritten and refreshed again, so the checks cover what the second refresh
    // wrote. The day-first value now uses dashes where the first file used dots.
    Files.write(new java.io.File(source.getFilePath()).toPath(), "12/31/2023;15-03-2024\r\n3/15/2024;tea\r\n".getBytes());
    book.getDataSourceCollection().refresh();
    String typed = book.getFormattedText(5, 0);
    // The typed entry is the same day as the imported 3/15/2024 and as the day-first 15-03-2024.
    // Matching text means imported dates get the same display a typed date gets.
    assertEquals(typed, book.getFormattedText(1, 0));
    assertEquals(typed, book.getFormattedText(0, 1));
    assertEquals(45291, book.getNumber(0, 0), 0); // 31 December 2023
    assertEquals(45366, book.getNumber(0, 1), 0); // 15 March 2024
    assertEquals("tea", book.getFormattedText(1, 1));
  }

  @Test
  public void namesAfterASkippedColumnStandOverTheirColumns() throws Exception {
    File delimited = source("a;b;c\n", 2, 0, 0);
    ((DelimitedText) delimited.getDataHandler()).setDelimiter(';');
    File fixed = source("a b c\n", 4, 5, 0);
    ((PositionalText) fixed.getDataHandler()).setDataPositions(new int[] {2, 4});
    for (File source : new File[] {delimited, fixed}) {
      ((Text) source.getDataHandler()).setColumnName(0, "First");
      ((Text) source.getDataHandler()).setColumnDataFormat(1, Text.kSkip);
      ((Text) source.getDataHandler()).setColumnName(2, "Third");
    }
    book.getDataSourceCollection().refresh();
    for (int row : new int[] {0, 5}) {
      // Skipping column 1 takes it out of the sheet, so c moves to column 1 under Third and column
      // 2 stays empty. Positions 2 and 4 cut a b c the same way.
      assertEquals("Third", book.getText(row, 1));
      assertEquals("c", book.getText(row + 1, 1).trim());
      assertEquals("", book.getText(row, 2));
    }
  }

  @Test
  public void utf8TextWithAByteOrderMarkReadsAsUnicodeUnderCodePageZero() throws Exception {
    // The empty file only serves to create the source and range. It is then replaced by UTF-8
    // bytes led by a byte order mark, and code page 0 replaces 1252.
    File source = source("", 2, 0, 0);
    Files.write(new java.io.File(source.getFilePath()).toPath(), "\uFEFFcaf\u00e9;na\u00efve\n".getBytes(StandardCharsets.UTF_8));
    source.setCodePage((short) 0);
    ((DelimitedText) source.getDataHandler()).setDelimiter(';');
    book.getDataRangeCollection(0).find(0, 0).setIncludeFieldNames(false);
    book.getDataSourceCollection().refresh();
    // The mark does not reach the first cell, and é and ï come through as single characters.
    assertEquals("caf\u00e9", book.getText(0, 0));
    assertEquals("na\u00efve", book.getText(0, 1));
  }
}
