/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.sql.SQLException;

/**
 * A rowset whose cursor can go back to the first row.
 */
public interface ScrollableRowsetAccess extends RowsetAccess {
  /**
   * Moves the cursor to the first row.
   *
   * @return false when the rowset is empty.
   */
  boolean first() throws SQLException, RowsetValidationException;
}
