/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.beans.PropertyChangeListener;
import java.util.EventListener;

/**
 * Offers data items on a bus; it hears the bus it is on change.
 */
public interface InfoBusDataProducer extends EventListener, PropertyChangeListener {
  /**
   * A consumer asks for an item; the producer answers through
   * {@link InfoBusItemRequestedEvent#setDataItem} when it has it.
   */
  void dataItemRequested(InfoBusItemRequestedEvent event);
}
