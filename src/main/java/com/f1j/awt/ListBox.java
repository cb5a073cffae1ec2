/*
 * An AWT List that serves as a multi-select control for a view, passing focus, mouse, item,
 * bounds, removal and view-data calls to an HvyWgtCtrlBase built with this list as its host. A
 * single blank item stands in while the list has no real items: the constructor and removeAllItems
 * add and select it, the first addItem clears it, and select is ignored while it is shown. The
 * static print method draws a list image on a Canvas from plain arrays, reusing static scratch
 * objects shared by all instances.
 */
package com.f1j.awt;

import com.grid.mvc.View;
import com.f1j.paint.Insets2;
import com.f1j.paint.Canvas;
import com.f1j.paint.Point2;
import com.f1j.paint.FontSpec;
import com.f1j.paint.Rect;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.MultiSelectControl;
import com.zenvarix.util.BaseFormat;

import java.awt.List;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * A list control with multiple selectable text items.
 * While it is empty it shows a single blank placeholder item.
 */
public class ListBox extends List implements MultiSelectControl, ItemListener, FocusListener, ControlHost {

	public static final long serialVersionUID = 1L;
	
////// PRINTING STATICs //////////////////////////////////////////////////////////////////
	private static transient FontSpec filo = null; 
	/**
	 * Scratch objects for print, created on first use and shared by every ListBox, so concurrent
	 * print calls would overwrite each other's text and points.
	 */
	private static transient BaseFormat oColumnius = null;
	private static transient Insets2 oSquares = null;
	private static transient Point2[] oPtrio = null;
/////////////////////////////////////////////////////////////////////////////////////////
	
	private transient View view;
	
	private transient HvyWgtCtrlBase control; 
	
	/**
	 * True exactly while the list holds only the blank placeholder item.
	 */
	private transient boolean placeholderShown = false;
	
	/**
	 * Constructor.
	 */
	public ListBox(View view) {
		super();
		// Adds and selects the placeholder before the flag is set, because the overridden select
		// would skip the call once placeholderShown is true.
		this.add(" ");
		super.select(0);
		this.view = view;
		// Built after view is set, with this list as host, so the control wraps this component.
		this.control = new HvyWgtCtrlBase(this); 
		this.addItemListener(this);
		this.placeholderShown = true;
	}
	
	

	public void addItem(String value) {
		// The first real item replaces the placeholder, so it never appears alongside real items.
		if(this.placeholderShown) {
			super.removeAll();
			this.placeholderShown = false;
		}
		super.add(value);		
	}
	
	
	public void destroy() {
	}
	
	/*
	 * Tells whether index is contained in indexArray, which may be null.
	 */
	private static boolean containsIndex(int[] indexArray, int index) {
	    if (indexArray == null) {
	        return false;
	    }
	    for (int i = 0; i < indexArray.length; i++) {
	        if (indexArray[i] == index) {
	            return true;
	        }
	    }
	    return false;
	}


	@Override
	public void focusGained(FocusEvent event) {
		this.control.focusGained(event);
	}


	@Override
	public void focusLost(FocusEvent event) {
		this.control.focusLost(event);
	}


	@Override
	public void getBounds(Rect rect) {
		this.control.getBounds(rect);
	}

	public int[] getSelectedIndices() {
		return this.getSelectedIndexes();
	}


	@Override
	public TextAreaView getThis() {
		return this;
	}


	@Override
	public View getView() {
		return this.view;
	}


	@Override
	public Object getViewData() {
		return this.control.getViewData();
	}


	@Override
	public boolean isFocus() {
		return this.control.hasFocus();
	}


	@Override
	public void itemStateChanged(ItemEvent e) {
		this.control.itemStateChanged(e);
	}
	
	
	/**
	 * Paints without a live component: a frame, the visible rows with selected rows filled, and a
	 * scroll bar with arrows and thumb when some items are hidden; returns after the frame if
	 * items is an empty array.
	 */
	public static void print(Canvas g, int width, int height, int[] selected, String[] items) {
		g.setBrushColor(5);
		g.setPen(20, 3);
		g.drawRectangle(0, 0, width, height);
		if (items != null) {
			if(items.length == 0) return;
			if(ListBox.filo == null) ListBox.filo = new FontSpec();
			ListBox.filo.set(200, true, false, false, false, false, false, 3, "SansSerif");
			g.setFont(filo);
				// Set up some temporary variables
			int hTextHeight = g.getLineHeight();
			if(ListBox.oColumnius == null) ListBox.oColumnius = new BaseFormat();

			int i = 0;
			// Scrolls so the first selected index is the top row, or row 0 when nothing is
			// selected.
			if(selected != null && selected.length != 0) i = selected[0];	 

			int iCount = height / hTextHeight;
			int i2 = i + iCount;
			// Clamps the window to the end of the list. Example: height 100 and line height 20
			// give 5 rows; with selected[0] = 8 and 10 items, i2 = 13, so i becomes 5 and i2 10,
			// showing rows 5 to 9.
			if (i2 > items.length) {
				i = items.length - iCount;
				if (i < 0) i = 0;
				i2 = items.length;
			}
	
			int xPix = g.toDeviceX(20);
			int yPix = g.toDeviceY(20);
			int iVerticalOffs = g.getAscent();
			for (int j = i; j < i2; j++) {
				ListBox.oColumnius.setText(items[j]);
				if(containsIndex(selected, j)) {
					g.setBrushColor(4);
					g.setTextColor(5);
					g.fillRect(xPix, yPix, width - 2 * xPix, hTextHeight);
				} else{
					g.clearFill();
					g.setTextColor(4);
				}
				// The ascent offset moves the baseline down so each row's text sits inside its row
				// band.
				g.drawChars(ListBox.oColumnius.chars, 0, ListBox.oColumnius.length, xPix, yPix + iVerticalOffs);
				yPix += hTextHeight;
			}
			
	        // The scroll bar is drawn only when the window does not cover the whole list.
	        if (i != 0 || i2 != items.length) {
	                // draw scroll bar
	            g.setBrushColor(2);
	            g.setPen(20, 3);
	                // fill scroll bar area
	            g.drawRectangle(width - hTextHeight, 0, hTextHeight, height);
	            {
			// upper arrow button
			int left = width - hTextHeight;
			int top = 0;
			int right = width;
			int bottom = hTextHeight;  
			if(ListBox.oPtrio == null) {
				ListBox.oPtrio = new Point2[3];
				ListBox.oPtrio[0] = new Point2();
				ListBox.oPtrio[1] = new Point2();
				ListBox.oPtrio[2] = new Point2();
			}

			// Arrow inset is a quarter of the button height across and a third down, rounded; a
			// 20-pixel button gives 5 and 7, so the up triangle spans y 13 to 7.
			int iXSingleSpace = (int)((bottom - top) / 4.0 + 0.5);
			int iYSingleSpace = (int)((bottom - top) / 3.0 + 0.5);
			
			ListBox.oPtrio[0].x = left + iXSingleSpace;
			ListBox.oPtrio[0].y = bottom - iYSingleSpace;

			ListBox.oPtrio[1].x = right - iXSingleSpace;
			ListBox.oPtrio[1].y = bottom - iYSingleSpace;

			ListBox.oPtrio[2].x = (ListBox.oPtrio[0].x + ListBox.oPtrio[1].x) / 2;
			ListBox.oPtrio[2].y = top + iYSingleSpace;

			g.setBrushColor(2);
			g.setPen(20, 3);
			g.drawRectangle(left, top, right - left, bottom - top);
			g.setBrushColor(3);
			g.clearPen();
			g.drawPolygon(ListBox.oPtrio, 3, true);
	            }
	            {
			// lower arrow button
			int left = width - hTextHeight;
			// The lower button fills the last line-height strip; its triangle points down,
			// mirroring the upper one.
			int top = height - hTextHeight;
			int right = width;
			int bottom = height;
			if(ListBox.oPtrio == null) {
				ListBox.oPtrio = new Point2[3];
				ListBox.oPtrio[0] = new Point2();
				ListBox.oPtrio[1] = new Point2();
				ListBox.oPtrio[2] = new Point2();
			}

			int iXSingleSpace = (int)((bottom - top) / 4.0 + 0.5);
			int iYSingleSpace = (int)((bottom - top) / 3.0 + 0.5);
			
			ListBox.oPtrio[0].x = left + iXSingleSpace;
			ListBox.oPtrio[0].y = top + iYSingleSpace;

			ListBox.oPtrio[1].x = right - iXSingleSpace;
			ListBox.oPtrio[1].y = top + iYSingleSpace;

			ListBox.oPtrio[2].x = (ListBox.oPtrio[0].x + ListBox.oPtrio[1].x) / 2;
			ListBox.oPtrio[2].y = bottom - iYSingleSpace;

			g.setBrushColor(2);
			g.setPen(20, 3);
			g.drawRectangle(left, top, right - left, bottom - top);
			g.setBrushColor(3);
			g.clearPen();
			g.drawPolygon(ListBox.oPtrio, 3, true);
	            }
				// draw thumb
	    	int i6 = height - 2 * hTextHeight;
	        // Thumb is the window's share of the track between the buttons. Example: height 100,
	        // line height 20, rows 5 to 10 of 10 give track 60, thumb from 30 to 60, drawn at y 50
	        // with height 30.
	        int i7 = i * i6 / items.length;
	        int i8 = i2 * i6 / items.length;
	        g.setBrushColor(71);
	        g.drawRectangle(width - hTextHeight, i7 + hTextHeight, hTextHeight, i8 - i7);
		}
		
	}}
	
	
	@Override
	protected void processMouseEvent(final MouseEvent e) {
		 this.control.processMouseEvent(e);
	}

	
	@Override
	public void remove() {
		this.control.remove();		
	}


	@Override
	public void removeAllItems() {
		super.removeAll();
		super.add(" ");
		super.select(0);
		this.placeholderShown = true;
		
	}


	@Override
	public void select(int which) {
		// While the placeholder is shown, selection requests are dropped so the blank item stays
		// selected.
		if(!this.placeholderShown) {
			super.select(which);
		}
	}
	
	
	

	@Override
	public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight) {
		this.control.setBoundsWithClip(x, y, width, height, clipX, clipY, clipWidth, clipHeight);
		
	}	


	@Override
	public void setMultipleSelections(boolean list2Multi) {
		this.setMultipleMode(list2Multi);
	}


	@Override
	public void setSelectedIndices(int[] where) {
		// Clears every current selection first, so only the given indices end up selected; they
		// pass through the overridden select.
		for(int i = 0; i < this.getItemCount(); i++){
			this.deselect(i);
		}
		for(int i = 0; i < where.length; i++){
			this.select(where[i]);
		}
	}


	@Override
	public void setViewData(Object obj) {
		this.control.setViewData(obj);
		
	}


	@Override
	public void superProcessMouseEvent(MouseEvent event) {
		super.processMouseEvent(event);
	}
	
 }
