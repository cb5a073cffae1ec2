/*
 * Runs a SQL statement or stored procedure through a connection from the JDBC source and feeds its
 * result to the query's data handler. executeQuery prepares the statement, binds input parameters
 * from values the workbook's calc engine evaluates, registers any output parameter and finds the
 * first result set, or turns the output parameter into a ResultSet, Reader or InputStream; it
 * returns that together with the statement. refresh and getResultSetFields both use it and close
 * the result, statement and connection in finally. Grouping columns come from the saved setting
 * and are checked against the result's column count before use.
 */
package com.f1j.data.query;

import com.f1j.data.adapter.DataRangeFanout;
import com.f1j.data.adapter.DataRangeSink;
import com.f1j.data.handler.Handler;
import com.f1j.data.source.JDBC;
import com.f1j.spreadsheet.BookImpl;
import com.f1j.spreadsheet.CellRange;
import com.f1j.spreadsheet.SheetImpl;
import com.zenvarix.util.BaseFormat;
import com.zenvarix.util.CellValue;
import com.zenvarix.util.DateTime;
import com.zenvarix.util.F1Exception;

import java.io.ByteArrayInputStream;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

/**
 * A data query with a JDBC data source.
 * @see com.f1j.data.query.DataQuery
 * @see com.f1j.data.source.JDBC
 */
public class JdbcQuery extends BaseDataQuery 
  implements DataQuery, DatabaseQuery {

  private String                     query;
  private DatabaseQueryParamCollection parameterCollection;
  private boolean                    queryStoredProcedure;
  private BookImpl book;
  /**
   * 0 leaves the driver's default alone; setFetchSize turns negatives into 0 and applyFetchSize
   * makes no call for 0.
   */
  private short fetchSize;
  
  /**
   * Constructor.
   * @param name Name.
   * @param source JDBC source.
   * @param book Book.
   * @throws F1Exception on failure.
   */
  public JdbcQuery(final String name, JDBC source, BookImpl book) throws F1Exception {
    super(name, source);
    this.book = book;
    // Runs after book is set and gives the query its defaults: no query text, an empty parameter
    // table, a plain statement and fetch size 0.
    reset();
  }

  private void bindParameters(final PreparedStatement statement) throws SQLException, F1Exception {
    boolean errorUnsupportedType = false;
    // The JDBC index is the array position plus one, so an output parameter keeps its slot while
    // being skipped here.
    DatabaseQueryParameter[] array = parameterCollection.get();
    if (array == null)
      return;
    BaseFormat buffer = new BaseFormat();
    for (int n = 0; n < array.length; n++) {
      DatabaseQueryParameter param = array[n];

      if (param.isOutputParameter())
        continue;

      // The parameter's value text is evaluated by the calc engine against sheet 0, and the
      // resulting range supplies the bound value.
      CellRange cr = checkNameUnused(param.getValue());
      switch (param.getType()) {

      case Types.BIGINT:
      case Types.DECIMAL:
      case Types.NUMERIC:
      case Types.FLOAT:
      case Types.REAL:
      case Types.DOUBLE:
      case Types.SMALLINT:
      case Types.INTEGER:
      case Types.TINYINT:
        // Every integer and decimal SQL type is bound as a double taken from the cell's number.
        statement.setDouble(n + 1, cr.getNumber());
        break;
      case Types.BIT:
        CellValue cv = new CellValue();
        cr.copyTo(cv);
        // A true value is bound as -1 and false as 0.
        int i = (cv.isTrueValue(book.getGroup(), true)?-1:0);
        statement.setInt(n + 1, i);
        break;
      case Types.DATE:
      {
        DateTime dt = new DateTime();
        // A number that numberToDate cannot convert binds SQL NULL; java.sql.Date wants year minus
        // 1900 and a zero-based month, so year 2024 and month 3 are passed as 124 and 2.
        if (dt.numberToDate(cr.getNumber(), 3))
          statement.setDate(n + 1, new java.sql.Date(dt.m_nYear-1900, dt.m_nMonth-1, dt.m_nDay));
        else
          statement.setNull(n + 1, Types.DATE);
      }
        break;
      case Types.TIME:
        {
          DateTime tm = new DateTime();
          if (tm.numberToTime(cr.getNumber(), 3))
            statement.setTime(n + 1, new java.sql.Time(tm.m_nHour, tm.m_nMinute,tm.m_nSecond));
          else
            statement.setNull(n + 1, Types.TIME);
        }
        break;
      case Types.TIMESTAMP:
        {
          DateTime dt1 = new DateTime();
          if (dt1.numberToDateTime(book.getGroup().getBasicLocaleInfo(), cr.getNumber(), 3))
            statement.setTimestamp(n + 1, new java.sql.Timestamp(dt1.m_nYear-1900,dt1.m_nMonth-1, dt1.m_nDay,dt1.m_nHour,dt1.m_nMinute,dt1.m_nSecond,0));

          else
            statement.setNull(n + 1, Types.TIMESTAMP);
        }
        break;
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.LONGVARCHAR:
      // The shared buffer is cleared after each use so the next text parameter does not carry
      // earlier text.
      cr.appendText(buffer);
      statement.setString(n + 1, buffer.toString());
      buffer.clear();
      break;

      default:
        errorUnsupportedType = true;
        break;
      }
    }

    // An unsupported type does not stop binding; the loop finishes and the exception follows.
    if (errorUnsupportedType) {
      throw new F1Exception((short) 48);
    }
  }

  /**
   * Pairs the statement with its result so callers can close the statement whatever kind of result
   * came back.
   */
  private class QueryResult {

    public Statement statement;
    public Object result;
  }

  private QueryResult executeQuery(final JDBC.ConnectionHandle con, final String sql) throws Exception {
    Object result = null;
    ResultSet rs = null;
    QueryResult qr = new QueryResult();
    boolean procResultSet;
    PreparedStatement statement;

    procResultSet = isQueryStoredProcedure();

    // A stored procedure is prepared as a call, anything else as a plain prepared statement.
    statement = (procResultSet? con.prepareCall(sql) :con.prepareStatement(sql));
    qr.statement = statement;
    // On any failure the statement is closed here and the exception rethrown; on success the
    // caller owns closing it.
    try {
    if (parameterCollection.isContainsInputParameters()) {
      bindParameters(statement);
    }
    if (procResultSet && parameterCollection.isContainsOutputParameter()) {
      CallableStatement cst = (CallableStatement) statement;
      DatabaseQueryParameter outpar = parameterCollection.getOutputParameter();

      // Registered at its index plus one, matching the positions used in bindParameters.
      cst.registerOutParameter(outpar.getIndex() + 1, outpar.getType());
    }

    applyFetchSize(statement, fetchSize);
    
    boolean r = statement.execute();

    // Walks the statement's results until the first ResultSet; update counts are skipped, and -1
    // with no result set means none remain. A procedure giving an update count of 3 and then rows
    // stops on the second pass with rs set.
    for (;;) {
      if (r) {
        rs = statement.getResultSet();
        break;
      } else {
        int updCount = statement.getUpdateCount();

        if (updCount == -1)
          break;
      }
      r = statement.getMoreResults();
    }

    // The output parameter is read only when no result set turned up.
    if (procResultSet && rs == null &&
      parameterCollection.isContainsOutputParameter()) {
      CallableStatement cst = (CallableStatement) statement;
      DatabaseQueryParameter outpar = parameterCollection.getOutputParameter();
  
      final int ORACLE_CURSOR_TYPE = -10;
      byte[] bytes;
      String st;
  
      switch (outpar.getType()) {
      // getOracleCursor may return null, and that null is then the result.
      case ORACLE_CURSOR_TYPE:
        rs = getOracleCursor(cst, outpar.getIndex()+1);
        qr.result = rs;
        return qr;
      case Types.LONGVARCHAR:
      case Types.VARCHAR:
      case Types.CHAR:
        st = cst.getString(outpar.getIndex() + 1);
        // A null or empty string, like empty bytes below, falls through and returns the null rs.
        if (st != null && st.length() > 0) {
          result = new StringReader(st);
          qr.result = result;
          return qr;
        }
        break;
      case Types.LONGVARBINARY:
      case Types.VARBINARY:
      case Types.BINARY:
        bytes = cst.getBytes(outpar.getIndex() + 1);
        if (bytes != null && bytes.length > 0) {
          result = new ByteArrayInputStream(bytes);
          qr.result = result;
          return qr;
        }
        break;
      default:
        //must be a value type;
        //no data source is returned
        break;
      }
    }

    qr.result = rs;
    return qr;
    } catch (Exception e) {
      try {
        statement.close();
      } catch (SQLException ignored) {
      }
      throw e;
    }
  }

  /**
   * Get the fetch size setting for the results.
   * @return The fetch size.
   */
  public short getFetchSize() {
    return fetchSize;
  }

  /**
   * Gets the grouping columns as specified by the user.
   * @return Array of 1 based column positions. Null if not set.
   */
  public int[] getGroupingColumns() {
    // Callers get null rather than a NumberFormatException.
    int[] res = null;

    try {
      res = parseGroupingColumns();
    } catch (NumberFormatException e) {
      ;            // not a valid int array.
    }
    return res;
  }

  /**
   * Reflection keeps the Oracle driver out of compile-time dependencies; getCursor is looked up
   * among methods declared by the statement's own class, and any failure, including a missing
   * driver, gives null.
   */
  private ResultSet getOracleCursor(final CallableStatement s, final int index) {

    Class cls;
    ResultSet rs = null;
    try {
      cls = Class.forName("oracle.jdbc.OracleCallableStatement");
      if (cls.isInstance(s)) {
        Class cls1 = s.getClass();
        Method m = cls1.getDeclaredMethod("getCursor", new Class[] {
          int.class
        });

        if (m != null) {
          rs = (ResultSet) m.invoke(s, new Object[] {
            new Integer(index)
          });
        }
      }
    } catch (Throwable q) {
      rs = null;
    }
    return rs;
  }

  /**
   * @see com.f1j.data.query.DatabaseQuery#getParameterCollection
   */
  public DatabaseQueryParamCollection getParameterCollection() {
    return parameterCollection;
  }

  /**
   * @see com.f1j.data.query.DatabaseQuery#getQuery
   */
  public String getQuery() {
    return query;
  }

  /**
   * @see com.f1j.data.query.DatabaseQuery#getResultSetFields
   */
  public String[][] getResultSetFields() throws Exception {
    String[][] ret = null;
    JDBC.ConnectionHandle con = null;
    Statement stat = null;
    ResultSet rs = null;
    // The book's lock is held for the whole call, including connecting and running the query, and
    // is released last in finally.
    book.getLock();
    try {
      con = ((JDBC) getDataSource()).openConnection();

      if (con != null) {
        QueryResult qr = executeQuery(con, getQuery());

        stat = qr.statement;
        if (qr.result != null && qr.result instanceof ResultSet) {
          rs = (ResultSet) qr.result;
          ResultSetMetaData md = rs.getMetaData();
          int size = md.getColumnCount();

          if (size > 0) {
            ret = new String[size][3];
            for (int i = 0; i < md.getColumnCount(); i++) {
              ret[i][0] = md.getTableName(i + 1);
              ret[i][1] = md.getColumnName(i + 1);
              ret[i][2] = md.getColumnLabel(i + 1);
              // Unnamed columns fall back to the zero-based position, so an unnamed third column
              // gets "2".
              if (ret[i][1] == null || ret[i][1].length() == 0)
                ret[i][1] = String.valueOf(i);
            }
          }
        }
      }
    } finally {
      if (rs != null) {
        rs.close();
        rs = null;
      }
      if (stat != null) {
        stat.close();
        stat = null;
      }
      if (con != null) {
        con.release();
        con = null;
      }
      book.releaseLock();
    }
    return ret;
  }

  /**
   * Evaluates the given text in the calc engine at cell 0,0 of sheet 0 and returns the range it
   * yields; parameter binding reads its values from that range.
   */
  private CellRange checkNameUnused(String name) throws F1Exception {
    return book.getCalcEngine().evaluate(name,
                                         (SheetImpl)book.getSheet(0), 0, 0, true, 
                                         book.getGroup().getBasicLocaleInfo());
  }
  
  /**
   * @see com.f1j.data.query.DatabaseQuery#isQueryStoredProcedure
   */
  public boolean isQueryStoredProcedure() {
    return queryStoredProcedure;
  }

  /**
   * gets a array of string arrays describing the grouping columns.
   * Each string array corresponds to a grouping column,
   * contains 3 items : { table name | column name | field label }
   *
   * @param rsmd ResultSetMetaData.
   * @return the fields, or null if the grouping columns are not valid
   */
  private String[][] getGroupingFields(final ResultSetMetaData rsmd) throws SQLException {
    String[][] ret = null;
    int[] grps = null;

    try {
      grps = parseGroupingColumns();
    } catch (NumberFormatException e) {
      ;            // No valid grouping columns, we return null
    }
    if (grps == null)
      return ret;
    // Any grouping column outside 1 to the column count voids the whole set: with 3 columns, {1,
    // 4} gives null.
    for (int i = 0; i < grps.length; i++) {
      if (grps[i] < 1 || grps[i] > rsmd.getColumnCount())
        return ret;
    }
    ret = new String[grps.length][3];
    for (int i = 0; i < grps.length; i++) {
      ret[i][0] = rsmd.getTableName(grps[i]);
      ret[i][1] = rsmd.getColumnName(grps[i]);
      ret[i][2] = rsmd.getColumnLabel(grps[i]);
      // Here the fallback name is the one-based position.
      if (ret[i][1] == null || ret[i][1].length() == 0)
        ret[i][1] = String.valueOf(grps[i]);
    }
    return ret;
  }

  /**
   * @see com.f1j.data.query.DataQuery#refresh(DataRangeSink)
   */
  public void refresh(final DataRangeSink writer) throws Exception {
    JDBC.ConnectionHandle con = null;
    Statement stat = null;
    ResultSet rs = null;
    java.io.InputStream inStr = null;
    Reader reader = null;

    try {
      con = ((JDBC) getDataSource()).openConnection();
      if (con != null) {
        // A query text entered for this one refresh takes the place of the query's own.
        String pending = writer instanceof DataRangeFanout ? ((DataRangeFanout) writer).getPendingQuery() : null;
        QueryResult qr = executeQuery(con, pending != null ? pending : getQuery());

        stat = qr.statement;
        if (qr.result != null) {
          if (qr.result instanceof ResultSet)
            rs = (ResultSet) qr.result;
          else if (qr.result instanceof Reader)
            reader = (Reader) qr.result;
          else if (qr.result instanceof java.io.InputStream)
            inStr = (java.io.InputStream) qr.result;

          Handler dh = getDataHandler();

          if (rs != null) {
            // Groupings are set before every result-set refresh, null when the setting is missing
            // or invalid.
            dh.setGroupings(getGroupingFields(rs.getMetaData()));
            // Handler type 0 receives the ResultSet itself.
            if (getDataHandlerType() == 0) {
              dh.refresh(rs, writer, getDataRanges());
            } else // other handler types read the data
            { // from the first column of the first row.
          
          byte[] bits = rs.next() ? rs.getBytes(1) : null;
          // No rows, a null first cell or an empty one means no handler refresh.
          if (bits != null && bits.length > 0)
            dh.refresh(new ByteArrayInputStream(bits), writer, 
              getDataRanges());
          }
          } else if (inStr != null) {
            dh.refresh(inStr, writer, getDataRanges());
          } else if (reader != null) {
            dh.refresh(reader, writer, getDataRanges());
          }
        }
      }
    } finally {
      // The result is one object, so at most one of these three is set; it is closed before the
      // statement, and the connection is released last.
      if (rs != null) {
        rs.close();
        rs = null;
      } else if (inStr != null) {
        inStr.close();
        inStr = null;
      }
      else if (reader != null) {
        reader.close();
        reader = null;
      }
      
      if (stat != null) {
        stat.close();
        stat = null;
      }
      if (con != null) {
        con.release();
        con = null;
      }
    }
  }

  /**
   * Resets this JDBC data Query to its default settings.
   */
  public void reset() {
    super.reset();
    query = null;
    parameterCollection = new DatabaseQueryParamTable();
    queryStoredProcedure = false;
    fetchSize = 0;
  }

  private static void applyFetchSize(final Statement statement, final int request) {
    if (request == 0)
      return;

    Method m;

    try {
      Class[] argClasses1 = new Class[] { int.class };

      // The method is found by reflection and called only when not abstract; any failure, such as
      // a driver without it, is ignored.
      m = statement.getClass().getMethod("setFetchSize", argClasses1);
      if (m != null) {
        if (Modifier.isAbstract(m.getModifiers()))
        {}
        else
          m.invoke(statement, new Object[] { new Integer(request) });
      }
    } catch (Exception e) {
      return;  //setFetchSize not supported
    }
  }

  /**
   * Set the fetch size setting for the results.
   * @param fetchSize The new fetch size.
   */
  public void setFetchSize(short fetchSize) {
    // Negative sizes are stored as 0, then notifySourceChanged is called.
    this.fetchSize = (fetchSize < 0? 0 :fetchSize);
    notifySourceChanged();
  }
  
  /**
   * Set the grouping columns to be used.
   * @param groupingColumns The grouping columns.
   * @throws F1Exception on failure.
   */
  public void setGroupingColumns(int[] groupingColumns) throws F1Exception {
    saveGroupingColumns(groupingColumns);
  }

  /**
   * @see com.f1j.data.query.DatabaseQuery#setQuery
   */
  public void setQuery(String query, boolean queryStoredProcedure) {
    this.query = query;
    this.queryStoredProcedure = queryStoredProcedure;
    // Both fields are set before notifySourceChanged, so it sees the new pair.
    notifySourceChanged();
  }
  
}
