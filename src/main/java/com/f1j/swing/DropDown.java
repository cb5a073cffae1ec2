/*
 * A combo box that hands its action, focus, painting, mouse, bounds and view-data work to a
 * CtrlBase built around it, and keeps the View it was created for. The add and remove listener
 * overrides also copy any SwingAdapter listener onto each child component, so events raised inside
 * the combo box's parts reach the adapter as well. superPaint and superProcessMouseEvent give
 * callers the plain JComboBox behaviour that paint and processMouseEvent here bypass.
 */
package com.f1j.swing;

import com.grid.mvc.View;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.UiExtensionInterface;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComboBox;

public class DropDown extends JComboBox
	implements ActionListener, FocusListener, UiExtensionInterface,
	SuperPaintable
{
	   public static final long serialVersionUID = 1;
	private transient CtrlBase control;
	private transient View view;

	public DropDown(View view)
	{
		super();

		this.view = view;
		this.control = new CtrlBase(this);

		// The combo box listens to itself, so each selection action is passed on to control
		// through actionPerformed.
		addActionListener(this);
	}

	public void actionPerformed(ActionEvent arg0)
	{
		control.actionPerformed(arg0);
	}

	public void addFocusListener(FocusListener l)
	{
		super.addFocusListener(l);

		// Only SwingAdapter listeners are copied, and only to the children present at this moment;
		// other listeners stay on the combo box alone.
		if (l instanceof SwingAdapter)
		{
			for (int i=0; i<getComponentCount(); i++)
				getComponent(i).addFocusListener(l);
		}
	}

	public void addItem(String item)
	{
		// The cast picks JComboBox.addItem(Object), so this overload does not call itself.
		addItem((Object) item);
	}

	public void addKeyListener(KeyListener l)
	{
		super.addKeyListener(l);

		if (l instanceof SwingAdapter)
		{
			for (int i=0; i<getComponentCount(); i++)
				getComponent(i).addKeyListener(l);
		}
	}

	public void addMouseListener(MouseListener l)
	{
		super.addMouseListener(l);

		if (l instanceof SwingAdapter)
		{
			for (int i=0; i<getComponentCount(); i++)
				getComponent(i).addMouseListener(l);
		}
	}

	public void addMouseMotionListener(MouseMotionListener l)
	{
		super.addMouseMotionListener(l);

		if (l instanceof SwingAdapter)
		{
			for (int i=0; i<getComponentCount(); i++)
				getComponent(i).addMouseMotionListener(l);
		}
	}

	public void destroy()
	{
	}

	public void focusGained(FocusEvent arg0)
	{
		control.focusGained(arg0);
	}

	public void focusLost(FocusEvent arg0)
	{
		control.focusLost(arg0);
	}

	public void getBounds(Rect rect)
	{
		control.getBounds(rect);
	}

	public TextAreaView getThis()
	{
		return this;
	}

	public View getView()
	{
		return view;
	}

	public Object getViewData()
	{
		return control.getViewData();
	}

	public boolean isFocus()
	{
		return control.hasFocus();
	}

	public void paint(Graphics arg0)
	{
		// All painting goes through control; superPaint is the route back to the JComboBox
		// painting.
		control.paint(arg0);
	}

	protected void processMouseEvent(MouseEvent event)
	{
		// Mouse events go to control instead of the JComboBox handling; superProcessMouseEvent
		// reaches that handling.
		control.processMouseEvent(event);
	}

	public void remove()
	{
		control.remove();
	}

	public void removeAllItems()
	{
		int count;
		// Items are removed one at a time from the last index down, re-reading the count each
		// pass; an empty list skips the loop. With 3 items it removes index 2, then 1, then 0.
		while ( (count = getItemCount()) != 0)
			removeItemAt(count-1);
	}

	public void removeFocusListener(FocusListener l)
	{
		super.removeFocusListener(l);

		// Mirrors addFocusListener, so a SwingAdapter listener is taken off the same children it
		// was added to.
		if (l instanceof SwingAdapter)
		{
			for (int i=0; i<getComponentCount(); i++)
				getComponent(i).removeFocusListener(l);
		}
	}

	public void removeKeyListener(KeyListener l)
	{
		super.removeKeyListener(l);

		if (l instanceof SwingAdapter)
		{
			for (int i=0; i<getComponentCount(); i++)
				getComponent(i).removeKeyListener(l);
		}
	}

	public void removeMouseListener(MouseListener l)
	{
		super.removeMouseListener(l);

		if (l instanceof SwingAdapter)
		{
			for (int i=0; i<getComponentCount(); i++)
				getComponent(i).removeMouseListener(l);
		}
	}

	public void removeMouseMotionListener(MouseMotionListener l)
	{
		super.removeMouseMotionListener(l);

		if (l instanceof SwingAdapter)
		{
			for (int i=0; i<getComponentCount(); i++)
				getComponent(i).removeMouseMotionListener(l);
		}
	}

	public void select(int index)
	{
		setSelectedIndex(index);
	}

	public void setBoundsWithClip(int a, int b, int c, int d, int e, int f, int g, int h)
	{
		control.setBoundsWithClip(a, b, c, d, e, f, g, h);
	}

	public void setViewData(Object arg0)
	{
		control.setViewData(arg0);
	}

	public void superPaint(Graphics arg0)
	{
		super.paint(arg0);
	}

	public void superProcessMouseEvent(MouseEvent event)
	{
		super.processMouseEvent(event);
	}
}
