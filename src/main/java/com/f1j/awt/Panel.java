package com.f1j.awt;

import com.grid.mvc.View;
import com.grid.mvc.Controller2;
import com.f1j.paint.Rect;
import com.f1j.ui.ViewHost;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;

/**
 * AWT container of an {@link Adapter}. Layout, painting and locking are passed on
 * to the adapter.
 */
public class Panel extends java.awt.Panel implements ViewHost {
	
	public static final long serialVersionUID = 1L;
	
	transient Adapter adapter;
	transient View view;
	/**
	 * One zero-insets object is shared by all panels, so children are placed at raw panel
	 * coordinates.
	 */
	private static Insets noInsets = new Insets(0, 0, 0, 0); 
	private transient boolean focused;
	private transient Object viewData;
	
	/**
	 * Constructor.
	 *
	 */
	Panel(com.f1j.awt.Adapter inAdp) {
		super();
		// A null layout leaves child positions to the adapter and to setBoundsWithClip.
		this.setLayout(null);
		this.adapter = inAdp;
		this.adapter.setContainer(this);
	}  // end Constructor
	
	
	   
	/**
	 * Frees the resources of the adapter.
	 */  
	public void destroy() {
		this.adapter.destroy();
	}


	/**
	 * The adapter lays out first, then AWT.
	 */
	public void doLayout() {
		if (this.adapter != null) {
			this.adapter.doLayout();
		}
		super.doLayout();
	}  // end doLayout


	public com.grid.mvc.Adapter getAdapter() {
		return this.adapter;
	}
	
	
	/**
	 * Stores the component's location and size in the given rectangle.
	 * 
	 * @param rectangle receives the bounds of the component
	 */
	public void getBounds(Rect rectangle) {
		Rectangle rect = this.getBounds();
		rectangle.setBounds(rect.x, rect.y, rect.width, rect.height);
	}

		
	/* non Javadoc
	 * Returns the Controller of the adapter.
	 */
	public Controller2 getController() {
		return adapter.getController();
	}  // end getController

	@Override
	public Insets getInsets() {
	    return noInsets;
	}
    
    public void getLock() {
        adapter.getLock();
    }
    

	public View getView() {
		return this.adapter.getView();
	}	


	@Override
	public Object getViewData() {
		return this.viewData;
	}
	
	
	/**
	 * Gets the focus state of this component.
	 * 
	 * @return true if this component has the focus, otherwise false
	 */
	public boolean isFocus() {
		return this.focused;
	}

	/**
	 * Paints the adapter, then the child components, then the selections.
	 *
	 * @param gr the graphics context.
	 */ 
	public void paint(Graphics gr) {
		// Validation comes first so that children are positioned. Then the adapter draws
		// underneath, the children on top of it, and the selections last over everything.
		this.validate();
		this.adapter.paint(gr);		
		super.paint(gr);
		this.adapter.paintSelections(gr);
	}   // end paint


	protected void processEvent(AWTEvent gevent) {
		switch (gevent.getID()) {
		// The focus flag is updated before the event is passed on, so listeners already see the
		// new state.
		case FocusEvent.FOCUS_GAINED:
			this.focused = true;
			break;
		case FocusEvent.FOCUS_LOST:
			this.focused = false;
			break;
		}
		super.processEvent(gevent);
	}

	
    public void releaseLock() {
        adapter.releaseLock();
    }
    
    
    /**
    * Repaints only when the adapter allows it.
    */
   public void repaint(long tm, int x, int y, int width, int height) {
   	// Repaint requests are dropped while the adapter is null or does not allow repainting.
   	if (this.adapter != null && this.adapter.isRepaint()) {
		super.repaint(tm, x, y, width, height);
	}
   	
   }


	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
		// The clip is ignored; the panel takes its full bounds.
		super.setBounds(x, y, width, height);
	}


	public void setViewData(Object viewData) {
		this.viewData = viewData;
	}


	public void update(Graphics gr) {
		// Calls paint directly, without AWT's default background clear in update.
		paint(gr);
	}
}
