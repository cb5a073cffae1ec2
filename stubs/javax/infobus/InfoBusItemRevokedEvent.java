/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.util.EventObject;

/**
 * A producer withdraws an item it announced.
 */
public class InfoBusItemRevokedEvent extends EventObject {
  private final String dataItemName;

  public InfoBusItemRevokedEvent(String dataItemName, InfoBusDataProducer source) {
    super(source);
    this.dataItemName = dataItemName;
  }

  public String getDataItemName() {
    return dataItemName;
  }
}
