/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.util.EventObject;

/**
 * A consumer asks the producers for an item by name; the first one that has it sets it here.
 */
public class InfoBusItemRequestedEvent extends EventObject {
  private final String dataItemName;
  private Object dataItem;

  public InfoBusItemRequestedEvent(String dataItemName, InfoBusDataConsumer consumer) {
    super(consumer);
    this.dataItemName = dataItemName;
  }

  public String getDataItemName() {
    return dataItemName;
  }

  public Object getDataItem() {
    return dataItem;
  }

  /**
   * Answers the request; an item already set stays.
   */
  public void setDataItem(Object item) {
    if (dataItem == null) {
      dataItem = item;
    }
  }
}
