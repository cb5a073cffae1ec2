package com.f1j.swing.tools;

import com.f1j.swing.ComponentLayout;

import java.awt.Component;
import java.awt.event.FocusListener;
import java.util.EventListener;

/**
  *  This class overrides the detach and
  *  attach methods defined in the ComponentLayout class.
  *
  *  @see com.f1j.swing.ComponentLayout
  *
  */

public class ListenerBinder extends ComponentLayout
{
	/**
	* Attaches the EventListener to the ui component in the way
	* that fits the type of the component.
	* @param listener <code>EventListener</code> to be attached to ui component
	* @param comp <code>Component</code> to be associated with the listener
	* @return false if the component type is not supported
	*/
	protected boolean addListeners(EventListener listener, Component comp) {

		// Superclass handling comes first; the chain below runs only for component types it did
		// not accept, so a type it handles never reaches these casts.
		if (!super.addListeners(listener, comp)) {

			// Labels and titled panels fire no events, so they report unsupported instead of
			// taking a listener.
			if (!(comp instanceof javax.swing.JLabel)) {

	            if (comp instanceof TitledPanel) {

	            	return false;
	       	    }
	            else if (comp instanceof javax.swing.JComboBox) {

	            ((javax.swing.JComboBox)comp).addActionListener((java.awt.event.ActionListener)listener);
	            }

	            else if (comp instanceof ListPane) {

	            ((ListPane)comp).addSelectionListener(listener);
	            }

	            else if (comp instanceof ActionSlider) {

	            ((ActionSlider)comp).attachActionListener((java.awt.event.ActionListener)listener);
	            }

	            else if (comp instanceof RulerScrollPane) {
	                // The listener is wired to the inner text area, not the scroll pane, and must
	                // implement both FocusListener and DocumentListener or a cast fails.
	                RulerScrollPane pane = (RulerScrollPane)comp;

	                pane.getTextComponent().addFocusListener((FocusListener)listener);
	                pane.addDocumentListener(listener);
	            }

	            else if (comp instanceof ActionTextField) {

	            ((ActionTextField)comp).attachActionListener((java.awt.event.ActionListener)listener);
	            }

	            else if (comp instanceof ActionComboBox) {

	            ((ActionComboBox)comp).attachActionListener((java.awt.event.ActionListener)listener);
	            }

	            else if (comp instanceof ActionSpinner) {

	            ((ActionSpinner)comp).attachActionListener((java.awt.event.ActionListener)listener);
	            }

	            else if (comp instanceof ActionToggle) {

	            ((ActionToggle)comp).attachActionListener((java.awt.event.ActionListener)listener);
	            }

	            else if (comp instanceof ActionButtonGroup) {

	            ((ActionButtonGroup)comp).attachActionListener((java.awt.event.ActionListener)listener);
	            }

	            else if (comp instanceof ActionMenu) {

	            ((ActionMenu)comp).attachActionListener((java.awt.event.ActionListener)listener);
	            }

	            else if (comp instanceof PatternPanel) {

	            ((PatternPanel)comp).attachActionListener((java.awt.event.ActionListener)listener);
	            }

	            else if (comp instanceof javax.swing.JTabbedPane) {

	            ((javax.swing.JTabbedPane)comp).addChangeListener((javax.swing.event.ChangeListener)listener);
	            }

	            else if (comp instanceof javax.swing.JSlider) {

	            ((javax.swing.JSlider)comp).addChangeListener((javax.swing.event.ChangeListener)listener);
	            }

			else return false;
			}
			else return false;
		}
    // Reached when the superclass or one of the branches above accepted the listener.
    return true;
  }

  /**
  * findListenerOwner walks up the parent chain of the given
  * component to the nearest DialogPanel or FormPanel.
  * @param comp component being associated with the listener
  * @return <code>EventListener</code> owning the given ui component, or null if there is none.
  */
  protected EventListener findListenerOwner(Component comp) {
    // Stops at the first DialogPanel or FormPanel going up; if neither is an ancestor the loop
    // ends on null, which is returned.
    while (comp != null && !(comp instanceof DialogPanel)
       && !(comp instanceof FormPanel)) {
      comp = comp.getParent();
    }
    // The cast assumes that whichever DialogPanel or FormPanel is found implements EventListener;
    // otherwise it throws ClassCastException.
    return (EventListener)comp;
  }

  /**
  * This method is the converse of attach listener and is
  * used to detach a listener from the ui component.
  * @param listener EventListener to be detached
  * @param comp component associated with the given listener
  * @return false if the component type is not supported
  */
  protected boolean removeListeners(EventListener listener, Component comp) {
    // Must mirror attachListener branch for branch, so that each listener comes off exactly where
    // it was added.
    if (!super.removeListeners(listener, comp)) {
      if (comp instanceof javax.swing.JLabel) {
        return false;
      }
     	 else if (comp instanceof TitledPanel) {
        return false;
      }
      else if (comp instanceof javax.swing.JComboBox) {
        ((javax.swing.JComboBox)comp).removeActionListener((java.awt.event.ActionListener) listener);
      }
      else if (comp instanceof ListPane) {
        ((ListPane)comp).removeSelectionListener(listener);
      }
      else if (comp instanceof ActionSlider) {
        ((ActionSlider)comp).detachActionListener((java.awt.event.ActionListener)listener);
      }
      else if (comp instanceof RulerScrollPane) {
      	// Both registrations made at attach time are undone: the focus listener on the text area
      	// and the document listener on its document.
      	RulerScrollPane pane = (RulerScrollPane)comp;
      	pane.getTextComponent().removeFocusListener((FocusListener)listener);
      	pane.removeDocumentListener(listener);
      }
      else if (comp instanceof ActionTextField) {
        ((ActionTextField)comp).detachActionListener((java.awt.event.ActionListener)listener);
      }
      else if (comp instanceof ActionComboBox) {
        ((ActionComboBox)comp).detachActionListener((java.awt.event.ActionListener)listener);
      }
      else if (comp instanceof ActionSpinner) {
        ((ActionSpinner)comp).detachActionListener((java.awt.event.ActionListener)listener);
      }
      else if (comp instanceof ActionToggle) {
        ((ActionToggle)comp).detachActionListener((java.awt.event.ActionListener)listener);
      }
      else if (comp instanceof ActionButtonGroup) {
        ((ActionButtonGroup)comp).detachActionListener((java.awt.event.ActionListener)listener);
      }
      else if (comp instanceof ActionMenu) {
        ((ActionMenu)comp).detachActionListener((java.awt.event.ActionListener)listener);
      }
      else if (comp instanceof PatternPanel) {
        ((PatternPanel)comp).detachActionListener((java.awt.event.ActionListener)listener);
      }
      else if (comp instanceof javax.swing.JTabbedPane) {
        ((javax.swing.JTabbedPane)comp).removeChangeListener((javax.swing.event.ChangeListener)listener);
      }
      else if (comp instanceof javax.swing.JSlider) {
        ((javax.swing.JSlider)comp).removeChangeListener((javax.swing.event.ChangeListener)listener);
      }
      else return false;
    }
    // True means the superclass or a branch above removed the listener.
    return true;
  }
}
