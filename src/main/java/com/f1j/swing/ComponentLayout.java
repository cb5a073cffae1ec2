package com.f1j.swing;

import com.zenvarix.util.Obj;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.util.EventListener;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentListener;

/**
 * Puts components in a GridBagLayout and wires a listener to the buttons and text fields among
 * them. One layout and one constraints object serve every call. GridBagLayout.setConstraints keeps
 * its own copy, so overwriting the shared constraints later leaves components already added
 * unchanged.
 */
public class ComponentLayout extends Obj
{
  private GridBagLayout layout = new GridBagLayout();
  private GridBagConstraints constraints = new GridBagConstraints();
  /**
     Registers the listener on buttons and text fields.
     @param listener  listener to register
     @param component  component to listen to
     @return <code>true</code> if the component is a button or a text field
  */
  protected boolean addListeners(EventListener listener, Component component)
  {
    // The casts require the listener to implement ActionListener for buttons, and FocusListener
    // and DocumentListener for text fields. Otherwise they throw ClassCastException.
    if (component instanceof AbstractButton)
    {
      ((AbstractButton)component).addActionListener((ActionListener)listener);
    }
    else if (component instanceof JTextField)
    {
      JTextField textField = (JTextField)component;
      textField.addFocusListener((FocusListener)listener);
      textField.getDocument().addDocumentListener((DocumentListener)listener);
    }
    else
    {
      return false;
    }
    return true;
  }
  /**
     Walks up the parents of a component to the enclosing dialog.
     @param applicant  component to start from
     @return the enclosing dialog or <code>null</code>
  */
  protected EventListener findDialogListener(Component applicant)
  {
    // Starts with the component itself, so a Dialog passed in is returned as is. Returns null when
    // no ancestor is a Dialog.
    while (applicant != null && !(applicant instanceof Dialog))
    {
      applicant = applicant.getParent();
    }
    return (EventListener)applicant;
  }
  /**
     Adds a component to the container with the given grid bag constraints
     and registers the listener on it.
  */
  public void addToGrid(EventListener listener, Container container, Component component, int gridx, int gridy, int gridwidth, int gridheight, int weightx, int weighty, int ipadx, int ipady, Insets insets, int fill, int anchor)
  {
    constraints.gridx = gridx;
    constraints.gridy = gridy;
    constraints.gridwidth = gridwidth;
    constraints.gridheight = gridheight;
    constraints.weightx = weightx;
    constraints.weighty = weighty;
    constraints.ipadx = ipadx;
    constraints.ipady = ipady;
    constraints.insets = insets;
    constraints.fill = fill;
    constraints.anchor = anchor;
    layout.setConstraints(component, constraints);
    // The same layout is installed on whichever container is passed, on every call.
    container.setLayout(layout);
    container.add(component);
    // A key listener is added only to buttons and text fields, and only when the listener is also
    // a KeyListener.
    if (addListeners(listener, component) && listener instanceof KeyListener)
    {
      component.addKeyListener((KeyListener)listener);
    }
  }
  /**
     Adds a component to a single west-anchored cell of the grid.
  */
  public void addToCell(EventListener listener, Container container, Component component, int x, int y)
  {
    // Weights, padding and insets are all zero, and fill 0 is GridBagConstraints.NONE.
    addToGrid(listener, container, component, x, y, 1, 1, 0, 0, 0, 0, new Insets(0, 0, 0, 0), 0, GridBagConstraints.WEST);
  }
  /**
     Removes a component from the container and unregisters the listener.
  */
  public void removeFromContainer(EventListener listener, Container container, Component component)
  {
    container.remove(component);
    if (removeListeners(listener, component) && listener instanceof KeyListener)
    {
      component.removeKeyListener((KeyListener)listener);
    }
  }
  /**
     Recursively removes all components and their dialog listeners.
     @param container  container to empty
  */
  protected void removeAllListeners(Container container)
  {
    Component component;
    EventListener listener;
    // Counts down so that removing the component at index leaves the lower indices valid.
    int index = container.getComponentCount();
    while (index-- > 0)
    {
      component = container.getComponent(index);
      if (component != null)
      {
        if (component instanceof Container)
        {
          // Children are emptied before their own container is removed.
          removeAllListeners((Container)component);
        }
        // Must run before removeFromContainer. Once removed, the component has no parent, and the
        // walk would find no dialog.
        listener = findDialogListener(component);
        removeFromContainer(listener, container, component);
      }
    }
  }
  /**
     Unregisters the listener from buttons and text fields.
     @param listener  listener to unregister
     @param component  component listened to
     @return <code>true</code> if the component is a button or a text field
  */
  protected boolean removeListeners(EventListener listener, Component component)
  {
    if (component instanceof AbstractButton)
    {
      ((AbstractButton)component).removeActionListener((ActionListener)listener);
    }
    else if (component instanceof JTextField)
    {
      JTextField textField = (JTextField)component;
      textField.removeFocusListener((FocusListener)listener);
      textField.getDocument().removeDocumentListener((DocumentListener)listener);
    }
    else
    {
      return false;
    }
    return true;
  }
}
