package com.f1j.swing;

import com.grid.mvc.View;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.UiMarkerInterface;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JRadioButton;

/**
 * A radio button that passes its painting, mouse handling, bounds and view data to a CtrlBase
 * built around it. The superPaint and superProcessMouseEvent hooks let that helper reach
 * JRadioButton's own painting and mouse handling.
 */
public class RadioButton extends JRadioButton implements ActionListener, SuperPaintable, UiMarkerInterface
{
	public static final long serialVersionUID = 1L;
	private transient View view;
	private transient CtrlBase ctrlBase;

	public RadioButton(View view1)
	{
		super();
		// Clicking the button does not take keyboard focus, which matches isFocus always returning
		// false.
		setRequestFocusEnabled(false);
		view = view1;
		ctrlBase = new CtrlBase(this);
		// The button listens to its own actions and forwards each one to the CtrlBase.
		addActionListener(this);
	}

	public void actionPerformed(ActionEvent actionevent){ ctrlBase.actionPerformed(actionevent); }

	public void destroy(){}

	public void getBounds(Rect rect){ ctrlBase.getBounds(rect); }

	public TextAreaView getThis(){ return this; }

	public View getView(){ return view; }

	public Object getViewData(){ return ctrlBase.getViewData(); }

	public boolean isFocus(){ return false; }

	public void paint(Graphics g){ ctrlBase.paint(g); }

	protected void processMouseEvent(MouseEvent e){ ctrlBase.processMouseEvent(e); }

	public void remove(){ ctrlBase.remove(); }

	public void setBoundsWithClip(int x, int y, int w, int h, int cx, int cy, int cw, int ch)
	{
		ctrlBase.setBoundsWithClip(x, y, w, h, cx, cy, cw, ch);
	}

	public void setViewData(Object data){ ctrlBase.setViewData(data); }

	public void superPaint(Graphics g){ super.paint(g); }

	public void superProcessMouseEvent(MouseEvent me){ super.processMouseEvent(me); }
}
