/*
 * Stand-in for the host's InfoBus API (javax.infobus), which no package registry serves.
 * Own code, written from the callers in com.f1j.infobus (InfoBusBook and its helpers);
 * it holds only the members they call.
 */
package javax.infobus;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;

/**
 * Holds a member's bus and tells its listeners when the "InfoBus" property changes.
 */
public class InfoBusMemberSupport {
  private final InfoBusMember member;
  private final PropertyChangeSupport propertySupport;
  private final VetoableChangeSupport vetoableSupport;
  private InfoBus bus;

  public InfoBusMemberSupport(InfoBusMember member) {
    this.member = member;
    propertySupport = new PropertyChangeSupport(member);
    vetoableSupport = new VetoableChangeSupport(member);
  }

  public InfoBus getInfoBus() {
    return bus;
  }

  /**
   * Moves the member to another bus (or off the bus, for null) unless a vetoable listener
   * refuses.
   */
  public void setInfoBus(InfoBus newBus) throws PropertyVetoException {
    InfoBus oldBus = bus;
    if (oldBus == newBus) {
      return;
    }
    vetoableSupport.fireVetoableChange("InfoBus", oldBus, newBus);
    bus = newBus;
    propertySupport.firePropertyChange("InfoBus", oldBus, newBus);
  }

  /**
   * Joins the bus of this name.
   */
  public void joinInfoBus(String name) throws InfoBusMembershipException, PropertyVetoException {
    if (name == null || name.length() == 0) {
      throw new InfoBusMembershipException("no bus name");
    }
    setInfoBus(InfoBus.get(name));
  }

  /**
   * Joins the default bus of the component's host.
   */
  public void joinInfoBus(Component component) throws InfoBusMembershipException, PropertyVetoException {
    setInfoBus(InfoBus.get(component));
  }

  public void leaveInfoBus() throws InfoBusMembershipException, PropertyVetoException {
    setInfoBus(null);
  }

  public void addInfoBusPropertyListener(PropertyChangeListener listener) {
    propertySupport.addPropertyChangeListener(listener);
  }

  public void removeInfoBusPropertyListener(PropertyChangeListener listener) {
    propertySupport.removePropertyChangeListener(listener);
  }

  public void addInfoBusVetoableListener(VetoableChangeListener listener) {
    vetoableSupport.addVetoableChangeListener(listener);
  }

  public void removeInfoBusVetoableListener(VetoableChangeListener listener) {
    vetoableSupport.removeVetoableChangeListener(listener);
  }
}
