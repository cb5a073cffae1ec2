/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.util.EventObject;

/**
 * A producer announces an item by name; a consumer that wants it asks the producer for it.
 */
public class InfoBusItemAvailableEvent extends EventObject {
  private final String dataItemName;

  public InfoBusItemAvailableEvent(String dataItemName, InfoBusDataProducer source) {
    super(source);
    this.dataItemName = dataItemName;
  }

  public String getDataItemName() {
    return dataItemName;
  }

  /**
   * Asks the announcing producer for the item; items have one form here, so the flavors are
   * not read.
   *
   * @return the item, or null when the producer does not give it.
   */
  public Object requestDataItem(InfoBusDataConsumer consumer, Object[] flavors) {
    InfoBusItemRequestedEvent request = new InfoBusItemRequestedEvent(dataItemName, consumer);
    ((InfoBusDataProducer) getSource()).dataItemRequested(request);
    return request.getDataItem();
  }
}
