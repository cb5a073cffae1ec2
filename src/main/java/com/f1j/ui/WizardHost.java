/*
 * A view host that can launch a wizard, be removed, set its view scale and report whether it wants
 * user input.
 */
package com.f1j.ui;

import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Obj;

public interface WizardHost extends ViewHost {
  public boolean isFirstWizard();

  public void launchWizard(Obj obj);

  public void remove();

  public void setViewScale(int i) throws F1Exception;

  public boolean wantsUserInput();
}
