/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.beans.PropertyChangeListener;
import java.util.EventListener;

/**
 * Takes data items from a bus; it hears the bus it is on change.
 */
public interface InfoBusDataConsumer extends EventListener, PropertyChangeListener {
  void dataItemAvailable(InfoBusItemAvailableEvent event);

  void dataItemRevoked(InfoBusItemRevokedEvent event);
}
