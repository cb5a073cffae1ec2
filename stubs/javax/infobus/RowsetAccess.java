/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.sql.SQLException;

/**
 * A data item holding rows of named columns, read through a cursor.
 */
public interface RowsetAccess {
  int getColumnCount();

  /**
   * @param column the column, counted from 1.
   */
  String getColumnName(int column);

  /**
   * Moves the cursor to the next row.
   *
   * @return false when there is no further row.
   */
  boolean next() throws SQLException, RowsetValidationException;

  /**
   * @param column the column, counted from 1.
   * @return the value of the column in the cursor's row.
   */
  ImmediateAccess getColumnItem(int column) throws SQLException;
}
