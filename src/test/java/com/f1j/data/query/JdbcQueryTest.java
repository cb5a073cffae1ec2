/*
 * Runs queries against an in-memory H2 table through a JDBC source, binds each query to a sheet
 * range, and checks the cells after refreshes. Each test gets a fresh table from the setup method
 * and its own book. The helpers create the source and query, then bind the query to a range named
 * Fruit; nothing reaches the sheet until a refresh. Between refreshes the tests change the table
 * with plain SQL over their own connection, or change the cells that feed query parameters. They
 * then check how the range grows, shrinks, moves or keeps its old content.
 */
package com.f1j.data.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.f1j.data.DataRange;
import com.f1j.data.DataSourceCollection;
import com.f1j.data.source.JDBC;
import com.f1j.spreadsheet.BookModelImpl;
import com.f1j.spreadsheet.CellFormat;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Locale;
import com.zenvarix.util.TrialState;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.sql.Types;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** JDBC sources and queries bound to data ranges of a workbook, on an in-memory H2 database. */
public class JdbcQueryTest {
  static {
    TrialState.trial = false;
    Locale.setDefaultLocaleInfoFactory();
  }

  private static final String URL = "jdbc:h2:mem:tdata";
  private final BookModelImpl book = new BookModelImpl();
  /**
   * The connection is held from setup to teardown. H2 drops an in-memory database once its last
   * connection closes, which lets each test create FRUIT again.
   */
  private Connection db;

  @Before
  public void createTable() throws Exception {
    db = DriverManager.getConnection(URL);
    sql("CREATE TABLE FRUIT(ID INT, NAME VARCHAR(20), PRICE DECIMAL(6,2), PICKED DATE)");
    // There are three rows. Pear's PICKED is NULL, and the first test expects that to show as an
    // empty cell.
    sql("INSERT INTO FRUIT VALUES (1,'apple',1.50,DATE '2020-03-01'),(2,'pear',2.25,NULL),(3,'plum',0.75,DATE '2020-03-03')");
  }

  @After
  public void dropDatabase() throws Exception {
    db.close();
  }

  private void sql(String text) throws Exception {
    Statement s = db.createStatement();
    s.execute(text);
    s.close();
  }

  private JdbcQuery query(String text, boolean storedProcedure) throws Exception {
    JDBC source = (JDBC) book.getDataSourceCollection().factory("shop", 0);
    source.setDatabase(URL);
    // The query lives in the source's own query collection. Binding it to a range is a separate
    // step in range().
    JdbcQuery q = (JdbcQuery) source.getDataQueryCollection().factory("q");
    q.setQuery(text, storedProcedure);
    q.setDataHandlerType(0);
    return q;
  }

  private DataRange range(DataQuery q, int row, int col) throws Exception {
    DataRange r = book.getDataRangeCollection(0).factory("Fruit", row, col);
    book.getDataRangeCollection(0).setDataQuery(r, q);
    return r;
  }

  /** As the Designer's command 342 refreshes the range at the active cell. */
  private void refreshRangeAt(int row, int col) throws Exception {
    // find returns the range covering the given cell, so any cell inside the range works, not only
    // its anchor.
    DataRange r = book.getDataRangeCollection(0).find(row, col);
    // Only this range's query is refreshed, through the source that owns the range.
    book.getDataSourceCollection().find(r).getDataQueryCollection().refresh(r.getQuery());
  }

  @Test
  public void queryFillsRangeWithFieldNamesAndShrinksOnRefresh() throws Exception {
    // Anchored at (1,1): field names go on row 1 and the three rows on rows 2 to 4, leaving row 5
    // empty above the text at row 6.
    range(query("SELECT ID, NAME, PRICE, PICKED FROM FRUIT ORDER BY ID", false), 1, 1);
    book.setText(6, 1, "below");
    book.getDataSourceCollection().refresh();
    assertEquals("ID", book.getText(1, 1));
    assertEquals("PICKED", book.getText(1, 4));
    assertEquals(3.0, book.getNumber(4, 1), 0);
    assertEquals("pear", book.getText(3, 2));
    assertEquals(0.75, book.getNumber(4, 3), 0);
    // 2020-03-01 is spreadsheet serial 43891. Pear's NULL date leaves the cell below it empty.
    assertEquals(43891.0, book.getNumber(2, 4), 0);
    assertEquals("", book.getText(3, 4));
    assertEquals("below", book.getText(6, 1));

    sql("DELETE FROM FRUIT WHERE ID > 1");
    // The refresh goes through cell (4,2), the plum row before the delete. The range shrinks to
    // rows 1 and 2, its freed rows are cleared, and row 6 stays where it was.
    refreshRangeAt(4, 2);
    assertEquals("apple", book.getText(2, 2));
    assertEquals("", book.getText(3, 2));
    assertEquals("", book.getText(4, 1));
    assertEquals("below", book.getText(6, 1));
    assertNotNull(book.getDataRangeCollection(0).find(2, 4));
    assertEquals(null, book.getDataRangeCollection(0).find(3, 1));
  }

  @Test
  public void insertModeMovesCellsBelowAndFirstRowFormatsRepeat() throws Exception {
    DataRange r = range(query("SELECT ID, NAME, PRICE FROM FRUIT ORDER BY ID", false), 1, 1);
    // Cells below now move as the range grows or shrinks, and each new row copies the formats of
    // the first data row.
    r.setInsertMode(DataRange.eInsertDeleteCells);
    r.setCellFormattingMode(DataRange.eCellFormatting_ReplicateFirstRow);
    book.setText(6, 1, "below");
    book.getDataSourceCollection().refresh();
    assertEquals("plum", book.getText(4, 2));
    // The range grew from its single anchor row to rows 1 to 4, so below moved three rows, from 6
    // to 9.
    assertEquals("below", book.getText(9, 1));
    CellFormat f = book.getCellFormat(2, 3, 2, 3);
    f.setValueFormat("0.000");
    // 0.000 is put on the first data row's PRICE cell. Kiwi's price at row 6 must show it through
    // replication.
    book.setCellFormat(f, 2, 3, 2, 3);
    sql("INSERT INTO FRUIT VALUES (4,'fig',3,NULL),(5,'kiwi',4,NULL)");
    book.getDataSourceCollection().refresh();
    assertEquals("4.000", book.getFormattedText(6, 3));
    // Five data rows make six rows in all, two more than before, so below moves from 9 to 11.
    assertEquals("below", book.getText(11, 1));
    sql("DELETE FROM FRUIT WHERE ID > 1");
    book.getDataSourceCollection().refresh();
    assertEquals("", book.getText(3, 2));
    // One data row leaves two rows, four fewer than before, so below moves back from 11 to 7.
    assertEquals("below", book.getText(7, 1));
  }

  @Test
  public void parametersFollowTheirCellsAndFormulas() throws Exception {
    JdbcQuery q = query("SELECT NAME FROM FRUIT WHERE ID >= ? AND NAME LIKE ? ORDER BY ID", false);
    q.getParameterCollection().addInputParameter(0, Types.INTEGER, "A1");
    // Parameter 1 is a formula joining p and %, which gives the LIKE pattern p%. The last argument
    // names the parameter.
    q.getParameterCollection().addInputParameter(1, Types.VARCHAR, "\"p\"&\"%\"", "pattern");
    DataRange r = range(q, 0, 3);
    r.setIncludeFieldNames(false);
    book.setNumber(0, 0, 1);
    book.getDataSourceCollection().refresh();
    assertEquals("pear", book.getText(0, 3));
    // With A1 = 1 and pattern p%, pear (ID 2) and plum (ID 3) match. Apple fails the pattern.
    assertEquals("plum", book.getText(1, 3));
    book.setNumber(0, 0, 3);
    book.getDataSourceCollection().refresh();
    assertEquals("plum", book.getText(0, 3));
    // With A1 = 3 only plum is left, and the second row is cleared.
    assertEquals("", book.getText(1, 3));
  }

  @Test
  public void xmlResultFillsRangeAndUnsupportedColumnsFailAfterTheRest() throws Exception {
    // Each row yields one string in the same data/row/cell XML shape as the XML file tests, and
    // the range reads that string as its data.
    JdbcQuery q = query("SELECT '<data><row><cell>' || NAME || '</cell></row></data>' FROM FRUIT WHERE ID = ?", false);
    q.getParameterCollection().addInputParameter(0, Types.INTEGER, "A1");
    q.setDataHandlerType(3);
    range(q, 0, 3);
    book.setNumber(0, 0, 2);
    book.getDataSourceCollection().refresh();
    assertEquals("pear", book.getText(0, 3));
    book.setNumber(0, 0, 9);
    book.getDataSourceCollection().refresh();
    // ID 9 matches no row, and the cell keeps pear from the last refresh.
    assertEquals("pear", book.getText(0, 3));

    q.setDataHandlerType(0);
    q.getParameterCollection().removeParameter(0);
    // With no parameter left and handler type 0, BIG is a boolean column. The test expects the
    // refresh to throw error 48, but only after NAME has been written.
    q.setQuery("SELECT NAME, ID > 1 AS BIG FROM FRUIT WHERE ID = 3", false);
    try {
      book.getDataSourceCollection().refresh();
      fail();
    } catch (F1Exception e) {
      assertEquals(48, e.getError());
    }
    // NAME's value lands at row 1, under its field name at row 0, despite the failure.
    assertEquals("plum", book.getText(1, 3));
  }

  /**
   * Must be public and static for H2 to call it through CREATE ALIAS. LABEL(7, 'seven') gives
   * 7:seven.
   */
  public static String label(int id, String name) {
    return id + ":" + name;
  }

  @Test
  public void storedProcedureTakesInputAndOutputParameters() throws Exception {
    sql("CREATE ALIAS LABEL FOR \"com.f1j.data.query.JdbcQueryTest.label\"");
    // The first ? receives the call's result, and the other two are its arguments. Passing true
    // marks the text as a stored procedure call.
    JdbcQuery q = query("{? = call LABEL(?, ?)}", true);
    q.getParameterCollection().setOutputParameterInfo(0, Types.VARCHAR);
    q.getParameterCollection().addInputParameter(1, Types.INTEGER, "A1");
    // A2 is row 1, column 0, which is set to seven below.
    q.getParameterCollection().addInputParameter(2, Types.VARCHAR, "A2");
    DataRange r = range(q, 0, 3);
    r.setIncludeFieldNames(false);
    book.setNumber(0, 0, 7);
    book.setText(1, 0, "seven");
    book.getDataSourceCollection().refresh();
    assertEquals("7:seven", book.getText(0, 3));
  }

  /** A field that turned NULL empties its cell on the next refresh. */
  @Test
  public void nullFieldEmptiesItsCellOnRefresh() throws Exception {
    range(query("SELECT ID, NAME FROM FRUIT ORDER BY ID", false), 1, 1);
    book.getDataSourceCollection().refresh();
    assertEquals("apple", book.getText(2, 2));
    sql("UPDATE FRUIT SET NAME=NULL WHERE ID=1");
    book.getDataSourceCollection().refresh();
    assertEquals("", book.getText(2, 2));
  }

  /** Rows inserted above a range move it: the next refresh fills it where it now stands. */
  @Test
  public void rowsInsertedAboveARangeMoveWhereItRefreshes() throws Exception {
    range(query("SELECT ID, NAME FROM FRUIT ORDER BY ID", false), 1, 1);
    book.getDataSourceCollection().refresh();
    book.insertRange(0, 0, 1, 32767, (short) 3); // two whole rows
    book.getDataSourceCollection().refresh();
    // Two rows inserted above move the range from row 1 to row 3. The header is therefore at row
    // 3, and plum, the third data row, at row 6.
    assertEquals("ID", book.getText(3, 1));
    assertEquals("plum", book.getText(6, 2));
    assertEquals("", book.getText(1, 1));
    assertNotNull(book.getDataRangeCollection(0).find(6, 2));
  }
}
