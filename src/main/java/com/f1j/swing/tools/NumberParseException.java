package com.f1j.swing.tools;

import javax.swing.JComponent;

/**
 * A value of a dialog field that cannot be used: the field, the id of the message to show, and the
 * exception that caused it, if any. A dialog sets the field it is about to read, so the error it
 * throws names that field.
 */
public class NumberParseException extends Exception {
  public static final long serialVersionUID = 1L;
  /**
   * Transient, so a deserialized exception has no field until setComponent or setField is called.
   */
  private transient JComponent component;
  private int messageId;
  private Throwable exception;

  public NumberParseException(JComponent component, int messageId) {
    this.component = component;
    this.messageId = messageId;
  }

  public JComponent getComponent() {
    return component;
  }

  public void setComponent(JComponent component) {
    this.component = component;
  }

  /**
   * Names the field that failed and the exception that made it fail.
   */
  public void setComponent(JComponent component, Throwable exception) {
    // The message id set earlier by the constructor or setField is kept.
    this.component = component;
    this.exception = exception;
  }

  /**
   * Names the field about to be read and the message to show if it fails.
   */
  public void setField(JComponent component, int messageId) {
    this.component = component;
    this.messageId = messageId;
  }

  public int getMessageId() {
    return messageId;
  }

  public boolean hasException() {
    return exception != null;
  }

  public Throwable getException() {
    return exception;
  }
}
