package com.f1j.swing.tools;

/**
 * A page of the external data wizard. When it starts it reads the state the pages share, which the
 * wizard's controller holds.
 */
public class DataDialogBase extends CursorStepper {
  public static final long serialVersionUID = 1L;

  public DataDialogBase(WizardContext context, int pageId) {
    super(context, pageId);
  }

  protected void onStart() throws Throwable {
    // A controller that is no WizardModel gives initFromSource null, so overrides must accept
    // null.
    WizardController cursor = ((DialogPanel) this).context.getController();
    initFromSource(cursor instanceof WizardModel ? (WizardModel) cursor : null);
  }

  /**
   * Fills the page from the shared state.
   */
  protected void initFromSource(WizardModel source) throws Throwable {
  }
}
