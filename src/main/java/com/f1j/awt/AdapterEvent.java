/*
 * AWT event that carries an Adapter through the event queue, so that UpdateGUIComponent can run
 * that adapter.
 */
package com.f1j.awt;

import java.awt.AWTEvent;

public class AdapterEvent
extends AWTEvent {

	transient Adapter adapter;
	public static final long serialVersionUID = 1L;

  AdapterEvent(java.awt.Component component, Adapter adapter) {
		super(component, 14344);
		this.adapter = adapter;
	}
}
