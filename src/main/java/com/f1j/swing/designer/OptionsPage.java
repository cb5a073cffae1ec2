/*
 * Base for the pages of a BaseOptionsDialog: each page takes the designer from its dialog, so the
 * dialog's designer must still be set when a page is built. A page loads its form by resource id
 * and clears its references on release.
 */
package com.f1j.swing.designer;

import com.f1j.swing.tools.DialogPanel;

import javax.swing.JDesktopPane;

public abstract class OptionsPage extends DialogPanel
{
  private JDesktopPane desktop;
  Designer designer;

  public OptionsPage(BaseOptionsDialog dialog) {
    super(dialog);
    this.designer = dialog.designer;
    this.desktop = this.designer.getDesktop();
  }

  public OptionsPage(BaseOptionsDialog dialog, int resourceId)
  {
    this(dialog, resourceId, resourceId);
  }

  public OptionsPage(BaseOptionsDialog dialog, int resourceId, int baseResourceId) {
    this(dialog);
    loadForm(resourceId, baseResourceId);
  }

  protected void saveValues()
    throws Throwable
  {
  }

  protected void release() {
    super.release();
    this.designer = null;
    this.desktop = null;
  }
}
