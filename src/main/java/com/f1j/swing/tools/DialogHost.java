package com.f1j.swing.tools;

import com.f1j.awt.Adapter;
import com.zenvarix.util.LocalizedText2;

import java.awt.Container;
import java.util.EventListener;

import javax.swing.JComponent;

/**
 * What a ComponentFactory builds a form into: a dialog or an option panel. It gives the container
 * of the controls, the listener they report to, its standard buttons, its texts, and may supply its
 * own control for a control spec.
 */
public interface DialogHost {
  /**
   * The host's own control for a spec of its form, or null for a standard control.
   */
  JComponent createComponent(LocalizedText2 spec);

  /**
   * The form and the button row are added to this container. A BorderLayout gets them in CENTER or
   * NORTH, and SOUTH.
   */
  Container getContentPane();

  /**
   * Every control made for the host reports to this listener.
   */
  EventListener getListener();

  /** The OK button, or null. */
  JComponent getFooterComponent();

  /** The Cancel button, or null. */
  JComponent getHeaderComponent();

  /** The third button, or null. */
  JComponent getContentComponent();

  Adapter getAdapter();

  /**
   * Controls made on demand are labelled with these texts.
   */
  String getString(int id);

  /** The resources of the form. */
  com.f1j.stdgui.Resources getResources();
}
