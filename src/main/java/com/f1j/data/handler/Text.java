/*
 * Keeps per-column import settings, a data format from kGeneral to kSkip plus an optional name,
 * keyed by column index, and uses them to write each text field into a DataRangeSink. The settings
 * are ColumnInfo entries in columnList; lookups scan it from the end, and the array getters spread
 * it into arrays sized by the highest index set. writeCell is where a field's text meets its
 * column's format: it drops the field, writes it as is, converts a complete number, or reorders a
 * date to the locale's date order. Start row, line limit and the bleed buffer are only stored and
 * returned here.
 */
package com.f1j.data.handler;

import com.f1j.data.adapter.DataRangeFanout;
import com.f1j.data.adapter.DataRangeSink;
import com.zenvarix.util.BasicLocaleInfo;
import com.zenvarix.util.CharSymbol;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Group;
import com.zenvarix.util.Obj;
import com.zenvarix.util.ObjArray;
import com.zenvarix.util.FormatParser;

public abstract class Text extends Handler {

  public static final int kGeneral    = 0;
  public static final int kText       = 1;
  public static final int kNumber     = 2;
  public static final int kDateMDY    = 3;
  public static final int kDateDMY    = 4;
  public static final int kDateYMD    = 5;
  public static final int kDateMYD    = 6;
  public static final int kDateDYM    = 7;
  public static final int kDateYDM    = 8;
  public static final int kSkip       = 9;

  protected int lineLimit = -1;
  protected int startRow;

  /**
   * Entries are kept in the order first set; both setters add an entry only when none exists for
   * the index, so through them each index appears once and one entry carries both format and name.
   */
  protected ObjArray columnList = new ObjArray();

  protected StringBuffer    bleedText;
  /**
   * Created on the first kNumber cell and reused by every later one.
   */
  protected CharSymbol   decSym;

  // Data format and name set for one column.
  private class ColumnInfo extends Obj {
    int columnIndex;
    int dataFormat;
    String name;

    ColumnInfo(int columnIndex, int dataFormat, String name) {
      this.columnIndex = columnIndex;
      this.dataFormat = dataFormat;
      this.name = name;
    }
  }

  /**
   * Rejects a name already used, ignoring case, by a different column index; null or empty names
   * never clash, and re-setting a column's own name passes. With column 0 named "Qty", naming
   * column 2 "qty" throws while naming column 0 "QTY" does not.
   */
  private void checkColumnName(int columnIndex, String columnName) throws F1Exception {

    for (int i = columnList.count - 1; i >= 0; i--) {
      ColumnInfo p = (ColumnInfo) columnList.items[i];

      if (p != null && columnName != null && columnName.length() > 0) {
        if (columnName.equalsIgnoreCase(p.name) && columnIndex != p.columnIndex) {
          throw new F1Exception((short) 57);
        }
      }
    }
  }

  private int findColumnIndex(int columnIndex) {

    for (int i = columnList.count - 1; i >= 0; i--) {
      ColumnInfo p = (ColumnInfo) columnList.items[i];

      if (p != null && p.columnIndex == columnIndex)
        return i;
    }
    return -1;
  }

  /**
   * Gives -1 when no settings are stored.
   */
  private int maxColumnNumber() {
    int maxNumber = -1;
    for (int i = columnList.count - 1; i >= 0; i--) {
      ColumnInfo p = (ColumnInfo) columnList.items[i];
      if (p != null) {
        maxNumber = Math.max(maxNumber, p.columnIndex);
      }
    }
    return maxNumber;
  }

  public StringBuffer getBleedText() { return bleedText; }

  public int getColumnDataFormat(int columnIndex) {
    ColumnInfo p = findColumn(columnIndex);

    if (p == null) {
      return kGeneral;
    }
    else
      return p.dataFormat;
  }

  public int[] getColumnDataFormats() {

    if (columnList.count == 0)
      return null;

    // Indexes with no entry keep kGeneral: with formats set for columns 0 and 3, the result has
    // length 4 and entries 1 and 2 are kGeneral.
    int[] dataFormatArray = new int[maxColumnNumber() + 1];
    for (int i=0; i<dataFormatArray.length; i++)
      dataFormatArray[i] = kGeneral;

    for (int i=0; i<columnList.count; i++) {
      ColumnInfo p = (ColumnInfo) columnList.items[i];
      dataFormatArray[p.columnIndex] = p.dataFormat;
    }
    return dataFormatArray;
  }

  private ColumnInfo findColumn(int columnIndex) {

    int index = findColumnIndex(columnIndex);
    if (index == -1)
      return null;
    else
      return (ColumnInfo) columnList.items[index];
  }

  public String getColumnName(int columnIndex) {

    int index = findColumnIndex(columnIndex);
    if (index == -1)
      return "";
    else {
      ColumnInfo p = (ColumnInfo) columnList.items[index];

      return p.name;
    }
  }

  public String[] getColumnNames() {

    if (columnList.count == 0)
      return null;

    // Gaps up to the highest index hold the empty string rather than null.
    String[] columnNames = new String[maxColumnNumber() + 1];
    for (int i = 0; i < columnNames.length; i++)
      columnNames[i] = "";

    for (int i = 0; i < columnList.count; i++) {
      ColumnInfo p = (ColumnInfo) columnList.items[i];

      columnNames[p.columnIndex] = p.name;
    }
    return columnNames;
  }

  public int getLineLimit() {
    return lineLimit;
  }

  public int getStartRow() {
    return startRow;
  }

  /**
   * Turning the mode on always starts a new, empty buffer, dropping any text collected before.
   */
  public void setBleedMode(boolean f) {
    if (f)
      bleedText = new StringBuffer();
    else
      bleedText = null;
  }

  protected void writeCell(String text, int columnIndex, DataRangeSink writer) throws F1Exception {
    ColumnInfo p = findColumn(columnIndex);
    // A kSkip column gets no startCell/endCell pair at all, so nothing is written for the field.
    if (p != null && p.dataFormat == kSkip) {
      return;
    }

    writer.startCell();
    if (p == null || p.dataFormat == kGeneral) {
      writer.setCell(text);  // write text as is
    } else if (p.dataFormat == kText) {
      writer.setCellAsText(text); // write text as is
    } else if (p.dataFormat == kNumber) {
      // text that does not parse completely as a number is written as is
      Group group = (((DataRangeFanout) writer).getGroup());
      FormatParser strParser = group.getStringParser(text);
      // The lock is released in finally even if building the symbol throws.
      group.getLock();
      try {
        if (decSym==null)
          decSym = new CharSymbol(group, 536870913, '.');
      }
      finally {
        group.releaseLock();
      }

      // Only a parse that consumes the whole text counts: "12.5" becomes a number, while "12.5kg"
      // stops before "kg" and is written as text.
      if ( strParser.readNumber((short) 48, decSym.weight) && strParser.pos >= strParser.length ) {
        writer.setCell(strParser.value);
      } else
        writer.setCell(text);

      group.release(strParser);
      strParser = null;
    } else {
      // kDateMDY to kDateYDM: three numbers in the column's order make a date, written as an
      // entry in the sheet's own date order, so that it takes a date format as a typed date does;
      // other text is written as is.
      String date = parseDate(text, p.dataFormat, writer.getGroup().getExtendedLocaleInfo());
      writer.setCell(date != null ? date : text);
    }
    writer.endCell();
    return;
  }

  /**
   * Returns text holding month, day and year in the order the format names as an entry in the
   * locale's date order, or null when it holds no such date.
   */
  private static String parseDate(String text, int dataFormat, BasicLocaleInfo info) {
    // Parts may be split by any run of slash, hyphen, dot or space, since StringTokenizer treats
    // consecutive delimiters as one; anything but exactly three integer tokens gives null.
    java.util.StringTokenizer st = new java.util.StringTokenizer(text.trim(), "/-. ");
    if (st.countTokens() != 3)
      return null;
    int[] v = new int[3];
    try {
      for (int i = 0; i < 3; i++)
        v[i] = Integer.parseInt(st.nextToken());
    } catch (NumberFormatException e) {
      return null;
    }
    // ORDERS is indexed from kDateMDY, so kDateMDY to kDateYDM map to its six entries in turn.
    String order = ORDERS[dataFormat - kDateMDY];
    int m = v[order.indexOf('M')], d = v[order.indexOf('D')], y = v[order.indexOf('Y')];
    // Years below 100 are widened: 5 becomes 2005, 29 becomes 2029, 30 becomes 1930, and a year of
    // three or more digits stays as typed.
    if (y < 100)
      y += y < 30 ? 2000 : 1900;
    if (m < 1 || m > 12 || d < 1 || d > DateTime.getDaysInMonth(m, y))
      return null; // dateToNumber would roll a month or day out of range into another date
    DateTime dt = new DateTime();
    dt.setDate(m, d, y);
    if (!dt.dateToNumber())
      return null;
    String entry = ORDERS[info.m_eDateOrder]; // its orders 0 to 2 are the first three ORDERS
    int[] mdy = { m, d, y };
    char sep = info.m_ctDateSeparator.ch;
    // For example, "12/31/99" under kDateMDY gives m 12, d 31, y 1999; with m_eDateOrder 1 (DMY)
    // and separator '.', the entry is "31.12.1999".
    return mdy["MDY".indexOf(entry.charAt(0))] + "" + sep + mdy["MDY".indexOf(entry.charAt(1))] + sep
        + mdy["MDY".indexOf(entry.charAt(2))];
  }

  private static final String[] ORDERS = { "MDY", "DMY", "YMD", "MYD", "DYM", "YDM" };

  public void setColumnDataFormat(int columnIndex, int dataFormat) throws F1Exception {

    if (dataFormat < kGeneral || dataFormat > kSkip)
      throw new F1Exception((short) 2);

    ColumnInfo p = findColumn(columnIndex);

    if (p == null) {
      columnList.add(new ColumnInfo(columnIndex, dataFormat, ""));
    } else
      p.dataFormat = dataFormat;
  }

  public void setColumnName(int columnIndex, String columnName) throws F1Exception {

    // The duplicate check runs first, so a clashing name leaves the list unchanged.
    checkColumnName(columnIndex, columnName);

    ColumnInfo p = findColumn(columnIndex);
    if (p == null) {
      columnList.add(new ColumnInfo(columnIndex, kGeneral, columnName));
    } else
      p.name = columnName;
  }

  public void setLineLimit(int lim) {
    lineLimit = lim;
  }

  public void setStartRow(int row) {
    startRow = row;
  }
}
