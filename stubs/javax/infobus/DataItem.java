/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

/**
 * An item of data that a producer offers on a bus.
 */
public interface DataItem {
  /**
   * @return the producer that offers this item.
   */
  InfoBusDataProducer getSource();

  /**
   * Tells the producer that the consumer no longer uses this item.
   */
  void release();
}
