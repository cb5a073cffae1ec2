/*
 * Base for tabbed option dialogs opened from the designer: the constructor builds the dialog on
 * the designer's desktop with the designer group's resources and calls activateSelected on the
 * designer. The dialog keeps the designer and its desktop only until the window has closed.
 */
package com.f1j.swing.designer;

import com.grid.mvc.Command;
import com.f1j.stdgui.Resources;
import com.f1j.swing.tools.TabbedDialog;
import com.zenvarix.util.F1Exception;

import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;

public abstract class BaseOptionsDialog extends TabbedDialog
{
  private JDesktopPane desktop;
  Designer designer;

  public BaseOptionsDialog(Designer designer, boolean modal, int resourceId) {
    super(designer.getDesktop(), null, designer.getGroup(), Resources.getResources(designer.getGroup()), modal, resourceId);

    this.designer = designer;
    this.desktop = this.designer.getDesktop();
    this.designer.activateSelected();

    setRestoreFocus(false);
  }

  protected Command createCommand()
    throws F1Exception
  {
    return null;
  }

  public void windowClosed(WindowEvent e) {
    super.windowClosed(e);
    this.desktop = null;
    this.designer = null;
  }
}
