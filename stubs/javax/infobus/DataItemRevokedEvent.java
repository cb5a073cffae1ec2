/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.util.EventObject;

/**
 * A data item is no longer offered by its producer.
 */
public class DataItemRevokedEvent extends EventObject {
  public DataItemRevokedEvent(Object source) {
    super(source);
  }
}
