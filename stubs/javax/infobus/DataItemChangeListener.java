/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.util.EventListener;

/**
 * Hears the changes of a data item.
 */
public interface DataItemChangeListener extends EventListener {
  void dataItemAdded(DataItemAddedEvent event);

  void dataItemDeleted(DataItemDeletedEvent event);

  void dataItemRevoked(DataItemRevokedEvent event);

  void dataItemValueChanged(DataItemValueChangedEvent event);

  void rowsetCursorMoved(RowsetCursorMovedEvent event);
}
