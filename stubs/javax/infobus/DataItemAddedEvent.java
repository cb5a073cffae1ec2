/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.util.EventObject;

/**
 * A data item was added to a collection item.
 */
public class DataItemAddedEvent extends EventObject {
  public DataItemAddedEvent(Object source) {
    super(source);
  }
}
