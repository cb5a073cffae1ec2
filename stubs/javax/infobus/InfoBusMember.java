/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;

/**
 * A member of at most one bus at a time; its "InfoBus" property names it.
 */
public interface InfoBusMember {
  InfoBus getInfoBus();

  void setInfoBus(InfoBus bus) throws PropertyVetoException;

  void addInfoBusPropertyListener(PropertyChangeListener listener);

  void removeInfoBusPropertyListener(PropertyChangeListener listener);

  void addInfoBusVetoableListener(VetoableChangeListener listener);

  void removeInfoBusVetoableListener(VetoableChangeListener listener);
}
