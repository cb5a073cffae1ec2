/*
 * Lets a host component hand out its view and text-area view, and pass mouse events to its
 * superclass handler.
 */
package com.f1j.awt;

import com.grid.mvc.View;
import com.f1j.ui.TextAreaView;

import java.awt.event.MouseEvent;

public interface ControlHost {

	public void superProcessMouseEvent(MouseEvent mouseevent);
	public TextAreaView getThis();
	public View getView();
}
