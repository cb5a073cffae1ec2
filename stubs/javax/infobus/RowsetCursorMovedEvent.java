/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.util.EventObject;

/**
 * The cursor of a rowset item moved to another row.
 */
public class RowsetCursorMovedEvent extends EventObject {
  public RowsetCursorMovedEvent(Object source) {
    super(source);
  }
}
