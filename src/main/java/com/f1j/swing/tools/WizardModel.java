package com.f1j.swing.tools;

/**
 * The state a wizard's pages share and fill in from page to page; each page reads it when it
 * starts.
 */
public interface WizardModel {
}
