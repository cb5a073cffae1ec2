/*
 * Hidden 1x1 component that always reports itself showing, enables every event mask and runs its
 * adapter when painted.
 */
package com.f1j.awt;

import java.awt.AWTEvent;
import java.awt.Graphics;

public class UpdateGUIComponent
extends java.awt.Component {

  transient Adapter adapter;
	public static final long serialVersionUID = 1L;

	UpdateGUIComponent(Adapter adapter) {
		this.adapter = adapter;
		setSize(1, 1);
		enableEvents(-1L);
	}

  public boolean isShowing() {
		return true;
	}

  public void paint(Graphics g) {
		adapter.run();
	}

  /**
   * The shared instance has no adapter of its own; it runs the one carried by each event.
   */
  public void processEvent(AWTEvent awtevent) {
		if (awtevent instanceof AdapterEvent) {
			((AdapterEvent) awtevent).adapter.run();
		}
	}

  public void update(Graphics g) {
		paint(g);
	}
}
