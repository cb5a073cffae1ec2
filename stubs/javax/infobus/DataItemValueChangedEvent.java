/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.util.EventObject;

/**
 * The value of a data item changed.
 */
public class DataItemValueChangedEvent extends EventObject {
  public DataItemValueChangedEvent(Object source) {
    super(source);
  }
}
