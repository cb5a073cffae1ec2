/*
 * Turns every insert, remove or attribute change in the field's document into a TextEvent sent to
 * registered TextListeners, bridging Swing document events to the AWT listener style. The field
 * registers itself as its own document listener in both constructors, and a nesting counter lets
 * callers mute these events around edits made in code. Disabling also swaps the field's colours
 * for look-and-feel defaults.
 */
package com.f1j.swing.tools;

import java.awt.Color;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.util.Vector;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class NotifyingTextField extends JTextField implements DocumentListener {
  /**
   * Depth of nested beginSuppress calls; events fire only while it is exactly zero, so each
   * beginSuppress needs a matching endSuppress.
   */
  private int suppressCount;
  /**
   * Created together with the listener list on the first registration and reused for every
   * notification.
   */
  TextEvent textEvent;
  Vector textListeners;

  /**
   * These four colours are read once, when the class loads, from the look and feel active at that
   * moment.
   */
  private static Color foregroundColor =
    UIManager.getLookAndFeel().getDefaults().getColor("TextField.foreground");
  private static Color backgroundColor =
    UIManager.getLookAndFeel().getDefaults().getColor("TextField.background");
  private static Color disabledForeground =
    UIManager.getLookAndFeel().getDefaults().getColor("Label.disabledForeground");
  private static Color disabledBackground =
    UIManager.getLookAndFeel().getDefaults().getColor("Label.background");
  
  public NotifyingTextField() {
    super();
    getDocument().addDocumentListener(this);
  }
 
  public NotifyingTextField(int preferredColumns) {
    super(preferredColumns);
    getDocument().addDocumentListener(this);
  }
 
  public void addTextListener(TextListener listener) {
    if (textListeners == null) {
      textListeners = new Vector(1);
      textEvent = new TextEvent(this, TextEvent.TEXT_VALUE_CHANGED);
    }
    textListeners.addElement(listener);
  }
 
  public void changedUpdate(DocumentEvent e) {
    fireTextChanged();
  }
 
  public int beginSuppress() {
    return ++suppressCount;
  }
 
  // Fire a text changed event to the listeners.
  void fireTextChanged() {
    if (((this.suppressCount == 0) && (this.textListeners != null)) && (this.textListeners.size() > 0)) {
      for(int n = 0;n < this.textListeners.size();n++) {
        if(this.textListeners.elementAt(n) != null)
          ((TextListener)this.textListeners.elementAt(n)).textValueChanged(this.textEvent);
      }
    }
  }
 
  public void insertUpdate(DocumentEvent e) {
    fireTextChanged();
  }
 
  public int endSuppress() {
    return --suppressCount;
  }
 
  public void removeUpdate(DocumentEvent e) {
    fireTextChanged();
  }
 
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    setForeground(enabled ? foregroundColor : disabledForeground);
    setBackground(enabled ? backgroundColor : disabledBackground);
  }
  
}
