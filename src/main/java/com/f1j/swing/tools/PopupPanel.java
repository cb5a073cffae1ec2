package com.f1j.swing.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * A panel that can sit in a popup menu and send its choice to one target under a command.
 */
public class PopupPanel extends JPanel {
  public static final long serialVersionUID = 1L;
  private transient ActionListener target;
  private String command;

  public void setActionTarget(ActionListener target, String command) {
    // One target only: a new call replaces the old one, and null stops fireTarget from sending.
    this.target = target;
    this.command = command;
  }

  /**
   * Sends the choice to the target, if one is set.
   */
  protected void fireTarget() {
    if (target != null) {
      target.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, command));
    }
  }
}
