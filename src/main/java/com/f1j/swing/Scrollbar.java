/*
 * A scroll bar that reports each change of value to its View, along with a code for what kind of
 * move it was. It holds its range while the thumb is dragged, and asks the view for a GUI update
 * once the drag ends.
 */
package com.f1j.swing;

import com.f1j.awt.Adapter;
import com.grid.mvc.View;
import com.f1j.paint.Rect;
import com.f1j.ui.RangeControl;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JScrollBar;

public class Scrollbar extends JScrollBar implements AdjustmentListener, RangeControl
{
	public static final long serialVersionUID = 1;
	transient View view;
	/**
	 * Starts at -1 so the first adjustment is always reported.
	 */
	transient int val= -1;
	private transient Object m_objData;

	/**
	 * Sets no view and registers no adjustment listener, so this bar sends nothing to a view.
	 */
	public Scrollbar() { }

	public Scrollbar(View view1, boolean flag)
	{
		// JScrollBar takes 1 as vertical and 0 as horizontal.
		super(flag ? 1 : 0);
		view = view1;
		addAdjustmentListener(this);
	}

	public void adjustmentValueChanged(AdjustmentEvent adjustmentevent)
	{
		// A repeated event with an unchanged value is not passed on.
		if(val != super.getValue())
		{
			val = super.getValue();
			int n = 0;
			// Maps AdjustmentEvent types to view codes: unit increment 1 gives 0, unit decrement 2
			// gives 1, block decrement 3 gives 3, block increment 4 gives 2, and track 5 gives 4.
			switch(adjustmentevent.getAdjustmentType())
			{
				case 1:
					n = 0;
					break;

				case 2:
					n = 1;
					break;

				case 3:
					n = 3;
					break;

				case 4:
					n = 2;
					break;

				case 5: n = 4; break;
				case 601: n = 5;
				default: n = 4; break;
			}
			// The view's lock is held for the callback and released even if it throws.
			view.getLock();
			try{ view.scrollbarChanged(this, n); }
			finally{ view.releaseLock(); }
		}
	}

	public void destroy(){ }

	public void getBounds(Rect rect)
	{
		Rectangle rectangle = super.getBounds();
		rect.setBounds(rectangle.x, rectangle.y, rectangle.width, rectangle.height);
	}

	private Container getContainer() { return ((Adapter)view.getAdapter()).getContainer(); }

	public Object getViewData() { return m_objData; }

	public boolean isFocus() { return false; }

	public void setBoundsWithClip(int x, int y, int w, int h, int cx, int cy, int cw, int ch){ super.setBounds(x, y, w, h); }

	public void setViewData(Object obj) { m_objData = obj; }

	/**
	 * While the thumb is dragged the bar keeps its range, so the thumb stays under the mouse; the
	 * view gives the range again once the mouse lets go.
	 */
	public void setValues(int value, int extent, int min, int max)
	{
		if(getValueIsAdjusting())
			super.setValue(value);
		else
			super.setValues(value, extent, min, max);
	}

	public void setValueIsAdjusting(boolean adjusting)
	{
		super.setValueIsAdjusting(adjusting);
		// Ending a drag asks the view for a later GUI update, which supplies the range setValues
		// held back.
		if(!adjusting)
			view.updateGUILater();
	}
}
