package com.f1j.swing.tools;

/**
 * A wizard as its pages see it: it gives the controller that moves through the pages.
 */
public interface WizardContext {
  /**
   * WizardDialog returns null here when its pages sit in the page selector.
   */
  WizardController getController();
}
