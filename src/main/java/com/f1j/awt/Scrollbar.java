package com.f1j.awt;

import com.grid.mvc.View;
import com.f1j.paint.Rect;
import com.f1j.ui.RangeControl;

import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * AWT scroll bar that reports value changes to its view.
 */
public class Scrollbar extends java.awt.Scrollbar implements AdjustmentListener, RangeControl { 
	
	public static final long serialVersionUID = 1L;
	
	transient View view; 
	transient int lastValue;
	private transient Object viewData;
	
	/**
	 * Constructor.
	 *
	 */
	public Scrollbar(View view, boolean vertical) {
		super(vertical ? VERTICAL : HORIZONTAL);
		// Starting at -1 means the first event is reported unless the value is -1.
		this.lastValue = -1;  // no value reported yet
		this.view = view;
		this.addAdjustmentListener(this);
	} // end Constructor


	/**
	 * Reports the adjustment to the view, but only when the value has changed.
	 */
    public void adjustmentValueChanged(AdjustmentEvent inEv) { 
    	// Events that leave the value unchanged are not reported.
    	if (this.lastValue != this.getValue()) {
    		this.lastValue = this.getValue();
    		// the view's scroll code; anything else is reported as 4
    		int a = 4;
    		int dd = inEv.getAdjustmentType();
    		switch (dd) {
    			case AdjustmentEvent.UNIT_INCREMENT: a = 0; break;
    			case AdjustmentEvent.UNIT_DECREMENT: a = 1; break;
    			case AdjustmentEvent.BLOCK_DECREMENT: a = 3; break;
    			case AdjustmentEvent.BLOCK_INCREMENT: a = 2; break;
    			case AdjustmentEvent.TRACK: a = 4; break;
    		}
	    	// The view is locked during the callback, and finally releases the lock even if the
	    	// callback throws.
	    	this.view.getLock();		
	    	try {
	    		this.view.scrollbarChanged(this, a);
	    	} finally {	   		
	    		this.view.releaseLock();	
	    	}
    	}
    }
	 
	
	
	public void destroy() {
	}
	
	public void getBounds(Rect target) {
		Rectangle rect = this.getBounds();
		target.setBounds(rect.x, rect.y, rect.width, rect.height);
	}


	public Object getViewData() {
		return this.viewData;
	}
	
	
	@Override
	public boolean isFocus() {
		return false;
	}
	
	
	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
		// The clip is ignored; the scroll bar takes its full bounds.
		super.setBounds(x, y, width, height);
		
	}
		

	public void setViewData(Object obj) {
		this.viewData = obj;
	}
  
}
