/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A named bus in this virtual machine. Producers announce items by name and answer requests
 * for them; consumers hear the announcements and ask the producers for items.
 */
public class InfoBus {
  /**
   * The bus that members join when they name none.
   */
  private static final String DEFAULT_NAME = "default";

  private static final Map buses = new HashMap();

  private final Vector producers = new Vector();
  private final Vector consumers = new Vector();

  /**
   * @return the bus of this name, made on first use.
   */
  public static synchronized InfoBus get(String name) {
    InfoBus bus = (InfoBus) buses.get(name);
    if (bus == null) {
      bus = new InfoBus();
      buses.put(name, bus);
    }
    return bus;
  }

  /**
   * @return the default bus, which the components of one host share.
   */
  public static InfoBus get(Component component) {
    return get(DEFAULT_NAME);
  }

  public void addDataProducer(InfoBusDataProducer producer) {
    if (!producers.contains(producer)) {
      producers.addElement(producer);
    }
  }

  public void removeDataProducer(InfoBusDataProducer producer) {
    producers.removeElement(producer);
  }

  public void addDataConsumer(InfoBusDataConsumer consumer) {
    if (!consumers.contains(consumer)) {
      consumers.addElement(consumer);
    }
  }

  public void removeDataConsumer(InfoBusDataConsumer consumer) {
    consumers.removeElement(consumer);
  }

  /**
   * Tells every consumer but the producer itself that the item is available. Items have one
   * form here, so the flavors are not read.
   */
  public void fireItemAvailable(String dataItemName, Object[] flavors, InfoBusDataProducer source) {
    Object[] targets = consumers.toArray();
    for (int i = 0; i < targets.length; i++) {
      if (targets[i] != source) {
        ((InfoBusDataConsumer) targets[i]).dataItemAvailable(new InfoBusItemAvailableEvent(dataItemName, source));
      }
    }
  }

  /**
   * Tells every consumer that the producer withdrew the item.
   */
  public void fireItemRevoked(String dataItemName, InfoBusDataProducer source) {
    Object[] targets = consumers.toArray();
    for (int i = 0; i < targets.length; i++) {
      ((InfoBusDataConsumer) targets[i]).dataItemRevoked(new InfoBusItemRevokedEvent(dataItemName, source));
    }
  }

  /**
   * Asks the producers in turn for the item, leaving out the consumer itself. Items have one
   * form here, so the flavors are not read.
   *
   * @return the first producer's answer, or null when none has the item.
   */
  public Object findDataItem(String dataItemName, Object[] flavors, InfoBusDataConsumer consumer) {
    Object[] sources = producers.toArray();
    for (int i = 0; i < sources.length; i++) {
      if (sources[i] == consumer) {
        continue;
      }
      InfoBusItemRequestedEvent request = new InfoBusItemRequestedEvent(dataItemName, consumer);
      ((InfoBusDataProducer) sources[i]).dataItemRequested(request);
      if (request.getDataItem() != null) {
        return request.getDataItem();
      }
    }
    return null;
  }
}
