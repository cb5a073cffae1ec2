package com.f1j.swing.tools;

import java.awt.AWTEventMulticaster;
import java.awt.BorderLayout;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A field for a number, such as an angle or a page count. Enter in the field tells the listeners.
 */
public class ActionTextField extends JPanel implements ActionListener {
  public static final long serialVersionUID = 1L;
  /**
   * An AWT field inside a Swing panel; Enter in it raises the action event.
   */
  public final TextField textField = new TextField(6);
  private transient ActionListener listeners;

  public ActionTextField() {
    super(new BorderLayout());
    add(textField, BorderLayout.CENTER);
    textField.addActionListener(this);
  }

  /**
   * The number in the field; text that is no number reads as 0.
   */
  public double getValue() {
    try {
      // Surrounding spaces are ignored. Empty or other text reads as 0, which cannot be told apart
      // from a typed 0.
      return Double.parseDouble(textField.getText().trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public void setValue(double value) {
    // Whole numbers show without a decimal point: 90.0 shows as 90, and 12.5 as 12.5. Infinities
    // and NaN use Double.toString.
    textField.setText(value == Math.rint(value) && !Double.isInfinite(value) ? Long.toString((long) value) : Double.toString(value));
  }

  public void setEnabled(boolean enabled) {
    // The inner field is disabled as well, since disabling the panel alone leaves its children
    // enabled.
    super.setEnabled(enabled);
    textField.setEnabled(enabled);
  }

  public void attachActionListener(ActionListener listener) {
    listeners = AWTEventMulticaster.add(listeners, listener);
  }

  public void detachActionListener(ActionListener listener) {
    listeners = AWTEventMulticaster.remove(listeners, listener);
  }

  public void actionPerformed(ActionEvent e) {
    if (listeners != null) {
      listeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "valueChanged"));
    }
  }
}
