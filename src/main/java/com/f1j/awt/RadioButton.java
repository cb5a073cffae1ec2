/*
 * An AWT Checkbox shown as a radio button because it is placed in a check box group, passing
 * bounds, mouse, item, removal and view-data calls to an HvyWgtCtrlBase built with this button as
 * host. It reports no focus, and requestFocus is a no-op. The static print method draws the
 * circle, an optional inner dot and the label on a Canvas.
 */
package com.f1j.awt;

import com.grid.mvc.View;
import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.UiMarkerInterface;
import com.zenvarix.util.BaseFormat;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * A radio button control built on an AWT check box in its own check box group.
 */
public class RadioButton extends Checkbox implements ItemListener, UiMarkerInterface, ControlHost  {
	
	public static final long serialVersionUID = 1L;
	
	////// PRINTING STATICs //////////////////////////////////////////////////////////////////
		private static transient FontSpec filo = null; 
		/**
		 * Scratch font, text and rectangle for print, created on first use and shared by all
		 * RadioButton instances.
		 */
		private static transient BaseFormat oColumnius = null;
		private static transient Insets2 oSquares = null;
	/////////////////////////////////////////////////////////////////////////////////////////

	private transient HvyWgtCtrlBase control;
	private transient View view;

	/**
	 * Constructor.
	 *
	 */
	public RadioButton(View view) {
		super();
		// Each button gets a group of its own, so it is never switched off by another button's
		// selection.
		this.setCheckboxGroup(new CheckboxGroup());
		this.view = view;
		this.control = new HvyWgtCtrlBase(this); 
		this.addItemListener(this);
	}
	

	public void destroy() {
	}
	
	
	


	public void getBounds(Rect rect) {
		this.control.getBounds(rect);
	}


	public TextAreaView getThis() {
		return this;
	}


	public View getView() {
		return this.view;
	}


	public Object getViewData() {
		return this.control.getViewData();
	}


	public boolean isFocus() {
		return false;
	}


	public boolean isSelected() {
		return this.getState();
	}


	public void itemStateChanged(ItemEvent e) {
		this.control.itemStateChanged(e);
	}

	
	public static void print(Canvas g, int width, int height, String text, boolean rB_Checked) {
		g.setBrushColor(2);
		g.clearPen();
		g.drawRectangle(0, 0, width, height);
		g.setPen(20, 3);
	    int left = g.toDeviceX(220);
	    int top = g.toDeviceY(220);

	    // Clamps the circle's device size to the area. Example: height 30 with top 40 gives top 30
	    // and vpad 0; with top 20, vpad is (30 - 20) / 2 = 5.
	    if (left > width) left = width;
	    if (top > height) top = height;

	    int vpad = (height - top) / 2;
	    int hpad = g.toDeviceX(20);

	    g.drawEllipse(hpad, vpad, left, top);

	    if (rB_Checked) {
	        g.setBrushColor(3);
	        // The checked dot is inset by a quarter of the circle's size and is half as large, so
	        // it is centred in the circle.
	        g.drawEllipse(hpad + left/4, vpad + top/4, left/2, top/2);
	        g.setBrushColor(2);
	    }

	    // With no label text, only the frame and circle are drawn.
	    if (text == null || text.length() <=0) return;
		if(RadioButton.filo == null) RadioButton.filo = new FontSpec();
		RadioButton.filo.set(200, true, false, false, false, false, false, 3, "SansSerif");
		g.setFont(RadioButton.filo);
		g.setTextColor(3);
	 
		if(RadioButton.oColumnius == null) RadioButton.oColumnius = new BaseFormat();
		RadioButton.oColumnius.setText(text);
		
		if(RadioButton.oSquares == null)RadioButton.oSquares = new Insets2();
		// The label area starts right of the circle plus a gap of 80 logical units and runs to the
		// right edge.
		int righteousRight = hpad + left + g.toDeviceX(80);
		RadioButton.oSquares.setBounds( righteousRight,0, width - righteousRight, height);	
	 
		g.drawText(RadioButton.oColumnius, RadioButton.oSquares, 161);
		
	}
	

	
	protected void processMouseEvent(final MouseEvent e) {
		this.control.processMouseEvent(e);
		
	}

	public void remove() {
		this.control.remove();		
	}


	/**
	* Does nothing; the control does not take the focus.
	*/
	public void requestFocus() {} 
	
	
	

	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
		this.control.setBoundsWithClip(x, y, width, height, clipX, clipY, clipWidth, clipHeight);
		
	}

	
	/**
	 * Sets the state of the button.
	 *
	 * @param trueIsOn true selects the button.
	 */
	public void setSelected(boolean trueIsOn) {
		this.setState(trueIsOn);
	}


	public void setViewData(Object obj) {
		this.control.setViewData(obj);
	}

	
	public void superProcessMouseEvent(MouseEvent event) {
		super.processMouseEvent(event);
	}
}
