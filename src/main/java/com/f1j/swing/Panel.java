/*
 * Hosts a View inside a Swing panel and routes its painting, input and locking through a
 * SwingAdapter. The constructor binds the adapter, which also receives this panel as its
 * container, and enables mouse, motion, key and focus events so processEvent sees them. Painting
 * and input handling both take the adapter's lock and release it in a finally block. Layout,
 * tooltips and undo lookup are also delegated, to the adapter, the view and the enclosing frame.
 */
package com.f1j.swing;

import com.grid.mvc.Adapter;
import com.grid.mvc.CommandListener;
import com.grid.mvc.Controller2;
import com.grid.mvc.View;
import com.f1j.paint.Rect;
import com.f1j.ui.ViewHost;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class Panel extends JPanel implements ViewHost
{
	public static final long serialVersionUID = 1L;
	protected transient SwingAdapter adapter;
	protected transient View view;
	private transient boolean focused;
	private static Insets zeroInsets = new Insets(0, 0, 0, 0);
	private transient Object viewData;

	Panel(SwingAdapter swingadapter)
	{
		setAdapter(swingadapter);
		setPreferredSize(new Dimension(288, 216));
		// Without enabling these masks, processEvent would not receive the input and focus events
		// when no listeners are registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
				| AWTEvent.FOCUS_EVENT_MASK);
	}

	public void destroy(){ if(adapter != null) adapter.destroy(); }

	public void doLayout(){ if(adapter != null) adapter.doLayout(); super.doLayout(); }

	public CommandListener findUndoableEditListener(){ return findUndoableEditListener(this); }

	public static CommandListener findUndoableEditListener(java.awt.Component component)
	{
		java.awt.Component component1 = getParentFrame(component);
		// getParentFrame never returns null, so this yields null only when the frame is not a
		// CommandListener.
		if(component1 != null && (component1 instanceof CommandListener))
			return (CommandListener)component1;
		else
			return null;
	}

	public Adapter getAdapter(){ return adapter; }

	public void getBounds(Rect rect1)
	{
		Rectangle rectangle = super.getBounds();
		rect1.setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}

	public Controller2 getController(){ return adapter.getController(); }

	/**
	 * Always returns the same shared zero insets, so a border never shrinks the area the adapter
	 * lays out and paints.
	 */
	public Insets getInsets(){ return zeroInsets; }

	public void getLock(){ adapter.getLock(); }

	public static JFrame getParentFrame(java.awt.Component component)
	{
		// Climbs the parent chain until it reaches a JFrame or runs out of parents.
		for(; component != null && !(component instanceof JFrame); component = component.getParent());
		if(component != null)
			return(JFrame)component;
		else
			return new JFrame();
	}

	public String getToolTipText(MouseEvent e)
	{
		String tip = super.getToolTipText(e);
		if(tip != null)
			return tip;
		else
			return getView().getToolTipText(e.getX(), e.getY());
	}

	public View getView(){ return adapter.getView(); }

	public Object getViewData(){ return viewData; }

	protected void setAdapter(SwingAdapter swingadapter)
	{
		// A null layout lets the adapter position child components itself.
		setLayout(null);
		adapter = swingadapter;
		swingadapter.setContainer(this);
	}

	public boolean isDestroyed(){  return(adapter != null) ? adapter.isDestroyed() : false;  }

	public boolean isFocus(){ return focused; }

	public boolean isManagingFocus() { return true; }

	public void paint(Graphics g)
	{
		getLock();
		try
		{
			// While the adapter reports no repaint, nothing is drawn at all; otherwise the
			// adapter's content goes first, then child components, then selections on top.
			if(adapter.isRepaint())
			{
				validate();
				adapter.paint(g);
				super.paintChildren(g);
				adapter.paintSelections(g);
			}
		}
		finally{ releaseLock(); }
	}

	protected void processEvent(AWTEvent awtevent)
	{
		switch(awtevent.getID())
		{
		// 1004 and 1005 are the AWT focus-gained and focus-lost event IDs; isFocus reports this
		// flag.
		case 1004:
			focused = true;
			break;

		case 1005:
			focused = false;
			break;

		case MouseEvent.MOUSE_PRESSED:
			// A click gives the panel keyboard focus so later key events reach the adapter.
			if(!hasFocus())
				requestFocus();
			break;
		}
		// Mouse and key input goes to the view's controller through the adapter; input the
		// controller takes is consumed.
		if(awtevent instanceof InputEvent && adapter != null && !adapter.isDestroyed())
		{
			getLock();
			try
			{
				if(adapter.getStatus((InputEvent)awtevent))
					((InputEvent)awtevent).consume();
			}
			finally{ releaseLock(); }
		}
		super.processEvent(awtevent);
	}

	public void releaseLock(){ adapter.releaseLock(); }

	/**
	 * Repaint requests are dropped while there is no adapter or it reports no repaint.
	 */
	public void repaint(long tm, int x, int y, int width, int height) { if(adapter != null && adapter.isRepaint()) super.repaint(tm, x, y, width, height); }

	public void rewindLock(int nCount){ getView().rewindLock(nCount); }

	public void setBoundsWithClip(int x, int y, int width, int height, int clipx, int clipy, int clipwidth, int clipheight)
	{
		setBounds(x, y, width, height);
	}

	public void setViewData(Object obj){ viewData = obj; }

	public int unwindLock(){ return getView().unwindLock(); }

	/**
	 * Calls paint directly, without the default update's background clear first.
	 */
	public void update(Graphics g){ paint(g); }

}
