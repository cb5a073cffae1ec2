package com.f1j.awt;

import com.f1j.paint.Rect;

import java.awt.Container;
import java.awt.Rectangle;

/**
 * Control base for heavyweight AWT controls. When the control is clipped, it is
 * moved into its own panel, which is sized to the visible part of the control.
 */
public class HvyWgtCtrlBase extends CtrlBase {
	
	public static final long serialVersionUID = 1L;
	
	private transient java.awt.Panel panel = null;

	private transient Container parent = null;
		
	private transient Rectangle bounds = new Rectangle();
	private transient Rectangle clipBounds = new Rectangle();

	private transient java.awt.Component component = null;	

	/**
	 * Constructor.
	 *
	 * @param	args {@link ControlHost}.
	 */
	public HvyWgtCtrlBase(ControlHost args) {
		super(args);
		panel = new java.awt.Panel();
		panel.setLayout(null);
		component = (java.awt.Component)(super.owner.getThis());
	}

	public void getBounds(Rect rect) {
		Rectangle bounds = component.getBounds();
		rect.setBounds(bounds.x, bounds.y, bounds.width, bounds.height);
	}
	
	public void remove() {
		// Once the control sits in the panel, removing the panel removes the control with it.
		if(parent != null) {
			parent.remove(panel);
		} else {
			Container parent = component.getParent();
			if(parent != null) parent.remove(component);
		}
	}
	
	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
		bounds.setBounds(x, y, width, height);
		clipBounds.setBounds(clipX, clipY, clipWidth, clipHeight);
		
		// On the first call only, the control is moved out of its parent into the panel and the
		// panel is added in its place; a non-null parent marks this.
		if(parent == null) {
			parent = component.getParent();
			parent.remove(component);
			panel.add(component);
			parent.add(panel);
		} 
		
		// The panel is hidden when the clip is empty or does not meet the control.
		if(clipWidth <= 0 || clipHeight <= 0) {
			panel.setBounds(0, 0, 0, 0);
			return;
		
		}
		if (bounds.intersects(clipBounds)) {
			// Example: bounds (10,10,100,50) and clip (30,0,200,200) give the panel (30,10,80,50)
			// and place the control at (-20,0), so its left 20 pixels are cut off.
			Rectangle newRect = bounds.intersection(clipBounds);
			panel.setBounds(newRect.x, newRect.y, newRect.width, newRect.height);
			// Place the control relative to the panel's new bounds.
			component.setBounds(bounds.x - newRect.x, bounds.y - newRect.y, bounds.width, bounds.height);
		} else {
			panel.setBounds(0, 0, 0, 0);
		}
	}
	
}
