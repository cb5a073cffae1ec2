package com.f1j.awt;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A modal dialog laid out on a grid bag, with OK and Cancel buttons; Enter presses OK and Escape
 * Cancel. The button labels are the standard ones.
 */
public class BaseDialog extends Dialog implements KeyListener, ActionListener {
  public static final long serialVersionUID = 1L;

  protected java.awt.Button okButton = new java.awt.Button("OK");
  protected java.awt.Button cancelButton = new java.awt.Button("Cancel");
  /** True once the dialog was closed with OK. */
  protected boolean accepted;

  public BaseDialog(Frame frame) {
    // Modal: show blocks until the dialog is closed.
    super(frame, true);
    setLayout(new GridBagLayout());
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    okButton.addKeyListener(this);
    cancelButton.addKeyListener(this);
    // Closing the window counts as Cancel.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        close(false);
      }
    });
  }

  /** Adds a component at a grid cell with the given constraints. */
  protected void addComponent(Component component, int gridx, int gridy, int gridwidth,
      int gridheight, double weightx, double weighty, int ipadx, int ipady, Insets insets,
      int fill, int anchor) {
    GridBagConstraints c = new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx,
        weighty, anchor, fill, insets, ipadx, ipady);
    add(component, c);
    // The buttons already got this listener in the constructor. Adding it again would handle each
    // key twice.
    if (component != okButton && component != cancelButton)
      component.addKeyListener(this);
  }

  public boolean isAccepted() {
    return accepted;
  }

  protected void close(boolean ok) {
    // Set before hiding, so the caller can read it once the modal show returns.
    accepted = ok;
    setVisible(false);
    dispose();
  }

  public void actionPerformed(ActionEvent e) {
    close(e.getSource() == okButton);
  }

  public void keyPressed(KeyEvent k) {
    if (k.getKeyCode() == KeyEvent.VK_ENTER)
      close(k.getSource() != cancelButton);
    else if (k.getKeyCode() == KeyEvent.VK_ESCAPE)
      close(false);
  }

  public void keyReleased(KeyEvent k) {
  }

  public void keyTyped(KeyEvent k) {
  }

  public void show() {
    // Packing first gives the final size, which positioning relative to the owner needs.
    pack();
    Component owner = getOwner();
    // Without an owner the dialog keeps its default location.
    if (owner != null)
      setLocationRelativeTo(owner);
    super.show();
  }
}
