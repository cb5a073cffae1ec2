/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.util.EventObject;

/**
 * A data item was deleted from a collection item.
 */
public class DataItemDeletedEvent extends EventObject {
  public DataItemDeletedEvent(Object source) {
    super(source);
  }
}
