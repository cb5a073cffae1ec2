/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

/**
 * A data item holding an array of items, addressed by coordinates.
 */
public interface ArrayAccess {
  /**
   * @return the size of each dimension, rows first.
   */
  int[] getDimensions();

  Object getItemByCoordinates(int[] coordinates);
}
