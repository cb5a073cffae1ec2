/*
 * Swing panel that shows a chart and routes user input and chart events around it. The constructor
 * builds a chart model, takes the model's selection state as the panel's view, and wires a
 * ChartInputHandler to it as controller. F2, F3, the popup trigger and double-clicks go, when
 * checkInput allows, to a UI factory object reached by reflection, which shows a popup menu or a
 * selection dialog. Chart events are forwarded as one reused ChartViewEvent to the parent, if the
 * parent is a ChartViewListener. encode renders the chart through a lazily built ImageEncoder that
 * has this panel as its drawer.
 */
package com.f1j.swing;

import com.grid.chart.ChartModel;
import com.grid.chart.ChartEngine;
import com.grid.chart.ChartModelImpl;
import com.grid.chart.ChartViewListener;
import com.grid.chart.ChartViewEvent;
import com.grid.chart.SelectionState;
import com.grid.chart.ChartInputHandler;
import com.grid.chart.ChartEvent;
import com.grid.mvc.Model;
import com.grid.mvc.Controller2;
import com.f1j.paint.Canvas;
import com.f1j.ui.TextAreaView;
import com.f1j.ui.WizardHost;
import com.zenvarix.util.F1Exception;
import com.zenvarix.util.Locale;
import com.zenvarix.util.Mapper;
import com.zenvarix.util.Obj;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

public class JChart extends Panel
        implements Runnable, SuperPaintable, WizardHost, KeyListener,
                   ChartViewListener, ImageDrawIF {
    public static final long serialVersionUID = 1L;

    /**
     * Painting, removal and clipped bounds are all delegated to this object.
     */
    private transient CtrlBase		m_CtrlBase;
    /**
     * Null until createUIFactory succeeds; while null, checkInput rejects all UI input.
     */
    private transient Obj			m_uiFactory;
    private transient ChartModel		m_chartModel;
    private transient ChartViewListener	m_chartViewListener;
    /**
     * Built on first use and then reused for every forwarded event.
     */
    private transient ChartViewEvent	m_chartViewEvent;
    /**
     * Set by launchWizard; while non-null, isFirstWizard is true, and run clears it when it
     * finishes.
     */
    private transient Obj			m_grChart;
    /**
     * Built lazily by getImageEncoder; freeResources drops it so that the next encode builds a new
     * one.
     */
    private ImageEncoder                m_imageEncoder;

    {
	// The instance initializer runs before any constructor body, so the default locale factory is
	// in place before the chart model is created.
	Locale.setDefaultLocaleInfoFactory();
    }

    public JChart() {
	this(null);
    }

    public JChart(ChartEngine chartEngine) {
	super(new PlainSwingAdapter());
	
	// Order matters: view is taken from the model, and getChartView() reads view, so the
	// controller can only be built after it is assigned.
	m_chartModel = new ChartModelImpl(chartEngine, this);
	view = m_chartModel.getSelectionState();
	ChartInputHandler controller = new ChartInputHandler(getChartView());
	getChartView().setController(controller);
	// Binds the view and its controller to the adapter that was passed to super.
	adapter.init(view, controller);
	// The panel listens to its own key events, so F2 and F3 reach keyPressed.
	this.addKeyListener(this);
	this.setOpaque(false);
	m_CtrlBase = new CtrlBase(this);
	
    }


    public JChart(Model mo, Controller2 c) {
	// The cast throws ClassCastException when mo is not a ChartEngine.
	this((ChartEngine)mo);

	// Copies the given controller's listeners onto the controller this panel built.
	getController().setListeners(c.getListeners());
    }


    public void addNotify() {
	super.addNotify();
	// Only a parent that implements ChartViewListener receives forwarded events. The panel also
	// registers itself with the selection state, and removeNotify undoes both.
	if(getParent() instanceof ChartViewListener) {
	    m_chartViewListener = (ChartViewListener)getParent();
	    ((SelectionState)view).addSeries(this);
	}
    }


    /**
     * Calls applyKind(-1) on the selected item first. With a point, it invokes showPopupMenu there
     * and does nothing when there is no factory. A null point opens the selection dialog. Every
     * Throwable is swallowed, so failures stay silent.
     */
    private void callUIFactory(Point pt) {
	try {
	    ((SelectionState)view).getSelectedItem().applyKind((short)-1);
	    if(pt != null) {
		if(m_uiFactory != null) {
		    m_uiFactory.getClass().getMethod(
			"showPopupMenu", new Class[]{Point.class}
			).invoke(m_uiFactory, new Object[]{pt});
		} else {
		    return;
		}
	    } else {
		showSelectionDialog();
	    }
	}
	catch(Throwable t_) {}
    }


    private boolean checkInput(InputEvent ievt) {
	// Ctrl-modified input is never handled here; processMouseEvent passes Ctrl-clicks on to the
	// parent book instead.
	return m_uiFactory != null && !ievt.isControlDown() &&
	    wantsUserInput();
    }


    private void createUIFactory() {
	try {
	    // If this fails, m_uiFactory stays null, which disables popup and dialog input.
	    m_uiFactory = (Obj)Obj.getMapperInstance((short)9,
		new Object[]{this});
	}
	catch(Throwable t_) {}
    }


    public void destroy() {
	removeKeyListener(this);
	if(m_uiFactory != null) {
	    m_uiFactory.clear();
	    m_uiFactory = null;
	}
	// Drops the model and listener references before Panel's own teardown runs.
	m_chartModel = null;
	m_chartViewListener = null;
	m_chartViewEvent = null;
	super.destroy();
    }


    private void destroyUIFactory() {
	if(m_uiFactory != null) {
	    m_uiFactory.clear();
	    m_uiFactory = null;
	}
    }


    public int[] encode(String formatName, int[] palette, OutputStream os,
			OutputStream os1) throws Exception {
	// Returns null without taking the lock when there is nowhere to write.
	if(os == null && os1 == null) {
	    return null;
	}
	getLock();
	try {
	    ImageEncoder imageEncoder = getImageEncoder();
	    if(imageEncoder != null) {
		// A null palette asks for an optimized 256-colour palette; otherwise the given colours are
		// used.
		if(palette == null) {
		    imageEncoder.setOptimizedPalette(256);
		} else {
		    imageEncoder.setPalette(palette);
		}
		// The image map is built only when a stream exists to receive it.
		imageEncoder.setCreateImageMap(os1 != null);
		// Renders at the panel's current size; the encoder calls back into this panel as its
		// ImageDrawIF drawer.
		imageEncoder.prepareImage((SwingAdapter)this.getAdapter(),
		    this.getWidth(), this.getHeight());
		if(os != null) {
		    imageEncoder.writeImage(os, formatName);
		}
		if(os1 != null) {
		    imageEncoder.writeImageMap(os1);
		}
		// Returns the palette the encoder actually used. The lock is released in finally even when
		// writing throws.
		return imageEncoder.getPalette();
	    }
	}
	finally {
	    releaseLock();
	}
	return null;
    }


    /**
     * Canvas drawing callback for the encoder, registered in getImageEncoder; it draws the whole
     * chart at the panel's width and height.
     */
    public boolean encodeDraw(Canvas canvas) {
	getImageEncoder().drawMapArea(canvas, (short)0, 0, 0); // the areas drawn go into the encoder's map
	((SelectionState)view).drawChart(canvas, getWidth(), getHeight());
	return true;
    }


    public boolean encodeDraw(Graphics graphics) {
	// No drawing is done onto a plain Graphics.
	return false;
    }


    public void freeResources() {
	m_imageEncoder = null;
    }

    public ChartModel getChartModel() {
	return m_chartModel;
    }

    private SelectionState getChartView() {
	return (SelectionState)view;
    }


    private ImageEncoder getImageEncoder() {
	// On creation it registers this panel as the drawer, so encodeDraw supplies the pixels.
	if(m_imageEncoder == null) {
	    m_imageEncoder = new ImageEncoder();
	    m_imageEncoder.setImageDrawer(this);
	}
	return m_imageEncoder;
    }

    public TextAreaView getThis() {
	return this;
    }


    private boolean initChartViewEvent() {
	// Without a parent listener, it returns false and the event is dropped. The one event instance
	// is reused whatever ChartEvent arrived.
	if(m_chartViewListener != null) {
	    if(m_chartViewEvent == null) {
		m_chartViewEvent = new ChartViewEvent(this);
	    }
	    return true;
	}
	return false;
    }


    public boolean isFirstWizard() {
	return m_grChart != null ? true : false;
    }


    public boolean isWizardAvailable() {
	try {
	    // Any failure to load the class named by map entry 38 means no wizard is offered.
	    Class.forName(Mapper.m_strMap[38]);
	    return true;
	}
	catch(Throwable t_) {}
	return false;
    }


    public void keyPressed(KeyEvent keyEvent) {
	getLock();
	try {
	    switch(keyEvent.getKeyCode()) {
		case KeyEvent.VK_F2:
		    if(checkInput(keyEvent)) {
			// Places the popup a quarter of the way into the panel; for example, a 400×200 panel
			// gives the point (100, 50).
			Dimension size = getSize();
			callUIFactory(new Point(
			    (size.width * 25) / 100, (size.height * 25) / 100));
			// The key is consumed only when the factory actually handled it.
			keyEvent.consume();
		    }
		    break;

		case KeyEvent.VK_F3:
		    if(checkInput(keyEvent)) {
			callUIFactory(null);
			keyEvent.consume();
		    }
	    }
	}
	finally {
	    releaseLock();
	}
    }


    public void keyReleased(KeyEvent keyevent) {
    }


    public void keyTyped(KeyEvent keyevent) {
    }


    public void launchWizard(Obj obj) {
	if(isWizardAvailable()) {
	    // A non-null obj makes isFirstWizard true, so run is deferred to the event thread. A null
	    // obj runs it synchronously.
	    m_grChart = obj;
	    if(isFirstWizard()) {
		SwingUtilities.invokeLater(this);
	    } else {
		run();
	    }
	}
    }



    /**
     * Painting goes through CtrlBase; superPaint gives the delegate access to Panel's own paint.
     */
    public void paint(Graphics graphics) {
	m_CtrlBase.paint(graphics);
    }


    public void print(boolean dirty, Object obj) throws F1Exception {
	((SelectionState)view).updateData(dirty, obj);
    }


    protected void processMouseEvent(MouseEvent mouseEvent) {
	super.processMouseEvent(mouseEvent);
	// Ctrl+click is not the chart's (checkInput, ChartInputHandler): it goes on to the book the
	// chart lies on, whose tools select the chart, as a control's CtrlBase hands on its clicks
	if(mouseEvent.isControlDown() && getParent() instanceof Panel) {
	    Panel book = (Panel)getParent();
	    book.getLock();
	    try {
		book.adapter.getStatus(mouseEvent);
	    }
	    finally {
		book.releaseLock();
	    }
	}
	// Taken only after the book's lock is released, so the two locks are never held at once.
	getLock();
	try {
	    // A popup trigger opens the menu at the click point, and a double MOUSE_CLICKED opens the
	    // selection dialog. checkInput rejects both when Ctrl is held.
	    if(mouseEvent.isPopupTrigger()) {
		if(checkInput(mouseEvent)) {
		    callUIFactory(mouseEvent.getPoint());
		}
	    } else if (mouseEvent.getID() == MouseEvent.MOUSE_CLICKED &&
		    mouseEvent.getClickCount() == 2 && checkInput(mouseEvent)) {
		callUIFactory(null);
	    }
	}
	finally {
	    releaseLock();
	}
    }


    public void remove() {
	m_CtrlBase.remove();
    }


    public void removeNotify() {
	super.removeNotify();
	// Unregisters only if addNotify captured a listener, mirroring that method.
	if(this.m_chartViewListener != null) {
	    ((SelectionState)view).removeSeries(this);
	    m_chartViewListener = null;
	}
    }


    public void run() {
	JDialog jdialog = null;
	getLock();
	try {
	    // The dialog comes from mapper entry 38. Any failure to build or show it is swallowed, and
	    // the lock is held while it is shown.
	    jdialog = (JDialog)Obj.getMapperInstance(
		(short)38, new Object[]{this});
	    jdialog.setVisible(true);
	}
	catch(Throwable t) {
	}
	finally {
	    releaseLock();
	    // Clears the wizard marker and repaints only when it was set; this runs even after a
	    // failure.
	    if(isFirstWizard()) {
		m_grChart = null;
		repaint();
	    }
	}
    }


    public void selectionChanged(ChartEvent evt) {
	if(initChartViewEvent()) {
	    m_chartViewListener.selectionChanged(m_chartViewEvent);
	}
    }


    public void setAllowSelections(boolean enable) {
	((SelectionState)view).setEnabled(enable);
    }


    public void setBoundsWithClip(int i, int j, int k, int l, int i1, int j1, int k1, int l1) {
	m_CtrlBase.setBoundsWithClip(i, j, k, l, i1, j1, k1, l1);
    }


    public void setViewScale(int scale) throws F1Exception {
	((SelectionState)view).setZoom(scale);
    }


    public void showSelectionDialog() throws F1Exception {
	try {
	    // With no factory, it returns quietly. With a factory, a successful reflective call
	    // returns before the throw. Any failure ends in F1Exception(35).
	    if(m_uiFactory == null) {
		return;
	    } else {
		m_uiFactory.getClass().getMethod(
		    "showSelectionDialog", (Class[])null).invoke(
		    m_uiFactory, (Object[])null);
		return;
	    }
	}
	catch(Throwable t_) {}
	throw new F1Exception((short)35);
    }


    public void superPaint(Graphics graphics) {
	super.paint(graphics);
    }


    public void superProcessMouseEvent(MouseEvent mouseEvent) {
	super.processMouseEvent(mouseEvent);
    }


    public void updateUI() {
	super.updateUI();
	// Each look-and-feel update discards the old factory and builds a new one.
	destroyUIFactory();
	createUIFactory();
    }


    public void viewChanged(ChartEvent chartevent) {
	if(initChartViewEvent()) {
	    m_chartViewListener.viewChanged(m_chartViewEvent);
	}
    }


    public boolean wantsUserInput() {
	java.awt.Component awt;
	
	// a parent of the class named in the map may veto object selection
	for(awt = getParent(); awt != null; awt = awt.getParent()) {
	    try {
		Class class_ = awt.getClass();
		if(class_.getName().equals(Mapper.m_strMap[63]) &&
			    !((Boolean)class_.getMethod("doObjSelection",
			    (Class[])null).invoke(awt, (Object[])null)
			    ).booleanValue()) {
		    return false;
		}
	    }
	    catch(Throwable t_) {}
	}
	// If no ancestor vetoes, the selection state's enabled flag decides.
	return ((SelectionState)view).isEnabled();
    }


    /**
     * Writes k as four little-endian bytes; for example, 0x01020304 is written as 04 03 02 01.
     * os.write keeps only the low 8 bits of each value.
     */
    private static void write4(OutputStream os, int k)
	    throws IOException
    {
	os.write((byte)k);
	os.write((byte)(k >> 8));
	os.write((byte)(k >> 16));
	os.write((byte)(k >>> 24));
    }
}
