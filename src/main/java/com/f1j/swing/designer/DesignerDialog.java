/*
 * Base for form dialogs owned by the designer: each one builds its form on the designer's desktop
 * with the group's resources and centers itself over that desktop. It clears its designer and
 * desktop references once the window has closed, so subclasses must not use them after
 * windowClosed.
 */
package com.f1j.swing.designer;

import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.FormPanel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;

abstract class DesignerDialog extends FormPanel {
  private JDesktopPane desktop;
  Designer designer;

  DesignerDialog(Designer designer, boolean modal, int resourceId) {
    this(designer, modal, resourceId, resourceId);
  }

  DesignerDialog(Designer designer, boolean modal, int resourceId, int baseResourceId) {
    super(designer.getDesktop(), null, designer.getGroup(), Resources.getResources(designer.getGroup()), modal, resourceId, baseResourceId);
    this.designer = designer;
    this.desktop = designer.getDesktop();
    designer.activateSelected();
    this.setRestoreFocus(false);
  }

  // centers the dialog over the desktop pane
  protected void positionDialog() {
    this.pack();
    Dimension size = this.getSize();
    Dimension desktopSize = this.desktop.getSize();
    Point origin = this.desktop.getLocationOnScreen();
    // Example: a 400-wide dialog on a 1000-wide desktop whose screen x is 50 is placed at x 50 +
    // 300 = 350.
    this.setLocation(origin.x + (desktopSize.width - size.width) / 2, origin.y + (desktopSize.height - size.height) / 2);
    this.getContentPane().setLayout(null);
  }

  public void windowClosed(WindowEvent e) {
    super.windowClosed(e);
    this.desktop = null;
    this.designer = null;
  }
}
