package com.f1j.awt;

import com.grid.mvc.View;
import com.zenvarix.util.Obj;

import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

/**
 * This is the shared event logic for AWT controls. Every callback into the view runs while holding
 * the view's lock.
 */
public class CtrlBase extends Obj {

  public static final long serialVersionUID = 1L;

  protected transient ControlHost owner;

  private transient boolean focused = false;

  private transient Object viewData = null;

  /**
   * Control base constructor.
   *
   * @param host The owner of this base object.
   */
  public CtrlBase(ControlHost host) {
    this.owner = host;
  }

  /**
   * Fired when a button is pressed, implements the java.awt.event.ActionListener interface
   *
   * @param e ActionEvent
   */
  public void actionPerformed(ActionEvent e) {

    final View view = owner.getView();

    // Execute the action given the action listener's source.
    view.getLock();
    try {
      view.actionPerformed(owner.getThis());
    } finally {
      view.releaseLock();
    }
  }

  /**
   * Fired when the component receives focus, implements the java.awt.event.FocusListener interface
   *
   * @param e FocusEvent
   */
  public void focusGained(FocusEvent e) {

    // The flag is updated before the controller is notified, so hasFocus already reflects the new
    // state during the callback.
    focused = true;

    final View view = owner.getView();

    // Notify the view's controller.
    view.getLock();
    try {
      view.getController().focusGained(owner.getThis());
    } finally {
      view.releaseLock();
    }
  }

  /**
   * Fired when the component lost focus, implements the java.awt.event.FocusListener interface
   *
   * @param e FocusEvent
   */
  public void focusLost(FocusEvent e) {

    focused = false;

    final View view = owner.getView();

    // Notify the view's controller.
    view.getLock();
    try {
      view.getController().focusLost(owner.getThis());
    } finally {
      view.releaseLock();
    }
  }

  /**
   * Gets the data associated with the View
   *
   * @return Object viewData
   */
  public Object getViewData() {
    return viewData;
  }

  /**
   * Does this have focus?
   *
   * @return TRUE if it has focus
   */
  public boolean hasFocus() {
    return focused;
  }

  /**
   * itemStateChanged
   *
   * @param e ItemEvent
   */
  public void itemStateChanged(ItemEvent e) {
    final View view = owner.getView();

    // Execute the action given the item listener's source.
    view.getLock();
    try {
      // Item changes are reported to the view as actions, the same as button presses.
      view.actionPerformed(owner.getThis());
    } finally {
      view.releaseLock();
    }
  }

  /**
   * Handle mouse events posted by the AWT.
   * <p>
   * Consumes the event if the adapter handles it, otherwise passes it to the owner's superclass.
   *
   * @param e The mouse event to process.
   */
  public void processMouseEvent(MouseEvent e) {

    final View view = owner.getView();
    final Adapter adapter = (Adapter) view.getAdapter();

    // The adapter gets the first chance at every mouse event. AWT's default handling runs only for
    // events the adapter declines.
    if (adapter.getStatus(e)) {
      e.consume();
    } else {
      owner.superProcessMouseEvent(e);
    }
  }

  /**
   * Sets the data associated with the View.
   *
   * @param viewData Object
   */
  public void setViewData(Object viewData) {
    this.viewData = viewData;
  }
}
