package com.f1j.spreadsheet;

import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.WeightTable;

/**
 * Writes cell references in A1 notation: column letters (0 is A, 25 Z, 26 AA), rows from 1, and
 * a $ before each absolute part.
 */
public class RefFormatter {
  /** Appends the letters of column col. */
  public static void append(int col, BaseFormat buf) {
    // The letters come out last first, so they are gathered here and copied in reverse.
    char[] letters = new char[8];
    int n = 0;
    // Columns count from 0 but the letters from 1, so one is added here and taken off in each
    // step: 27 gives B, then A, so AB.
    col++;
    while (col > 0) {
      col--;
      letters[n++] = (char) ('A' + col % 26);
      col /= 26;
    }
    // Room is made first, because the letters go straight into chars and length.
    buf.ensureCapacity(n);
    while (n > 0)
      buf.chars[buf.length++] = letters[--n];
  }

  private static void appendCell(int row, int col, boolean absRow, boolean absCol, BaseFormat buf) {
    if (absCol)
      buf.append("$");
    append(col, buf);
    if (absRow)
      buf.append("$");
    // Rows count from 0 and are written from 1.
    buf.appendInt(row + 1);
  }

  /**
   * Appends the area row1..row2, col1..col2: A1:B2, A:B for whole columns, 1:2 for whole rows.
   * Unless keepArea is set, an area of one cell is written as that cell.
   */
  public static void appendArea(int row1, int col1, int row2, int col2, boolean absRow1,
      boolean absCol1, boolean absRow2, boolean absCol2, boolean keepArea, BaseFormat buf) {
    // The whole sheet passes both tests and is written by columns.
    if (row1 == 0 && row2 == Bounds.MAX_ROW) {
      if (absCol1)
        buf.append("$");
      append(col1, buf);
      buf.append(":");
      if (absCol2)
        buf.append("$");
      append(col2, buf);
      return;
    }
    if (col1 == 0 && col2 == Bounds.MAX_COL) {
      if (absRow1)
        buf.append("$");
      buf.appendInt(row1 + 1);
      buf.append(":");
      if (absRow2)
        buf.append("$");
      buf.appendInt(row2 + 1);
      return;
    }
    appendCell(row1, col1, absRow1, absCol1, buf);
    // With keepArea, one cell is still written as an area, such as A1:A1.
    if (keepArea || row1 != row2 || col1 != col2) {
      buf.append(":");
      appendCell(row2, col2, absRow2, absCol2, buf);
    }
  }

  /**
   * The same, after the name of sheet and a ! when sheet is given; a name that the weight table
   * says needs quotes is quoted, as formulas write it.
   */
  public static void appendArea(Sheet sheet, int row1, int col1, int row2, int col2,
      boolean absRow1, boolean absCol1, boolean absRow2, boolean absCol2, boolean keepArea,
      BaseFormat buf) {
    if (sheet != null) {
      WeightTable table = sheet.getBook().getGroup().getWeightTable();
      // The test is made once, so the opening and closing quotes always match.
      boolean quote = table.needsQuotes(sheet.getName());
      if (quote)
        buf.append("'");
      buf.appendQuoted(table, sheet.getName(), quote);
      buf.append(quote ? "'!" : "!");
    }
    appendArea(row1, col1, row2, col2, absRow1, absCol1, absRow2, absCol2, keepArea, buf);
  }
}
